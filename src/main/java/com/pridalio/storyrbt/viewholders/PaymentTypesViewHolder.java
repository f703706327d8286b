/*
 * Keeps a payment-source row's name text and its selected-state image, found once at creation so
 * the adapter can rebind the name and the selection marker on recycled rows.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

public class PaymentTypesViewHolder extends RecyclerView.ViewHolder {

    public TextView tvPaymentSourceName;
    public ImageView ivPaymentSourceSelected;

    public PaymentTypesViewHolder(View view) {
        super(view);

        tvPaymentSourceName = view.findViewById(R.id.tv_payment_source_name);
        ivPaymentSourceSelected = view.findViewById(R.id.iv_payment_source_selected);

    }

}
