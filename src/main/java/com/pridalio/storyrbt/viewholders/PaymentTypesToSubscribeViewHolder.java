/*
 * Caches the one text view that shows a payment source in a subscribe-list row, so the adapter
 * only sets its text on each bind.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;

public class PaymentTypesToSubscribeViewHolder extends RecyclerView.ViewHolder {

    public TextView tvPaymentSource;

    public PaymentTypesToSubscribeViewHolder(View view) {
        super(view);

        tvPaymentSource = view.findViewById(R.id.tv_payment_source);

    }

}
