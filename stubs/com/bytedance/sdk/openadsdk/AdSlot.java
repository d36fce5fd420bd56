/*
 * Stand-in for the TT ad SDK's ad request (see TTAdSdk).
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private String codeId;
    private int expressViewWidth;
    private int expressViewHeight;

    public String getCodeId() {
        return codeId;
    }

    public int getExpressViewWidth() {
        return expressViewWidth;
    }

    public int getExpressViewHeight() {
        return expressViewHeight;
    }

    public static class Builder {
        private final AdSlot adSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            adSlot.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            adSlot.expressViewWidth = (int) width;
            adSlot.expressViewHeight = (int) height;
            return this;
        }

        /**
         * This stub ignores these arguments, unlike the SDK's builder, which keeps them in the
         * built slot.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public AdSlot build() {
            return adSlot;
        }
    }
}
