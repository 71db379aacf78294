/*
 * Shows toast messages and reuses one Toast while it is on screen. The first show creates and
 * shows a Toast, then a background thread clears the field two seconds later. Calls made within
 * that window only replace the visible text. The showOnUiThread variants post the call onto the UI
 * thread and need the context to be an Activity.
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	private Context mContext = null;
	private Toast mToast;
	
	/**
	 * Clears mToast after a fixed 2 seconds whatever the toast length, so the next show builds a
	 * new Toast; if the sleep is interrupted the field stays set.
	 */
	private Runnable dismissToast = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(2000);
				mToast = null;
			} catch (InterruptedException e) {
			}

		}
	};
	
	public CustomToast(Context context) {
		mContext = context;
	}
	
	/**
	 * An Integer is read as a string resource id and anything else goes through toString; showLong
	 * only matters when a new Toast is created.
	 */
	public void show(Object text, boolean showLong){
		String resString;
		if (text instanceof Integer)
			resString = mContext.getResources().getString((Integer) text);
		else
			resString = text.toString();
		
		if (mToast == null) {
			mToast = Toast.makeText(mContext, resString,
					showLong ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
			mToast.show();
			Thread thread = new Thread(dismissToast);
			thread.start();
		} else {
			if (mToast != null) {
				mToast.setText(resString);
			}
		}	
	}
	
	public void showOnUiThread(final Object text){
		showOnUiThread(text, false);
	}
	public void showOnUiThreadLong(final Object text){
		showOnUiThread(text, true);
	}
	public void showOnUiThread(final Object text, final boolean islong){
		((Activity)mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {				
				show(text, islong);
			}
		});
	}
	
	
}
