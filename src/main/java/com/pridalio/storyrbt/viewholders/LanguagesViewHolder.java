/*
 * Caches the flag image, language name and selected-indicator image of one language row. They are
 * found once at creation so an adapter can rebind name, flag and indicator on recycled rows.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class LanguagesViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView ivFlag;
    public TextView tvLanguageName;
    public ImageView ivLanguageSelected;

    public LanguagesViewHolder(View view) {
        super(view);

        ivFlag = view.findViewById(R.id.iv_flag);
        tvLanguageName = view.findViewById(R.id.tv_language_name);
        ivLanguageSelected = view.findViewById(R.id.iv_language_selected);

    }

}
