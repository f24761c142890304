/*
 * Clears the app's notifications and shows an UpdatedDialog centered on a transparent background
 * with the window behind it dimmed. The activity only hosts the dialog and finishes when it is
 * dismissed.
 */
package net.mivira.android.sticker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;

import net.mivira.android.sticker.dialog.UpdatedDialog;

public class TransparentActivity extends Activity implements DialogInterface.OnDismissListener {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes only the notifications posted by this app.
		notificationManager.cancelAll();
		
		Dialog dialog = new UpdatedDialog(this);
		dialog.setOnDismissListener(this);
		dialog.getWindow().setDimAmount(0.7f);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
