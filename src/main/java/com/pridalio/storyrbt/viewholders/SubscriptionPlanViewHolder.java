package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

/**
 * Holds one subscription plan row: name, price and the mark shown for the current plan.
 */
public class SubscriptionPlanViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivSelectedPlan;
    public TextView tvName;
    public TextView tvPrice;

    /**
     * The views are looked up once per holder, so each later bind reuses them without searching
     * the layout.
     */
    public SubscriptionPlanViewHolder(View view) {
        super(view);

        ivSelectedPlan = view.findViewById(R.id.iv_selected_plan);
        tvName = view.findViewById(R.id.tv_name);
        tvPrice = view.findViewById(R.id.tv_price);

    }

}
