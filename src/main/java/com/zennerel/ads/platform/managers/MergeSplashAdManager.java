/*
 * Runs a splash-ad waterfall through a singleton manager. showSplashAd fetches an ad list on an io
 * thread, turns each entry into a platform adapter built by reflection, and loads the adapters
 * group by group. Within a group every adapter loads at once. When all have reported, the loaded
 * ones are sorted by request id and the first is shown, with its click, open and close events
 * forwarded to the caller's callback. A group with no loaded ad moves on to the next queued group,
 * and an empty queue ends in a load failure. The hasInvokedAd flag blocks overlapping show calls
 * until one of these paths clears it.
 */
package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennerel.ads.platform.MergeAdsManager;
import com.zennerel.ads.platform.callbacks.MergeSplashAdCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.extension.ads.mediation.MediationSplashAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationSplashAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationSplashAdLoadCallback;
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

public class MergeSplashAdManager extends AbstractMergeAdManager<MediationSplashAd> {
    /**
     * The caller's callback for the current show. It is replaced on each accepted showSplashAd
     * call and null-checked at every use.
     */
    private MergeSplashAdCallback mMergeSplashAdCallback;
    /**
     * Holds the ad picked to be shown, assigned just before its showAd call.
     */
    private MediationSplashAd mCurrentSplashAd;


    /**
     * Maps a platform name to its adapter class name. Adapters are built by reflection, and init
     * prunes entries whose class is absent, so this map also decides which platforms count as
     * supported.
     */
    private static Map<String, String> mSupportedMediationAdMap = new HashMap<>();

    static {
        mSupportedMediationAdMap.put(AdPlatform.CSJ.getName(), "com.zennerel.extension.ads.MergeTTSplashAd");
        mSupportedMediationAdMap.put(AdPlatform.TENCENT_ADNET.getName(), "com.zennerel.extension.ads.MergeGDTSplashAd");
    }


    // region 单例
    public static MergeSplashAdManager getInstance() {
        // The holder class is initialized on first access, so the one instance is created on the
        // first getInstance call through the JVM's class initialization.
        return MergeSplashAdManager.SingletonHolder.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private MergeSplashAdManager() {

    }

    public static class SingletonHolder {
        static MergeSplashAdManager instance = new MergeSplashAdManager();

        private SingletonHolder() {

        }
    }

    // endregion


    @Override
    public MediationSplashAd getMediationAdInstance(String platformName) {
        // An unmapped platform name gives null, and the caller then skips that bean.
        String adClassName = mSupportedMediationAdMap.get(platformName);
        if (adClassName == null || TextUtils.isEmpty(adClassName)) {
            return null;
        }

        //判断广告平台是否初始化
        if (!MergeAdsManager.getInstance().checkHasMediationAdInitialized(platformName)) {
            // Reached when a platform has a mapped adapter but MergeAdsManager reports it as not
            // initialized, so no instance is created.
            log("SplashAd 广告平台未初始化：" + platformName);
            return null;
        }

        //判断广告平台是否是支持的广告平台
        if (!checkSupportedMediationAd(platformName)) {
            log("不支持的SplashAd广告平台：" + platformName);
            return null;
        }

        try {
            // Builds the adapter through its constructor by class name. Each reflection failure is
            // printed and ends in the null return below, which the caller treats like an
            // unsupported platform.
            return ReflectionUtils.instantiateClassWithConstructor(adClassName, MediationSplashAd.class);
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
        return null;
    }

    @Override
    public boolean checkSupportedMediationAd(String platformName) {
        // Only keys left after init count, so a platform whose adapter class was removed there
        // reports false.
        return mSupportedMediationAdMap.containsKey(platformName);
    }


    @Override
    public void init() {

        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = mSupportedMediationAdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            boolean found = ReflectionUtils.findClass(entry.getValue());
            if (!found) {
                // Drops platforms whose adapter class cannot be found. For example, if only the
                // CSJ adapter class is present, the TENCENT_ADNET entry is removed and its beans
                // are skipped later.
                iterator.remove();
            }
        }
    }

    public void loadSplashAd(Activity act, String adListId) {
        // Only records the activity; no request starts here.
        this.mActivity = act;
    }

    @Override
    public void release() {
        mAppContext = null;
        mActivity = null;
    }

    public synchronized void showSplashAd(Activity activity, String adListId, MergeSplashAdCallback adCallback) {
        // A call made while an earlier request is still running returns without notice. The flag
        // is cleared only when the list request fails, every group fails, or an ad is shown.
        if (hasInvokedAd) {
            return;
        }
        hasInvokedAd = true;
        mActivity = activity;
        // The application context is what the report calls in the load handler receive.
        mAppContext = activity.getApplicationContext();
        this.mMergeSplashAdCallback = adCallback;


        requestSplashAdList(activity, adListId);
    }


    private void requestSplashAdList(Context context, String adListId) {
        // requestMergeAdList is handed the emitter and runs on an io thread, and its result is
        // observed on the main thread.
        Observable<List<MergeAdBean>> mergeAdBeanObservable = Observable.create(new ObservableOnSubscribe<List<MergeAdBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MergeAdBean>> emitter) {
                //向广告服务器请求广告配置
                requestMergeAdList(adListId, emitter);
            }
        });
        mergeAdBeanObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MergeAdBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<MergeAdBean> adBeans) {
                        // A non-empty list starts the waterfall with the activity stored by
                        // showSplashAd. A null or empty list fails with the same code and message
                        // as onError and frees the guard.
                        if (adBeans != null && !adBeans.isEmpty()) {
                            loadMediationSplashAdsWrapper(mActivity, adBeans);
                        } else {
                            if (mMergeSplashAdCallback != null) {
                                mMergeSplashAdCallback.onAdFailedToLoad(1539, "请求开屏广告列表为空。");
                            }
                            log("请求开屏广告列表为空。");
                            hasInvokedAd = false;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A request error is reported to the caller exactly like an empty list.
                        if (mMergeSplashAdCallback != null) {
                            mMergeSplashAdCallback.onAdFailedToLoad(1539, "请求开屏广告列表为空。");
                        }
                        log("请求开屏广告列表为空。");
                        hasInvokedAd = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    private void loadMediationSplashAdsWrapper(Activity activity, List<MergeAdBean> adBeanList) {
        // Status and queue from the previous show are cleared so that reports and groups cover
        // only this list.
        mAdLoadStatusList.clear();
        //根据配置参数表信息，初始化所有的待广告对象
        mMediationAdQueue.clear();
        int parallelCount = getParallelCount();
        // This keeps splitMediationAdList from ever receiving a parallel count of zero.
        if (parallelCount == 0) {
            parallelCount = 1;
        }

        List<MediationSplashAd> mediationSplashAds = new ArrayList<>();
        for (MergeAdBean mergeAdBean : adBeanList) {
            // Beans whose platform yields no adapter are dropped, so groups hold only adapters
            // that could be built. The bean stays as the tag for the load step and for reporting.
            MediationSplashAd mediationAd = getMediationAdInstance(mergeAdBean.getAdPlatform().getName());
            if (mediationAd == null) {
                continue;
            }
            mediationAd.setTag(mergeAdBean);
            mediationSplashAds.add(mediationAd);
        }
        List<List<MediationSplashAd>> adList = splitMediationAdList(mediationSplashAds, parallelCount);
        mMediationAdQueue.addAll(adList);
        //并行请求数据，优先级相同的处理逻辑
        List<MediationSplashAd> mediationSplashAdList = mMediationAdQueue.poll();
        // Only the first group loads now; later groups are polled in the accept handler when a
        // group yields no ad. A missing or empty group completes at once with no ads and goes to
        // the failure path.
        loadMediationSplashAds(activity, mediationSplashAdList);
    }


    /**
     * Loads one group of adapters together and waits until each has reported success or failure
     * before choosing one.
     */
    private void loadMediationSplashAds(Activity activity, List<MediationSplashAd> mediationSplashAds) {
        Flowable
                .create(new FlowableOnSubscribe<MediationSplashAd>() {
                    @Override
                    public void subscribe(FlowableEmitter<MediationSplashAd> emitter) {
                        // A null or empty group completes at once, so the sorted list is empty and
                        // the handler falls through to the next group or to failure.
                        if (mediationSplashAds == null || mediationSplashAds.size() == 0) {
                            emitter.onComplete();
                            return;
                        }
                        // A one-element array lets the load callbacks update a shared count, since
                        // captured locals must be effectively final.
                        final int[] index = {0};
                        final int splashAdCount = mediationSplashAds.size();
                        for (MediationSplashAd splashAd : mediationSplashAds) {
                            Bundle localParams = getLocalParams();
                            // getLocalParams may return null, and a fresh Bundle gives the
                            // adUnitId below somewhere to go.
                            if (localParams == null) {
                                localParams = new Bundle();
                            }
                            MergeAdBean entity = (MergeAdBean) splashAd.getTag();

                            localParams.putString("adUnitId", entity.getAdUnitId());
                            // The request id set here is the key used to sort the loaded ads.
                            splashAd.setRequestId(entity.getReqId());
                            //分发广告加载请求
                            log("splashAd loaded startLoad , className = " + splashAd.getClass().getSimpleName());
                            splashAd.setMediationAdLoadCallback(new MediationSplashAdLoadCallback() {
                                @Override
                                public void onAdLoaded(MediationSplashAd ad) {
                                    log("splashAd loaded, className = " + ad.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                                    // Status "1" marks the bean as loaded for reportAdLoadStatus,
                                    // and failures mark it "0" below.
                                    entity.setStatus("1");
                                    ad.setTag(entity);
                                    //如果加载成功自动发送数据
                                    emitter.onNext(ad);
                                    checkCompleted();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode, String errorMessage) {
                                    log("splashAd loaded failed, className = " + splashAd.getClass().getSimpleName() + " Thread = " + Thread.currentThread().getName());
                                    entity.setStatus("0");
                                    checkCompleted();
                                }

                                private void checkCompleted() {
                                    // Counts successes and failures alike. With three adapters
                                    // where two fail and one loads, the third callback brings the
                                    // count to 3 and completes the stream with one emitted ad.
                                    mAdLoadStatusList.add(entity);
                                    index[0]++;
                                    if (index[0] == splashAdCount) {
                                        emitter.onComplete();
                                    }
                                }
                            });
                            // Every adapter in the group is started in this loop before any result
                            // is awaited.
                            splashAd.loadAd(activity, localParams);

                        }
                    }
                }, BackpressureStrategy.BUFFER)
                .parallel()
                .runOn(Schedulers.io())
                .sequential()
                .toSortedList(new Comparator<MediationSplashAd>() {
                    // Ascending request id puts the ad with the smallest id first, and that ad is
                    // shown. toSortedList emits only after the stream completes, that is, after
                    // every adapter has reported.
                    @Override
                    public int compare(MediationSplashAd o1, MediationSplashAd o2) {
                        return o1.getRequestId().compareTo(o2.getRequestId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                // An error in the batch, such as a load that throws, counts as no ad loaded
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(new Consumer<List<MediationSplashAd>>() {
                    @Override
                    public void accept(List<MediationSplashAd> mediationSplashAds) throws Exception {

                        log("splashAd load finish,  Thread = " + Thread.currentThread().getName());

                        if (mediationSplashAds != null && mediationSplashAds.size() > 0) {
                            // Load status is reported only when a show ends: here when an ad will
                            // be shown, or below when no group is left. A failed group that falls
                            // through keeps its beans in mAdLoadStatusList for the later report.
                            reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);

                            MediationSplashAd currentSplash = mediationSplashAds.get(0);
                            // The click and open callbacks report against this ad, even after a
                            // later show has replaced the field.
                            mCurrentSplashAd = currentSplash;
                            log("splashAd load finish, currentSplash is " + mCurrentSplashAd.getClass().getSimpleName());
                            // Interaction events go to the caller's callback when it is set, and
                            // clicks and opens are also reported.
                            currentSplash.setMediationAdInteractionCallback(new MediationSplashAdInteractionCallback() {
                                @Override
                                public void onAdClicked() {
                                    if (mMergeSplashAdCallback != null) {
                                        mMergeSplashAdCallback.onAdClicked();
                                    }
                                    reportOnAdClicked(mAppContext, currentSplash);
                                }

                                @Override
                                public void onAdClosed() {
                                    // Closing is only forwarded, with no report call.
                                    if (mMergeSplashAdCallback != null) {
                                        mMergeSplashAdCallback.onAdClosed();
                                    }
                                }

                                @Override
                                public void onAdOpened() {
                                    if (mMergeSplashAdCallback != null) {
                                        mMergeSplashAdCallback.onAdOpened();
                                    }
                                    reportOnAdOpened(mAppContext, currentSplash);
                                }

                            });
                            currentSplash.showAd(activity, null);
                            // The guard is cleared right after showAd is called, without waiting
                            // for the close event, so a new showSplashAd is accepted from then on.
                            hasInvokedAd = false;
                        } else {
                            //判断当前队列元素是否为空
                            if (mMediationAdQueue.isEmpty()) {
                                // With no group left, the statuses gathered from every tried group
                                // are reported before the failure callback.
                                reportAdLoadStatus(mAppContext, getCurrentAdListId(), mAdLoadStatusList);
                                hasInvokedAd = false;
                                if (mMergeSplashAdCallback != null) {
                                    mMergeSplashAdCallback.onAdFailedToLoad(1539, "加载开屏广告失败。");
                                }
                                log("加载开屏广告失败。");
                            } else {
                                // The next group is loaded with the same activity, repeating this
                                // handler until an ad loads or the queue empties.
                                List<MediationSplashAd> mediationSplashAdList = mMediationAdQueue.poll();
                                loadMediationSplashAds(activity, mediationSplashAdList);
                            }
                        }
                    }


                });

    }

}
