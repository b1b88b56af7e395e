// Stand-in for Matisse's BasePreviewActivity (with the project fork's editing and indicator strip): pages through items, edits the shown one.
package com.zhihu.matisse.internal.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.PreviewIndicatorAdapter;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.util.UUID;

import me.alnerix.imaging.IMGEditIntent;

public class BasePreviewActivity extends AppCompatActivity {

    private static final int REQUEST_EDIT = 1;

    protected final SelectedItemCollection mSelectedCollection = new SelectedItemCollection();
    protected SelectionSpec mSpec;
    protected ViewPager mPager;
    protected PreviewPagerAdapter mAdapter;
    /**
     * Picking from the preview belongs to the album, so only the look is kept here.
     */
    protected CheckBox mCheckView;
    protected PreviewIndicatorAdapter previewIndicatorAdapter;
    protected int mPreviousPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Matisse finishes with RESULT_CANCELED when hasInited is false; this stub goes on with
        // whatever spec is current.
        mSpec = SelectionSpec.getInstance();
        if (mSpec.themeId != 0) {
            setTheme(mSpec.themeId);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(mSpec.orientation);
        // Always read from the intent; Matisse restores the selection from savedInstanceState when
        // the activity is recreated.
        mSelectedCollection.onCreate(getIntent().getBundleExtra("extra_default_bundle"));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0x99000000);
        mAdapter = new PreviewPagerAdapter(v -> {
            if (mSpec.autoHideToolbar) {
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mPager = new ViewPager(this);
        mPager.setId(View.generateViewId());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                previewIndicatorAdapter.onPageSelected(mAdapter.getMediaItem(position), position);
                mPreviousPos = position;
            }
        });
        previewIndicatorAdapter = new PreviewIndicatorAdapter(this);
        previewIndicatorAdapter.setOnItemSelectedListener((uri, position) -> mPager.setCurrentItem(position));
        RecyclerView indicator = new RecyclerView(this);
        indicator.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        indicator.setAdapter(previewIndicatorAdapter);

        LinearLayout bar = new LinearLayout(this);
        bar.addView(button("返回", v -> onBackPressed()));
        mCheckView = new CheckBox(this);
        mCheckView.setText("选择");
        mCheckView.setTextColor(Color.WHITE);
        bar.addView(mCheckView);
        if (mSpec.isEdit) {
            bar.addView(button("编辑", v -> edit()));
        }
        bar.addView(button("完成", v -> sendBackResult(true)));
        panel.addView(indicator);
        panel.addView(bar);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(mPager);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Edits the shown item, from its last edit if it has one, into a new file in the cache.
     */
    private void edit() {
        Item item = mAdapter.getMediaItem(mPager.getCurrentItem());
        String src = item.getEditedPath() != null ? item.getEditedPath() : PathUtils.getPath(this, item.uri);
        String dest = new File(getCacheDir(), UUID.randomUUID() + ".jpg").getAbsolutePath();
        startActivityForResult(new IMGEditIntent().srcPath(src).destPath(dest).editConfig(mSpec.editConfig)
                .build(this), REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            Item item = mAdapter.getMediaItem(mPager.getCurrentItem());
            item.setEditedPath(data.getStringExtra("result"));
            previewIndicatorAdapter.onEditedItem(item);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        sendBackResult(false);
    }

    protected void sendBackResult(boolean apply) {
        // Matisse always sets RESULT_OK with the selection bundle and an apply flag as extras;
        // here only the result code tells apply from back.
        setResult(apply ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
