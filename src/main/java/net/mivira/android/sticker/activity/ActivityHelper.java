/*
 * Runs the settings flow for a BaseActivity: showSettings registers this helper as the IapManager
 * listener, the manager reports the products through onProductsLoaded, which opens a
 * SettingsDialog, and the dialog's clicks come back here as purchase calls or saved flags. The
 * dialogAsked flag separates the load that showSettings asked for from later loads, which only
 * refresh the activity.
 */
package net.mivira.android.sticker.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import net.mivira.android.sticker.billing.IapManager;
import net.mivira.android.sticker.billing.Product;
import net.mivira.android.sticker.dialog.SettingsDialog;

/**
 * Opens the settings of an editor: IapManager loads the products and purchases, then
 * SettingsDialog shows them and its choices come back here.
 */
class ActivityHelper implements IapManager.PurchaseListener, SettingsDialog.SettingsDialogListener {

	private BaseActivity activity;
	private IapManager iapManager;
	/**
	 * Set by showSettings and cleared by the first load after it, so one request opens at most one
	 * dialog.
	 */
	private boolean dialogAsked;

	void showSettings(BaseActivity activity) {
		this.activity = activity;
		dialogAsked = true;
		// One IapManager is kept per helper and reused by later settings requests.
		if (iapManager == null) {
			iapManager = new IapManager(activity);
		}
		iapManager.setListener(this);
	}

	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False while settings were never opened, so BaseActivity hands the result to the default
		// handling.
		return iapManager != null && iapManager.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also called with null after a failed or unpaid purchase, when the dialog is already closed.
	 * The loading layout stays until the dialog closes.
	 */
	@Override
	public void onProductsLoaded(List<Product> products) {
		if (!dialogAsked) {
			activity.prepareStickers();
		} else {
			dialogAsked = false;
			activity.widgetPrefHelper.loadFlags(activity);
			SettingsDialog dialog = new SettingsDialog(activity, this, activity.widgetPrefHelper, products);
			dialog.setOnDismissListener(d -> activity.prepareStickers());
			dialog.show();
		}
	}

	@Override
	public void onDisableAdsClicked() {
		iapManager.purchaseDisableAds();
	}

	@Override
	public void onRemoveLimitClicked() {
		iapManager.purchaseRemoveLimit();
	}

	@Override
	public void onSaveAllChanged(boolean isChecked) {
		activity.widgetPrefHelper.saveAll = isChecked;
		activity.widgetPrefHelper.saveAllFlag(activity);
	}

	@Override
	public void onRateUsClicked() {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
