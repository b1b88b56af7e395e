// Stand-in for Matisse's SelectedItemCollection: the items handed to a preview.
package com.zhihu.matisse.internal.model;

import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";

    /**
     * Duplicates stay; Matisse holds the selection in a LinkedHashSet.
     */
    private List<Item> items = new ArrayList<>();

    public void onCreate(Bundle bundle) {
        if (bundle != null && bundle.getParcelableArrayList(STATE_SELECTION) != null) {
            items = bundle.getParcelableArrayList(STATE_SELECTION);
        }
    }

    public List<Item> asList() {
        return items;
    }
}
