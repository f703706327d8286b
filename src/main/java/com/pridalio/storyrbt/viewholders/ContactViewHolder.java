/*
 * Caches a contact row's circular profile picture, title text and check image so an adapter can
 * update all three each time a recycled row is bound.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView civProfilePicture;

    public AppCompatTextView tvTitle;

    public AppCompatImageView ivCheck;

    public ContactViewHolder(View view) {
        super(view);

        // These ids must exist in the row layout, or the matching field stays null.
        civProfilePicture = view.findViewById(R.id.civ_profile_picture);
        tvTitle = view.findViewById(R.id.tv_title);
        ivCheck = view.findViewById(R.id.iv_check);

    }

}
