/*
 * Builds the main menu list with three, four or five entries, depending on whether a browser is
 * available and whether the consent entry should be offered. A tap opens the chosen sub-dialog
 * through BStory, starts the age check, or loads the consent form, then closes the menu. It reads
 * BStory's ageVerification and consentInformation once, at construction.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilelix.bstory.BStory;
import com.prilelix.bstory.R;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {
    private BStory callBack;
	private String[] settings;
	public ListView listView;
    ArrayAdapter<String> arrayAdapter;

    public MenuDialog(Context context, BStory callback) {
        super(context, R.style.TitleDialog);
		this.callBack = callback;
        setTitle(callback.getRString(R.string.menu));

        boolean browserAvailable = callback.browserAvailable();
        boolean adChoicesNeedsConfirm = browserAvailable;

        // Should I ask for changing AdChoices settings?
        if (browserAvailable) {
            // The consent entry appears only with a browser, when the age answer has expired or
            // says adult, and when consentInformation exists with status 3 or 2. For example, a
            // kid answer confirmed this year makes both age tests false, so the menu shows four
            // entries.
            adChoicesNeedsConfirm = (!callback.ageVerification.confirmationIsValid() || callback.ageVerification.userIsAdult()) && callback.consentInformation != null
                    && (
                        callback.consentInformation.getConsentStatus() == 3
                        || callback.consentInformation.getConsentStatus() == 2
                    );
        }
        // Set the Dialog entries depending on browserAvailability and Need for Confirmation of AdChoices
        if (!browserAvailable) {
            // The first three entries are the same in every variant, so positions 0 to 2 in
            // onItemClick always mean the same thing.
            settings = new String[3];
            settings[0] = callback.getRString(R.string.info);
            settings[1] = callback.getRString(R.string.settings);
            settings[2] = callback.getRString(R.string.inGame);
        } else if (!adChoicesNeedsConfirm) {
            settings = new String[4];
            settings[0] = callback.getRString(R.string.info);
            settings[1] = callback.getRString(R.string.settings);
            settings[2] = callback.getRString(R.string.inGame);
            settings[3] = callback.getRString(R.string.menuAgeVerification);
        } else {
            settings = new String[5];
            settings[0] = callback.getRString(R.string.info);
            settings[1] = callback.getRString(R.string.settings);
            settings[2] = callback.getRString(R.string.inGame);
            settings[3] = callback.getRString(R.string.menuAgeVerification);
            settings[4] = callback.getRString(R.string.menuAdChoices);
        }

        listView = new ListView(context);
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settings) {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				TextView tv = (TextView)super.getView(position, convertView, parent);
				tv.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor)); // Farbe einstellen
				return tv;
			}
		};

	    listView.setAdapter(arrayAdapter);
	    listView.setOnItemClickListener(this);
	    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
            callBack.showInfoDialog();
			dismiss();
		} else if (position == 1){
			callBack.showSettingsDialog();
            dismiss();
        } else if (position == 2) {
            callBack.showInGameDialog();
            dismiss();
        } else if (position == 3) {
            // Browser availability is checked again at click time, because it may have changed
            // since the list was built.
            if (callBack.browserAvailable()) {
                callBack.ageVerification.checkAge();
            } else {
                // When no browser is available, the user gets BStory's failure toast with code
                // 1003 instead of the age dialog.
                callBack.showOperationFailedToast(1003);
            }
            dismiss();
        } else if (position == 4) {
            // Passes true to loadConsentForm, and the menu is dismissed right after the call.
            callBack.loadConsentForm(true);
            dismiss();
        }
    }
	@Override
	public void cancel() {
		dismiss();
	}
}
