/*
 * Gives BaseWidgetFactory the stack row layout; all loading and row building happen in the base
 * class.
 */
package net.mivira.android.sticker.widget2;

import android.content.Context;
import android.content.Intent;

import net.mivira.android.sticker.R;

/*
 * Populates data for a single Sticker widget
 */
public class StackWidgetFactory extends BaseWidgetFactory {

  public StackWidgetFactory(Context context, Intent intent) {
    super(context, intent);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_stack_view;
  }
}
