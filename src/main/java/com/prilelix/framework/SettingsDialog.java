/*
 * Shows five checkable settings whose marks mirror static flags in GameConstants: music, sound,
 * change-on-touch, toasts and time display. The marks are set at construction and again each time
 * the dialog is shown, so they follow changes made elsewhere. A tap flips the matching flag, or
 * asks BStory to toggle music, and then sets the row's mark to the flag's new value.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilelix.bstory.BStory;
import com.prilelix.bstory.GameConstants;
import com.prilelix.bstory.R;

public class SettingsDialog extends Dialog implements AdapterView.OnItemClickListener{
	private BStory callBack;
	private String[] settings;
	public ListView listView;
    ArrayAdapter<String> arrayAdapter;

    public SettingsDialog(Context context, BStory callback) {
        super(context, R.style.TitleDialog);
		this.callBack = callback;
        setTitle(callback.getRString(R.string.settings));
        settings = new String[5];
        settings[0] = callback.getRString(R.string.musicOnOff);
        settings[1] = callback.getRString(R.string.soundOnOff);
        settings[2] = callback.getRString(R.string.changeOnTouch);
        settings[3] = callback.getRString(R.string.toggleToasts);
        settings[4] = callback.getRString(R.string.toggleTime);

        listView = new ListView(context);
		// simple_list_item_checked rows together with CHOICE_MODE_MULTIPLE let every row hold its
		// own check mark independently.
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked, settings) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor)); // Farbe einstellen
                return tv;
            }
        };
	    listView.setAdapter(arrayAdapter);
	    listView.setOnItemClickListener(this);
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row indices here must match the order of the settings array and the branches in
        // onItemClick.
        listView.setItemChecked(0, GameConstants.PLAY_MUSIC);
        listView.setItemChecked(1, GameConstants.PLAY_SFX);
        listView.setItemChecked(2, GameConstants.CHANGE_FIELD_ON_TOUCH);
        listView.setItemChecked(3, GameConstants.SHOW_TOASTS);
        listView.setItemChecked(4, GameConstants.SHOW_TIME);
	    setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The listener receives the dialog itself, so the cast to SettingsDialog holds.
                // Re-reading the flags on every show keeps the marks current even when the same
                // dialog object is shown repeatedly.
                SettingsDialog sd = (SettingsDialog) dialog;
                sd.listView.setItemChecked(0, GameConstants.PLAY_MUSIC); // Music auf letzten Stand prüfen
                sd.listView.setItemChecked(1, GameConstants.PLAY_SFX); // Sound auf letzten Stand prüfen
                sd.listView.setItemChecked(2, GameConstants.CHANGE_FIELD_ON_TOUCH); // Position 3 auf letzten Stand prüfen
                sd.listView.setItemChecked(3, GameConstants.SHOW_TOASTS); // Toast Settings auf letzten Stand prüfen
                sd.listView.setItemChecked(4, GameConstants.SHOW_TIME); // Show Time
            }
        });
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		boolean onOff = true;
		if (position == 0) {
			// Music is the one setting toggled through BStory, not flipped here. The mark then
			// shows whatever PLAY_MUSIC holds after that call.
			callBack.toggleMusic();
			onOff = GameConstants.PLAY_MUSIC;
		} else if (position == 1){
			// The remaining settings are flipped directly on the shared static flags, so the
			// change takes effect for every reader of GameConstants immediately.
			GameConstants.PLAY_SFX = !GameConstants.PLAY_SFX;
			onOff = GameConstants.PLAY_SFX;
		} else if (position == 2){
			GameConstants.CHANGE_FIELD_ON_TOUCH = !GameConstants.CHANGE_FIELD_ON_TOUCH;
			onOff = GameConstants.CHANGE_FIELD_ON_TOUCH;
		} else if (position == 3){
			GameConstants.SHOW_TOASTS = !GameConstants.SHOW_TOASTS;
			onOff = GameConstants.SHOW_TOASTS;
		} else if (position == 4){
            GameConstants.SHOW_TIME = !GameConstants.SHOW_TIME;
            onOff = GameConstants.SHOW_TIME;
		}
		// This overwrites the mark the list set for the click itself, so the check always equals
		// the flag, even when toggleMusic leaves PLAY_MUSIC unchanged.
		listView.setItemChecked(position, onOff);
	}
	@Override
	public void cancel() {
		dismiss();
	}
}
