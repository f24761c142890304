package net.mivira.android.sticker.widget2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * Lightweight class representing a single line of text
 */
public class StickerText {

    String text;
    boolean done = false;
    boolean checked = false;
    Selection selection;

    public StickerText(String text) {
        this.text = text;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * These helpers nest. The outermost call's tag wraps the others, and WidgetListFactory passes
     * the result to Html.fromHtml.
     */
    public static String strike(boolean strike, String text) {
        return strike 
                ? "<strike>" + text + "</strike>"
                : text;
    }

    public static String bold(boolean bold, String text) {
        return bold
                ? "<b>" + text + "</b>"
                : text;
    }

    public static String italic(boolean italic, String text) {
        return italic
                ? "<i>" + text + "</i>"
                : text;
    }

    /*
     * Convert '\n' to html tag
     */
    public static String toHtml(String text) {
        // Characters HTML reads as markup are escaped first, so the text shows as typed.
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    public void setText(String text) {
        this.text = text;
    }


    /**
     * The range may exceed the text length. MessageHolder.bind clamps it before use.
     */
    public void setSelection(int start, int end) {
        this.selection = new Selection(start, end);
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public StickerText(String text, boolean checked, Selection selection) {
        this.text = text;
        this.checked = checked;
        this.selection = selection;
    }

    /*
     * Simple entry holder, start and end
     */
    public static class Selection {

        public int start;
        public int end;

        public Selection(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }


    /*
     * Simple total length calculation for all items in the given list
     */
    public static int totalLength(List<? extends StickerText> list) {
        int length = 0;
        for (StickerText t : list) {
            // Every entry's text must be non-null.
            length += t.getText().length();
        }
        return length;
    }

    /*
     * Join a list of StickerText object with `\n`,
     * pre-pending with STICKERDONE when entry is done
     */
    public static String joinText(List<StickerText> text, boolean isList) {
        String output;

        if (isList) {
            output = "";

            for (StickerText i : text) {
                output += i.serialize();
            }

            // Drops the newline after the last entry. Entries "a" and done "b" give
            // "a\nSTICKERDONEb". An empty list gives "".
            return output.length() > 0 ? output.substring(0, output.length() - 1) : output;

        } else {
            // Plain mode uses only the first entry, so the list must hold at least one.
            return text.get(0).getText();
        }
    }

    /*
     * For linewise entities, this method parses
     * and restores StickerText item(s) from String
     */
    public static List<StickerText> parse(String input, boolean isList) {
        List<StickerText> output = new ArrayList<>();
        if (isList) {
            // split drops trailing empty strings, so "a\n\n" yields one entry. Empty input yields
            // one empty entry.
            for (String s : input.split("\n")) {
                if (s.startsWith("STICKERDONE")) {
                    // 11 is the length of "STICKERDONE", so only the marker is removed.
                    StickerText t = new StickerText(s.substring(11));
                    t.setDone(true);
                    output.add(t);
                } else {
                    output.add(new StickerText(s));
                }
            }
        } else {
            // Plain text removes every marker occurrence, wherever it appears.
            output.add(new StickerText(input.replace("STICKERDONE", "")));
        }

        return output;
    }

    /*
     * Serialise the StickerText with a trailing `\n`
     */
    public String serialize() {
        // joinText strips this trailing newline from the last entry.
        return ((done ? "STICKERDONE" : "") + text + "\n");
    }
}
