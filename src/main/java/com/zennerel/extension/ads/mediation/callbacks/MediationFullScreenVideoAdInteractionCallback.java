/*
 * Receives full-screen video events: open, click, close, and errors as a message only.
 */
package com.zennerel.extension.ads.mediation.callbacks;

public interface MediationFullScreenVideoAdInteractionCallback {

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onError(String errorMessage);
}
