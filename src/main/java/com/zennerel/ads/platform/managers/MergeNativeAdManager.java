/*
 * Picks and shows one native ad from several mediation platforms. Each platform's implementation
 * is built by reflection from a fixed map of platform name to class name. showNativeAd stores the
 * activity, callback and requested size, then fetches the ad list off the main thread. The list
 * becomes tagged mediation ads, split into batches held in the inherited queue. Each batch loads
 * all its ads at once and waits until every one reports back; the loaded ads are sorted by request
 * id, the first is kept and the rest are destroyed, while an empty batch moves on to the next
 * until the queue runs out. hasInvokedAd stays set from showNativeAd until final success or
 * failure, so overlapping calls are dropped.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeNativeAdCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.extension.ads.mediation.MediationNativeAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationNativeAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationNativeAdLoadCallback;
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
 * Fills the abstract manager's hooks for native ads; mMediationAdQueue, mAdLoadStatusList,
 * hasInvokedAd, mActivity, mAppContext and the local params are not declared here and come from
 * the superclass.
 */
public class MergeNativeAdManager extends AbstractMergeAdManager<MediationNativeAd> {

    /**
     * Maps a platform name to the class name of its native-ad implementation; init prunes entries
     * whose class cannot be found, so only platforms present at runtime stay supported.
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();

    static {
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTNativeAd");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTNativeAd");
    }

    /**
     * The instance is created when SingletonHolder is first loaded, which the JVM does once and
     * thread-safely, at the latest on the first call here.
     */
    public static MergeNativeAdManager getInstance() {
        return SingletonHolder.instance;
    }

    private MergeNativeAdManager() {

    }

    public static class SingletonHolder {
        public static MergeNativeAdManager instance = new MergeNativeAdManager();

        private SingletonHolder() {
        }
    }

    @Override
    public boolean checkSupportedMediationAd(String adPlatform) {
        // Membership reflects only what init left in the map; before init runs, both platforms
        // count as supported.
        return mSupportedMediationAdMap.containsKey(adPlatform);
    }

    @Override
    public void init() {
        // An explicit Iterator is used because the entry set may only be changed during iteration
        // through iterator.remove; a for-each loop with map removal would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (!ReflectionUtils.findClass(entry.getValue())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void release() {
        if (mCurrentNativeAd != null) {
            // destroy needs the activity, so it runs before mActivity is cleared.
            mCurrentNativeAd.destroy(mActivity);
            mCurrentNativeAd = null;
        }
        mAppContext = null;
        mActivity = null;
    }

    @Override
    public MediationNativeAd getMediationAdInstance(String adPlatform) {
        String mediationNativeAdImplName = mSupportedMediationAdMap.get(adPlatform);
        if (mediationNativeAdImplName == null || TextUtils.isEmpty(mediationNativeAdImplName)) {
            return null;
        }
        // The checks run in this order: missing mapping, platform not initialized by
        // MergeAdsManager, then support; each returns null, which the caller treats as a bean to
        // skip.
        if (!MergeAdsManager.getInstance().checkHasMediationAdInitialized(adPlatform)) {
            log("NativeAd 广告平台未初始化：" + adPlatform);
            return null;
        }
        if (!checkSupportedMediationAd(adPlatform)) {
            log("不支持的NativeAd广告平台：" + adPlatform);
            return null;
        }
        MediationNativeAd mediationNativeAd;
        try {
            // Any reflective failure is printed and yields null instead of throwing, so one broken
            // implementation class does not stop the other platforms from loading.
            mediationNativeAd = ReflectionUtils.instantiateClassWithConstructor(mediationNativeAdImplName, MediationNativeAd.class);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
            mediationNativeAd = null;
        }
        return mediationNativeAd;
    }

    private MediationNativeAd mCurrentNativeAd;

    public void loadNativeAd(Activity activity, String reqId) {

    }

    /**
     * 展示Native广告
     *
     * @param adListId
     */
    public synchronized void showNativeAd(Activity activity, String adListId, int width, int height, MergeNativeAdCallback callback) {
        // Guards against a second request while one is in progress; a call made during a load
        // returns here without touching its callback.
        if (hasInvokedAd) {
            return;
        }
        hasInvokedAd = true;
        mMergeNativeAdCallback = callback;
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        // A previously shown ad is destroyed before the new request, so at most one ad is held at
        // a time.
        if (mCurrentNativeAd != null) {
            mCurrentNativeAd.destroy(activity);
            mCurrentNativeAd = null;
        }
        // Width and height reach each platform's loadAd through the local params, which
        // loadMediationNativeAds reads and extends with the ad unit id.
        Bundle bundle = new Bundle();
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        setLocalParams(bundle);

        requestNativeAdList(mAppContext, adListId);
    }

    private MergeNativeAdCallback mMergeNativeAdCallback;

    private void requestNativeAdList(Context context, String adListId) {
        // requestMergeAdList runs on an IO thread and pushes the fetched list into the emitter;
        // the observer below runs on the main thread.
        Observable.create(new ObservableOnSubscribe<List<MergeAdBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MergeAdBean>> emitter) throws Throwable {
                requestMergeAdList(adListId, emitter);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MergeAdBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<MergeAdBean> mergeAdBeanList) {
                        if (mergeAdBeanList != null && !mergeAdBeanList.isEmpty()) {
                            // mActivity is read when the list arrives, so it is the activity
                            // stored by the latest showNativeAd call.
                            loadMediationNativeAdsWrapper(mActivity, mergeAdBeanList);
                        } else {
                            // The flag is cleared before the callback, so the callback itself may
                            // start another showNativeAd.
                            hasInvokedAd = false;
                            if (mMergeNativeAdCallback != null) {
                                mMergeNativeAdCallback.onAdFailedToLoad(1539,
                                        "请求Native广告列表为空");
                            }
                            log("请求Native广告列表为空");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error while fetching the list is reported with the same code and
                        // message as an empty list.
                        hasInvokedAd = false;
                        if (mMergeNativeAdCallback != null) {
                            mMergeNativeAdCallback.onAdFailedToLoad(1539,
                                    "请求Native广告列表为空");
                        }
                        log("请求Native广告列表为空");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadMediationNativeAdsWrapper(Activity activity, List<MergeAdBean> mergeAdBeanList) {
        // 上一次的信息清除
        mAdLoadStatusList.clear();
        mMediationAdQueue.clear();

        int parallelCount = getParallelCount();

        // A zero parallel count is raised to one, so splitMediationAdList never receives zero.
        if (parallelCount == 0) {
            parallelCount = 1;
        }

        List<MediationNativeAd> mediationNativeAdList = new ArrayList<>();
        // Beans whose platform yields no instance are dropped; each kept ad carries its bean as
        // tag, which later supplies the ad unit id, request id and load status.
        for (MergeAdBean mergeAdBean : mergeAdBeanList) {
            MediationNativeAd mediationNativeAd = getMediationAdInstance(mergeAdBean.getAdPlatform().getName());
            if (mediationNativeAd == null) {
                continue;
            }
            mediationNativeAd.setTag(mergeAdBean);
            mediationNativeAdList.add(mediationNativeAd);
        }
        List<List<MediationNativeAd>> mediationNativeAdLists = splitMediationAdList(mediationNativeAdList, parallelCount);
        mMediationAdQueue.addAll(mediationNativeAdLists);
        // Only the first batch starts here; later batches are polled when a batch produces no ad.
        // If every bean was dropped, the batch is empty or null, which completes at once and ends
        // in the failure callback.
        loadMediationNativeAds(activity, mMediationAdQueue.poll());
    }


    private void loadMediationNativeAds(Activity activity, List<MediationNativeAd> mediationNativeAds) {
        // Ads are emitted as each one loads; toSortedList below emits one list only after the
        // emitter completes, so a batch's result waits for every ad in it.
        Flowable.create(new FlowableOnSubscribe<MediationNativeAd>() {
            @Override
            public void subscribe(FlowableEmitter<MediationNativeAd> emitter) throws Throwable {
                if (mediationNativeAds == null || mediationNativeAds.size() == 0) {
                    emitter.onComplete();
                    return;
                }
                // The counter lives in a one-element array so the anonymous callbacks can
                // increment it.
                int[] index = {0};
                int nativeAdCount = mediationNativeAds.size();
                for (MediationNativeAd nativeAd : mediationNativeAds) {
                    Bundle bundle = getLocalParams();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    MergeAdBean entity = (MergeAdBean) nativeAd.getTag();
                    // This ad's unit id is put into the bundle just before its loadAd, next to the
                    // width and height stored by showNativeAd.
                    bundle.putString("adUnitId", entity.getAdUnitId());
                    nativeAd.setRequestId(entity.getReqId());
                    log("nativeAd loaded startLoad , className = " + nativeAd.getClass().getSimpleName());
                    nativeAd.setMediationAdLoadCallback(new MediationNativeAdLoadCallback() {
                        @Override
                        public void onAdLoaded(MediationNativeAd ad) {
                            log("nativeAd loaded, className = " + ad.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            // Status "1" marks success and "0" failure in the list later sent by
                            // reportAdLoadStatus.
                            entity.setStatus("1");
                            ad.setTag(entity);
                            emitter.onNext(ad);
                            checkCompleted();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode, String errorMessage) {
                            log("nativeAd loaded failed, className = " + nativeAd.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                            entity.setStatus("0");
                            checkCompleted();
                        }

                        // Runs once per ad, on success or failure; the stream completes only when
                        // the count reaches the batch size. With three ads, completion waits for
                        // the third reply, whatever order the replies come in.
                        private void checkCompleted() {
                            mAdLoadStatusList.add(entity);
                            if (++index[0] == nativeAdCount) {
                                emitter.onComplete();
                            }
                        }
                    });
                    nativeAd.loadAd(activity, bundle);
                }
            }
        }, BackpressureStrategy.BUFFER).parallel()
                .runOn(Schedulers.io())
                .sequential()
                .toSortedList(new Comparator<MediationNativeAd>() {
                    // Request ids are compared with String.compareTo, so the order is
                    // lexicographic rather than numeric.
                    @Override
                    public int compare(MediationNativeAd mediationNativeAd, MediationNativeAd t1) {
                        // 按请求 id 排序，id 小的优先返回
                        return mediationNativeAd.getRequestId().compareTo(t1.getRequestId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                // An error in the batch, such as a load that throws, counts as no ad loaded
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(new Consumer<List<MediationNativeAd>>() {

                    @Override
                    public void accept(List<MediationNativeAd> mediationNativeAdList) throws Throwable {
                        log("nativeAd load finish, " + " Thread = " + Thread.currentThread().getName());

                        // A non-empty list means at least one ad in this batch loaded; the report
                        // covers every batch tried since the wrapper last cleared the status list.
                        if (mediationNativeAdList != null && mediationNativeAdList.size() > 0) {
                            reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);

                            // Only the first ad in sorted order is shown; the others are destroyed.
                            mCurrentNativeAd = mediationNativeAdList.get(0);
                            for (int i = 1; i < mediationNativeAdList.size(); i++) {
                                mediationNativeAdList.get(i).destroy(activity);
                            }
                            log("nativeAd load finish, " + "currentNative is " + mCurrentNativeAd.getClass().getSimpleName());

                            View nativeAdView = mCurrentNativeAd.getNativeAdView();
                            // The interaction callback reads mCurrentNativeAd when each event
                            // fires; a closed ad reports nothing.
                            mCurrentNativeAd.setMediationAdInteractionCallback(new MediationNativeAdInteractionCallback() {
                                @Override
                                public void onAdOpened() {
                                    log("reportOnAdOpened => nativeAd");
                                    reportOnAdOpened(mAppContext, mCurrentNativeAd);
                                }
                                @Override
                                public void onAdClicked() {
                                    reportOnAdClicked(mAppContext, mCurrentNativeAd);
                                }

                                @Override
                                public void onAdClosed() {

                                }

                            });

                            if (mMergeNativeAdCallback != null) {
                                mMergeNativeAdCallback.onAdLoaded(nativeAdView);
                            }
                            // Success ends the request, so the next showNativeAd is accepted.
                            hasInvokedAd = false;
                        } else {
                            // With batches left, the next one is loaded by calling this method
                            // again. Status is reported once, only after the last batch also
                            // yields nothing, so the report lists every ad tried.
                            if (mMediationAdQueue.isEmpty()) {
                                reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);
                                hasInvokedAd = false;
                                if (mMergeNativeAdCallback != null) {
                                    mMergeNativeAdCallback.onAdFailedToLoad(1539,
                                            "加载Native广告失败");
                                }
                                log("加载Native广告失败");
                            } else {
                                List<MediationNativeAd> list = mMediationAdQueue.poll();
                                loadMediationNativeAds(activity, list);
                            }
                        }
                    }
                });
    }

}
