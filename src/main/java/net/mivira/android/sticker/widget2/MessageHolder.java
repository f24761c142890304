/*
 * Holds the editor views for one RecyclerView row that edits sticker text, either as a single
 * multi-line note or as one line of a checklist of StickerText items. bind attaches the row to a
 * StickerText and to the shared items list, and first detaches any text watcher left from an
 * earlier binding. Edits are written straight back into the item, and the remaining length budget
 * and a computed text size are reported through EditListener. In list mode the IME action splits
 * the line at the cursor into a new item, while the check and delete buttons toggle the done state
 * or pass a delete request to the listener.
 */
package net.mivira.android.sticker.widget2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;

/*
* This class represents one item's worth of views
* recycled for us by the RecyclerView
*/
public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private final EditText editText;
  private final LinearLayout wholeView;
  private final ImageButton checkButton;
  private final ImageButton deleteButton;

  /**
   * Set by the latest bind; onClick acts on it because the holder is reused for other items.
   */
  private StickerText currentItem;

  /**
   * The same list object the adapter passes to bind, so the editor action's insertions and
   * EditorWatcher's length total work on the adapter's data.
   */
  private List<StickerText> items = new ArrayList<>();

  /**
   * Optional: each callback is skipped while it is null.
   */
  private EditListener listener;
  private Activity activity;

  public MessageHolder(Activity activity, @NonNull View itemView) {
    super(itemView);
    this.activity = activity;

    Context context = activity.getApplicationContext();

    editText = (EditText) itemView.findViewById(R.id.item_editor_text);
    checkButton = (ImageButton) itemView.findViewById(R.id.item_editor_check);
    deleteButton = (ImageButton) itemView.findViewById(R.id.item_editor_delete);
    wholeView = (LinearLayout) itemView.findViewById(R.id.item_editor_whole);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      // The holder does not remove anything itself; it only reports the item and its current
      // adapter position.
      case R.id.item_editor_delete:
        if (listener != null) {
          listener.onDelete(currentItem, getAdapterPosition());
        }

        break;


      case R.id.item_editor_check:
        // Toggles done on the model and updates the icon and the grey text colour at once, without
        // waiting for a rebind.
        currentItem.setDone(!currentItem.isDone());
        checkButton.setImageResource(currentItem.isDone() ? R.drawable.bw_check_on
            : R.drawable.bw_check_off);
        editText.setTextColor(currentItem.isDone() ? 0xff5f5f5f : 0xff000000);
        break;
    }
  }

  /*
   * Bind this viewHolder to the given item, and fill the
   * appropriate views based on current settings
   */
  public void bind(final List<StickerText> items, final StickerText item, final boolean isList,
                   final boolean isItalic, final boolean isBold, final int textSize,
                   final boolean unlimited) {
    // Kept so that EditorWatcher can total the length of every line in the same list.
    this.items = items;

    // Save current instance of the item
    // (even if it gets recycled, we'll get
    // the correct one every time)
    currentItem = item;

    if (isItalic) {
      editText.setTypeface(null, isBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
    } else {
      editText.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
    }

    editText.setTextSize(textSize);

    // try to remove the old text watcher first
    TextWatcher watcher = (EditorWatcher) editText.getTag();
    // The watcher is stored in the EditText tag so a recycled holder can detach the one bound to
    // the previous item. Without this, that watcher would stay attached and keep writing this
    // view's text into the earlier item.
    if (watcher != null) {
      editText.removeTextChangedListener(watcher);
    }

    // No watcher is attached while setText runs, so loading the item does not write back into it.
    editText.setText(item.getText());

    if (item.getSelection() != null) {
      int selectionStart = item.getSelection().start;
      int selectionEnd = item.getSelection().end;
      String itemsString = editText.getText().toString();

      // A saved selection past the text is clamped to the text length. For example, an end of 12
      // on a 10-character line becomes 10, so setSelection stays in range.
      if (selectionStart >= itemsString.length()) {
        selectionStart = itemsString.length();
      }

      if (selectionEnd >= itemsString.length()) {
        selectionEnd = itemsString.length();
      }

      editText.setSelection(selectionStart, selectionEnd);

    } else {
      // Without a saved selection, the cursor goes to the end of the text.
      editText.setSelection(editText.getText().length(), editText.getText().length());
    }

    watcher = new EditorWatcher(item, editText, unlimited);

    // Splits the line at the cursor: the text before it stays in this item, and the text after it
    // moves to a new checked item with its cursor at the start. For example, "milk|eggs" leaves
    // "milk" and adds "eggs" right after it. All existing items are unchecked first, so only the
    // new one is checked, and bind uses that flag to focus the new row.
    TextView.OnEditorActionListener actionListener = (tv, actionId, event) -> {
      Log.e("MessageHolder", "editor action");

      int selectionEnd = editText.getSelectionEnd();
      String substring = editText.getText().toString().substring(0, selectionEnd);
      item.setText(substring);
      StickerText newItem = new StickerText(
          editText.getText().toString().substring(selectionEnd),
          true,
          new StickerText.Selection(0, 0));

      for (StickerText temp : items) {
        temp.setChecked(false);
      }

      // indexOf matches by equals, which StickerText does not override, so the new line lands
      // right after this exact item.
      items.add(items.indexOf(item) + 1, newItem);

      if (listener != null) {
        // The listener gets the index of the item that was split, not the index of the new line.
        listener.onEnter(items.indexOf(item));
      }

      return true;
    };

    // Only an item marked checked gets focus, and the request is posted 50 ms later rather than
    // made inside bind.
    if (item.isChecked()) {
      // delay the focus request
      editText.postDelayed(new Runnable() {
        @Override
        public void run() {
          editText.requestFocus();
        }
      }, 50);
    }

    // Attached only after setText and setSelection, so those calls do not trigger it.
    editText.setTag(watcher);
    editText.addTextChangedListener(watcher);

    checkButton.setTag(item);
    deleteButton.setTag(item);

    Log.e("MessageHolder", "is list " + isList);

    // List mode uses single-line text input so the Enter key triggers the editor action that
    // splits the line, shown with a custom action label. Note mode allows newlines and clears any
    // action listener left by an earlier list binding.
    if (isList) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT);
      editText.setHorizontallyScrolling(false);
      editText.setMaxLines(100);
      editText.setImeActionLabel("\u2630+", editText.getImeActionId());
      editText.setOnEditorActionListener(actionListener);

      checkButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      checkButton.setImageResource(item.isDone() ? R.drawable.bw_check_on : R.drawable.bw_check_off);
      editText.setTextColor(item.isDone() ? 0xff5f5f5f : 0xff000000);
      checkButton.setOnClickListener(this);
      deleteButton.setOnClickListener(this);

    } else {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      editText.setImeActionLabel(null, editText.getImeActionId());
      editText.setOnEditorActionListener(null);
      editText.setTextColor(0xff000000);
      checkButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
    }
  }

  public void setListener(EditListener listener) {
    this.listener = listener;
  }

  /**
   * onCountChanged fires after each focused edit, onDelete comes from the delete button and
   * onEnter follows a line split.
   */
  public interface EditListener {
    void onCountChanged(int remaining, float size);

    void onDelete(StickerText item, int position);

    void onEnter(int index);
  }

  /**
   * Bound to one item and its EditText. It copies text and selection into the item only while the
   * field has focus, so changes made while the row is unfocused are ignored.
   */
  private class EditorWatcher implements TextWatcher {

    private StickerText item;
    private EditText editText;
    private boolean unlimited;

    public EditorWatcher(StickerText item, EditText editText, boolean unlimited) {
      this.item = item;
      this.editText = editText;
      this.unlimited = unlimited;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (editText != null && editText.hasFocus()) {

        String itemString = editText.getText().toString();

        // remove the watcher before modifying editText value
        editText.removeTextChangedListener(this);

        item.setText(itemString);

        // re-add after editText is done
        editText.addTextChangedListener(this);
        // The selection is saved so that a later bind can restore the cursor.
        item.setSelection(editText.getSelectionStart(), editText.getSelectionEnd());

        // All lines share a 300-character budget, and this line may grow by whatever is left. For
        // example, with 250 characters in total and this line at 40, remaining is 50 and the
        // filter caps this line at 90; when unlimited is set, no filter is applied.
        int defaultSize = 300;
        int totalLength = StickerText.totalLength(items);
        int remaining = defaultSize - totalLength;
        int thisItemLength = itemString.length() + remaining;
        if (!unlimited) {
          editText.setFilters(
              new InputFilter[] { new InputFilter.LengthFilter(thisItemLength) });
        }

        boolean landscape =
            activity.getResources().getBoolean(R.bool.landscape);
        // The size is computed from the total length of all lines. remaining can go negative when
        // unlimited lets the text exceed 300.
        float textSize = StickerActivity.computeTextSize(totalLength);

        if (listener != null) {
          listener.onCountChanged(remaining, textSize);
        }
      }
    }
  }
}
