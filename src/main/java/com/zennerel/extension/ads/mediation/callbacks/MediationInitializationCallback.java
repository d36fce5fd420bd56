/*
 * Receives an adapter's initialization result: the adapter itself on success, a message on
 * failure.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationAdapter;

public interface MediationInitializationCallback {

    void onSuccess(MediationAdapter mediationAdapter);

    void onFailure(String errorMessage);
}
