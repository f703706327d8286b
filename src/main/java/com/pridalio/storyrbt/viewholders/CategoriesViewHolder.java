/*
 * Holds references to a category row's container, name text, video-count text and rounded image.
 * They are looked up once when the row view is created and reused by the adapter on every bind.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridalio.storyrbt.R;

public class CategoriesViewHolder extends RecyclerView.ViewHolder {

    public AppCompatTextView tvCategoryName, tvTotalVideos;

    public RoundedImageView rivCategoryImage;

    public ConstraintLayout constraintLayout;

    public CategoriesViewHolder(View view) {
        super(view);

        // Each lookup returns null if the inflated layout has no view with that id.
        constraintLayout = view.findViewById(R.id.constraintLayout);
        tvCategoryName = view.findViewById(R.id.tv_category_name);
        tvTotalVideos = view.findViewById(R.id.tv_total_videos);
        rivCategoryImage = view.findViewById(R.id.riv_category_image);

    }
}
