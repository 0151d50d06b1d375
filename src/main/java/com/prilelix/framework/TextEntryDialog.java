package com.prilelix.framework;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilelix.bstory.BStory;
import com.prilelix.bstory.GameConstants;
import com.prilelix.bstory.R;

// Text Entry Dialog class
public class TextEntryDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener
{
	// class members
	private	LinearLayout							screenLayout; 
	
	// class members related to the text info dialog output
	private EditText									textEntryLine;	// the text entry dialog
    private TextView									textMessage;	// prompt
	private	Button										okButton;		// the confirmation button
    private	BStory										callback;		// callback method to explain event has taken place
	
/*
 * OnClick
 */	public void onClick(View v)
    {
    	// Sends the field's current text to the game and closes the dialog. That text may be
    	// empty.
    	if(v.equals(okButton))
    	{
    		// send the input back to the game
    		callback.setPlayerName(textEntryLine.getText().toString());
    		
    		// wrap up dialog
    		dismiss();
    	}
    }
    
/*
 * OnEditorAction(TextView v, int actionId, KeyEvent event)
 */	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
    	boolean keyResult = false;

    	// Only an ENTER key-down submits. A null event, as some soft keyboards send, returns false
    	// and leaves the action to default handling.
    	if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
    	{
    		keyResult = true;
    		onClick(okButton);
    	}
    	
    	return keyResult;
	}
	
	// this class defines an InputFilter for the text input of the player name
	public class PrileLixInputFilter implements InputFilter
	{
		Dialog dialog;
		
		public PrileLixInputFilter(TextEntryDialog entryDialog)
		{
			dialog = entryDialog;
		}
		
		/**
		 * Returning null keeps the inserted text. Returning "" drops the whole insertion when any
		 * character is below '!', so a pasted "ab cd" is rejected entirely because of the space.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			CharSequence result  = null;
			boolean      newline = false;
			boolean		 allIsFine = true;

			// filter the incoming source for whitespace and control characters
			for(int i=0; i<source.length(); i++)
			{
				// this is the returnkey
				if(source.charAt(i) == '\n')
					newline = true;
				if(source.charAt(i) < '!')
					allIsFine = false;
			}

			// A newline submits the text already in the field, read before the newline is
			// inserted, and closes the dialog.
			if(newline)
			{
	    		// take the input and send it to the game
	    		callback.setPlayerName(textEntryLine.getText().toString());

	    		// wrap up dialog
				dialog.dismiss();
			}
			else
			if(!allIsFine)
			{
				// do the filtering
				result = "";
			}

			return result;
		}
	}
	
/*
 * TextEntryDialog
 */	public TextEntryDialog(Context context, BStory callback, String inputMessage, long explainTime)
	{
		// Touches outside the dialog do not dismiss it, so the name is given through the OK button
		// or the enter key.
		super(context);

		// storing references to callback functions
		this.callback = callback;
		
		// disable cancel on touch outside of the dialog
		setCanceledOnTouchOutside(false);

		// Arranging the screen layout
		screenLayout = new LinearLayout(context);
		screenLayout.setOrientation(LinearLayout.VERTICAL);
	    screenLayout.setBackgroundResource(R.color.empty_background);
	    screenLayout.setSoundEffectsEnabled(true);
	    
		// Set up a dialog prompt
		textMessage = new TextView(context);
		textMessage.setIncludeFontPadding(true);
		textMessage.setFocusable(false);
		textMessage.setClickable(false);
		textMessage.setText(callback.getRString(R.string.enterYourName));
		textMessage.setTextColor(Color.WHITE);
		textMessage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
		textMessage.setPadding(callback.gc.padding, callback.gc.padding, callback.gc.padding, callback.gc.padding);
		textMessage.setGravity(Gravity.CENTER);
		textMessage.setBackgroundResource(R.color.empty_background);
		
		screenLayout.addView(textMessage, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
		
		// Set up a single line to enter text
		textEntryLine = new EditText(context);
		// The character filter runs before the 15-character length limit.
		textEntryLine.setFilters(new InputFilter[]{new PrileLixInputFilter(this), new InputFilter.LengthFilter(GameConstants.MAX_HIGHSCORE_NAME_LENGTH)});
		textEntryLine.setMaxLines(1);
		textEntryLine.setIncludeFontPadding(true);
		textEntryLine.setFocusable(true);
		textEntryLine.setClickable(true);
		// The text is set after the filters, so the initial text passes through them too. Text
		// containing a space is dropped, and longer text is cut to 15 characters.
		textEntryLine.setText(inputMessage);
		textEntryLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
		textEntryLine.setPadding(callback.gc.padding, callback.gc.padding, callback.gc.padding, callback.gc.padding);
		textEntryLine.setGravity(Gravity.LEFT);
		textEntryLine.setOnEditorActionListener(this);
		
		screenLayout.addView(textEntryLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
		
		// Set up the confirmation button
		okButton = new Button(context);
		okButton.setIncludeFontPadding(false);
		okButton.setTypeface(Typeface.create("Arial",Typeface.BOLD));
		okButton.setText("O.K.");
		okButton.setEnabled(true);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(this);
		
		screenLayout.addView(okButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
		
		// Show the screen layout in the dialog
	    setContentView(screenLayout);
	    
	    // name the dialog
	    setTitle(GameConstants.timeToString(explainTime) + "! " + callback.getRString(R.string.greatTime));
	}	
}
