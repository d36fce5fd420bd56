/*
 * Shared helpers for the ad platform tests. They provide a lazily built local ad server fed from
 * stubs/ad-lists.json, init configs pointing at it, fresh Robolectric activities, a wait for
 * MergeAdsManager initialization, report lookups and helpers for the shown ad's views. initAds
 * calls init at most once per JVM but waits for initialization on every call, through awaitInit's
 * polling of showSplashAd. Events records every facade callback as a string in arrival order, so
 * tests compare whole sequences such as loaded, opened, closed.
 */
package com.zennerel.ads.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennerel.ads.platform.callbacks.MergeBannerAdCallback;
import com.zennerel.ads.platform.callbacks.MergeFullScreenVideoCallback;
import com.zennerel.ads.platform.callbacks.MergeInterstitialAdCallback;
import com.zennerel.ads.platform.callbacks.MergeNativeAdCallback;
import com.zennerel.ads.platform.callbacks.MergeRewardedVideoCallback;
import com.zennerel.ads.platform.callbacks.MergeSplashAdCallback;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MediationAdapterConfig;
import com.zennerel.ads.platform.models.MergeAdBean;
import com.zennerel.ads.platform.models.MergeAdConfig;
import com.zennerel.ads.platform.models.MergeAdsPlatformInitConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;

import standin.AdServer;
import testutil.MainLooper;

/**
 * One ad server (the stand-in, serving stubs/ad-lists.json) and one initialized MergeAdsManager per
 * JVM, since the managers and JsonPathRequest are singletons.
 */
final class AdsTestSupport {

    /**
     * The exact string Events records when a show is refused before initialization has finished;
     * it must match the manager's message character for character.
     */
    static final String NOT_INITIALIZED = "failed 1539 \u5e7f\u544aSDK\u672a\u521d\u59cb\u5316\u6210\u529f";

    private static AdServer adServer;
    /**
     * Static and never reset, so init runs once for every test in the JVM, even across test
     * classes.
     */
    private static boolean initCalled;

    private AdsTestSupport() {
    }

    static AdServer adServer() throws IOException {
        if (adServer == null) {
            String adLists = new String(Files.readAllBytes(Paths.get("stubs/ad-lists.json")), "UTF-8");
            adServer = new AdServer(JsonParser.parseString(adLists).getAsJsonObject(), 0);
        }
        return adServer;
    }

    static MergeAdsPlatformInitConfig initConfig(MediationAdapterConfig... adapters) throws IOException {
        return new MergeAdsPlatformInitConfig("http://127.0.0.1:" + adServer().getPort() + "/", List.of(adapters));
    }

    static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new activity, with MergeAdsManager initialized for the TT and GDT platforms */
    static Activity initAds() throws Exception {
        Activity activity = newActivity();
        // The flag is set before init runs, so a failing init is not retried by later tests.
        if (!initCalled) {
            initCalled = true;
            MergeAdsManager.getInstance().init(activity, initConfig(
                    new MediationAdapterConfig(AdPlatform.CSJ, "5001", "Test Game", null),
                    new MediationAdapterConfig(AdPlatform.TENCENT_ADNET, "1101", null, null)));
        }
        // When init already ran in an earlier test, the wait ends on the probe's first non-refusal
        // answer.
        awaitInit(activity);
        return activity;
    }

    /**
     * Until every adapter answered, a show is refused at once; once taken, the probe fails on its
     * unknown list.
     */
    static void awaitInit(Activity activity) throws InterruptedException {
        Events probe = new Events();
        MainLooper.idleUntil(() -> {
            // Each poll that finds no event yet, or only the refusal, clears the probe and starts
            // a fresh show, so one attempt's events never mix with another's.
            if (probe.isEmpty() || probe.contains(NOT_INITIALIZED)) {
                probe.clear();
                MergeAdsManager.getInstance().showSplashAd(activity, "no-such-list", probe);
            }
            // The wait is done once the probe holds an event that is not the refusal, such as the
            // failure for the unknown list no-such-list.
            return !probe.isEmpty() && !probe.contains(NOT_INITIALIZED);
        });
    }

    static MergeAdConfig adConfig(String json) {
        return new Gson().fromJson(json, MergeAdConfig.class);
    }

    /** The reports of the event on the ad list that the ad server received */
    static List<JsonObject> reports(String event, String adListId) {
        try {
            // Each report is parsed as JSON and matched on adListId when it has one, else on
            // adBean.mergeAdUnitId, so both report shapes filter by one id.
            return adServer().getReports().stream().map(r -> JsonParser.parseString(r).getAsJsonObject())
                    .filter(r -> r.get("event").getAsString().equals(event) && adListId.equals(r.has("adListId")
                            ? r.get("adListId").getAsString()
                            : r.getAsJsonObject("adBean").get("mergeAdUnitId").getAsString()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // Turns the IOException from adServer() into an AssertionError, so callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** The placeholder ad that the SDK stand-ins put on the activity */
    static ViewGroup shownAd(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of the content frame, since addContentView appends the ad after the
        // activity's own content.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    static void clickClose(Activity activity) {
        ViewGroup ad = shownAd(activity);
        // Relies on the last child of the shown ad being its close control.
        ad.getChildAt(ad.getChildCount() - 1).performClick();
    }

    /** Every callback of the facade, written down in order */
    static class Events extends CopyOnWriteArrayList<String> implements MergeBannerAdCallback,
            MergeNativeAdCallback, MergeInterstitialAdCallback, MergeSplashAdCallback,
            MergeFullScreenVideoCallback, MergeRewardedVideoCallback {
        /**
         * Holds the view from the latest view-style onAdLoaded; volatile, so a read on the test
         * thread sees the latest write.
         */
        volatile View view;

        private static String statuses(List<MergeAdBean> beans) {
            // Copies the list before streaming it, so a list the manager changes meanwhile is not
            // iterated directly; each bean renders as adUnitId=status.
            return new ArrayList<>(beans).stream().map(b -> b.getAdUnitId() + "=" + b.getStatus())
                    .collect(Collectors.toList()).toString();
        }

        @Override
        public void onAdLoaded(View view) {
            this.view = view;
            add("loaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode, String errorMessage) {
            add("failed " + errorCode + " " + errorMessage);
        }

        @Override
        public void onAdOpened() {
            add("opened");
        }

        @Override
        public void onAdClicked() {
            add("clicked");
        }

        @Override
        public void onAdClosed() {
            add("closed");
        }

        /**
         * There are two onError overloads: this one has no bean, while the one below adds the
         * bean's ad unit id to the recorded line.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            add("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void onAdLoaded(String adListId, List<MergeAdBean> adStatusList) {
            add("loaded " + adListId + " " + statuses(adStatusList));
        }

        @Override
        public void onAdFailedToLoad(String adListId, List<MergeAdBean> adStatusList, int errorCode, String errorMessage) {
            add("failed " + adListId + " " + statuses(adStatusList) + " " + errorCode + " " + errorMessage);
        }

        @Override
        public void onAdOpened(MergeAdBean adBean) {
            add("opened " + adBean.getAdUnitId());
        }

        @Override
        public void onAdClicked(MergeAdBean adBean) {
            add("clicked " + adBean.getAdUnitId());
        }

        @Override
        public void onAdRewarded(MergeAdBean adBean) {
            add("rewarded " + adBean.getAdUnitId());
        }

        @Override
        public void onAdClosed(MergeAdBean adBean) {
            add("closed " + adBean.getAdUnitId());
        }

        @Override
        public void onError(MergeAdBean adBean, int errorCode, String errorMessage) {
            add("error " + adBean.getAdUnitId() + " " + errorCode + " " + errorMessage);
        }
    }
}
