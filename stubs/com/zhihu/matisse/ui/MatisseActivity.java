// Stand-in for Matisse's album screen: lists the device's pictures and videos of the chosen types and returns the picked paths.
package com.zhihu.matisse.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {

    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private final List<Item> items = new ArrayList<>();
    private final List<Item> selected = new ArrayList<>();
    private SelectionSpec spec;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private Button apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Matisse, whose album finishes with RESULT_CANCELED when hasInited is false, this
        // stub uses whatever spec is current.
        spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(spec.orientation);
        // Media is read synchronously here on the main thread; Matisse loads albums and their
        // media through loaders.
        query();

        int cell = getResources().getDisplayMetrics().widthPixels / spec.spanCount;
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout view = new FrameLayout(MatisseActivity.this);
                view.addView(new ImageView(MatisseActivity.this), cell, cell);
                TextView badge = new TextView(MatisseActivity.this);
                badge.setBackgroundColor(0xFF1E8AE8);
                badge.setTextColor(Color.WHITE);
                badge.setPadding(12, 4, 12, 4);
                view.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                FrameLayout view = (FrameLayout) holder.itemView;
                Item item = items.get(position);
                spec.imageEngine.loadThumbnail(MatisseActivity.this, (int) (cell * spec.thumbnailScale), null,
                        (ImageView) view.getChildAt(0), item.getContentUri());
                // The badge shows the pick's order when countable, else a tick.
                int order = selected.indexOf(item);
                TextView badge = (TextView) view.getChildAt(1);
                badge.setText(order < 0 ? "" : spec.countable ? String.valueOf(order + 1) : "✓");
                badge.setVisibility(order < 0 ? TextView.GONE : TextView.VISIBLE);
                view.setOnClickListener(v -> toggle(item));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, spec.spanCount));
        grid.setAdapter(adapter);
        apply = new Button(this);
        apply.setOnClickListener(v -> apply());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(apply);
        setContentView(root);
        updateApply();
    }

    /**
     * The device's media of the chosen types, newest first.
     */
    private void query() {
        List<String> args = new ArrayList<>();
        StringBuilder marks = new StringBuilder();
        for (MimeType type : spec.mimeTypeSet) {
            args.add(type.mimeTypeName);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.MIME_TYPE + " IN (" + marks + ")", args.toArray(new String[0]),
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                items.add(new Item(cursor.getLong(0), cursor.getString(1)));
            }
        }
    }

    private void toggle(Item item) {
        if (!selected.remove(item)) {
            // Images and videos may be mixed here, while Matisse by default refuses a pick whose
            // type conflicts with the current selection.
            if (!canAdd(item)) {
                Toast.makeText(this, "已达到可选数量上限", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
        updateApply();
    }

    /**
     * Within the shared limit, or else within the limit of the item's type; and within maxVPSize
     * when it is set.
     */
    private boolean canAdd(Item item) {
        int videos = 0;
        for (Item one : selected) {
            if (one.isVideo()) {
                videos++;
            }
        }
        if (spec.maxVPSize > 0 && selected.size() >= spec.maxVPSize) {
            return false;
        }
        if (spec.maxSelectable > 0) {
            return selected.size() < spec.maxSelectable;
        }
        return item.isVideo() ? videos < spec.maxVideoSelectable
                : selected.size() - videos < spec.maxImageSelectable;
    }

    private void updateApply() {
        apply.setText("完成(" + selected.size() + ")");
        apply.setEnabled(!selected.isEmpty());
    }

    private void apply() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : selected) {
            paths.add(PathUtils.getPath(this, item.getContentUri()));
        }
        // Only paths are set; Matisse also returns the picked Uris under its selection extra.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths));
        finish();
    }
}
