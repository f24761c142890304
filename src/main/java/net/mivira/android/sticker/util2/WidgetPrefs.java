/*
 * Holds one widget's display settings plus app-wide flags as public fields, and copies them to and
 * from the private "BluetoothWidget" SharedPreferences. Per-widget keys are a fixed prefix
 * followed by the widget id, so "ColorKey" for widget 7 is "ColorKey7". App-wide keys, such as the
 * ad counter, save-all, purchase and version flags, have no suffix and are shared by every widget.
 * Callers load into an instance, change fields, then call the matching save method, which writes
 * only its own keys and commits synchronously.
 */
package net.mivira.android.sticker.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.widget2.StickerText;

public class WidgetPrefs {
    /**
     * These defaults match the fallbacks loadWidget uses for missing keys, so a new instance and
     * one loaded for an unknown id hold the same values.
     */
    public String label = "";
    public int color = 17;
    public int size = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean asList = false;
    public int width = 200;
    public int height = 100;
    public boolean save = false;
    public int adCounter = 0;
    public boolean saveAll = true;
    public boolean oneTimeSave = false;

    public int previousVersion = 0;
    public boolean disableAd = false;
    public boolean removeLimit = false;
    public boolean showTutorial = true;
    public boolean showWarning = true;

    /**
     * Null means no alarm is set. A stored time of 0 is read back as null, and a null value is
     * saved as 0.
     */
    public Calendar alarmTime;

    /**
     * Deletes only this id's per-widget keys and leaves the shared app-wide keys. Afterwards
     * loadWidget for this id returns false and default values.
     */
    public static void removeWidget(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.remove("ShowLabel" + String.valueOf(mAppWidgetId));
                editor.remove("ColorKey" + String.valueOf(mAppWidgetId));
                editor.remove("SizeKey" + String.valueOf(mAppWidgetId));
                editor.remove("SizeXKey" + String.valueOf(mAppWidgetId));
                editor.remove("SizeYKey" + String.valueOf(mAppWidgetId));
                editor.remove("WidgetPresent" + String.valueOf(mAppWidgetId));
                editor.remove("BoldKey" + String.valueOf(mAppWidgetId));
                editor.remove("SaveKey" + String.valueOf(mAppWidgetId));
                editor.remove("ItalicKey" + String.valueOf(mAppWidgetId));
                editor.remove("AsListKey" + String.valueOf(mAppWidgetId));
                editor.remove("CalendarKey" + String.valueOf(mAppWidgetId));
                editor.commit();
            }
        }
    }

    /**
     * Fills every per-widget field plus the shared ad counter, save-all and purchase flags, and
     * returns the WidgetPresent flag. Only saveWidget sets that flag, so false means nothing was
     * saved for this id or it was removed. The tutorial, warning, one-time-save and version flags
     * are not read here; loadFlags reads them.
     */
    public boolean loadWidget(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            label = prefs.getString("ShowLabel" + String.valueOf(mAppWidgetId), "");
            color = prefs.getInt("ColorKey" + String.valueOf(mAppWidgetId), 17);
            size = prefs.getInt("SizeKey" + String.valueOf(mAppWidgetId), 0);
            width = prefs.getInt("SizeXKey" + String.valueOf(mAppWidgetId), 200);
            height = prefs.getInt("SizeYKey" + String.valueOf(mAppWidgetId), 100);
            save = prefs.getBoolean("SaveKey" + String.valueOf(mAppWidgetId), false);
            bold = prefs.getBoolean("BoldKey" + String.valueOf(mAppWidgetId), false);
            italic = prefs.getBoolean("ItalicKey" + String.valueOf(mAppWidgetId), false);
            asList = prefs.getBoolean("AsListKey" + String.valueOf(mAppWidgetId), false);
            adCounter = prefs.getInt("AdCounterKey", 0);
            saveAll = prefs.getBoolean("SaveAllKey", true);
            disableAd = prefs.getBoolean("DisableAdKey", false);
            removeLimit = prefs.getBoolean("RemoveLimitKey", false);
            long time = prefs.getLong("CalendarKey" + String.valueOf(mAppWidgetId), 0);
            if (time != 0) {
                alarmTime = Calendar.getInstance();
                alarmTime.setTimeInMillis(time);
            } else {
                alarmTime = null;
            }
            return prefs.getBoolean("WidgetPresent" + String.valueOf(mAppWidgetId), false);
        } else {
            Log.e("WidgetPrefs", "prefs is null");
            return false;
        }
    }

    /**
     * Marks the widget present and writes every per-widget field. It also writes the shared ad
     * counter, so saving any widget overwrites the counter with this instance's value.
     */
    public void saveWidget(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("ShowLabel" + String.valueOf(mAppWidgetId), label);
                editor.putInt("ColorKey" + String.valueOf(mAppWidgetId), color);
                editor.putInt("SizeKey" + String.valueOf(mAppWidgetId), size);
                editor.putInt("SizeXKey" + String.valueOf(mAppWidgetId), width);
                editor.putInt("SizeYKey" + String.valueOf(mAppWidgetId), height);
                editor.putBoolean("WidgetPresent" + String.valueOf(mAppWidgetId), true);
                editor.putBoolean("BoldKey" + String.valueOf(mAppWidgetId), bold);
                editor.putBoolean("SaveKey" + String.valueOf(mAppWidgetId), save);
                editor.putBoolean("ItalicKey" + String.valueOf(mAppWidgetId), italic);
                editor.putBoolean("AsListKey" + String.valueOf(mAppWidgetId), asList);
                editor.putInt("AdCounterKey", adCounter);

                editor.putLong("CalendarKey" + String.valueOf(mAppWidgetId), (alarmTime != null) ? alarmTime.getTimeInMillis() : 0);

                editor.commit();
            }
        }
    }

    /**
     * Each of these single-flag save methods writes just one shared key. Other fields changed on
     * this instance stay unsaved until their own save method runs.
     */
    public void saveAllFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("SaveAllKey", saveAll);
                editor.commit();
            }
        }
    }

    public void saveShowTutorial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("ShowTutorialKey", showTutorial);
                editor.commit();
            }
        }
    }

    public void saveShowWarning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("ShowWarningKey", showWarning);
                editor.commit();
            }
        }
    }

    /**
     * loadFlags reads this key back, with 0 when it was never written.
     */
    public void savePreviousVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("PreviousVersion", previousVersion);
                editor.commit();
            }
        }
    }

    public void saveOneTimeFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("OneTimeSaveKey", oneTimeSave);
                editor.commit();
            }
        }
    }

    /**
     * Builds sticker items from the label. In list mode each line becomes one item, and a line
     * starting with the 11-character STICKERDONE marker becomes a done item with the marker cut
     * off. For example, "a\nSTICKERDONEb" gives "a" and a done "b". Outside list mode the whole
     * label is one item.
     */
    public List<StickerText> getStickers() {
        List<StickerText> stickers = new ArrayList<>();
        if (asList) {
            String[] items = label.split("\n");
            for (String item : items) {
                if (item.startsWith("STICKERDONE")) {
                    StickerText sticker = new StickerText(item.substring(11));
                    sticker.setDone(true);
                    stickers.add(sticker);
                } else {
                    stickers.add(new StickerText(item));
                }
            }
            // String.split drops trailing empty strings, so a label made only of line breaks, such
            // as "\n", yields no items. The whole label is then used as one item, so the list is
            // never empty.
            if (stickers.size() == 0) {
                stickers.add(new StickerText(label));
            }
        } else {
            stickers.add(new StickerText(label));
        }
        return stickers;
    }

    /**
     * Reads only the app-wide flags, unlike loadWidget. Keys never written fall back to showing
     * the tutorial and warning, and to version 0.
     */
    public void loadFlags(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            disableAd = prefs.getBoolean("DisableAdKey", false);
            removeLimit = prefs.getBoolean("RemoveLimitKey", false);
            showWarning = prefs.getBoolean("ShowWarningKey", true);
            showTutorial = prefs.getBoolean("ShowTutorialKey", true);
            oneTimeSave = prefs.getBoolean("OneTimeSaveKey", false);
            previousVersion = prefs.getInt("PreviousVersion", 0);
        } else {
            Log.e("WidgetPrefs", "prefs is null");
        }
    }

    /**
     * A null or empty list returns early and leaves both stored flags as they were. Otherwise both
     * flags are cleared, then set again only for purchase ids that match the resource strings
     * ignoring case, and both are stored.
     */
    public void applyPurchases(Context context, List<String> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        removeLimit = false;
        disableAd = false;
        for (String purchase : purchases) {
            if (purchase.equalsIgnoreCase(context.getString(R.string.remove_limit_id))) {
                removeLimit = true;
            }
            if (purchase.equalsIgnoreCase(context.getString(R.string.disable_ad_id))) {
                disableAd = true;
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("BluetoothWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("DisableAdKey", disableAd);
                editor.putBoolean("RemoveLimitKey", removeLimit);
                editor.commit();
            }
        }
    }
}
