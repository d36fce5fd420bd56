/*
 * Picks and shows one rewarded video ad from a configured list of ad platforms, through a single
 * shared instance. showRewardedVideoAd stores the callback, activity and config. The wrapper then
 * turns each configured MergeAdBean into a platform ad object, created by reflection from the
 * static platform-to-class map, splits these into batches by the parallel count and queues the
 * batches. Each batch loads all at once in an RxJava flow; once every ad in it has reported, the
 * loaded ads are sorted by request id and the first is shown, otherwise the next batch is tried.
 * Two invoked flags block new requests while one runs.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeRewardedVideoCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.ads.platform.models.MergeAdConfig;
import com.zennerel.extension.ads.mediation.MediationRewardedVideoAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationRewardedVideoAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationRewardedVideoAdLoadCallback;
import com.sdk.common.utils.ReflectionUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.FlowableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MergeRewardedVideoAdManager extends AbstractMergeAdManager<MediationRewardedVideoAd> {

    /**
     * Static and shared by every caller; init removes entries whose class cannot be found, so that
     * pruning lasts for every later lookup.
     */
    private static Map<String, String>          mSupportedMediationAdMap   = new HashMap();
    /**
     * Ad picked from the most recent batch that loaded anything; cleared at the start of each
     * showRewardedVideoAd call, which is what the interaction callbacks detect when they fall back
     * to a placeholder bean.
     */
    private              MediationRewardedVideoAd mCurrentRewardedVideoAd = null;
    private              MergeRewardedVideoCallback       mMergeRewardedVideoCallback;
    private              MergeAdConfig currentAdConfig;
    /**
     * Checked together with hasInvokedAd to refuse overlapping requests; reset when an ad is
     * shown, on a display error, and when the last batch fails.
     */
    private volatile boolean hasInvokedLoadMediationAd                 = false;

    // Platform name -> implementation class, instantiated via reflection
    static {
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.KS.getName(), "com.zennerel.extension.ads.MergeKSRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.ADMOB.getName(), "com.zennerel.extension.ads.MergeAdmobRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.MINTEGRAL.getName(), "com.zennerel.extension.ads.MergeMintegralRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.SIGMOB.getName(), "com.zennerel.extension.ads.MergeSigmobRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.TOPON.getName(), "com.zennerel.extension.ads.MergeTopOnRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.MOBGI.getName(), "com.zennerel.extension.ads.MergeMobgiRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_VIVO.getName(), "com.zennerel.extension.ads.HardcoreVivoRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_OPPO.getName(), "com.zennerel.extension.ads.HardcoreOppoRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_XIAOMI.getName(), "com.zennerel.extension.ads.HardcoreXiaomiRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_YSDK.getName(), "com.zennerel.extension.ads.HardcoreYSDKRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_UC.getName(), "com.zennerel.extension.ads.HardcoreUCRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_MEIZU.getName(), "com.zennerel.extension.ads.HardcoreMeizuRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_4399.getName(), "com.zennerel.extension.ads.Hardcore4399RewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_HUAWEI.getName(), "com.zennerel.extension.ads.HardcoreHuaweiRewardedVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.HARDCORE_DOUYIN.getName(), "com.zennerel.extension.ads.HardcoreDouyinRewardedVideoAd");
    }

    /**
     * The holder idiom creates the instance on first access, and the JVM's class initialisation
     * makes that creation happen once even across threads.
     */
    public static MergeRewardedVideoAdManager getInstance() {
        return MergeRewardedVideoAdManager.SingletonHolder.instance;
    }

    public static class SingletonHolder {
        static MergeRewardedVideoAdManager instance = new MergeRewardedVideoAdManager();

        private SingletonHolder() {
        }
    }

    private MergeRewardedVideoAdManager() {
    }

    /**
     * Loads one batch in parallel and decides the outcome only after every ad in it has reported
     * success or failure. Loaded ads go through a Flowable that is collected into a list sorted by
     * request id. A non-empty list shows its first ad; an empty one moves on to the next queued
     * batch, or reports failure when none remain.
     */
    private void loadMediationRewardedVideoAds(Activity activity, List<MediationRewardedVideoAd> mediationRewardedVideoAds) {
        Flowable.create(new FlowableOnSubscribe<MediationRewardedVideoAd>() {
            @Override
            public void subscribe(FlowableEmitter<MediationRewardedVideoAd> emitter) throws Throwable {
                // A null or empty batch completes at once, so the sorted list comes out empty and
                // the result handler goes straight to the next batch or to the failure report.
                if (mediationRewardedVideoAds == null || mediationRewardedVideoAds.size() == 0) {
                    emitter.onComplete();
                } else {
                    // A one-element array lets the anonymous callbacks below increment a count
                    // shared by the whole batch.
                    final int[] loadCount = {0};
                    final int adCount = mediationRewardedVideoAds.size();
                    for (MediationRewardedVideoAd rewardedVideoAd : mediationRewardedVideoAds) {
                        // When getLocalParams yields null a new Bundle is made; adUnitId and the
                        // platform-specific key are then written into it before the load.
                        Bundle loadParams = getLocalParams();
                        if (loadParams == null) {
                            loadParams = new Bundle();
                        }
                        // The tag was set to its MergeAdBean in
                        // loadMediationRewardedVideoAdsWrapper, which is why this cast holds.
                        final MergeAdBean adBean = (MergeAdBean) rewardedVideoAd.getTag();

                        //大多数平台可以不需要额外参数
                        loadParams.putString("adUnitId", adBean.getAdUnitId());
                        // Only these platforms take one extra key beside adUnitId: UC gets appId,
                        // Douyin gets businessId and HENAI gets userId.
                        if (adBean.getAdPlatform() == AdPlatform.HARDCORE_UC) {
                            loadParams.putString("appId", adBean.getAppId());
                        } else if (adBean.getAdPlatform() == AdPlatform.HARDCORE_DOUYIN) {
                            loadParams.putString("businessId", adBean.getBusinessId());
                        } else if(adBean.getAdPlatform() == AdPlatform.HARDCORE_HENAI){
                            loadParams.putString("userId", adBean.getUserId());
                        }
                        // The request id is the sort key in the comparator further down, so it
                        // decides which loaded ad is shown.
                        rewardedVideoAd.setRequestId(adBean.getReqId());
                        log("rewardedVideoAd loaded startLoad, className = " + rewardedVideoAd.getClass().getSimpleName());
                        rewardedVideoAd.setMediationAdLoadCallback(new MediationRewardedVideoAdLoadCallback() {
                            @Override
                            public void onAdLoaded(MediationRewardedVideoAd ad) {
                                log("rewardedVideoAd loaded, " +
                                        "className = " + ad.getClass().getSimpleName() +
                                        " Thread = " + Thread.currentThread().getName());

                                // Status "1" marks success here and "0" marks failure below; the
                                // bean ends up in mAdLoadStatusList either way.
                                adBean.setStatus("1");
                                adBean.setMsg(String.format("%s平台激励视频广告加载成功", adBean.getAdPlatform().getName()));

                                // Re-tagging the loaded ad keeps the bean reachable from
                                // mCurrentRewardedVideoAd for the interaction callbacks.
                                ad.setTag(adBean);
                                emitter.onNext(ad);

                                checkCompleted();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode, String errorMsg) {
                                log("rewardedVideoAd loaded failed, " +
                                        "className = " + rewardedVideoAd.getClass().getSimpleName() +
                                        " errorMsg = " + errorMsg +
                                        " Thread = " + Thread.currentThread().getName());
                                adBean.setStatus("0");
                                adBean.setMsg(errorMsg);

                                checkCompleted();
                            }

                            // Shared by success and failure so each ad counts exactly once.
                            // Example: a batch of 3 where the first fails and the other two load
                            // gives loadCount 1, 2, 3; at 3 the flow completes and the two loaded
                            // ads are sorted and handed on.
                            private void checkCompleted() {
                                mAdLoadStatusList.add(adBean);
                                if (++loadCount[0] == adCount) {
                                    emitter.onComplete();
                                }
                            }
                        });
                        // Loads start one after another inside subscribe, but their results arrive
                        // through the callbacks above, in whatever order the platforms answer.
                        rewardedVideoAd.loadAd(activity, loadParams);
                    }
                }
            }
        }, BackpressureStrategy.BUFFER)
                .parallel()
                .runOn(AndroidSchedulers.mainThread())
                .sequential()
                .toSortedList(new Comparator<MediationRewardedVideoAd>() {
                    @Override
                    public int compare(MediationRewardedVideoAd rewardedVideoAd,
                                       MediationRewardedVideoAd t1) {
                        return rewardedVideoAd.getRequestId().compareTo(t1.getRequestId());
                    }
                })
                // An error in the batch, such as a load that throws, counts as no ad loaded
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(new Consumer<List<MediationRewardedVideoAd>>() {
                    // Runs once per batch, after the emitter completes, with the loaded ads sorted
                    // by request id on the Android main thread.
                    @Override
                    public void accept(List<MediationRewardedVideoAd> mediationRewardedVideoAdList) throws Throwable {
                        log("rewardedVideoAd load finish, "
                                + " Thread = " + Thread.currentThread().getName());
                        if (mediationRewardedVideoAdList != null && mediationRewardedVideoAdList.size() > 0) {
                            if (mMergeRewardedVideoCallback != null) {
                                // mAdLoadStatusList is cleared only in the wrapper, so the
                                // statuses reported here cover every batch tried during this
                                // request, failed ones included.
                                mMergeRewardedVideoCallback.onAdLoaded(currentAdConfig.getAdListId(), mAdLoadStatusList);
                            }
                            // The ad whose request id compares lowest wins, even when another ad
                            // in the batch finished loading first.
                            mCurrentRewardedVideoAd = mediationRewardedVideoAdList.get(0);
                            log("rewardedVideoAd load finish, currentAd = " + mCurrentRewardedVideoAd.getClass().getSimpleName());

                            // Each event reads the bean from the current ad at the moment it
                            // fires; if a new show request has already cleared
                            // mCurrentRewardedVideoAd, a placeholder bean carrying an explanatory
                            // message is passed instead.
                            mCurrentRewardedVideoAd.setMediationAdInteractionCallback(new MediationRewardedVideoAdInteractionCallback() {
                                @Override
                                public void onAdClicked() {
                                    MergeAdBean adBean = null;
                                    if (mCurrentRewardedVideoAd == null){
                                        adBean = new MergeAdBean();
                                        adBean.setMsg("onAdClicked 被调用, 但mCurrentRewardedVideoAd为空，丢失广告信息");
                                    } else {
                                        adBean = (MergeAdBean)mCurrentRewardedVideoAd.getTag();
                                    }
                                    if (mMergeRewardedVideoCallback != null) {
                                        mMergeRewardedVideoCallback.onAdClicked(adBean);
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    MergeAdBean adBean = null;
                                    if (mCurrentRewardedVideoAd == null){
                                        adBean = new MergeAdBean();
                                        adBean.setMsg("onAdClosed 被调用, 但mCurrentRewardedVideoAd为空，丢失广告信息");
                                    } else {
                                        adBean = (MergeAdBean)mCurrentRewardedVideoAd.getTag();
                                    }
                                    if (mMergeRewardedVideoCallback != null) {
                                        mMergeRewardedVideoCallback.onAdClosed(adBean);
                                    }
                                }

                                @Override
                                public void onAdOpened() {
                                    MergeAdBean adBean = null;
                                    if (mCurrentRewardedVideoAd == null){
                                        adBean = new MergeAdBean();
                                        adBean.setMsg("onAdOpened 被调用, 但mCurrentRewardedVideoAd为空，丢失广告信息");
                                    } else {
                                        adBean = (MergeAdBean)mCurrentRewardedVideoAd.getTag();
                                    }
                                    if (mMergeRewardedVideoCallback != null) {
                                        mMergeRewardedVideoCallback.onAdOpened(adBean);
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // A display error ends the request, so both flags are cleared
                                    // and showRewardedVideoAd accepts a new call.
                                    hasInvokedAd = false;
                                    hasInvokedLoadMediationAd = false;
                                    MergeAdBean adBean = null;
                                    if (mCurrentRewardedVideoAd == null){
                                        adBean = new MergeAdBean();
                                        adBean.setMsg("onError 被调用, 但mCurrentRewardedVideoAd为空，丢失广告信息");
                                    } else {
                                        adBean = (MergeAdBean)mCurrentRewardedVideoAd.getTag();
                                    }
                                    if (mMergeRewardedVideoCallback != null) {
                                        mMergeRewardedVideoCallback.onError(adBean, -1, errorMsg);
                                    }
                                }

                                @Override
                                public void onRewarded() {
                                    MergeAdBean adBean = null;
                                    if (mCurrentRewardedVideoAd == null){
                                        adBean = new MergeAdBean();
                                        adBean.setMsg("onRewarded 被调用, 但mCurrentRewardedVideoAd为空，丢失广告信息");
                                    } else {
                                        adBean = (MergeAdBean)mCurrentRewardedVideoAd.getTag();
                                    }
                                    if (mMergeRewardedVideoCallback != null) {
                                        mMergeRewardedVideoCallback.onAdRewarded(adBean);
                                    }
                                }
                            });

                            // The flags are cleared before showing, so a new request is accepted
                            // as soon as display starts instead of waiting for close.
                            hasInvokedAd = false;
                            hasInvokedLoadMediationAd = false;
                            // Shows in mActivity, the activity stored by showRewardedVideoAd, with
                            // an empty Bundle of options.
                            mCurrentRewardedVideoAd.showAd(mActivity, new Bundle());
                        } else {
                            // Nothing loaded in this batch: the next queued batch is loaded with
                            // the same activity, and only once the queue is empty does the caller
                            // get onAdFailedToLoad and the flags get cleared.
                            if (mMediationAdQueue.isEmpty()) {
                                hasInvokedAd = false;
                                hasInvokedLoadMediationAd = false;
                                if (mMergeRewardedVideoCallback != null) {
                                    mMergeRewardedVideoCallback.onAdFailedToLoad(currentAdConfig.getAdListId(), mAdLoadStatusList, -1, "加载激励视频广告失败");
                                }
                                log("加载激励视频广告失败");
                            } else {
                                List<MediationRewardedVideoAd> mediationRewardedVideoAds = mMediationAdQueue.poll();
                                loadMediationRewardedVideoAds(activity, mediationRewardedVideoAds);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the batches for one request and starts the first. The result handler reads
     * currentAdConfig and mMergeRewardedVideoCallback, which showRewardedVideoAd sets before
     * calling this.
     */
    public void loadMediationRewardedVideoAdsWrapper(Activity activity,
                                                     MergeAdConfig adConfig) {
        if (hasInvokedLoadMediationAd) {
            return;
        }
        hasInvokedAd = true;

        // Both lists are reset per request, so statuses and pending batches from an earlier
        // request never mix into this one.
        mAdLoadStatusList.clear();
        mMediationAdQueue.clear();
        List<MergeAdBean> mergeAdBeanList = adConfig.getMergeAdBeanList();
        int parallelCount = adConfig.getParallelCount();
        // A parallel count of 0 is treated as 1.
        if (parallelCount == 0) {
            parallelCount = 1;
        }
        List<MediationRewardedVideoAd> mediationRewardedVideoAdList = new ArrayList<>();

        for (MergeAdBean mergeAdBean : mergeAdBeanList) {
            AdPlatform adPlatform = mergeAdBean.getAdPlatform();
            // Platforms with no instance, whether unmapped, not initialised or failing reflection,
            // are skipped; if none remain, the first batch is empty and the request ends in
            // onAdFailedToLoad.
            MediationRewardedVideoAd mediationRewardedVideoAd = getMediationAdInstance(adPlatform.getName());
            if (mediationRewardedVideoAd == null) {
                continue;
            }
            mediationRewardedVideoAd.setTag(mergeAdBean);
            mediationRewardedVideoAdList.add(mediationRewardedVideoAd);
        }
        List<List<MediationRewardedVideoAd>> mediationRewardedVideoAdLists =
                splitMediationAdList(mediationRewardedVideoAdList, parallelCount);
        // Batches are polled one at a time: the first just below, each later one only after the
        // previous batch loaded nothing.
        mMediationAdQueue.addAll(mediationRewardedVideoAdLists);

        loadMediationRewardedVideoAds(activity, mMediationAdQueue.poll());
    }

    /**
     * Only records the activity; it starts no load.
     */
    @Deprecated
    public void loadRewardedVideoAd(Activity activity, String mergeAdId) {

        this.mActivity = activity;
    }

    public void setAppContext(Context appContext) {
        this.mAppContext = appContext;
    }

    @Override
    public MediationRewardedVideoAd getMediationAdInstance(String platform) {
        String adClass = mSupportedMediationAdMap.get(platform);
        if (adClass == null) {
            return null;
        }

        if (TextUtils.isEmpty(adClass)) {
            return null;
        }

        if (!MergeAdsManager.getInstance().checkHasMediationAdInitialized(platform)) {
            log( "RewardedVideoAd 广告平台未初始化：" + platform);
            return null;
        }

        if (!checkSupportedMediationAd(platform)) {
            log("不支持的RewardedVideoAd广告平台：" + platform);
            return null;
        }
        try {
            return ReflectionUtils.instantiateClassWithConstructor(adClass, MediationRewardedVideoAd.class);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean checkSupportedMediationAd(String platform) {
        // Membership in the static map, which init may already have pruned.
        return mSupportedMediationAdMap.containsKey(platform);
    }

    public boolean hasRewardedVideoAdLoaded() {
        // True from the moment a batch yields an ad until the next showRewardedVideoAd call clears
        // it.
        return mCurrentRewardedVideoAd != null;
    }

    @Override
    public void init() {
        // Drop platforms whose implementation class is not on the classpath
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator keeps the removal from breaking this pass over the
            // map.
            if (!ReflectionUtils.findClass(iterator.next().getValue())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void release() {
        // Only the activity and context are dropped; the current ad, callback and config stay set.
        this.mActivity = null;
        this.mAppContext = null;
    }

    /**
     * Synchronized entry point that ignores the call while a request is still pending. Activity
     * must be non-null, since its application context is read here.
     */
    public synchronized void showRewardedVideoAd(Activity activity,
                                    MergeAdConfig adConfig,
                                    MergeRewardedVideoCallback mergeRewardedVideoCallback) {
        if (hasInvokedAd) {
            return;
        }
        if (hasInvokedLoadMediationAd) {
            return;
        }
        // Clearing the previous ad first makes hasRewardedVideoAdLoaded false until this request
        // yields a new one.
        mCurrentRewardedVideoAd = null;

        hasInvokedAd = true;
        this.mMergeRewardedVideoCallback = mergeRewardedVideoCallback;
        this.mActivity = activity;
        setAppContext(activity.getApplicationContext());
        // The config is stored here because the result handler reads its ad list id when it
        // reports success or failure.
        this.currentAdConfig = adConfig;
        loadMediationRewardedVideoAdsWrapper(activity, adConfig);
    }
}
