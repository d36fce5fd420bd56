/*
 * Checks that ad requests made straight after init, while the CSJ adapter's init answer is still
 * pending, fail with the not-initialized event. It also checks that the adapter counts as
 * initialized once that answer arrives. The test calls init, shows at once without idling the main
 * looper, and only then waits.
 */
package com.zennerel.ads.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zennerel.ads.platform.AdsTestSupport.Events;
import com.zennerel.ads.platform.models.AdPlatform;
import com.zennerel.ads.platform.models.MediationAdapterConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Its own JVM: init happens once in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeAdsManagerInitTest {

    @Test
    public void showsFailWith1539UntilEveryAdapterAnswered() throws Exception {
        Activity activity = AdsTestSupport.newActivity();
        MergeAdsManager ads = MergeAdsManager.getInstance();

        // The one adapter config is for CSJ, and the looper is not idled before the shows below,
        // so the adapter's init answer has not run yet when they are called.
        ads.init(activity, AdsTestSupport.initConfig(new MediationAdapterConfig(AdPlatform.CSJ, "5001", "Test Game", null)));
        Events events = new Events();
        ads.showFullScreenVideoAd(activity, "fullscreen-1", events);
        ads.showBannerAd(activity, "banner-1", 0, 320, 50, events);

        // Both failures are reported at once and in call order, full-screen first, then banner.
        assertEquals(List.of(AdsTestSupport.NOT_INITIALIZED, AdsTestSupport.NOT_INITIALIZED), events);
        assertFalse(ads.checkHasMediationAdInitialized(AdPlatform.CSJ.getName()));

        // Until the pending init answer is delivered, the initialized check stays false; after it,
        // the same check turns true.
        AdsTestSupport.awaitInit(activity);
        assertTrue(ads.checkHasMediationAdInitialized(AdPlatform.CSJ.getName()));
    }
}
