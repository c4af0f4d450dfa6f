/*
 * A Runnable from the interstitial view's JavaScript bridge that marks the view as loaded before
 * telling the manager that the interstitial is ready.
 */
package com.rentanix.adlib;

final class AdlibPreInterstitialView$AndroidBridge$2 implements Runnable {
    final AdlibPreInterstitialView$AndroidBridge bridge;

    AdlibPreInterstitialView$AndroidBridge$2(AdlibPreInterstitialView$AndroidBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
    	bridge.view.loaded = true;
		bridge.view.manager.onInterstitialLoaded();
    }
}
