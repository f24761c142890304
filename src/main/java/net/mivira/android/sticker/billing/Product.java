/*
 * Plain holder of four strings that IapManager.toProduct fills.
 */
package net.mivira.android.sticker.billing;

public class Product {

    public String sku, price, title, description;

}
