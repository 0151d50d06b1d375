// Stand-in for the consent service's form: showing it records consent as obtained and reports a
// dismissal without error on the main looper, as a user closing it would.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConsentInformation.setObtained(activity);
            listener.onConsentFormDismissed(null);
        });
    }
}
