/*
 * Serves full-screen video ads for a merged ad unit as one shared instance. The ad list for the
 * unit is fetched on an IO thread, and each entry becomes a platform adapter built by reflection.
 * The adapters are loaded in concurrent batches, falling back to the next batch only when a batch
 * yields no ad. The loaded ad with the lowest request id is cached for showAd. Closing it triggers
 * a fresh fetch for the same unit. The cached ad, the caller's callback, the stored activity and
 * context, and the hasInvokedAd and hasInvokedLoadMediationAd flags are shared by the load and
 * show paths and gate each other.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeFullScreenVideoCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.extension.ads.mediation.MediationFullScreenVideoAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationFullScreenVideoAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationFullScreenVideoAdLoadCallback;
import com.sdk.common.utils.ReflectionUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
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
import java.util.Set;

public class MergeFullScreenVideoAdManager extends AbstractMergeAdManager<MediationFullScreenVideoAd> {

    /**
     * Maps a platform name to the adapter class created for it; init removes entries whose class
     * is absent, and because the map is static that pruning holds for every later lookup.
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();

    static {
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTFullScreenVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.KS.getName(), "com.zennerel.extension.ads.MergeKSFullScreenVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.ADMOB.getName(), "com.zennerel.extension.ads.MergeAdmobFullScreenVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.MINTEGRAL.getName(), "com.zennerel.extension.ads.MergeMintegralFullScreenVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTFullScreenVideoAd");
        mSupportedMediationAdMap.put(AdPlatform.SIGMOB.getName(), "com.zennerel.extension.ads.MergeSigmobFullScreenVideoAd");
    }

    private MediationFullScreenVideoAd mCurrentFullScreenVideoAd;
    private MergeFullScreenVideoCallback mMergeFullScreenVideoCallback;
    /**
     * Set while a batched load is in progress, from the wrapper's start until a batch yields an ad
     * or the last batch fails; while set, both new loads and shows are ignored.
     */
    private volatile boolean hasInvokedLoadMediationAd = false;

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created then, under the JVM's class-initialization lock.
     */
    public static class SingletonHolder {

        static MergeFullScreenVideoAdManager instance = new MergeFullScreenVideoAdManager();

        private SingletonHolder() {
        }
    }

    public static MergeFullScreenVideoAdManager getInstance() {
        return SingletonHolder.instance;
    }

    private MergeFullScreenVideoAdManager() {
    }

    /**
     * The context set here is what the report calls receive until showFullScreenVideoAd replaces
     * it with the showing activity's application context.
     */
    public void setAppContext(Context appContext) {
        this.mAppContext = appContext;
    }

    /**
     * After init this is true only for platforms whose adapter class could be found.
     */
    @Override
    public boolean checkSupportedMediationAd(String name) {
        return mSupportedMediationAdMap.containsKey(name);
    }

    @Override
    public void init() {
        // Removal goes through the iterator, since removing from the map directly while iterating
        // its entry set would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String adClass = entry.getValue();
            boolean hasClass = ReflectionUtils.findClass(adClass);
            if (!hasClass) {
                iterator.remove();
            }
        }
    }

    @Override
    public void release() {
        // Only the activity and context are cleared; a cached ad, the callback and both flags
        // survive release.
        this.mActivity = null;
        this.mAppContext = null;
    }

    @Override
    public MediationFullScreenVideoAd getMediationAdInstance(String platform) {
        // The checks run in order and any failure yields null. The platform must be in
        // MergeAdsManager's initialized set, have a mapped class name, pass
        // checkHasMediationAdInitialized and still be supported.
        Set<String> initializedMediationAdSet = MergeAdsManager.getInstance().initializedMediationAdSet;
        if (!initializedMediationAdSet.contains(platform)) {
            return null;
        }

        String adClassName = mSupportedMediationAdMap.get(platform);
        if (adClassName == null || TextUtils.isEmpty(adClassName)) {
            return null;
        }

        boolean mediationAdHasInitialized = MergeAdsManager.getInstance().checkHasMediationAdInitialized(platform);
        if (!mediationAdHasInitialized) {
            log("FullScreenVideoAd 广告平台未初始化：" + platform);
            return null;
        }

        boolean supported = checkSupportedMediationAd(platform);
        if (!supported) {
            log("不支持的FullScreenVideoAd广告平台：" + platform);
            return null;
        }

        MediationFullScreenVideoAd mediationAd = null;
        try {
            // A new adapter object is created on every call, so no adapter is shared between
            // batches or loads.
            mediationAd = ReflectionUtils.instantiateClassWithConstructor(adClassName, MediationFullScreenVideoAd.class);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
        return mediationAd;
    }

    public void loadFullScreenVideoAd(Activity activity, String mergeAdUnitId) {
        // The activity is kept, so a preload before any show hands it to the adapters.
        mActivity = activity;
        // No callback is stored here, so load failures go to whichever callback an earlier show
        // left in mMergeFullScreenVideoCallback, or to none.
        requestFullScreenAdList(activity.getApplicationContext(), mergeAdUnitId);
    }

    public void loadMediationFullScreenVideoAdsWrapper(Activity activity, List<MergeAdBean> mergeAdBeanList) {
        // Duplicate calls during a running load are dropped without any callback.
        if (hasInvokedLoadMediationAd) {
            return;
        }

        hasInvokedLoadMediationAd = true;

        // The status list is cleared only here, so a later report covers every batch tried in this
        // waterfall, not just the last one.
        mAdLoadStatusList.clear();
        mMediationAdQueue.clear();

        // 每一个瀑布流，并发请求的广告个数
        int parallelCount = getParallelCount();
        if (parallelCount == 0) {
            // A parallel count of zero is raised to one so that every batch holds at least one
            // adapter.
            parallelCount = 1;
        }

        ArrayList<MediationFullScreenVideoAd> mediationAdList = new ArrayList<>();
        for (MergeAdBean mergeAdBean : mergeAdBeanList) {
            MediationFullScreenVideoAd mediationAdInstance = getMediationAdInstance(mergeAdBean.getAdPlatform().getName());
            // Entries whose adapter cannot be built are skipped and never appear in the load
            // status report.
            if (mediationAdInstance == null) {
                continue;
            }
            // The bean travels as the tag so the load callbacks, the close handler and the reports
            // can recover its unit id, request id and status.
            mediationAdInstance.setTag(mergeAdBean);
            mediationAdList.add(mediationAdInstance);
        }

        List<List<MediationFullScreenVideoAd>> adLists = splitMediationAdList(mediationAdList, parallelCount);
        mMediationAdQueue.addAll(adLists);

        // Only the first batch starts now; the rest wait in the queue and are polled one at a time
        // when a batch ends with no ad.
        List<MediationFullScreenVideoAd> firstAdList = mMediationAdQueue.poll();
        loadMediationFullScreenVideoAds(activity, firstAdList);
    }

    /**
     * Each adapter's loadAd is called inside subscribe. Ads that load are emitted, and the
     * flowable completes once every adapter in the batch has called back once. The subscriber then
     * receives all loaded ads together as a sorted list.
     */
    private void loadMediationFullScreenVideoAds(Activity activity, List<MediationFullScreenVideoAd> mediationFullScreenVideoAds) {
        Flowable.create(new FlowableOnSubscribe<MediationFullScreenVideoAd>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<MediationFullScreenVideoAd> emitter) throws Throwable {
                // A null or empty batch completes at once, so the subscriber sees an empty list
                // and moves to the next batch or reports failure.
                if(mediationFullScreenVideoAds == null || mediationFullScreenVideoAds.size() == 0) {
                    emitter.onComplete();
                    return;
                }

                // A one-element array gives the anonymous callbacks a mutable counter shared
                // across the whole batch.
                int[] index = {0};
                int fullScreenAdCount = mediationFullScreenVideoAds.size();
                for (MediationFullScreenVideoAd fullScreenVideoAd : mediationFullScreenVideoAds) {

                    Bundle localParams = getLocalParams();
                    if (localParams == null) {
                        localParams = new Bundle();
                    }

                    MergeAdBean entity = (MergeAdBean) fullScreenVideoAd.getTag();
                    // The ad unit id is written per entry, so each adapter loads with its own
                    // platform unit id.
                    localParams.putString("adUnitId", entity.getAdUnitId());

                    // The request id copied from the bean decides which loaded ad wins, since the
                    // result list is sorted by it.
                    fullScreenVideoAd.setRequestId(entity.getReqId());

                    log("fullScreenVideoAd loaded startLoad , className = " + fullScreenVideoAd.getClass().getSimpleName());

                    fullScreenVideoAd.setMediationAdLoadCallback(new MediationFullScreenVideoAdLoadCallback() {
                        @Override
                        public void onAdLoaded(MediationFullScreenVideoAd mediationAd) {
                            log("fullScreenVideoAd loaded, className = " + mediationAd.getClass().getSimpleName()
                                    + " Thread = " + Thread.currentThread().getName());
                            // Status "1" marks a load and "0" a failure; checkCompleted records
                            // the bean in the status list either way.
                            entity.setStatus("1");
                            mediationAd.setTag(entity);
                            emitter.onNext(mediationAd);
                            checkCompleted();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode, String errorMsg) {
                            log("fullScreenVideoAd loaded failed, className = " + fullScreenVideoAd.getClass().getSimpleName()
                                    + " Thread = " + Thread.currentThread().getName());
                            entity.setStatus("0");
                            checkCompleted();
                        }

                        // Completion relies on each adapter reporting exactly once. For example,
                        // in a batch of 3 where two fail and one loads, the third callback brings
                        // index to 3 and completes the flowable.
                        private void checkCompleted() {
                            mAdLoadStatusList.add(entity);
                            index[0]++;
                            if (index[0] == fullScreenAdCount) {
                                emitter.onComplete();
                            }
                        }
                    });

                    // Reached through requestFullScreenAdList, this runs on the main thread,
                    // because that method's observer receives the list there.
                    fullScreenVideoAd.loadAd(activity, localParams);
                }
            }
        }, BackpressureStrategy.BUFFER)
                .parallel()
                .runOn(AndroidSchedulers.mainThread())
                .sequential()
                .toSortedList(new Comparator<MediationFullScreenVideoAd>() {
                                  @Override
                                  public int compare(MediationFullScreenVideoAd o1, MediationFullScreenVideoAd o2) {
                                      // A null request id would throw here, and the batch would
                                      // then end as empty through onErrorReturnItem.
                                      return o1.getRequestId().compareTo(o2.getRequestId());
                                  }
                              }
                )
                // An error in the batch, such as a load that throws, counts as no ad loaded
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(new Consumer<List<MediationFullScreenVideoAd>>() {
                    @Override
                    public void accept(List<MediationFullScreenVideoAd> mediationAdList) throws Throwable {
                        log("fullScreenVideoAd load finish,  Thread = " + Thread.currentThread().getName());

                        if(mediationAdList != null && mediationAdList.size() > 0) {
                            // Statuses are reported only when an ad wins or the last batch fails,
                            // never for a batch that merely falls through.
                            reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);

                            // After sorting, the first entry has the lowest request id; the other
                            // loaded ads in the list are not kept.
                            mCurrentFullScreenVideoAd = mediationAdList.get(0);
                            mCurrentFullScreenVideoAd.setMediationAdInteractionCallback(new MediationFullScreenVideoAdInteractionCallback() {
                                @Override
                                public void onAdOpened() {
                                    if (mMergeFullScreenVideoCallback != null) {
                                        mMergeFullScreenVideoCallback.onAdOpened();
                                    }

                                    reportOnAdOpened(mAppContext, mCurrentFullScreenVideoAd);
                                }

                                @Override
                                public void onAdClicked() {
                                    if (mMergeFullScreenVideoCallback != null) {
                                        mMergeFullScreenVideoCallback.onAdClicked();
                                    }

                                    reportOnAdClicked(mAppContext, mCurrentFullScreenVideoAd);
                                }

                                @Override
                                public void onAdClosed() {
                                    if (mMergeFullScreenVideoCallback != null) {
                                        mMergeFullScreenVideoCallback.onAdClosed();
                                    }

                                    // Closing is reported as completion, then the cached ad is
                                    // dropped and a fresh list requested for the same unit.
                                    reportOnAdCompleted(mAppContext, mCurrentFullScreenVideoAd);

                                    onFullScreenVideoAdClosed();
                                }

                                @Override
                                public void onError(String msg) {
                                    if (mMergeFullScreenVideoCallback != null) {
                                        // 1539 is the single error code this class passes for
                                        // every failure.
                                        mMergeFullScreenVideoCallback.onError(1539, msg);
                                    }
                                    // After an error the ad is dropped and the show flag cleared,
                                    // so the next show requests a fresh list instead of showing it
                                    // again.
                                    mCurrentFullScreenVideoAd = null;
                                    hasInvokedAd = false;
                                }
                            });
                            // Clearing both flags lets the next show use the cached ad and lets a
                            // new load start.
                            hasInvokedAd = false;
                            hasInvokedLoadMediationAd = false;
                        } else {
                            // An empty result means no adapter in this batch loaded. With no batch
                            // left, the waterfall fails; otherwise the next batch is loaded by
                            // recursion.
                            if (mMediationAdQueue.isEmpty()) {
                                reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);

                                hasInvokedAd = false;
                                hasInvokedLoadMediationAd = false;
                                if (mMergeFullScreenVideoCallback != null) {
                                    mMergeFullScreenVideoCallback.onAdFailedToLoad(1539, "加载全屏视频广告失败");
                                }
                                log("加载全屏视频广告失败");
                            } else {
                                List<MediationFullScreenVideoAd> nextAdList = mMediationAdQueue.poll();
                                loadMediationFullScreenVideoAds(activity, nextAdList);
                            }
                        }
                    }
                });
    }

    public boolean hasFullScreenVideoAdLoaded() {
        return mCurrentFullScreenVideoAd != null;
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the hasInvokedAd check and show
     * at once.
     */
    public synchronized void showFullScreenVideoAd(Activity activity, String mergeAdUnitId, MergeFullScreenVideoCallback callback) {
        // A call made while a show or load is in progress returns silently, and its callback is
        // neither stored nor notified.
        if (hasInvokedAd) {
            return;
        }

        if (hasInvokedLoadMediationAd) {
            return;
        }

        // hasInvokedAd stays set through the show. After a close it is cleared only when the
        // follow-up list request or load finishes, so shows in between are ignored.
        hasInvokedAd = true;
        mMergeFullScreenVideoCallback = callback;
        mActivity = activity;

        mAppContext = activity.getApplicationContext();

        if (mCurrentFullScreenVideoAd != null) {
            // The cached ad is shown with an empty Bundle, and its events reach the caller through
            // the interaction callback set when it loaded.
            mCurrentFullScreenVideoAd.showAd(activity, new Bundle());
        } else {
            // With nothing cached, a load is started for the next call and the caller is told at
            // once that no ad was ready.
            requestFullScreenAdList(activity.getApplicationContext(), mergeAdUnitId);
            mMergeFullScreenVideoCallback.onError(1539, "广告未加载");
        }
    }

    private void onFullScreenVideoAdClosed() {
        if (mCurrentFullScreenVideoAd == null) {
            return;
        }

        // The tag is read before the ad is cleared, because clearing drops the only reference to
        // its bean.
        MergeAdBean mergeAdBean = (MergeAdBean) mCurrentFullScreenVideoAd.getTag();
        // Clearing first makes hasFullScreenVideoAdLoaded return false while the reload runs.
        mCurrentFullScreenVideoAd = null;

        if (mergeAdBean == null) {
            return;
        }

        String mergeAdUnitId = mergeAdBean.getMergeAdUnitId();

        // The reload uses the merge unit id stored on the closed ad's bean, so the same unit is
        // refilled.
        requestFullScreenAdList(mAppContext, mergeAdUnitId);
    }

    private void requestFullScreenAdList(Context context, String mergeAdUnitId) {
        // requestMergeAdList runs on an IO thread and emits the list. The observer runs on the
        // main thread, so the batch loads and their callbacks start there.
        Observable.create(new ObservableOnSubscribe<List<MergeAdBean>>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<List<MergeAdBean>> emitter) throws Throwable {
                        requestMergeAdList(mergeAdUnitId, emitter);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MergeAdBean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<MergeAdBean> mergeAdBeanList) {
                        // An empty list clears the show flag and reports failure; the load flag
                        // was never set on this path, so nothing else needs resetting.
                        if (mergeAdBeanList == null || mergeAdBeanList.isEmpty()) {
                            hasInvokedAd = false;

                            if (mMergeFullScreenVideoCallback != null) {
                                mMergeFullScreenVideoCallback.onAdFailedToLoad(1539, "请求全屏广告列表为空");
                            }
                            log("请求全屏广告列表为空");
                            return;
                        }
                        // The stored activity is passed on, not the context argument, so adapters
                        // load against the activity from the last load or show.
                        loadMediationFullScreenVideoAdsWrapper(mActivity, mergeAdBeanList);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A failed list request only clears the show flag, since the load flag is
                        // set later, in the wrapper.
                        hasInvokedAd = false;

                        if (mMergeFullScreenVideoCallback != null) {
                            mMergeFullScreenVideoCallback.onError(1539, e.toString());
                        }
                        log("请求全屏广告列表为空");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
