/*
 * Reports a type number for each group and each child position, plus how many group types and
 * child types exist.
 */
package android.widget;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface HeterogeneousExpandableList extends InstrumentedInterface {
    int getGroupType(int groupPosition);
    int getChildType(int groupPosition, int childPosition);
    int getGroupTypeCount();
    int getChildTypeCount();
}
