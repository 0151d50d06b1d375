// Stand-in for the mobile ads service's banner: a plain view of the banner's height that reports
// each load to its listener on the main looper, as a served banner would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;
    private int heightPixels;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        heightPixels = adSize.getHeightInPixels(getContext());
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as offered, as high as the banner size (a plain View would fill a wrap_content height).
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(heightPixels, heightMeasureSpec));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
