package com.Selbetix.Music.Lamastudio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reached and no ad is shown. The ad layout
 * stays empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(LinearLayout.GONE);
        }
    }

    static void resetAdLoad() {
    }
}
