/*
 * Shows one interstitial ad for an ad list id. The list of ad beans is fetched on an IO thread,
 * each bean becomes a mediation ad object created by reflection, and the objects load in groups.
 * showInterstitial stores the callback, context and activity and sets hasInvokedAd, then
 * requestInterstitialAdList hands the beans on the main thread to
 * loadMediationInterstitialAdsWrapper. That wrapper queues the groups in mMediationAdQueue, and
 * loadMediationInterstitialAds loads one group at a time. The loaded ad with the lowest request id
 * is shown; otherwise the next group is polled, and once the queue is empty the callback gets a
 * failure.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeInterstitialAdCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.extension.ads.mediation.MediationInterstitialAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationInterstitialAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationInterstitialAdLoadCallback;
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
 * Singleton manager for interstitial ads, built on the shared merge-ad state of
 * AbstractMergeAdManager: mActivity, mAppContext, mAdLoadStatusList, mMediationAdQueue and
 * hasInvokedAd.
 */
public class MergeInterstitialAdManager extends AbstractMergeAdManager<MediationInterstitialAd> {

    /**
     * The ad chosen for display. It is set to the first ad of the sorted loaded group, cleared in
     * onAdClosed, and read when clicks and opens are reported.
     */
    private MediationInterstitialAd mCurrentInterstitialAd;
    /**
     * The caller's callback, replaced on each accepted showInterstitial call and null-checked
     * before every use.
     */
    private MergeInterstitialAdCallback mMergeInterstitialAdCallback;

    /**
     * value is implement class
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();

    static {
        // Maps a platform name to the name of the class that implements it. init drops entries
        // whose class is not found, so later lookups only see classes present at runtime.
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTInterstitialAd");
    }

    private MergeInterstitialAdManager() {
    }

    /**
     * The holder class is initialised only on first access, so the JVM creates exactly one
     * instance without explicit locking.
     */
    public static MergeInterstitialAdManager getInstance() {
        return MergeInterstitialAdManager.SingletonHolder.instance;
    }

    public static class SingletonHolder {
        static MergeInterstitialAdManager instance = new MergeInterstitialAdManager();

        private SingletonHolder() {
        }
    }

    @Override
    public void init() {
        //Only allow supported and available ads
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (!ReflectionUtils.findClass(next.getValue())) {
                // Entries are removed through the iterator because removing from the map during
                // the loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    @Override
    public boolean checkSupportedMediationAd(String key) {
        // After init, a key is present only if its implementation class was found.
        return mSupportedMediationAdMap.containsKey(key);
    }

    @Override
    public void release() {
        // Only the context references are dropped; the callback and hasInvokedAd keep their
        // values.
        mActivity = null;
        mAppContext = null;
    }

    public void loadInterstitialAd(Activity activity, String adListId) {

    }

    /**
     * Loads every ad of one group at the same time and collects the ones that succeed. The outcome
     * is either to show an ad or to move on to the next queued group.
     */
    private void loadMediationInterstitialAds(final Activity activity, final List<MediationInterstitialAd> mediationInterstitialAds) {
        Flowable.create(new FlowableOnSubscribe<MediationInterstitialAd>() {
            @Override
            public void subscribe(final FlowableEmitter<MediationInterstitialAd> emitter) {
                // A null or empty group completes at once. toSortedList then emits an empty list,
                // which takes the branch that loads the next group or reports failure.
                if (mediationInterstitialAds == null || mediationInterstitialAds.size() == 0) {
                    emitter.onComplete();
                    return;
                }

                // The counter sits in a one-element array so the anonymous callback can increment
                // it. It counts successes and failures alike; with a size of 3, two loads and one
                // failure reach 3 and complete the stream, and the sorted list then holds two ads.
                final int[] index = {0};
                final int size = mediationInterstitialAds.size();

                //发起广告加载请求
                for (final MediationInterstitialAd interstitialAd : mediationInterstitialAds) {

                    // getLocalParams may return null, in which case a new Bundle carries the ad
                    // unit id.
                    Bundle localParams = getLocalParams();
                    if (localParams == null) {
                        localParams = new Bundle();
                    }
                    // The tag must be the MergeAdBean attached in
                    // loadMediationInterstitialAdsWrapper, otherwise this cast fails.
                    final MergeAdBean entity = (MergeAdBean) interstitialAd.getTag();
                    localParams.putString("adUnitId", entity.getAdUnitId());
                    // The bean's request id becomes the sort key that decides which loaded ad is
                    // shown.
                    interstitialAd.setRequestId(entity.getReqId());
                    log("interstitialAd loaded startLoad , className = " + interstitialAd.getClass().getSimpleName());
                    interstitialAd.setMediationAdLoadCallback(new MediationInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(MediationInterstitialAd ad) {
                            log("interstitialAd loaded, className = " + ad.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            // The status string is stored on the bean, and checkCompleted adds the
                            // bean to mAdLoadStatusList for the later report.
                            entity.setStatus("1");
                            ad.setTag(entity);
                            // Only successfully loaded ads are emitted, so failed ones never reach
                            // the sorted list.
                            emitter.onNext(ad);
                            checkCompleted();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode, String errorMsg) {
                            log("interstitialAd loaded failed, className = " + interstitialAd.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            entity.setStatus("0");
                            checkCompleted();
                        }

                        // Runs on both the success and the failure path, so the group completes
                        // only after every ad has reported once.
                        private void checkCompleted() {
                            mAdLoadStatusList.add(entity);
                            ++index[0];
                            if (index[0] == size) {
                                emitter.onComplete();
                            }
                        }
                    });
                    // Every load in the group is started before any result arrives, and the
                    // callbacks may come back on any thread.
                    interstitialAd.loadAd(activity, localParams);
                }
            }
        }, BackpressureStrategy.BUFFER).parallel().runOn(Schedulers.io()).sequential().toSortedList(new Comparator<MediationInterstitialAd>() {
            @Override
            public int compare(MediationInterstitialAd o1, MediationInterstitialAd o2) {
                // Sorts in ascending request-id order. If a request id is null, compareTo throws,
                // and onErrorReturnItem turns that error into an empty list.
                return o1.getRequestId().compareTo(o2.getRequestId());
            }
        }).observeOn(AndroidSchedulers.mainThread()).onErrorReturnItem(new ArrayList<>()).subscribe(new Consumer<List<MediationInterstitialAd>>() {
            // Runs on the main thread because of observeOn. An empty list here means nothing in
            // the group loaded or an error occurred upstream.
            @Override
            public void accept(List<MediationInterstitialAd> mediationInterstitialAds) throws Exception {


                // 处理广告返回结果
                log("interstitialAd load finish,  Thread = " + Thread.currentThread().getName());
                //实际上加载的广告对象
                if (mediationInterstitialAds != null && mediationInterstitialAds.size() > 0) {

                    // mAdLoadStatusList is cleared only in the wrapper, so the report covers every
                    // group tried for this request.
                    reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);

                    //按顺序获取第一个ad对象就是竞价广告对象
                    mCurrentInterstitialAd = mediationInterstitialAds.get(0);

                    //直接拿到了加载成功的广告，可直接显示广告
                    mCurrentInterstitialAd.setMediationAdInteractionCallback(new MediationInterstitialAdInteractionCallback() {
                        @Override
                        public void onAdClicked() {
                            // Reports against whatever mCurrentInterstitialAd holds at click time.
                            reportOnAdClicked(mAppContext, mCurrentInterstitialAd);
                            if (mMergeInterstitialAdCallback != null) {
                                mMergeInterstitialAdCallback.onAdClicked();
                            }

                        }

                        @Override
                        public void onAdClosed() {
                            //释放广告对象
                            mCurrentInterstitialAd = null;
                            if (mMergeInterstitialAdCallback != null) {
                                mMergeInterstitialAdCallback.onAdClosed();
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            reportOnAdOpened(mAppContext, mCurrentInterstitialAd);
                            if (mMergeInterstitialAdCallback != null) {
                                mMergeInterstitialAdCallback.onAdOpened();
                            }
                        }
                    });

                    //显示广告
                    mCurrentInterstitialAd.showAd(activity, new Bundle());

                    //重置标志位
                    hasInvokedAd = false;
                } else {
                    //当前队列已经全部加载失败/或者没有可用平台ID，并且队列已经清空，进入失败分支
                    if (mMediationAdQueue.isEmpty()) {
                        // Terminal failure: every group has been tried. The statuses are reported
                        // and the flag is reset so that showInterstitial accepts a new call.
                        reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);
                        //重置标志位
                        hasInvokedAd = false;

                        if (mMergeInterstitialAdCallback != null){
                            mMergeInterstitialAdCallback.onAdFailedToLoad(1539, "\u52a0\u8f7d\u63d2\u5c4f\u5e7f\u544a\u5931\u8d25");
                        }
                        log("\u52a0\u8f7d\u63d2\u5c4f\u5e7f\u544a\u5931\u8d25");
                    } else {
                        //当前队列已经全部加载失败/或者没有可用平台ID，并且队列列表还有后续，进入下一个队列的加载行为
                        List<MediationInterstitialAd> nextAdList = mMediationAdQueue.poll();
                        // Loads the next group by calling this method again. Statuses keep
                        // accumulating across groups.
                        loadMediationInterstitialAds(activity, nextAdList);
                    }
                }
            }
        });
    }

    /**
     * Resets the shared per-request state, turns the beans into ad objects and queues them in
     * groups. Beans whose platform has no class, is not initialised or fails to instantiate are
     * skipped.
     */
    private void loadMediationInterstitialAdsWrapper(final Activity activity, List<MergeAdBean> adBeans) {
        //初始化互斥参数
        mAdLoadStatusList.clear();
        mMediationAdQueue.clear();

        int parallelCount = getParallelCount();
        // A zero parallel count is raised to 1, so splitMediationAdList always receives a positive
        // group size.
        if (parallelCount == 0) {
            parallelCount = 1;
        }
        List<MediationInterstitialAd> mediationAdList = new ArrayList<>();
        for (MergeAdBean adBean : adBeans) {
            MediationInterstitialAd mediationAdInstance = getMediationAdInstance(adBean.getAdPlatform().getName());
            if (mediationAdInstance == null) {
                continue;
            }
            mediationAdInstance.setTag(adBean);
            mediationAdList.add(mediationAdInstance);
        }

        List<List<MediationInterstitialAd>> lists = splitMediationAdList(mediationAdList, parallelCount);
        // The queue holds the groups in the order splitMediationAdList returns them; poll takes
        // the head.
        mMediationAdQueue.addAll(lists);

        //取出首个List开始加载
        loadMediationInterstitialAds(activity, mMediationAdQueue.poll());
    }


    private void requestInterstitialAdList(final Context context, String adListID) {
        Observable.create(new ObservableOnSubscribe<List<MergeAdBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MergeAdBean>> emitter) throws Exception {
                // requestMergeAdList emits the beans on an IO thread, and they are delivered to
                // onNext on the main thread.
                requestMergeAdList(adListID, emitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<MergeAdBean>>() {

            @Override
            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
            }

            @Override
            public void onNext(@io.reactivex.rxjava3.annotations.NonNull List<MergeAdBean> adBeans) {
                // An empty bean list ends the request at once: the flag is reset and the caller is
                // told it failed.
                if (adBeans == null || adBeans.isEmpty()) {
                    //重置标志位
                    hasInvokedAd = false;
                    if (mMergeInterstitialAdCallback != null){
                        mMergeInterstitialAdCallback.onAdFailedToLoad(1539, "\u8bf7\u6c42\u63d2\u5c4f\u5e7f\u544a\u5217\u8868\u4e3a\u7a7a");
                    }
                    log("\u8bf7\u6c42\u63d2\u5c4f\u5e7f\u544a\u5217\u8868\u4e3a\u7a7a");
                } else {
                    //初始化代码
                    loadMediationInterstitialAdsWrapper(mActivity, adBeans);
                }
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                // A list-request error is handled like an empty list, so the flag never stays set.
                hasInvokedAd = false;
                if (mMergeInterstitialAdCallback != null){
                    mMergeInterstitialAdCallback.onAdFailedToLoad(1539, "\u8bf7\u6c42\u63d2\u5c4f\u5e7f\u544a\u5217\u8868\u4e3a\u7a7a");
                }
                log("\u8bf7\u6c42\u63d2\u5c4f\u5e7f\u544a\u5217\u8868\u4e3a\u7a7a");
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * 根据广告位置id，展示对应广告列表的广告
     *
     * @param activity     上下文 最好用Activity 广告需要交互
     * @param code         广告位id
     * @param adCallback 广告回调
     */
    public synchronized void showInterstitial(Activity activity, String code, MergeInterstitialAdCallback adCallback) {
        // The guard is checked under the method's lock. A call made while a request is in progress
        // returns silently, and its callback is not registered.
        if (hasInvokedAd) {
            return;
        }
        hasInvokedAd = true;
        mMergeInterstitialAdCallback = adCallback;
        // The application context is kept for reporting, which can happen after the activity is
        // gone.
        mAppContext = activity.getApplicationContext();
        mActivity = activity;

        // The beans later load with the stored mActivity, not with the context passed here.
        requestInterstitialAdList(activity, code);
    }

    @Override
    public MediationInterstitialAd getMediationAdInstance(String platformName){
        // Returns null when there is no class mapping, the platform is not initialised, the key is
        // unsupported or reflection fails; the wrapper skips null results.
        String adClassName = mSupportedMediationAdMap.get(platformName);
        if (adClassName == null || TextUtils.isEmpty(adClassName)) {
            return null;
        }
        boolean hasInit = MergeAdsManager.getInstance().checkHasMediationAdInitialized(platformName);

        if (!hasInit) {
            log("InterstitialAd \u5e7f\u544a\u5e73\u53f0\u672a\u521d\u59cb\u5316\uff1a" + platformName);
            return null;
        }

        boolean supported = checkSupportedMediationAd(platformName);

        if (!supported) {
            log("\u4e0d\u652f\u6301\u7684Interstitial\u5e7f\u544a\u5e73\u53f0\uff1a" + platformName);
            return null;
        }

        try {
            // Each call builds a new instance, so every bean gets its own ad object with its own
            // tag and callbacks.
            return ReflectionUtils.instantiateClassWithConstructor(adClassName, MediationInterstitialAd.class);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }
}
