// Stand-in for the consent service's consent information. The status is kept in the app's
// preferences: UNKNOWN until the first update, then REQUIRED until the form has been shown, then OBTAINED.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_standin";
    private static final String STATUS = "consentStatus";

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = preferences(context);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static void setObtained(Context context) {
        preferences(context).edit().putInt(STATUS, ConsentStatus.OBTAINED).apply();
    }

    public int getConsentStatus() {
        return preferences.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() == ConsentStatus.REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                preferences.edit().putInt(STATUS, ConsentStatus.REQUIRED).apply();
            }
            successListener.onConsentInfoUpdateSuccess();
        });
    }
}
