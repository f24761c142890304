/*
 * A StickerText that also carries a text size, colour and reminder timestamp, stored as a JSON
 * list through Gson.
 */
package net.mivira.android.sticker.widget2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Sticker extends StickerText {

    float textSize = 34.0F;
    int color = -4225;
    /**
     * Zero means no reminder: BaseWidgetFactory then shows no time and no overdue background.
     */
    long timestamp = 0;
    /**
     * Lines the editor shows; view state only, so it is not stored.
     */
    transient int lineCount;

    public Sticker(String text) {
        super(text);
    }

    /**
     * Gson writes every non-transient field, including the inherited text, done, checked and
     * selection.
     */
    public static String toJson(List<Sticker> stickers) {
        Gson gson = new Gson();
        return gson.toJson(stickers);
    }

    /**
     * A null result from Gson is replaced by a list holding one empty sticker, so callers get at
     * least one item in that case.
     */
    public static List<Sticker> fromJson(String json) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Sticker>>() { }.getType();
        List<Sticker> result = gson.fromJson(json, listType);
        if (result == null) {
            result = new ArrayList<>();
            result.add(new Sticker(""));
        }
        return result;
    }

    public void touch(int stickerCount) {
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
