/*
 * Shows a titled list with two actions, reset and show solution. A tap calls the matching BStory
 * method and then closes the dialog.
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

public class InGameDialog extends Dialog implements AdapterView.OnItemClickListener{
    private BStory callBack;
	private String[] settings;
	public ListView listView;
    ArrayAdapter<String> arrayAdapter;

    public InGameDialog(Context context, BStory callback) {
        super(context, R.style.TitleDialog);
		this.callBack = callback;
        setTitle(callback.getRString(R.string.inGame));
        settings = new String[2];
        settings[0] = callback.getRString(R.string.reset);
        settings[1] = callback.getRString(R.string.showSolution);

        listView = new ListView(context);
		// Each row is recoloured from the color resource every time getView builds or recycles it,
		// so reused rows keep the same text colour.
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
		// Positions match the indices of the settings array, so the two must be reordered
		// together.
		if (position == 0) {
            callBack.resetGame();
			dismiss();
		} else if (position == 1){
            callBack.showSolution();
            dismiss();
        }
	}
	@Override
	public void cancel() {
		dismiss();
	}
}
