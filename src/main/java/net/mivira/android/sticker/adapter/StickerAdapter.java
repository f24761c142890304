/*
 * Feeds editable sticker cards to a stack view through a BaseAdapter, writing every edit into the
 * list the activity passed in. getView reuses one StickerViewHolder per row view, and bind rewires
 * it to the sticker now shown: text watcher, auto-size task, delete, colour and timer buttons.
 * StickerTextWatcher copies typed text into the sticker, caps input to the shared 300-character
 * budget unless removeLimit is set, and reports the remaining count to the SizeChangeListener.
 * AutoSizeTask then nudges the text size one step at a time until the text fits the editor.
 */
package net.mivira.android.sticker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.util.ColorPickerHelper;
import net.mivira.android.sticker.util.DrawableUtils;
import net.mivira.android.sticker.fragment.DatePickerFragment;
import net.mivira.android.sticker.fragment.TimePickerFragment;
import net.mivira.android.sticker.widget2.Sticker;
import net.mivira.android.sticker.widget2.StickerText;

public class StickerAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    /**
     * The same list object the activity holds; deletes and text, colour, size and timer changes go
     * straight into it.
     */
    private List<Sticker> stickers = new ArrayList<>();

    private LayoutInflater inflater;
    private final boolean removeLimit;
    /**
     * Holder last created or fetched by getView; the row callbacks use their own holder, not this
     * field.
     */
    private StickerViewHolder currentHolder = null;
    private SizeChangeListener sizeListener;

    public interface SizeChangeListener {
        void onSizeChanged(int count, float size);
    }

    public StickerAdapter(Activity activity, List<Sticker> stickers, boolean removeLimit, SizeChangeListener sizeListener) {
        this.context = activity;
        this.activity = activity;
        this.stickers = stickers;
        this.inflater = LayoutInflater.from(activity);
        this.removeLimit = removeLimit;
        this.sizeListener = sizeListener;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        if (stickers.isEmpty() || stickers.size() <= position) {
            return null;
        } else {
            return stickers.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view gets a holder kept in its tag; a recycled one reuses that holder, and
        // bind points it at the new sticker.
        final Sticker item = stickers.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sv_editor_list, parent, false);
            // bind points the holder at the sticker it shows, so the time picker callback writes
            // the timer to that sticker after the row is rebound to another item.
            currentHolder = new StickerViewHolder(item);
            currentHolder.textEditor = (EditText) convertView.findViewById(R.id.item_editor_text);
            currentHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.item_editor_delete);
            currentHolder.colorButton = (ImageButton) convertView.findViewById(R.id.item_color_button);
            currentHolder.timerButton = (ImageButton) convertView.findViewById(R.id.item_timer_button);

            currentHolder.pageNumberView = (TextView) convertView.findViewById(R.id.page_number);
            currentHolder.backgroundView = (ImageView) convertView.findViewById(R.id.widget_back);
            currentHolder.timerInfoView = (TextView) convertView.findViewById(R.id.timer_info);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (StickerViewHolder) convertView.getTag();
        }
        currentHolder.bind(item, position);
        return convertView;
    }

    public class StickerViewHolder implements DatePickerFragment.OnDateSetCallback, TimePickerFragment.OnTimeSetCallback {
        StickerTextWatcher textWatcher;
        ImageButton deleteButton, colorButton, timerButton;
        EditText textEditor;
        TextView timerInfoView;
        TextView pageNumberView;
        ImageView backgroundView;
        public AutoSizeTask autoSizeTask;
        Calendar calendar = Calendar.getInstance();
        private Sticker sticker;

        public StickerViewHolder(Sticker sticker) {
            this.sticker = sticker;
        }


        void bind(Sticker item, int position) {
            sticker = item;
            // This setText runs while the previous watcher is still attached; that watcher ignores
            // changes made while the editor lacks focus.
            textEditor.setText(item.getText());
            pageNumberView.setText("" + (position + 1));
            applyTheme(item, backgroundView);
            textEditor.setTag(item);
            // A stored size of 0 or less keeps the layout's size. Stored sizes are in scaled
            // points, as AutoSizeTask sets them.
            if (item.getTextSize() > 0) {
                textEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
            }
            // A recycled row still holds the watcher and the auto-size run of the sticker it showed
            // before.
            textEditor.removeTextChangedListener(textWatcher);
            textEditor.removeCallbacks(autoSizeTask);
            textWatcher = new StickerTextWatcher(item, this, removeLimit);
            textEditor.addTextChangedListener(textWatcher);
            // A fresh task for each bind; the earlier one was removed from the editor's queue just
            // above.
            autoSizeTask = new AutoSizeTask();
            // position is the index at bind time; notifyDataSetChanged rebinds every row, so the
            // rows after a removed card get their new indexes. The last card is only cleared,
            // keeping at least one.
            deleteButton.setOnClickListener(v -> {
                if (stickers.size() > 1) {
                    stickers.remove(position);
                } else {
                    item.setText("");
                }
                notifyDataSetChanged();
            });
            // The picked colour goes into the sticker and the theme is reapplied to this row at
            // once, without a full refresh.
            colorButton.setOnClickListener(v -> {
                ColorPickerHelper.ColorPickerBuilder builder = new ColorPickerHelper.ColorPickerBuilder(context);
                builder.setColor(item.getColor());
                builder.setBrightnessEnabled(true);
                builder.setAlphaEnabled(true);
                builder.build().show(colorButton, color -> {
                    item.setColor(color);
                    applyTheme(item, backgroundView);
                });
            });
            // Acts as a toggle: a set timer is cleared, otherwise the date picker opens and its
            // callback chains to the time picker.
            timerButton.setOnClickListener(v -> {
                if (item.getTimestamp() != 0) {
                    item.setTimestamp(0);
                    notifyDataSetChanged();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    DatePickerFragment picker = new DatePickerFragment();
                    picker.setup(calendar, this);
                    picker.show(activity.getFragmentManager(), "datePicker");
                }
            });
            autoSizeTask.bind(textEditor, item);
            // AutoSizeTask runs 300 ms after bind and reads the editor's height and line count.
            textEditor.postDelayed(autoSizeTask, 300);
            if (item.getTimestamp() == 0) {
                timerInfoView.setText("");
            } else {
                updateTimerText(item.getTimestamp());
            }
        }

        @Override
        public void onDateSelected(int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            TimePickerFragment timePicker = new TimePickerFragment();
            timePicker.setup(calendar, this);
            timePicker.show(activity.getFragmentManager(), "timePicker");
        }

        @Override
        public void onTimeSelected(int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            sticker.setTimestamp(calendar.getTimeInMillis());
            updateTimerText(calendar.getTimeInMillis());
        }

        private void updateTimerText(long timestamp) {
            // Time on the first line, date with year on the second.
            String text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME).trim() + "\n" +
                    DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).trim();
            timerInfoView.setText(text);
        }

        void applyTheme(Sticker item, View backGround) {
            // Weighted brightness of the card colour with the Rec. 601 luma weights. Pure blue
            // gives 0.114 × 255 ≈ 29, below 150, so the text turns white; yellow gives about 226,
            // so it stays black.
            double gray = 0.299 * Color.red(item.getColor()) + 0.587 * Color.green(item.getColor()) + 0.114 * Color.blue(item.getColor());
            if (gray < 150) {
                textEditor.setTextColor(0xffffffff);
                timerInfoView.setTextColor(0xffdfdfdf);
                deleteButton.setColorFilter(0xffffffff);
                timerButton.setColorFilter(0xffffffff);
            } else {
                textEditor.setTextColor(0xff000000);
                timerInfoView.setTextColor(0xff404040);
                deleteButton.clearColorFilter();
                timerButton.clearColorFilter();
            }
            // A timer set to a moment already past draws the smashed background under a faint tint
            // of the card colour.
            if (item.getTimestamp() != 0 && item.getTimestamp() < Calendar.getInstance().getTimeInMillis()) {
                // Keeps the colour's RGB and sets alpha to 0x3f, about a quarter opacity:
                // 0xffff0000 becomes 0x3fff0000.
                int alphaColor = 0x3f000000 | (item.getColor() & 0x00ffffff);
                GradientDrawable front = DrawableUtils.createBorderedDrawable(context, alphaColor);
                Drawable background = ResourcesCompat.getDrawable(context.getResources(), R.drawable.smashed_bg, null);
                Drawable[] array = {
                        background,
                        front
                };
                LayerDrawable layers = new LayerDrawable(array);
                backGround.setBackground(layers);
            } else {
                backGround.setBackground(DrawableUtils.createBorderedDrawable(context, item.getColor()));
            }
        }
    }

    /**
     * Grows or shrinks the sticker's text by one scaled point per run, reposting itself every 50
     * ms while the size keeps changing. The size stays within 9 to 34, and each step is saved into
     * the sticker.
     */
    private class AutoSizeTask implements Runnable {
        private EditText editText;
        private Sticker item;

        public void bind(EditText editText, Sticker item) {
            this.editText = editText;
            this.item = item;
        }

        @Override
        public void run() {
            if (editText == null) return;
            // Drops any other queued run of this task, so only one chain of steps is active.
            editText.removeCallbacks(this);
            int count = editText.getLineCount();
            if (count > 0) {
                // A stored size of 0 becomes at most 1 after the step and is raised to 9 by the
                // clamp below.
                float size = item.getTextSize();
                // Shrinks when the lines need more than the usable height, and grows only when two
                // more lines would still fit. With 180 px usable and 40 px lines, 5 lines (200)
                // shrink, 3 lines (needs 200 to grow) stay, and 2 lines (160) grow.
                if ((editText.getHeight() - editText.getPaddingBottom() - editText.getPaddingTop()) < (count * editText.getLineHeight())) {
                    size -= 1;
                } else if ((editText.getHeight() - editText.getPaddingBottom() - editText.getPaddingTop()) > ((count + 2) * editText.getLineHeight())) {
                    size += 1;
                }
                if (size > 34.0f) size = 34.0f;
                if (size < 9.0f) size = 9.0f;
                editText.setTextSize(size);
                // Stops once a run leaves the size unchanged, either stable or held at a clamp
                // limit.
                if (item.getTextSize() != size) {
                    item.setTextSize(size);
                    editText.postDelayed(this, 50);
                }
            }
        }
    }

    private class StickerTextWatcher implements TextWatcher {
        private Sticker item;
        private StickerViewHolder holder;
        private boolean removeLimit;

        public StickerTextWatcher(Sticker item, StickerViewHolder holder, boolean removeLimit) {
            this.item = item;
            this.holder = holder;
            this.removeLimit = removeLimit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes made while the editor lacks focus, such as setText from bind, are not
            // written back to any sticker.
            if (holder.textEditor == null || !holder.textEditor.hasFocus()) return;
            holder.textEditor.removeCallbacks(holder.autoSizeTask);
            final String text = holder.textEditor.getText().toString();
            holder.textEditor.removeTextChangedListener(this);
            item.setText(text);
            holder.textEditor.addTextChangedListener(this);

            item.setSelection(holder.textEditor.getSelectionStart(), holder.textEditor.getSelectionEnd());
            item.setLineCount(holder.textEditor.getLineCount());
            int totalCount = StickerText.totalLength(stickers);
            int availableLength = 300 - totalCount;
            // This card may hold its own text plus whatever budget is left. At a total of 280 with
            // this card at 50 characters, 20 remain and the cap is 70.
            int currentLength = text.length() + availableLength;
            // With removeLimit set, no length filter is set and the budget is not enforced.
            if (!removeLimit) {
                holder.textEditor.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(currentLength)
                });
            }

            // The remaining count can be negative when removeLimit lets text pass 300; SVActivity
            // shows it as 0 and does not use the size.
            float autoSize = StickerActivity.computeTextSize(totalCount);
            if (sizeListener != null) {
                sizeListener.onSizeChanged(availableLength, autoSize);
            }
            Log.e("StickerSVAdapter", "holder.text " + holder.textEditor.hashCode());
            holder.autoSizeTask.bind(holder.textEditor, item);
            // Any earlier pending run was removed at the top of this method, so typing restarts
            // the auto-size delay.
            holder.textEditor.postDelayed(holder.autoSizeTask, 50);
        }
    }
}
