/*
 * Picks and shows one banner ad for a placement by fetching a list of ad entries on an io thread,
 * making a platform-specific MediationBannerAd for each entry by reflection, and loading them
 * group by group. showBannerAd stores the callback and size settings and calls
 * requestBannerAdList. That method passes the fetched list to loadMediationBannerAdsWrapper, which
 * splits the ads into groups held in mMediationAdQueue. loadMediationBannerAds loads one group; if
 * nothing in it loads, it polls and loads the next group. The first group that yields an ad gives
 * the winner to the callback. The shared hasInvokedAd flag turns away new requests until a result
 * or failure clears it, and init prunes the static platform map to adapters actually present.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeBannerAdCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.extension.ads.mediation.MediationBannerAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationBannerAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationBannerAdLoadCallback;
import com.sdk.common.utils.ReflectionUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.FlowableOnSubscribe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton manager for banner ads. Its fields hold the state of the single request that
 * hasInvokedAd allows at a time.
 */
public class MergeBannerAdManager extends AbstractMergeAdManager<MediationBannerAd> {
    /**
     * Set by loadBannerAd and showBannerAd and read when the fetched list arrives to start the
     * loads; release sets it to null.
     */
    private Activity mActivity;
    private Context mAppContext;
    /**
     * Winning ad from the last successful group; destroyed by the next showBannerAd or by release.
     */
    private MediationBannerAd mCurrentBannerAd;
    /**
     * Set per showBannerAd and cleared by release; every use below is null-checked, so results
     * arriving after release are dropped silently.
     */
    public MergeBannerAdCallback mMergeBannerAdCallback;
    /**
     * Platform name to adapter class name; static, so every caller shares the entries that init
     * keeps.
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private MergeBannerAdManager() {}

    static {
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTBannerAd");
        mSupportedMediationAdMap.put(AdPlatform.ADMOB.getName(), "com.zennerel.extension.ads.MergeAdmobBannerAd");
        mSupportedMediationAdMap.put(AdPlatform.MINTEGRAL.getName(), "com.zennerel.extension.ads.MergeMintegralBannerAd");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTBannerAd");
    }

    /**
     * Holder idiom: the JVM creates the instance once, the first time SingletonHolder is
     * initialized.
     */
    public static MergeBannerAdManager getInstance() {
        return SingletonHolder.instance;
    }

    public static class SingletonHolder {
        public static MergeBannerAdManager instance = new MergeBannerAdManager();

        private SingletonHolder() {}
    }

    @Override
    public boolean checkSupportedMediationAd(String mediationAdName) {
        // After init this is true only for platforms whose adapter class was found on the
        // classpath.
        return mSupportedMediationAdMap.containsKey(mediationAdName);
    }

    @Override
    public void init() {
        //移除找不到适配类的广告平台
        for (Iterator<Map.Entry<String, String>> it = mSupportedMediationAdMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (!ReflectionUtils.findClass(entry.getValue())) {
                it.remove();
            }
        }
    }

    /**
     * Only records the activity; no request is started here.
     */
    public void loadBannerAd(Activity activity, String positionId) {
        mActivity = activity;
    }

    public synchronized void showBannerAd(Activity activity, String positionId, int width, int height, int refreshInterval
            , MergeBannerAdCallback mergeBannerAdCallback) {
        // A call made while a request is in flight returns without touching the callback; failure
        // paths and the end of a successful load clear the flag.
        if (hasInvokedAd) {
            return;
        } else {
            hasInvokedAd = true;
        }
        mMergeBannerAdCallback = mergeBannerAdCallback;
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        // The previous winner is destroyed before a new request so that only one live banner is
        // held.
        if (mCurrentBannerAd != null) {
            mCurrentBannerAd.destroy(activity);
            mCurrentBannerAd = null;
        }
        // These keys are read back through getLocalParams in loadMediationBannerAds, which adds
        // adUnitId before each adapter load.
        Bundle bundle = new Bundle();
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("refreshInterval", refreshInterval);
        setLocalParams(bundle);
        requestBannerAdList(activity, positionId);
    }

    @Override
    public void release() {
        // Destroys with the activity saved by the last showBannerAd or loadBannerAd, then drops
        // all references.
        if (mCurrentBannerAd != null) {
            mCurrentBannerAd.destroy(mActivity);
            mCurrentBannerAd = null;
        }
        mMergeBannerAdCallback = null;
        mActivity = null;
        mAppContext = null;
    }

    @Override
    public MediationBannerAd getMediationAdInstance(String mediationAdName) {
        // A platform missing from the map, not yet initialized in MergeAdsManager, or whose class
        // fails to instantiate yields null, and the caller skips that entry.
        String mediationAdClassName = mSupportedMediationAdMap.get(mediationAdName);
        if (mediationAdClassName == null || TextUtils.isEmpty(mediationAdClassName)) {
            return null;
        }
        if (!MergeAdsManager.getInstance().checkHasMediationAdInitialized(mediationAdName)) {
            log("BannerAd 广告平台未初始化：" + mediationAdName);
            return null;
        }
        //判断是否支持该广告平台
        if (!checkSupportedMediationAd(mediationAdName)) {
            log("不支持的BannerAd广告平台：" + mediationAdName);
            return null;
        }
        try {
            // The adapter class from the map is created reflectively and typed as
            // MediationBannerAd; any reflection failure becomes null.
            return ReflectionUtils.instantiateClassWithConstructor(mediationAdClassName, MediationBannerAd.class);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void requestBannerAdList(Context context, String positionId) {
        // The fetch runs on the io scheduler, and results arrive on the main thread, so the
        // callback and the start of the loads run on the UI thread.
        Observable.create(new ObservableOnSubscribe<List<MergeAdBean>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<MergeAdBean>> emitter) {
                        requestMergeAdList(positionId, emitter);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MergeAdBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<MergeAdBean> mergeAdBeans) {
                        // An empty or null list clears the busy flag so that a later showBannerAd
                        // can retry, and reports error 1539.
                        if (mergeAdBeans == null || mergeAdBeans.isEmpty()) {
                            hasInvokedAd = false;
                            if (null != mMergeBannerAdCallback) {
                                mMergeBannerAdCallback.onAdFailedToLoad(1539, "请求Banner列表为空。");
                            }
                            log("请求Banner列表为空。");
                        } else {
                            // Uses mActivity, not the context parameter; it is the activity stored
                            // by showBannerAd unless release ran in between.
                            loadMediationBannerAdsWrapper(mActivity, mergeAdBeans);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hasInvokedAd = false;
                        if (null != mMergeBannerAdCallback) {
                            mMergeBannerAdCallback.onAdFailedToLoad(1539, "请求Banner列表为空。");
                        }
                        log("请求Banner列表为空。");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Starts loading every ad of one group at once, waits until each has reported success or
     * failure, then keeps the loaded ad with the lowest request id or falls back to the next
     * queued group.
     */
    private void loadMediationBannerAds(Activity activity, List<MediationBannerAd> mediationBannerAds) {

        Flowable.create(new FlowableOnSubscribe<MediationBannerAd>() {
            @Override
            public void subscribe(FlowableEmitter<MediationBannerAd> emitter) {
                // A null or empty group completes at once, so toSortedList emits an empty list and
                // the failure or fallback branch runs.
                if (mediationBannerAds == null || mediationBannerAds.size() == 0) {
                    emitter.onComplete();
                    return;
                }
                // A one-element array lets the anonymous callbacks update the counter. For a group
                // of 3 where 2 load and 1 fails, the third callback brings it to 3, which
                // completes the stream with 2 ads.
                final int[] index = {0};
                final int bannerAdCount = mediationBannerAds.size();
                for (MediationBannerAd mediationBannerAd : mediationBannerAds) {
                    Bundle bundle = getLocalParams();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // The tag was set to the entry in loadMediationBannerAdsWrapper; this cast
                    // depends on that.
                    MergeAdBean mergeAdBean = (MergeAdBean) mediationBannerAd.getTag();
                    bundle.putString("adUnitId", mergeAdBean.getAdUnitId());
                    // The request id is what the sort below orders by.
                    mediationBannerAd.setRequestId(mergeAdBean.getReqId());
                    log("bannerAd loaded startLoad , className = " + mediationBannerAd.getClass().getSimpleName());
                    mediationBannerAd.setMediationAdLoadCallback(new MediationBannerAdLoadCallback() {
                        @Override
                        public void onAdLoaded(MediationBannerAd bannerAd) {
                            log("bannerAd loaded, className = " + bannerAd.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            // The status "1" marks a loaded ad and "0" marks a failed one;
                            // checkCompleted records the entry for reportAdLoadStatus.
                            mergeAdBean.setStatus("1");
                            bannerAd.setTag(mergeAdBean);
                            emitter.onNext(bannerAd);
                            checkCompleted();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode, String errorMessage) {
                            log("bannerAd loaded failed, className = " + mediationBannerAd.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            mergeAdBean.setStatus("0");
                            checkCompleted();
                        }

                        private void checkCompleted() {
                            // The status list is cleared only in the wrapper, so a report made
                            // after a later group also includes the results of earlier groups.
                            mAdLoadStatusList.add(mergeAdBean);
                            index[0]++;
                            if (index[0] == bannerAdCount) {
                                emitter.onComplete();
                            }
                        }
                    });
                    // Each adapter's callback may arrive on its own thread; the emitter and the
                    // counter are the only state they share.
                    mediationBannerAd.loadAd(activity, bundle);
                }

            }
        }, BackpressureStrategy.BUFFER).parallel()
                .runOn(Schedulers.io())
                .sequential()
                .toSortedList(new Comparator<MediationBannerAd>() {
                    @Override
                    public int compare(MediationBannerAd o1, MediationBannerAd o2) {
                        return o1.getRequestId().compareTo(o2.getRequestId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                // An error in the batch, such as a load that throws, counts as no ad loaded
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(new Consumer<List<MediationBannerAd>>() {
                    @Override
                    public void accept(List<MediationBannerAd> mediationBannerAds) {
                        log("bannerAd load finish,  Thread = " + Thread.currentThread().getName());
                        if (mediationBannerAds != null && mediationBannerAds.size() > 0) {
                            // Load statuses are reported once for the request when an ad is found.
                            reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);
                            // The ad with the lowest request id wins. It is kept so the next
                            // showBannerAd can destroy it; the others are destroyed now.
                            mCurrentBannerAd = mediationBannerAds.get(0);
                            for (int i = 1; i < mediationBannerAds.size(); i++) {
                                mediationBannerAds.get(i).destroy(activity);
                            }
                            log("bannerAd load finish, currentBanner is " + mCurrentBannerAd.getClass().getSimpleName());
                            // The view is taken before the interaction callback is attached and is
                            // handed to onAdLoaded.
                            View view = mCurrentBannerAd.getBannerView();
                            mCurrentBannerAd.setMediationAdInteractionCallback(new MediationBannerAdInteractionCallback() {
                                @Override
                                public void onAdClicked() {
                                    // The report reads mCurrentBannerAd at click time.
                                    reportOnAdClicked(mAppContext, mCurrentBannerAd);
                                }

                                @Override
                                public void onAdClosed() {
                                    if (null != mMergeBannerAdCallback) {
                                        mMergeBannerAdCallback.onAdClosed();
                                    }
                                }

                                @Override
                                public void onAdOpened() {
                                    log("banner#onAdOpened");
                                    reportOnAdOpened(mAppContext, mCurrentBannerAd);
                                }
                            });
                            if (null != mMergeBannerAdCallback) {
                                mMergeBannerAdCallback.onAdLoaded(view);
                            }
                            // The flag is cleared only after onAdLoaded returns, so a showBannerAd
                            // call made from inside that callback is ignored.
                            hasInvokedAd = false;
                        } else {
                            // If this group loaded nothing and more groups are queued, the next
                            // group is loaded and the cycle repeats until a group yields an ad or
                            // the queue runs out.
                            if (mMediationAdQueue.isEmpty()) {
                                reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);
                                hasInvokedAd = false;
                                if (null != mMergeBannerAdCallback) {
                                    mMergeBannerAdCallback.onAdFailedToLoad(1539, "banner加载失败");
                                }
                                log("banner加载失败");
                            } else {

                                List<MediationBannerAd> mediationAdList = mMediationAdQueue.poll();
                                loadMediationBannerAds(activity, mediationAdList);
                            }
                        }
                    }
                });
    }

    /**
     * Resets the per-request status list and group queue, builds one adapter per supported entry,
     * and queues the groups split by parallelCount.
     */
    private void loadMediationBannerAdsWrapper(Activity activity, List<MergeAdBean> mergeAdBeans) {
        mAdLoadStatusList.clear();
        mMediationAdQueue.clear();
        int parallelCount = getParallelCount();
        // A parallel count of zero is treated as one.
        if (parallelCount == 0) {
            parallelCount = 1;
        }
        List<MediationBannerAd> mediationBannerAds = new ArrayList<>();
        for (MergeAdBean mergeAdBean : mergeAdBeans) {
            // Entries whose platform gives no instance are skipped, so the ad list can be shorter
            // than the entry list.
            MediationBannerAd mediationBannerAd = getMediationAdInstance(mergeAdBean.getAdPlatform().getName());
            if (mediationBannerAd == null) {
                continue;
            }
            // The tag carries the entry's unit id, request id and status into
            // loadMediationBannerAds.
            mediationBannerAd.setTag(mergeAdBean);
            mediationBannerAds.add(mediationBannerAd);
        }
        List<List<MediationBannerAd>> mediationBannerAdsList = splitMediationAdList(mediationBannerAds, parallelCount);
        mMediationAdQueue.addAll(mediationBannerAdsList);
        // The first group is loaded now; the remaining groups stay queued as fallbacks.
        List<MediationBannerAd> mainMediationAdList = mMediationAdQueue.poll();
        // load
        loadMediationBannerAds(activity, mainMediationAdList);
    }
}
