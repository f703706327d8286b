// Stand-in for thoughtbot expandablerecyclerview (served only in its old support-library 1.0 form): a
// titled group of child items.
package com.thoughtbot.expandablerecyclerview.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Lacks the library's CREATOR and Parcel constructor, so a parceled group cannot be read back.
 */
public class ExpandableGroup<T extends Parcelable> implements Parcelable {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            dest.writeParcelable(items.get(i), flags);
        }
    }
}
