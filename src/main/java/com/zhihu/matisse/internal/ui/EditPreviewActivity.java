/*
 * Shows a list of file paths in the preview pager so they can be edited, and returns the source
 * and edited path of each edited item. generateStarter wraps each path in an Item and packs the
 * list into a Bundle under the selection key. onCreate unpacks that Bundle into the pager adapter
 * and the indicator strip. When the user confirms, sendBackResult gathers every item that has an
 * edited path into EditPathGroup pairs and returns them under EXTRA_RESULT. generateStarter
 * returns null when it is called too soon after its last accepted call, so callers must check for
 * null.
 */
package com.zhihu.matisse.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class EditPreviewActivity extends BasePreviewActivity {
    public static final String EXTRA_RESULT = "extra_result";
    /**
     * Time of the last call to generateStarter that produced an intent, shared by all callers; it
     * starts at 0 so the first call always passes.
     */
    private static volatile long previousTimeMillis = 0;

    public static Intent generateStarter(Context context, ArrayList<String> paths) {
        long current = System.currentTimeMillis();
        // A rejected call does not update the timestamp, so the 400 ms window counts from the last
        // accepted call. Example: accepted at 1000, call at 1300 gives 300 and returns null, call
        // at 1450 gives 450 and passes.
        if (current - previousTimeMillis < 400) {
            return null;
        }
        previousTimeMillis = current;

        ArrayList<Item> items = new ArrayList<>();
        for (String path : paths) {
            items.add(new Item(path));
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, items);
        Intent starter = new Intent(context, EditPreviewActivity.class);
        starter.putExtra("extra_default_bundle", bundle);
        return starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves with a cancelled result before reading any extras; the return keeps the rest of
        // setup from running on a finishing activity.
        if (!SelectionSpec.getInstance().hasInited) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Reads the Bundle under the same key that generateStarter writes, so this screen expects
        // to be started from that intent.
        Bundle bundle = getIntent().getBundleExtra("extra_default_bundle");
        List<Item> items = bundle.getParcelableArrayList(SelectedItemCollection.STATE_SELECTION);
        mAdapter.addAll(items);
        mAdapter.notifyDataSetChanged();
        // The check box is hidden because this screen previews and edits rather than selects.
        mCheckView.setVisibility(View.GONE);
        mPreviousPos = 0;

        // The strip is filled from mSelectedCollection, not from the pager items; the highlighted
        // index is whatever mAdapter.getCheckPos returns for page 0.
        previewIndicatorAdapter.setData(mSelectedCollection.asList(), mAdapter.getCheckPos(mPreviousPos));
    }

    @Override
    protected void sendBackResult(boolean apply) {
        if (!apply) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Items without an edited path are left out, so the result can be an empty list that still
        // comes back with RESULT_OK. Example: three items where only the second was edited give a
        // list of one group.
        ArrayList<EditPathGroup> data = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            EditPathGroup group = new EditPathGroup();
            Item item = mAdapter.getMediaItem(i);
            // The source path is resolved from the item's uri, not taken from the path string
            // passed to generateStarter.
            group.srcPath = PathUtils.getPath(this, item.uri);
            group.editedPath = item.getEditedPath();
            if (!TextUtils.isEmpty(group.editedPath)) {
                data.add(group);
            }
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_RESULT, data);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Parcelable pair of source and edited path; writeToParcel and the Parcel constructor must
     * keep the same field order, srcPath then editedPath.
     */
    public static class EditPathGroup implements Parcelable {
        public String srcPath;
        public String editedPath;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(srcPath);
            dest.writeString(editedPath);
        }

        public EditPathGroup() {
        }

        protected EditPathGroup(Parcel in) {
            srcPath = in.readString();
            editedPath = in.readString();
        }

        /**
         * Parcelable needs CREATOR to rebuild the list from the result intent's extras.
         */
        public static final Creator<EditPathGroup> CREATOR = new Creator<EditPathGroup>() {
            @Override
            public EditPathGroup createFromParcel(Parcel source) {
                return new EditPathGroup(source);
            }

            @Override
            public EditPathGroup[] newArray(int size) {
                return new EditPathGroup[size];
            }
        };
    }
}
