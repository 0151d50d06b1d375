// Stand-in for the mobile ads service's banner size: a banner 50 dp high across the given width.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private static final int HEIGHT_DP = 50;

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }

    int getHeightInPixels(Context context) {
        return Math.round(HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
