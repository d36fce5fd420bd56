package com.zennerel.ads.platform.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.request.JsonPathRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.ads.platform.models.MergeAdConfig;
import com.zennerel.extension.ads.mediation.MediationAd;
import com.zennerel.sdk.models.Constants;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Shared state of the per-format managers: the batches of one request, the load status of each ad
 * tried, the ad list fetched from the ad server, and the reports sent back to it.
 */
public abstract class AbstractMergeAdManager<T extends MediationAd> {

    /** Ad server paths, under the address given to MergeAdsManager.init */
    private static final String AD_LIST_PATH = "adList";
    private static final String REPORT_PATH = "report";
    private static final Gson GSON = new Gson();

    protected Activity mActivity;
    protected Context mAppContext;
    protected volatile boolean hasInvokedAd = false;
    protected final List<MergeAdBean> mAdLoadStatusList = new ArrayList<>();
    /** The batches still to try, in order */
    protected final Queue<List<T>> mMediationAdQueue = new LinkedList<>();

    private Bundle mLocalParams;
    private String mCurrentAdListId;
    private int mParallelCount;

    public abstract boolean checkSupportedMediationAd(String platform);

    /** Drops the platforms whose adapter class is not packaged */
    public abstract void init();

    public abstract void release();

    /** @return a new adapter of the platform, or null when it can't be used */
    public abstract T getMediationAdInstance(String platform);

    /**
     * @return a copy of the load params, so each ad of a batch has its own; null until set
     */
    public Bundle getLocalParams() {
        return mLocalParams == null ? null : new Bundle(mLocalParams);
    }

    public void setLocalParams(Bundle localParams) {
        mLocalParams = localParams;
    }

    /** The parallel count of the last ad list fetched */
    public int getParallelCount() {
        return mParallelCount;
    }

    /** The id of the last ad list fetched */
    public String getCurrentAdListId() {
        return mCurrentAdListId;
    }

    /**
     * Splits the ads into consecutive batches of count, in order.
     */
    public List<List<T>> splitMediationAdList(List<T> mediationAdList, int count) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < mediationAdList.size(); i += count) {
            batches.add(new ArrayList<>(mediationAdList.subList(i, Math.min(i + count, mediationAdList.size()))));
        }
        return batches;
    }

    /**
     * Asks the ad server for the ad list of the id. Its list id and parallel count are kept for the
     * batches and the reports, and its ads are emitted; a failed request goes to onError.
     */
    protected void requestMergeAdList(String adListId, ObservableEmitter<List<MergeAdBean>> emitter) {
        JsonObject params = new JsonObject();
        params.addProperty("adListId", adListId);
        JsonPathRequest.getInstance().request(AD_LIST_PATH, params.toString(), new HashMap<>(), new IRequestCallback() {
            @Override
            public void onSuccess(RequestCode code, String message, String data) {
                MergeAdConfig config = GSON.fromJson(data, MergeAdConfig.class);
                List<MergeAdBean> mergeAdBeans = config == null || config.getMergeAdBeanList() == null
                        ? new ArrayList<>() : config.getMergeAdBeanList();
                mCurrentAdListId = adListId;
                mParallelCount = config == null ? 0 : config.getParallelCount();
                for (MergeAdBean mergeAdBean : mergeAdBeans) {
                    mergeAdBean.setMergeAdUnitId(adListId);
                }
                emitter.onNext(mergeAdBeans);
                emitter.onComplete();
            }

            @Override
            public void onFailed(RequestCode code, String message) {
                emitter.onError(new Exception(message));
            }
        });
    }

    public void reportAdLoadStatus(Context context, String adListId, List<MergeAdBean> adLoadStatusList) {
        JsonObject params = new JsonObject();
        params.addProperty("event", "load");
        params.addProperty("adListId", adListId);
        params.add("statusList", GSON.toJsonTree(adLoadStatusList));
        report(params);
    }

    public void reportOnAdOpened(Context context, T mediationAd) {
        reportAdEvent("open", mediationAd);
    }

    public void reportOnAdClicked(Context context, T mediationAd) {
        reportAdEvent("click", mediationAd);
    }

    public void reportOnAdCompleted(Context context, T mediationAd) {
        reportAdEvent("complete", mediationAd);
    }

    private void reportAdEvent(String event, T mediationAd) {
        JsonObject params = new JsonObject();
        params.addProperty("event", event);
        params.add("adBean", GSON.toJsonTree(mediationAd == null ? null : mediationAd.getTag()));
        report(params);
    }

    private void report(JsonObject params) {
        JsonPathRequest.getInstance().request(REPORT_PATH, params.toString(), new HashMap<>(), new IRequestCallback() {
            @Override
            public void onSuccess(RequestCode code, String message, String data) {
                log("report " + params + " : " + message);
            }

            @Override
            public void onFailed(RequestCode code, String message) {
                log("report " + params + " failed : " + message);
            }
        });
    }

    protected void log(String message) {
        Log.d(Constants.LOG_TAG, getClass().getSimpleName() + " : " + message);
    }
}
