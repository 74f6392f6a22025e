// Stand-in for Ogury's Presage interstitial callback, which no registry here serves: the seven
// callbacks that the app implements.
package io.presage.interstitial;

public interface PresageInterstitialCallback {

	void onAdNotLoaded();

	void onAdLoaded();

	void onAdAvailable();

	void onAdNotAvailable();

	void onAdError(int error);

	void onAdClosed();

	void onAdDisplayed();
}
