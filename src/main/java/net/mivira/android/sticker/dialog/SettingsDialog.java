/*
 * Builds a settings dialog with purchase buttons for ad removal and limit removal, a save-all
 * checkbox and a rating button. onCreate reads WidgetPrefs flags to hide options already owned,
 * then re-shows and relabels a purchase button for each product whose SKU matches the matching
 * string resource. Button clicks dismiss the dialog and are routed to SettingsDialogListener,
 * while the checkbox reports each toggle at once without dismissing.
 */
package net.mivira.android.sticker.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.billing.Product;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class SettingsDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * May be null; every callback below checks it first.
     */
    private SettingsDialogListener listener;
    private WidgetPrefs settings;
    private List<Product> items;
    private Button disableAdButton, disableLimitButton;
    private Activity activity;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards each user toggle of the save-all box; the initial state set in onCreate is not
        // reported.
        if (listener != null)
            listener.onSaveAllChanged(isChecked);
    }

    public interface SettingsDialogListener {
        void onDisableAdsClicked();

        void onRemoveLimitClicked();

        void onSaveAllChanged(boolean isChecked);

        void onRateUsClicked();
    }

    public SettingsDialog(Activity activity, SettingsDialogListener listener, WidgetPrefs settings, List<Product> items) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.settings = settings;
        this.items = items;
    }

    @Override
    public void onClick(View buttonView) {
        // Every button dismisses; the back button has no case in the switch, so it only closes the
        // dialog.
        dismiss();
        if (listener != null) {
            switch (buttonView.getId()) {
                case R.id.settings_disable_ad_btn:
                    listener.onDisableAdsClicked();
                    break;
                case R.id.settings_disable_limit_btn:
                    listener.onRemoveLimitClicked();
                    break;
                case R.id.settings_rate_us_btn:
                    listener.onRateUsClicked();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings);

        disableAdButton = (Button) findViewById(R.id.settings_disable_ad_btn);
        // Hides an option already owned; a matching product in the loop below makes it visible
        // again.
        if (settings.disableAd) {
            disableAdButton.setVisibility(View.GONE);
        }
        disableAdButton.setOnClickListener(this);

        disableLimitButton = (Button) findViewById(R.id.settings_disable_limit_btn);
        if (settings.removeLimit) {
            disableLimitButton.setVisibility(View.GONE);
        }
        disableLimitButton.setOnClickListener(this);

        Button rateUsButton = (Button) findViewById(R.id.settings_rate_us_btn);
        rateUsButton.setOnClickListener(this);

        Button backButton = (Button) findViewById(R.id.settings_back_btn);
        backButton.setOnClickListener(this);

        CheckBox saveAllCheck = (CheckBox) findViewById(R.id.save_all_check);
        // Label is the save-on-SD text followed by the app name wrapped in double quotes.
        saveAllCheck.setText(activity.getString(R.string.save_stickers_on_sd) + " \"" + activity.getString(R.string.app_name) + "\"");
        // Set before the listener is attached, so restoring the saved state does not fire
        // onSaveAllChanged.
        saveAllCheck.setChecked(settings.saveAll);
        saveAllCheck.setOnCheckedChangeListener(this);

        // A null or empty product list leaves both buttons as the prefs flags set them.
        if (items != null && !items.isEmpty()) {
            for (Product product : items) {
                Log.e("SettingsDialog", product.title + " " + product.sku);
                // SKUs are compared case-insensitively; a match shows the button even when the
                // prefs hid it and labels it with the description, a space and the price.
                if (product.sku.equalsIgnoreCase(activity.getString(R.string.disable_ad_id))) {
                    disableAdButton.setVisibility(View.VISIBLE);
                    disableAdButton.setText(product.description + " " + product.price);
                }
                if (product.sku.equalsIgnoreCase(activity.getString(R.string.remove_limit_id))) {
                    disableLimitButton.setVisibility(View.VISIBLE);
                    disableLimitButton.setText(product.description + " " + product.price);
                }
            }
        }
    }

}
