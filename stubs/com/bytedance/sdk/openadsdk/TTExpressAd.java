/*
 * Stand-in for the TT ad SDK's banner, native and splash ad (see TTAdSdk): a placeholder view of
 * the slot's express size, for the caller to place. It is shown once attached to a window.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.PlaceholderAd;

public class TTExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismiss();
    }

    private final View view;
    private ExpressAdInteractionListener listener;

    TTExpressAd(Context context, AdSlot adSlot) {
        view = PlaceholderAd.create(context, adSlot.getCodeId(), () -> listener.onAdClicked(), () -> listener.onAdDismiss());
        view.setLayoutParams(new ViewGroup.LayoutParams(adSlot.getExpressViewWidth(), adSlot.getExpressViewHeight()));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onAdShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getExpressAdView() {
        return view;
    }

    /** Takes the view off the screen */
    public void destroy() {
        PlaceholderAd.remove(view);
    }
}
