/*
 * Builds ad mediation adapters by reflection, initializes them, and forwards load and show calls
 * to six per-format singleton managers. init stores the application context and points
 * JsonPathRequest at the configured ad server. It then prunes the platform-to-class table to
 * classes present at runtime and initializes the format managers. Finally it creates one adapter
 * per configured platform and starts them all through an RxJava Flowable. Only after every started
 * adapter has called back does the pipeline complete and set hasInitialized; the show methods and
 * both hasXxxLoaded queries check that flag first, while the load methods forward without checking
 * it.
 */
package com.zennerel.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garnelin.request.request.JsonPathRequest;
import com.zennerel.ads.platform.base.IMergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeBannerAdCallback;
import com.zennerel.ads.platform.callbacks.MergeFullScreenVideoCallback;
import com.zennerel.ads.platform.callbacks.MergeInterstitialAdCallback;
import com.zennerel.ads.platform.callbacks.MergeNativeAdCallback;
import com.zennerel.ads.platform.callbacks.MergeRewardedVideoCallback;
import com.zennerel.ads.platform.callbacks.MergeSplashAdCallback;
import com.zennerel.ads.platform.managers.MergeBannerAdManager;
import com.zennerel.ads.platform.managers.MergeFullScreenVideoAdManager;
import com.zennerel.ads.platform.managers.MergeInterstitialAdManager;
import com.zennerel.ads.platform.managers.MergeNativeAdManager;
import com.zennerel.ads.platform.managers.MergeRewardedVideoAdManager;
import com.zennerel.ads.platform.managers.MergeSplashAdManager;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MediationAdapterConfig;
import com.zennerel.ads.platform.models.MergeAdConfig;
import com.zennerel.ads.platform.models.MergeAdsPlatformInitConfig;
import com.zennerel.extension.ads.mediation.MediationAdapter;
import com.zennerel.extension.ads.mediation.callbacks.MediationInitializationCallback;
import com.sdk.common.utils.ReflectionUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.FlowableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Eager singleton: all state lives on the one instance returned by getInstance, except the static
 * adapter table shared by the class.
 */
public class MergeAdsManager implements IMergeAdsManager {
    private static String TAG = "AdsManager";
    /**
     * Holds the AdPlatform names of adapters that reported onSuccess; failed or still-pending
     * platforms are absent, so checkHasMediationAdInitialized returns false for them.
     */
    public Set<String> initializedMediationAdSet = new HashSet<>();
    Map<String, MediationAdapter> mMediationAdapters;
    private Context mAppContext;
    private static final MergeAdsManager instance = new MergeAdsManager();
    /**
     * Keys are AdPlatform names and values are fully qualified adapter class names. Because it is
     * static, pruning done by updateSupportedMediation lasts for the whole process, and a later
     * init sees the already-pruned table.
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();
    /**
     * Stays false until the initialization pipeline in init completes; it is never reset
     * afterwards.
     */
    private boolean hasInitialized;

    static {
        // Each entry lets init instantiate an adapter by class name. Entries whose class is absent
        // at runtime are removed before lookup, so listing a platform here does not require its
        // adapter to be bundled.
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTAdapter");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTAdapter");
        mSupportedMediationAdMap.put(AdPlatform.MINTEGRAL.getName(), "com.zennerel.extension.ads.MergeMintegralAdapter");
        mSupportedMediationAdMap.put(AdPlatform.SIGMOB.getName(), "com.zennerel.extension.ads.MergeSigmobAdapter");
        mSupportedMediationAdMap.put(AdPlatform.KS.getName(), "com.zennerel.extension.ads.MergeKSAdapter");
        mSupportedMediationAdMap.put(AdPlatform.ADMOB.getName(), "com.zennerel.extension.ads.MergeAdmobAdapter");
        mSupportedMediationAdMap.put(AdPlatform.TOPON.getName(), "com.zennerel.extension.ads.MergeTopOnAdapter");
        mSupportedMediationAdMap.put(AdPlatform.MOBGI.getName(), "com.zennerel.extension.ads.MergeMobgiAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_VIVO.getName(), "com.zennerel.extension.ads.HardcoreVivoAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_OPPO.getName(), "com.zennerel.extension.ads.HardcoreOppoAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_XIAOMI.getName(), "com.zennerel.extension.ads.HardcoreXiaomiAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_YSDK.getName(), "com.zennerel.extension.ads.HardcoreYSDKAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_UC.getName(), "com.zennerel.extension.ads.HardcoreUCAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_MEIZU.getName(), "com.zennerel.extension.ads.HardcoreMeizuAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_4399.getName(), "com.zennerel.extension.ads.Hardcore4399Adapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_HUAWEI.getName(), "com.zennerel.extension.ads.HardcoreHuaweiAdapter");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_DOUYIN.getName(), "com.zennerel.extension.ads.HardcoreDouyinAdapter");

    }


    /**
     * Reflects the table after any pruning, so after init it answers only for platforms whose
     * adapter class was found.
     */
    private boolean checkSupportedMediation(String adName) {
        return mSupportedMediationAdMap.containsKey(adName);
    }

    public static MergeAdsManager getInstance() {
        return instance;
    }


    /**
     * Returns null when the name is not in the table (never listed, or pruned) or when reflection
     * fails. init skips null results, so such a platform is left out without any error reaching
     * the caller.
     */
    private MediationAdapter getMediationAdapter(String name) {
        String adapterClassName = mSupportedMediationAdMap.get(name);
        // TextUtils.isEmpty also treats null as empty, so either test alone rejects a missing
        // class name.
        if (adapterClassName == null || TextUtils.isEmpty(adapterClassName)) {
            return null;
        }
        MediationAdapter mediationAdapter = null;
        try {
            // Any of the five reflective exceptions below is only printed, leaving
            // mediationAdapter null.
            mediationAdapter = ReflectionUtils.instantiateClassWithConstructor(adapterClassName, MediationAdapter.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return mediationAdapter;
    }

    /**
     * Builds the initialization Bundle from the config the adapter was tagged with, choosing keys
     * by platform. For example, SIGMOB gets appId and appKey, TOPON gets appId, appKey and
     * appName, and MOBGI gets only appKey. ADMOB, HARDCORE_HUAWEI and any unmatched platform get
     * an empty Bundle.
     */
    private Bundle getMediationAdapterParams(MediationAdapterConfig tag) {
        Bundle bundle = new Bundle();
        String appId = tag.getAppId();
        String appName = tag.getAppName();
        String appKey = tag.getAppKey();
        // getAdPlatform() must be non-null here; the name is what the branches below compare
        // against.
        String adName = tag.getAdPlatform().getName();

        // TextUtils.equals compares null-safely, so a null name falls through every branch and
        // yields an empty Bundle.
        if (TextUtils.equals(adName, AdPlatform.CSJ.getName())) {//穿山甲
            bundle.putString("appId", appId);
            bundle.putString("appName", appName);

        } else if (TextUtils.equals(adName, AdPlatform.ADMOB.getName())) {//admob
        } else if (TextUtils.equals(adName, AdPlatform.SIGMOB.getName())) {
            bundle.putString("appId", appId);
            bundle.putString("appKey", appKey);

        } else if (TextUtils.equals(adName, AdPlatform.KS.getName())) {
            bundle.putString("appId", appId);
            bundle.putString("appName", appName);
            // KS and every HARDCORE_* platform except Huawei receive debug=false explicitly.
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.MINTEGRAL.getName())) {
            bundle.putString("appId", appId);
            bundle.putString("appKey", appKey);

        } else if (TextUtils.equals(adName, AdPlatform.TENCENT_ADNET.getName())) {
            bundle.putString("appId", appId);

        } else if (TextUtils.equals(adName, AdPlatform.TOPON.getName())) {
            bundle.putString("appId", appId);
            bundle.putString("appKey", appKey);
            bundle.putString("appName", appName);

        } else if (TextUtils.equals(adName, AdPlatform.MOBGI.getName())) {
            bundle.putString("appKey", appKey);
        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_VIVO.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);
        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_OPPO.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_XIAOMI.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_YSDK.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_UC.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_MEIZU.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_4399.getName())) {
            bundle.putString("appId", appId);
            bundle.putBoolean("debug", false);

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_HUAWEI.getName())) {
            // 华为不需要参数

        } else if (TextUtils.equals(adName, AdPlatform.HARDCORE_DOUYIN.getName())) {
            bundle.putString("appId", appId);
            bundle.putString("appName", appName);
        }
        return bundle;

    }

    /**
     * Logs at error level under the fixed tag "MergeAdsManager", so these messages appear even
     * when lower log levels are filtered.
     */
    private void log(String message) {
        Log.e("MergeAdsManager", message);
    }


    //更新支持的adapter类型
    private void updateSupportedMediation() {
        // Removal goes through Iterator.remove, the only way to delete from a HashMap while
        // iterating without a ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String value = next.getValue();
            // Entries for which the class lookup reports false are dropped, so getMediationAdapter
            // never attempts to instantiate them.
            if (!ReflectionUtils.findClass(value)) {
                iterator.remove();
            }
        }
    }

    public boolean checkHasMediationAdInitialized(String mediationAdName) {
        return initializedMediationAdSet.contains(mediationAdName);
    }

    /**
     * Returns false before initialization finishes, whatever the manager itself holds.
     */
    public boolean hasFullScreenVideoAdLoaded() {
        if (!hasInitialized) {
            return false;
        }
        return MergeFullScreenVideoAdManager.getInstance().hasFullScreenVideoAdLoaded();
    }

    public boolean hasRewardedVideoAdLoaded() {
        if (!hasInitialized) {
            return false;
        }
        return MergeRewardedVideoAdManager.getInstance().hasRewardedVideoAdLoaded();

    }


    /**
     * 初始化混合广告SDK
     */
    @Override
    public void init(final Activity activity, final MergeAdsPlatformInitConfig appInfoConfig) {
        // Keeps the application context rather than the Activity; the Activity itself is still
        // passed to each adapter's initialize.
        this.mAppContext = activity.getApplicationContext();
        log("init ad sdk");
        // The ad lists and the reports go to the ad server through JsonPathRequest.
        JsonPathRequest.getInstance().init(mAppContext, appInfoConfig.getAdServerUrl());
        // Must run before any adapter lookup below so that only classes present at runtime are
        // instantiated.
        updateSupportedMediation();
        //初始化各大类型广告的manager对象
        MergeBannerAdManager.getInstance().init();
        MergeSplashAdManager.getInstance().init();
        MergeNativeAdManager.getInstance().init();
        MergeInterstitialAdManager.getInstance().init();
        MergeFullScreenVideoAdManager.getInstance().init();
        MergeRewardedVideoAdManager.getInstance().init();

        // Collects only adapters that were actually constructed; its size is the number of
        // callbacks the pipeline waits for.
        final List<MediationAdapter> mediationAdapterList = new ArrayList<>();
        //初始化广告聚合平台
        List<MediationAdapterConfig> mediationAdapterConfigList = appInfoConfig.getMediationAdapterConfigList();
        // With a null or empty config list no pipeline is built and hasInitialized stays false.
        // Every show call then fails through its callback with code 1539.
        if (mediationAdapterConfigList != null && mediationAdapterConfigList.size() != 0) {
            for (int i = 0; i < mediationAdapterConfigList.size(); i++) {
                MediationAdapterConfig mediationAdapterConfig = mediationAdapterConfigList.get(i);
                String adPlatformName = mediationAdapterConfig.getAdPlatform().getName();
                MediationAdapter mediationAdapter = getMediationAdapter(adPlatformName);
                // setTag attaches the platform config to the adapter, so both the Bundle builder
                // and the success callback can recover it from the adapter alone.
                if (mediationAdapter != null) {
                    mediationAdapter.setTag(mediationAdapterConfig);
                    mediationAdapterList.add(mediationAdapter);
                }
            }


            // The source starts every adapter at once and emits only successful ones. BUFFER keeps
            // emissions until downstream consumes them. The items then pass an identity map on io
            // threads and are merged back by sequential(). toList waits for onComplete, and
            // observeOn moves the final step to the Android main thread.
            Flowable.create(new FlowableOnSubscribe<MediationAdapter>() {
                        @Override
                        public void subscribe(final FlowableEmitter<MediationAdapter> emitter) {
                            // A one-element array gives the anonymous callbacks a counter they can
                            // change, since captured locals must be effectively final.
                            final int[] adapterIndex = {0};
                            final int adapterCount = mediationAdapterList.size();
                            // With zero constructed adapters, completing at once makes toList emit
                            // an empty list. For example, two configured platforms whose classes
                            // were pruned give adapterCount 0, and hasInitialized still becomes
                            // true.
                            if (adapterCount == 0) {
                                emitter.onComplete();
                                return;
                            }
                            for (final MediationAdapter mediationAdapter : mediationAdapterList) {
                                MediationAdapterConfig tag = (MediationAdapterConfig) mediationAdapter.getTag();
                                Bundle bundle = getMediationAdapterParams(tag);
                                // The loop does not wait between adapters, so their
                                // initializations can overlap and callbacks may arrive on threads
                                // other than the caller's.
                                mediationAdapter.initialize(activity, bundle, new MediationInitializationCallback() {
                                    @Override
                                    public void onSuccess(MediationAdapter mediationAdapter) {
                                        log("init onSuccess = " + mediationAdapter.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                                        MediationAdapterConfig tag = (MediationAdapterConfig) mediationAdapter.getTag();
                                        initializedMediationAdSet.add(tag.getAdPlatform().getName());
                                        // Only successes are emitted downstream; failures just
                                        // advance the counter.
                                        emitter.onNext(mediationAdapter);
                                        checkComplete();
                                    }

                                    @Override
                                    public void onFailure(String errorMessage) {
                                        log("init onFailure = " + mediationAdapter.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                                        checkComplete();
                                    }

                                    // 所有adapter都回调后结束
                                    private void checkComplete() {
                                        // Success and failure both count toward completion. For
                                        // example, with three adapters where two succeed and one
                                        // fails, the third callback brings the counter to 3 and
                                        // completes the stream with a two-item list. An adapter
                                        // that never calls back keeps the count below
                                        // adapterCount, so hasInitialized stays false.
                                        adapterIndex[0]++;
                                        if (adapterIndex[0] == adapterCount){
                                            emitter.onComplete();
                                        }
                                    }
                                });
                            }
                        }
                    }, BackpressureStrategy.BUFFER).parallel().runOn(Schedulers.io())
                    .map(new Function<MediationAdapter, MediationAdapter>() {
                        @Override
                        public MediationAdapter apply(MediationAdapter mediationAdapter) {
                            //do nothing
                            return mediationAdapter;
                        }
                    }).sequential().toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<MediationAdapter>>() {
                        // The collected list is not used; reaching this point only signals that
                        // every adapter has called back.
                        @Override
                        public void accept(List<MediationAdapter> mediationAdapters) {
                            log("init has Initialized Thread = " + Thread.currentThread().getName());
                            // This is the only place hasInitialized becomes true, and it runs on
                            // the main thread.
                            hasInitialized = true;
                        }
                    });
        }
    }


    /**
     * Like the other load methods, this forwards straight to the manager without checking
     * hasInitialized.
     */
    public void loadBannerAd(Activity activity, String tag) {
        MergeBannerAdManager.getInstance().loadBannerAd(activity, tag);
    }

    public void loadFullScreenVideoAd(Activity activity, String tag) {
        MergeFullScreenVideoAdManager.getInstance().loadFullScreenVideoAd(activity, tag);
    }

    public void loadInterstitialAd(Activity activity, String tag) {
        MergeInterstitialAdManager.getInstance().loadInterstitialAd(activity, tag);
    }

    public void loadNativeAd(Activity activity, String tag) {
        MergeNativeAdManager.getInstance().loadNativeAd(activity, tag);
    }

    /**
     * Rewarded video is keyed by the config's ad list id rather than a plain tag string.
     */
    public void loadRewardedVideoAd(Activity activity, MergeAdConfig config) {
        MergeRewardedVideoAdManager.getInstance().loadRewardedVideoAd(activity, config.getAdListId());
    }

    public void loadSplashAd(Activity activity, String positionName) {
        MergeSplashAdManager.getInstance().loadSplashAd(activity, positionName);
    }


    //显示banner
    public void showBannerAd(Activity activity, String tag, int position, int width, int height, MergeBannerAdCallback mergeBannerAdCallback) {
        // Before initialization completes, the manager is never reached; the callback receives
        // code 1539 and the fixed message instead.
        if (!hasInitialized) {
            mergeBannerAdCallback.onAdFailedToLoad(1539, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        // The manager takes width, height, refreshInterval: the facade has no refresh interval.
        MergeBannerAdManager.getInstance().showBannerAd(activity, tag, width, height, 0, mergeBannerAdCallback);
    }

    //显示全屏视频广告
    public void showFullScreenVideoAd(Activity activity, String tag, final MergeFullScreenVideoCallback mergeFullScreenVideoCallback) {
        if (!hasInitialized) {
            mergeFullScreenVideoCallback.onAdFailedToLoad(1539, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        MergeFullScreenVideoAdManager.getInstance().showFullScreenVideoAd(activity, tag, mergeFullScreenVideoCallback);
    }

    //显示插屏广告
    public void showInterstitial(Activity activity, String tag, MergeInterstitialAdCallback mergeInterstitialAdCallback) {
        if (!hasInitialized) {
            mergeInterstitialAdCallback.onAdFailedToLoad(1539, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        MergeInterstitialAdManager.getInstance().showInterstitial(activity, tag, mergeInterstitialAdCallback);
    }

    //显示原生广告
    public void showNativeAd(Activity activity, String tag, int width, int height, MergeNativeAdCallback mergeNativeAdCallback) {
        if (!hasInitialized) {
            mergeNativeAdCallback.onAdFailedToLoad(1539, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        MergeNativeAdManager.getInstance().showNativeAd(activity, tag, width, height, mergeNativeAdCallback);
    }

    //显示激励视频
    @Override
    public void showRewardedVideoAd(Activity activity, final MergeAdConfig adConfig, final MergeRewardedVideoCallback mergeRewardedVideoCallback) {
        if (!hasInitialized) {
            // The rewarded callback reports failure with the ad list id, an empty list and code
            // -1, unlike the 1539 used by the other show methods.
            mergeRewardedVideoCallback.onAdFailedToLoad(adConfig.getAdListId(), new ArrayList<>(), -1, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        // The whole MergeAdConfig is passed on, not only its ad list id.
        MergeRewardedVideoAdManager.getInstance().showRewardedVideoAd(activity, adConfig, mergeRewardedVideoCallback);
    }

    //显示开屏广告
    public void showSplashAd(Activity activity, String tag, MergeSplashAdCallback mergeSplashAdCallback) {
        if (!hasInitialized) {
            mergeSplashAdCallback.onAdFailedToLoad(1539, "\u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f");
            return;
        }
        MergeSplashAdManager.getInstance().showSplashAd(activity, tag, mergeSplashAdCallback);

    }


}
