/*
 * RecyclerView adapter for a strip of thumbnails, where each Item is wrapped with a flag that
 * marks the highlighted entry. The setData overloads, addItem, removeItem and onPageSelected
 * change these flags in place so the highlight follows the current page, and each method then
 * redraws the whole list. Both setData overloads append to the existing list instead of replacing
 * it, so a second call adds duplicates. A tap on a thumbnail reports the item's uri and its
 * current adapter position through OnItemSelectedListener.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PreviewIndicatorAdapter extends RecyclerView.Adapter<PreviewIndicatorAdapter.ViewHolder> {
    private List<ItemWrap> data;
    private int size;
    private Context context;

    public PreviewIndicatorAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
        // Thumbnail edge in pixels (100 dp), computed once and used for both width and height.
        size = UIUtils.dp2px(100);
    }

    /**
     * Highlights by uri and returns the index of the last match, or -1 if there is none; selected
     * must not be null. Example: items A, B, C with B selected return 1.
     */
    public int setData(List<Item> items, Item selected) {
        int selPos = -1;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ItemWrap wrap = new ItemWrap(item, selected.uri.equals(item.uri));
            if (wrap.selected) {
                selPos = i;
            }
            data.add(wrap);
        }
        notifyDataSetChanged();
        return selPos;
    }

    /**
     * Highlights only index selPos and returns it unchanged, so -1 or an index outside the list
     * highlights nothing.
     */
    public int setData(List<Item> items, int selPos) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ItemWrap wrap = new ItemWrap(item, selPos == i);
            data.add(wrap);
        }
        notifyDataSetChanged();
        return selPos;
    }

    /**
     * Clears every flag first, so the appended item is the only highlighted entry.
     */
    public void addItem(Item item) {
        for (ItemWrap wrap : data) {
            wrap.selected = false;
        }

        data.add(new ItemWrap(item, true));
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with a matching uri; the break stops the scan right after the
     * list has changed. When no entry matches, the list is only redrawn.
     */
    public void removeItem(Item item) {
        for (int i = 0; i < data.size(); i++) {
            ItemWrap wrap = data.get(i);
            if (wrap.item.uri.equals(item.uri)) {
                data.remove(wrap);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The entry at position wins when its uri matches; otherwise the first entry whose uri matches
     * wins, because once selPos is set every later entry is forced off. Example: data A, B, A with
     * item A at position 1 gives index 0; at position 2 it gives index 2. Returns -1 when no entry
     * matches.
     */
    public int onPageSelected(Item item, int position) {
        int selPos = -1;
        if (position < data.size() && data.get(position).item.uri.equals(item.uri)) {
            selPos = position;
            data.get(position).selected = true;
        }

        for (int i = 0; i < data.size(); i++) {
            ItemWrap wrap = data.get(i);
            wrap.selected = wrap.item.uri.equals(item.uri);
            if (selPos != -1 && selPos != i) {
                wrap.selected = false;
            }
            if (wrap.selected) {
                selPos = i;
            }
        }

        notifyDataSetChanged();
        return selPos;
    }

    /**
     * Copies the edited path onto the stored item of the first entry whose uri matches, so later
     * reads from the strip see the edit.
     */
    public void onEditedItem(Item item) {
        for (ItemWrap wrap : data) {
            if (wrap.item.uri.equals(item.uri)) {
                wrap.item.setEditedPath(item.getEditedPath());
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_preview_indicator, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ItemWrap wrap = data.get(position);
        holder.selOverlay.setVisibility(wrap.selected ? View.VISIBLE : View.GONE);

        // Video thumbnails always load through GlideEngine; other items use the engine configured
        // in SelectionSpec.
        if (wrap.item.isVideo()) {
            GlideEngine.getInstance().loadImage(context, size, size, holder.imageView, wrap.item.getContentUri());
        } else {
            SelectionSpec spec = SelectionSpec.getInstance();
            spec.imageEngine.loadImage(context, size, size, holder.imageView, wrap.item.getContentUri());
        }

        // A new listener is set on every bind. The position is read when the tap happens, so it
        // reflects any moves since the bind; it is RecyclerView.NO_POSITION if the holder has been
        // detached.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(wrap.item.uri, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Uri uri, int position);
    }

    /**
     * Null until set; taps are ignored while it is null.
     */
    private OnItemSelectedListener onItemSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private View selOverlay;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            selOverlay = itemView.findViewById(R.id.sel_overlay);
        }
    }

    /**
     * Pairs an Item with its highlight flag; the adapter methods change the flags directly.
     */
    class ItemWrap {
        Item item;
        boolean selected;

        ItemWrap(Item item, boolean selected) {
            this.item = item;
            this.selected = selected;
        }
    }
}
