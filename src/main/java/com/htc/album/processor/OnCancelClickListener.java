package com.htc.album.processor;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Cancels the running processing when the dialog button is pressed
 */
class OnCancelClickListener implements android.content.DialogInterface.OnClickListener{		
	
	/**
	 * Must be set before the click. The dialog argument is cast to Dialog.
	 */
	ImageProcessorManager manager;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		manager.OnCancelProcessing((Dialog) dialog);
	}	
	
}
