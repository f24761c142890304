/*
 * Three purchase kinds; IapManager.toProduct chooses SUBSCRIPTION or NON_CONSUMABLE.
 */
package net.mivira.android.sticker.billing;

public enum PurchaseType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
