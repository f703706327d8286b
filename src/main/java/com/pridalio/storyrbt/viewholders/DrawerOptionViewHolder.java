/*
 * Holds the single option-name text view of a drawer list row, looked up once so each bind only
 * has to set its text.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

public class DrawerOptionViewHolder extends RecyclerView.ViewHolder {

    public TextView tvOptionName;

    public DrawerOptionViewHolder(View view) {
        super(view);

        tvOptionName = view.findViewById(R.id.tv_option_name);

    }
}
