/*
 * Shows a plain text list of stored widget settings, by trying widget ids 0 to 999 and printing
 * each one that loads.
 */
package net.mivira.android.sticker.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class RestoreActivity extends Activity {

	private TextView restoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_activity);
    	
        Context appContext = getApplicationContext();

		restoreText = (TextView) findViewById(R.id.restore_text);

		String restoredMessage;

		WidgetPrefs widgetSettings;

		restoredMessage = "";
		
		widgetSettings = new WidgetPrefs();
		// One WidgetPrefs object is reused; each id whose loadWidget call returns true adds the id
		// and a colon, its label and a separator line.
		for (int i = 0; i < 1000; i++) {
		
			if (widgetSettings.loadWidget(appContext, i)) restoredMessage += i + ":\n" + widgetSettings.label + "\n_______________\n";
		
		}
		
		restoreText.setText(restoredMessage);
		
	}
	
}
