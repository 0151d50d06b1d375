/*
 * Records whether the user declared themselves an adult and when, and treats that answer as
 * current for one year. checkAge builds a non-cancellable dialog once and shows it. A click on a
 * kid or adult control reaches onClick, which stores the answer with the current time, closes the
 * dialog and reports userIsAdult() to the app. The flag and the timestamp are shared by every
 * method, and they can be written to SharedPreferences or a Bundle and read back.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.prilelix.bstory.BStory;
import com.prilelix.bstory.GameConstants;
import com.prilelix.bstory.R;

import java.util.Calendar;

public class AgeVerification implements View.OnClickListener {
    private Dialog verification;
    private BStory app;
    private boolean isAdult = false;
    private Calendar lastConfirmed;

    public AgeVerification(final BStory app) {
        super();
        this.app = app;
        lastConfirmed = Calendar.getInstance();
        // The constructor places lastConfirmed ten years in the past, so confirmationIsValid stays
        // false until setValues or a restore writes a newer time.
        lastConfirmed.set(Calendar.YEAR, lastConfirmed.get(Calendar.YEAR) - 10);
        if (GameConstants.SHOW_LOG) { Log.i(GameConstants.LOG_NAME, "Age Verification - Initialize lastConfirmed date to " + lastConfirmed.toString()); }
    }

    public boolean userIsAdult() {
        // Both conditions must hold. For example, an adult answer given 13 months ago gives false
        // here, because the one-year window has passed.
        return (isAdult && confirmationIsValid());
    }

    public boolean confirmationIsValid() {
        Calendar oneYearAgo;
        oneYearAgo = Calendar.getInstance();
        // Only YEAR is lowered, so the cutoff keeps the current day and time. after() is strict,
        // so a confirmation made exactly at the cutoff counts as expired.
        oneYearAgo.set(Calendar.YEAR, oneYearAgo.get(Calendar.YEAR) - 1);

        if (GameConstants.SHOW_LOG) {
            Log.i(GameConstants.LOG_NAME, "Age Verification - confirmationIsValid()");
            Log.i(GameConstants.LOG_NAME, "Last Year = " + oneYearAgo.toString());
            Log.i(GameConstants.LOG_NAME, "Last Confirmed = " + lastConfirmed.toString());
            Log.i(GameConstants.LOG_NAME, "confirmationIsValid = " + lastConfirmed.after(oneYearAgo));
        }
        return lastConfirmed.after(oneYearAgo);
    }


    private void setValues(boolean isAdult) {
        this.isAdult = isAdult;
        // Each answer restarts the one-year window, including a kid answer.
        lastConfirmed = Calendar.getInstance();
    }

    public void checkAge() {
        // The dialog is built once and reused. Its listeners are attached only here.
        if (verification == null) {
            verification = new Dialog(app, R.style.TitleDialog);

            verification.setContentView(R.layout.age_verification_dialog);
            verification.setCanceledOnTouchOutside(false);
            // With outside touch and back both disabled, the dialog closes only through one of the
            // four clickable views wired below, all of which go to onClick.
            verification.setCancelable(false); // disable Back Button
            verification.setTitle(R.string.ageVerificationTitle);
            TextView tv = (TextView) verification.findViewById(R.id.ageVerificationTextView);
            // LinkMovementMethod lets the user follow links in the explanatory text.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            verification.findViewById(R.id.button_kid).setOnClickListener(this);
            verification.findViewById(R.id.button_adult).setOnClickListener(this);
            verification.findViewById(R.id.layout_kid).setOnClickListener(this);
            verification.findViewById(R.id.layout_adult).setOnClickListener(this);
        }
        // Skips showing when the dialog is already visible or the activity is closing, so no
        // window is attached to a finishing activity.
        if (!verification.isShowing()	&& !app.isFinishing()) 	{
            verification.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_kid || v.getId() == R.id.layout_kid) {
            setValues(false);
        } else if (v.getId() == R.id.button_adult || v.getId() == R.id.layout_adult) {
            setValues(true);
        }
        if (verification.isShowing()) {
            verification.dismiss();
        }

        // Right after an answer, lastConfirmed is now, so this reports exactly the chosen flag.
        app.actionAgeVerificationStatus(userIsAdult());
    }

    public void saveToPreferences(SharedPreferences.Editor editor) {
        editor.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
        editor.putBoolean("isAdult", isAdult);
    }

    public void getFromPreferences(SharedPreferences settings) {
        // A missing key reads as 0, which is the epoch, so confirmationIsValid returns false until
        // the user answers again.
        lastConfirmed.setTimeInMillis(settings.getLong("lastConfirmed", 0));
        isAdult = settings.getBoolean("isAdult", false);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastConfirmed.setTimeInMillis(savedInstanceState.getLong("lastConfirmed", 0));
            isAdult = savedInstanceState.getBoolean("isAdult", false);
        } else {
            // Without a saved bundle the state resets to epoch and not-adult, which forces a new
            // answer before userIsAdult can be true.
            lastConfirmed.setTimeInMillis(0);
            isAdult = false;
        }
    }


    /** Creates the Saved Instance State */
    public Bundle saveState() {
        Bundle savedState = new Bundle();
        savedState.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
        savedState.putBoolean("isAdult", isAdult);
        return savedState;
    }

}
