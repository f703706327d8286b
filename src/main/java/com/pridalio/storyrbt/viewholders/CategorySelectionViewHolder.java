/*
 * Keeps the container and the name label of one category-selection row, found once in the
 * constructor so adapters can set text and listeners on recycled views.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

public class CategorySelectionViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout llSelectCategory;

    public AppCompatTextView tvCategoryName;

    public CategorySelectionViewHolder(View view) {
        super(view);

        llSelectCategory = view.findViewById(R.id.llSelectCategory);
        tvCategoryName = view.findViewById(R.id.tv_category_name);

    }

}
