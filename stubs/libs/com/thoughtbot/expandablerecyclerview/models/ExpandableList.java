// Stand-in for thoughtbot expandablerecyclerview: the groups with their expanded flags, and the mapping
// between flat list positions and (group, child) positions.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {

    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    /** Rows the group takes in the flat list: itself, plus its children when expanded. */
    public int numberOfVisibleItemsInGroup(int groupIndex) {
        return 1 + (expandedGroupIndexes[groupIndex] ? groups.get(groupIndex).getItemCount() : 0);
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += numberOfVisibleItemsInGroup(i);
        }
        return count;
    }

    /** Returns {groupIndex, childIndex}; childIndex is -1 for the group row itself. */
    public int[] getUnflattenedPosition(int flatPosition) {
        int remaining = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            int visible = numberOfVisibleItemsInGroup(i);
            if (remaining < visible) {
                return new int[]{i, remaining - 1};
            }
            remaining -= visible;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition);
    }

}
