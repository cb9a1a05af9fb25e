// Stands in for the ad network, which is not rebuilt here: the app asks it for a banner and it shows none.
package com.mivorio.dev413647.app993486;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/** Shows no ad: the ad's place stays empty and takes no room. */
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Forgets the ads shown so far; there are none. */
	public static void reset() {
	}
}
