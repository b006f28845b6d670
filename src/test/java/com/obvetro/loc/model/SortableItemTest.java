/*
 * Builds five items through init with a label, sort key and group, sorts them with
 * Collections.sort using their natural order, and compares the labels, joined by commas, with the
 * expected order. The first check also confirms that the test runs under the app's own package.
 */
package com.obvetro.loc.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact list's order: groups alphabetically, "#" after every other group, then by sort key. */
@RunWith(RobolectricTestRunner.class)
public class SortableItemTest {

    private static SortableItem item(String label, String sortKey, String group) {
        SortableItem it = new SortableItem();
        // The first argument is built from the label so each item gets a distinct one; the second
        // is left null.
        it.init("v-" + label, null, sortKey, label, group);
        return it;
    }

    @Test
    public void hashGroupSortsLastAndKeysOrderWithinAGroup() {
        // runs under the app's manifest and resource apk, so a broken pipeline fails here too
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("com.obvetro.loc", app.getPackageName());

        List<SortableItem> items = new ArrayList<>();
        items.add(item("9lives", "9lives", "#"));
        items.add(item("Zoe", "zoe", "Z"));
        items.add(item("Bob", "bob", "B"));
        items.add(item("#tag", "#tag", "#"));
        items.add(item("Ben", "ben", "B"));
        // B comes before Z and # comes last. Within B, ben precedes bob; within #, #tag precedes
        // 9lives because '#' sorts below '9'.
        Collections.sort(items);

        StringBuilder order = new StringBuilder();
        for (SortableItem it : items) order.append(it.label).append(',');
        assertEquals("Ben,Bob,Zoe,#tag,9lives,", order.toString());
    }
}
