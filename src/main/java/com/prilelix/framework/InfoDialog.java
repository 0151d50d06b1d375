/*
 * Shows a titled list with four entries: about, more games, support and highscore reset. A tap
 * calls the matching BStory method, then closes the dialog. The highscore entry only opens
 * BStory's delete dialog and does not clear any scores itself.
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

public class InfoDialog extends Dialog implements AdapterView.OnItemClickListener{
	private String[] settings;
	private BStory callBack;
	public ListView listView;
	ArrayAdapter<String> arrayAdapter;
	
	public InfoDialog(Context context, BStory callback) {
        super(context, R.style.TitleDialog);
		this.callBack = callback;
        setTitle(callback.getRString(R.string.info));
        settings = new String[4];
        settings[0] = callback.getRString(R.string.about);
        settings[1] = callback.getRString(R.string.moreGames);
        settings[2] = callback.getRString(R.string.contactSupport);
        settings[3] = callback.getRString(R.string.resetHighscore);

        listView = new ListView(context);
		// Each row is recoloured from the color resource whenever getView builds or recycles it.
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
		// The branch order mirrors the settings array indices. Adding or moving an entry means
		// changing both places.
		if (position == 0) {
            callBack.showAbout();
			dismiss();
		} else if (position == 1){
			callBack.moreGames();
			dismiss();
		} else if (position == 2){
            callBack.callSupport();
			dismiss();
		} else if (position == 3) {
            callBack.showDeleteHighscoreDialog();
			dismiss();
		}
	}
	@Override
	public void cancel() {
		dismiss();
	}
}
