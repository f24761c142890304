/*
 * Hands each widget's collection view a RemoteViews factory: a stack factory when the bound intent
 * carries IS_STACK_VIEW true, otherwise a list factory, including when the intent is null.
 */
package net.mivira.android.sticker.service;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

import net.mivira.android.sticker.widget2.StackWidgetFactory;
import net.mivira.android.sticker.widget2.WidgetListFactory;

public class MyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.i("MyService", "RemoteViewsFactory");
        if (intent != null && intent.getBooleanExtra("IS_STACK_VIEW", false)){
            return (new StackWidgetFactory(getApplicationContext(), intent));
        }
        return (new WidgetListFactory(getApplicationContext(), intent));
    }

}
