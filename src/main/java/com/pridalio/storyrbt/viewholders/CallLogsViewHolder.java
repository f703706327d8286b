/*
 * Caches the three text views of one call-log row so a RecyclerView adapter can fill in type,
 * phone and date-time without repeating the lookups on each bind.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

public class CallLogsViewHolder extends RecyclerView.ViewHolder {

    public AppCompatTextView tvType, tvPhone, tvDateTime;

    public CallLogsViewHolder(View view) {
        super(view);

        tvType = view.findViewById(R.id.tv_type);
        tvPhone = view.findViewById(R.id.tv_phone);
        tvDateTime = view.findViewById(R.id.tv_date_time);

    }
}
