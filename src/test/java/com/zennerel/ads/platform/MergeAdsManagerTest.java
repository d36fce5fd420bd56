/*
 * Runs the shared MergeAdsManager through each ad type (rewarded, full-screen, banner, native,
 * interstitial, splash) against the stub SDKs. Each test records callbacks as strings in an Events
 * list and compares them with the expected order. Loads and callbacks are posted to the main
 * looper, so tests pump it with MainLooper.idleUntil before asserting. That call polls about 1000
 * times at 10 ms and returns without failing, so a timeout shows up as a failed assertion. Reports
 * sent to the ad server are read back through AdsTestSupport.reports.
 */
package com.zennerel.ads.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zennerel.ads.platform.AdsTestSupport.Events;
import com.zennerel.extension.ads.MergeTTFullScreenVideoAd;
import com.zennerel.extension.ads.MergeTTRewardedVideoAd;
import com.zennerel.extension.ads.mediation.MediationAd;
import com.zennerel.extension.ads.mediation.MediationRewardedVideoAd;
import com.zennerel.extension.ads.mediation.callbacks.MediationRewardedVideoAdLoadCallback;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class MergeAdsManagerTest {

    /**
     * getInstance is shared by every test in the class, so ads loaded in one test may still be
     * there in the next; only the activity is replaced per test.
     */
    private final MergeAdsManager ads = MergeAdsManager.getInstance();
    private Activity activity;

    @Before
    public void initAds() throws Exception {
        activity = AdsTestSupport.initAds();
    }

    /**
     * Shows a rewarded video for an inline ad config and pumps the looper until an event starting
     * with lastEvent arrives, then returns every event recorded so far.
     */
    private Events showRewarded(String configJson, String lastEvent) throws InterruptedException {
        Events events = new Events();
        ads.showRewardedVideoAd(activity, AdsTestSupport.adConfig(configJson), events);
        MainLooper.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(lastEvent)));
        return events;
    }

    @Test
    public void rewardedVideoLoadsTheLowestReqIdOpensRewardsAndCloses() throws Exception {
        // With parallelCount 2, both units load in one batch, and the one with the lower reqId is
        // opened. Here that is rv-9, even though it is listed second.
        Events events = showRewarded("{\"adListId\":\"rewarded-1\",\"parallelCount\":2,\"mergeAdBeanList\":["
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"rv-10\",\"reqId\":10},"
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"rv-9\",\"reqId\":9}]}", "opened");

        assertEquals(List.of("loaded rewarded-1 [rv-10=1, rv-9=1]", "opened rv-9"), events);
        assertTrue(ads.hasRewardedVideoAdLoaded());

        // On close, the stub calls onRewardVerify before onAdClose, so "rewarded" always comes
        // right before "closed".
        AdsTestSupport.shownAd(activity).performClick();
        AdsTestSupport.clickClose(activity);
        assertEquals(List.of("loaded rewarded-1 [rv-10=1, rv-9=1]", "opened rv-9", "clicked rv-9",
                "rewarded rv-9", "closed rv-9"), events);
    }

    @Test
    public void rewardedVideoFallsBackToTheNextBatchThenFails() throws Exception {
        // An error in a batch (no reqId to order it by) fails the request, so the next show runs
        Events error = showRewarded("{\"adListId\":\"rewarded-4\",\"parallelCount\":2,\"mergeAdBeanList\":["
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"rv-a\"},{\"platform\":\"CSJ\",\"adUnitId\":\"rv-b\"}]}", "failed");
        // Both units load and neither has a reqId, so the whole request fails instead of picking
        // one.
        assertEquals(List.of("failed rewarded-4 [rv-a=1, rv-b=1] -1 加载激励视频广告失败"), error);

        // The first batch of two has only empty ad unit ids, which fail (status 0), so loading
        // moves to the next batch and opens rv-3.
        Events events = showRewarded("{\"adListId\":\"rewarded-2\",\"parallelCount\":2,\"mergeAdBeanList\":["
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"\",\"reqId\":1},"
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"\",\"reqId\":2},"
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"rv-3\",\"reqId\":3}]}", "opened");
        assertEquals(List.of("loaded rewarded-2 [=0, =0, rv-3=1]", "opened rv-3"), events);

        // With parallelCount 1, each empty id fails in turn, and no batch is left, so the request
        // fails.
        Events failed = showRewarded("{\"adListId\":\"rewarded-3\",\"parallelCount\":1,\"mergeAdBeanList\":["
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"\",\"reqId\":1},"
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"\",\"reqId\":2}]}", "failed");
        assertEquals(List.of("failed rewarded-3 [=0, =0] -1 加载激励视频广告失败"), failed);
    }

    @Test
    public void anEmptyAdUnitIdFailsWith1538() {
        // This is a one-element array so the anonymous callback can write the code it receives.
        int[] errorCode = {0};
        MergeTTRewardedVideoAd ad = new MergeTTRewardedVideoAd();
        ad.setMediationAdLoadCallback(new MediationRewardedVideoAdLoadCallback() {
            @Override
            public void onAdLoaded(MediationRewardedVideoAd mediationAd) {
            }

            @Override
            public void onAdFailedToLoad(int code, String errorMessage) {
                errorCode[0] = code;
            }
        });

        // The empty Bundle has no adUnitId. The assertion follows without idling the looper, so
        // the 1538 failure must be reported synchronously.
        ad.loadAd(activity, new Bundle());

        assertEquals(1538, errorCode[0]);
    }

    @Test
    public void aClosedVideoAdIsNoLongerLoaded() throws Exception {
        // Both video ad types go through the same load, show and close path, and each must drop
        // its loaded state on close.
        for (MediationAd ad : new MediationAd[]{new MergeTTRewardedVideoAd(), new MergeTTFullScreenVideoAd()}) {
            Bundle bundle = new Bundle();
            bundle.putString("adUnitId", "used-1");
            ad.loadAd(activity, bundle);
            MainLooper.idleUntil(ad::isAdLoaded);
            ad.showAd(activity);
            AdsTestSupport.clickClose(activity);
            // The simple class name is the assertion message, so a failure names which ad type
            // kept its loaded state.
            assertFalse(ad.getClass().getSimpleName(), ad.isAdLoaded());
        }
    }

    @Test
    public void fullScreenVideoLoadsOnFirstShowShowsReloadsAndReports() throws Exception {
        Events unknown = new Events();
        // An unknown list gives two 1539 errors: first "not loaded" at once, then the server's
        // "unknown ad list" message once the list request answers.
        ads.showFullScreenVideoAd(activity, "no-such-list", unknown);
        MainLooper.idleUntil(() -> unknown.size() == 2);
        assertEquals("error 1539 广告未加载", unknown.get(0));
        assertTrue(unknown.get(1), unknown.get(1).matches("error 1539 .*unknown ad list: no-such-list"));

        Events events = new Events();
        // The first show of a known list only starts a load and reports "not loaded"; the ad is
        // ready only afterwards.
        ads.showFullScreenVideoAd(activity, "fullscreen-1", events);
        MainLooper.idleUntil(ads::hasFullScreenVideoAdLoaded);
        assertEquals(List.of("error 1539 广告未加载"), events);

        // This second show plays the ad loaded by the first one, so "opened" is followed by the
        // click and close done here.
        ads.showFullScreenVideoAd(activity, "fullscreen-1", events);
        AdsTestSupport.shownAd(activity).performClick();
        AdsTestSupport.clickClose(activity);
        assertEquals(List.of("error 1539 广告未加载", "opened", "clicked", "closed"), events);
        // Closing reloads it
        MainLooper.idleUntil(ads::hasFullScreenVideoAdLoaded);
        assertTrue(ads.hasFullScreenVideoAdLoaded());

        // The load statuses and the open, click and complete of the shown ad reach the server
        MainLooper.idleUntil(() -> reportCount("complete", "fullscreen-1") == 1 && reportCount("load", "fullscreen-1") == 2);
        JsonObject load = AdsTestSupport.reports("load", "fullscreen-1").get(0);
        assertEquals("fullscreen-1", load.get("adListId").getAsString());
        // statusList gives each bean in list order with status "1", and the list id as
        // mergeAdUnitId.
        assertEquals("[{\"platform\":\"CSJ\",\"adUnitId\":\"fs-10\",\"reqId\":10,\"status\":\"1\",\"mergeAdUnitId\":\"fullscreen-1\"},"
                + "{\"platform\":\"CSJ\",\"adUnitId\":\"fs-9\",\"reqId\":9,\"status\":\"1\",\"mergeAdUnitId\":\"fullscreen-1\"}]",
                load.get("statusList").toString());
        // The open, click and complete reports all name fs-9, the unit with the lowest reqId.
        for (String event : new String[]{"open", "click", "complete"}) {
            assertEquals(event, "fs-9", AdsTestSupport.reports(event, "fullscreen-1").get(0)
                    .getAsJsonObject("adBean").get("adUnitId").getAsString());
        }

        // A preload loads one more
        ads.loadFullScreenVideoAd(activity, "fullscreen-1");
        // A third load report means the preload made one more request, even though an ad was
        // already loaded.
        MainLooper.idleUntil(() -> reportCount("load", "fullscreen-1") == 3);
        assertTrue(ads.hasFullScreenVideoAdLoaded());
    }

    @Test
    public void bannerAdGivesAViewOfTheAskedSizeAndTheNextShowDestroysIt() throws Exception {
        Events events = new Events();
        // The stub sizes the banner view from the slot's express size, so 320 by 50 reaches the
        // layout params.
        ads.showBannerAd(activity, "banner-1", 1, 320, 50, events);
        MainLooper.idleUntil(() -> events.contains("loaded"));
        View banner = events.view;
        assertEquals(320, banner.getLayoutParams().width);
        assertEquals(50, banner.getLayoutParams().height);

        // Shown once placed: its open reaches the server
        activity.addContentView(banner, banner.getLayoutParams());
        MainLooper.idleUntil(() -> reportCount("open", "banner-1") == 1);
        assertEquals(1, reportCount("open", "banner-1"));

        Events next = new Events();
        ads.showBannerAd(activity, "banner-1", 1, 320, 50, next);
        // Showing the next banner removes the previous view at once, before the looper runs.
        assertNull(banner.getParent());
        MainLooper.idleUntil(() -> next.contains("loaded"));
        // The second show must give a fresh view, not the destroyed one.
        assertNotSame(banner, next.view);
    }

    @Test
    public void nativeAdGivesItsViewAndAnEmptyListFails() throws Exception {
        Events events = new Events();
        ads.showNativeAd(activity, "native-1", 640, 320, events);
        MainLooper.idleUntil(() -> events.contains("loaded"));
        assertEquals(640, events.view.getLayoutParams().width);

        Events empty = new Events();
        ads.showNativeAd(activity, "empty-1", 640, 320, empty);
        MainLooper.idleUntil(() -> !empty.isEmpty());
        // An empty list fails once, with code 1539 and no ad unit id in the event.
        assertEquals(List.of("failed 1539 请求Native广告列表为空"), empty);
    }

    @Test
    public void interstitialOpensOnTheActivityIsClickedAndClosed() throws Exception {
        Events events = new Events();
        ads.showInterstitial(activity, "interstitial-1", events);
        MainLooper.idleUntil(() -> events.contains("opened"));

        AdsTestSupport.shownAd(activity).performClick();
        AdsTestSupport.clickClose(activity);
        // Interstitial events carry no ad unit id, unlike the rewarded ones.
        assertEquals(List.of("opened", "clicked", "closed"), events);
    }

    @Test
    public void splashOpensOnTheActivityAndCloses() throws Exception {
        Events events = new Events();
        ads.showSplashAd(activity, "splash-1", events);
        MainLooper.idleUntil(() -> events.contains("opened"));

        AdsTestSupport.clickClose(activity);
        // A splash records no click, only open and close.
        assertEquals(List.of("opened", "closed"), events);
    }

    /**
     * Counts the reports of one event type for a list id.
     */
    private static int reportCount(String event, String adListId) {
        return AdsTestSupport.reports(event, adListId).size();
    }
}
