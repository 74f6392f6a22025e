// Stand-in for Ogury's Presage SDK entry point, which no registry here serves: there is no ad service to start.
package io.presage;

import android.content.Context;

public class Presage {

	private static final Presage INSTANCE = new Presage();

	public static Presage getInstance() {
		return INSTANCE;
	}

	public void start(String apiKey, Context context) {
	}
}
