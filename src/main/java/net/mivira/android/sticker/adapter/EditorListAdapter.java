/*
 * Binds a list of StickerText items to MessageHolder rows in a RecyclerView for StickerActivity.
 * Each holder gets this adapter as its EditListener, so row deletes, Enter presses and count
 * changes come back here. Size changes go straight on to the StickerEditorListener, while Enter is
 * confirmed later by a posted ConfirmTask. The display options (list mode, italic, bold, text
 * size) are held here and passed to every bind; the setters that refresh all rows make a change
 * show at once.
 */
package net.mivira.android.sticker.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.widget2.MessageHolder;
import net.mivira.android.sticker.widget2.StickerText;

public class EditorListAdapter extends RecyclerView.Adapter<MessageHolder> implements MessageHolder.EditListener {
    private boolean asList = false;
    private boolean italic = false;
    private boolean bold = false;
    private List<StickerText> stickers;
    private StickerActivity activity;
    private View inflatedView;
    private int textSize = 10;
    private StickerEditorListener listener;
    private boolean unlimited;
    private Handler handler;
    private int pendingPosition;
    /**
     * A single instance, so onEnter can cancel a pending run with removeCallbacks before posting
     * it again.
     */
    private ConfirmTask confirmTask = new ConfirmTask();


    public EditorListAdapter(StickerActivity activity, List<StickerText> stickers, boolean asList, boolean italic, boolean bold, int textSize, StickerEditorListener listener, boolean unlimited) {
        this.activity = activity;
        this.activity.getApplicationContext();
        this.stickers = stickers;
        this.asList = asList;
        this.italic = italic;
        this.bold = bold;
        this.textSize = textSize;
        this.listener = listener;
        this.unlimited = unlimited;
        // Created on the thread that builds the adapter and bound to its looper; ConfirmTask posts
        // the delayed confirm through it.
        handler = new Handler();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        notifyDataSetChanged();
    }

    /**
     * Changes the size without a refresh; rows already shown keep the old size until they are
     * bound again.
     */
    public void setTextSizeSilent(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        StickerText item = stickers.get(position);
        holder.bind(stickers, item, asList, italic, bold, textSize, unlimited);
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflatedView = inflater.inflate(R.layout.item_editor_list, parent, false);
        MessageHolder holder = new MessageHolder(activity, inflatedView);
        holder.setListener(this);
        return holder;
    }

    @Override
    public void onDelete(StickerText item, int position) {
        if (stickers.size() <= 1) {
            item.setText("");
            item.setDone(false);
            notifyDataSetChanged();
        } else {
            stickers.remove(item);
            if (position == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(position);
            }
        }
    }

    @Override
    public void onEnter(int position) {
        View btnConfirm = activity.findViewById(R.id.btn_ok);
        btnConfirm.removeCallbacks(confirmTask);
        pendingPosition = position + 1;
        btnConfirm.postDelayed(confirmTask, 10);
    }

    @Override
    public void onCountChanged(int remaining, float size) {
        if (listener != null) {
            listener.onSizeChanged(remaining, size);
        }
    }

    public void setOptions(boolean italic, boolean bold) {
        this.italic = italic;
        this.bold = bold;
        notifyDataSetChanged();
    }

    public interface StickerEditorListener {

        void onConfirm(int position);

        void onSizeChanged(int count, float size);
    }

    private class ConfirmTask implements Runnable {
        /**
         * Rebinds every row first, then confirms 50 ms later through the handler.
         */
        @Override
        public void run() {
            notifyDataSetChanged();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Confirms are dropped when no listener was given, as size changes are.
                    if (listener != null) {
                        listener.onConfirm(pendingPosition);
                    }
                }
            }, 50);
        }
    }

	public void setAsList(boolean asList) {
		this.asList = asList;
		notifyDataSetChanged();
    }
}
