/*
 * Checks BaseAdapter's observer registry and the defaults it supplies to a minimal subclass,
 * AbsoluteLayout.LayoutParams' position fields, debug text and copy constructor, and GridLayout's
 * alignment offsets. Views come from PlainViews.sized with a fixed size and layout direction, so
 * the alignments can be traced with plain numbers.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import local.sdk23.views.PlainViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.bytecode.SandboxConfig;

/** BaseAdapter's observers and defaults, AbsoluteLayout's parameters, GridLayout's alignments. */
@RunWith(HostRunner.class)
@SandboxConfig(shadows = PlainViews.Properties.class)
public class AdapterAndLayoutParamsTest {
    /** An adapter over a list of strings; getView hands back the view it is given. */
    static class ListAdapter extends BaseAdapter {
        /**
         * Backing list; tests change it directly and then call the notify methods.
         */
        final List<String> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Hands back convertView, so getDropDownView can be checked by identity.
            return convertView;
        }
    }

    /** Records the notifications it receives. */
    static class Recorder extends DataSetObserver {
        /**
         * Names of the notifications in the order they arrive.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onChanged() {
            calls.add("changed");
        }

        @Override
        public void onInvalidated() {
            calls.add("invalidated");
        }
    }

    @Test
    public void baseAdapterNotifiesObserversAndKeepsDefaults() {
        ListAdapter adapter = new ListAdapter();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        adapter.registerDataSetObserver(first);
        adapter.registerDataSetObserver(second);
        // isEmpty reflects getCount, which is 0 until an item is added.
        assertTrue(adapter.isEmpty());
        adapter.items.add("a");
        adapter.notifyDataSetChanged();
        assertFalse(adapter.isEmpty());
        // After unregistering, second misses the invalidation that follows.
        adapter.unregisterDataSetObserver(second);
        adapter.notifyDataSetInvalidated();
        assertEquals(List.of("changed", "invalidated"), first.calls);
        assertEquals(List.of("changed"), second.calls);
        try {
            // Registering an observer that is already registered throws IllegalStateException.
            adapter.registerDataSetObserver(first);
            fail("an observer registered twice");
        } catch (IllegalStateException expected) {
        }

        // A subclass that overrides none of these gets one view type (type 0), unstable ids, and
        // every item enabled.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getViewTypeCount());
        assertFalse(adapter.hasStableIds());
        assertTrue(adapter.areAllItemsEnabled());
        assertTrue(adapter.isEnabled(0));
        View view = PlainViews.sized(1, 1, false);
        // The drop-down view defaults to getView, which here returns the view passed in.
        assertSame(view, adapter.getDropDownView(0, view, null));
    }

    @Test
    public void absoluteLayoutParamsKeepXAndY() {
        // Arguments are width, height, x, y.
        AbsoluteLayout.LayoutParams params =
                new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 40, 7, 9);
        assertEquals(7, params.x);
        assertEquals(9, params.y);
        assertEquals(40, params.height);
        // debug puts the prefix first, then width, height, x and y, with WRAP_CONTENT written as
        // wrap-content.
        assertEquals("> Absolute.LayoutParams={width=wrap-content, height=40 x=7 y=9}", params.debug("> "));
        // Copying from plain ViewGroup.LayoutParams keeps the width, but x is reset to 0.
        AbsoluteLayout.LayoutParams copy = new AbsoluteLayout.LayoutParams(params);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, copy.width);
        assertEquals(0, copy.x);
    }

    @Test
    public void gridLayoutAlignmentsOnGivenSizes() {
        View ltr = PlainViews.sized(40, 20, false);
        View rtl = PlainViews.sized(40, 20, true);

        // UNDEFINED_ALIGNMENT answers Integer.MIN_VALUE for both queries.
        assertEquals(Integer.MIN_VALUE, GridLayout.UNDEFINED_ALIGNMENT.getGravityOffset(ltr, 10));
        assertEquals(Integer.MIN_VALUE, GridLayout.UNDEFINED_ALIGNMENT.getAlignmentValue(ltr, 40, 0));

        // The CENTER offset is half the cell delta rounded toward negative infinity: 7 gives 3 and
        // -7 gives -4. Its alignment value for size 9 is 4 by the same halving.
        assertEquals(3, GridLayout.CENTER.getGravityOffset(ltr, 7));
        assertEquals(-4, GridLayout.CENTER.getGravityOffset(ltr, -7));
        assertEquals(4, GridLayout.CENTER.getAlignmentValue(ltr, 9, 0));

        // FILL never offsets and has no alignment value, and it sizes the view to the whole cell,
        // 100, not its own 40.
        assertEquals(0, GridLayout.FILL.getGravityOffset(ltr, 60));
        assertEquals(Integer.MIN_VALUE, GridLayout.FILL.getAlignmentValue(ltr, 40, 0));
        assertEquals(100, GridLayout.FILL.getSizeInCell(ltr, 40, 100));

        // LEFT and RIGHT swap under right-to-left layout: LEFT puts the whole delta of 60 on a
        // right-to-left view, and RIGHT puts none there.
        assertEquals(0, GridLayout.LEFT.getGravityOffset(ltr, 60));
        assertEquals(60, GridLayout.LEFT.getGravityOffset(rtl, 60));
        assertEquals(0, GridLayout.LEFT.getAlignmentValue(ltr, 40, 0));
        assertEquals(40, GridLayout.LEFT.getAlignmentValue(rtl, 40, 0));
        assertEquals(60, GridLayout.RIGHT.getGravityOffset(ltr, 60));
        assertEquals(0, GridLayout.RIGHT.getGravityOffset(rtl, 60));
    }
}
