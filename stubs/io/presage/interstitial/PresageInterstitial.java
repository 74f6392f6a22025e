// Stand-in for Ogury's Presage interstitial, which no registry here serves: load() always finds
// that no ad is available, so show() is never reached with an ad.
package io.presage.interstitial;

import android.content.Context;

public class PresageInterstitial {

	private PresageInterstitialCallback callback;

	public PresageInterstitial(Context context) {
	}

	public void setInterstitialCallback(PresageInterstitialCallback callback) {
		this.callback = callback;
	}

	public void load() {
		if (callback != null) {
			callback.onAdNotAvailable();
		}
	}

	public void show() {
	}
}
