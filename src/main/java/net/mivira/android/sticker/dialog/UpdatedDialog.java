/*
 * Shows a non-cancelable, title-less notice that spans the screen width and closes only through
 * its OK button.
 */
package net.mivira.android.sticker.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import net.mivira.android.sticker.R;

public class UpdatedDialog extends Dialog implements View.OnClickListener {

    public UpdatedDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onClick(View v) {
        // Only the OK id closes the dialog; clicks from any other view sharing this listener are
        // ignored.
        if (v.getId() == R.id.dialog_push_ok)
            dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_updated);

        // Full screen width, height wrapped to the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button okButton = (Button) findViewById(R.id.dialog_push_ok);
        okButton.setOnClickListener(this);

        // Back presses and outside taps no longer close it, leaving the OK button as the way out.
        setCancelable(false);
    }

}
