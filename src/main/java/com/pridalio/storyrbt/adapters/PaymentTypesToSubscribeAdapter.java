/*
 * Lists payment sources by name for choosing one when subscribing, using the
 * item_payment_source_selection row layout. Unlike PaymentTypesAdapter it shows no selected mark.
 * Taps report the payment id and the row position to the listener, which decides what happens
 * next.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.viewholders.PaymentTypesToSubscribeViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PaymentTypesToSubscribeAdapter extends RecyclerView.Adapter<PaymentTypesToSubscribeViewHolder> {

    private Context context;
    private List<Payment> paymentList;
    private OnRecyclerItemClickListener.onPaymentTypeItemClickListener onPaymentTypeItemClickListener;

    public PaymentTypesToSubscribeAdapter(Context context, List<Payment> paymentList,
                                          OnRecyclerItemClickListener.onPaymentTypeItemClickListener onPaymentTypeItemClickListener) {
        this.context = context;
        this.paymentList = paymentList;
        this.onPaymentTypeItemClickListener = onPaymentTypeItemClickListener;
    }

    @NonNull
    @Override
    public PaymentTypesToSubscribeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_payment_source_selection, parent, false);
        return new PaymentTypesToSubscribeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull PaymentTypesToSubscribeViewHolder holder, int position) {
        Payment payment = paymentList.get(position);
        holder.tvPaymentSource.setText(payment.getName());
        // The payment id comes from the object bound to this row; the position is read when the
        // tap happens, so it is NO_POSITION (-1) if the row has since been unbound.
        holder.itemView.setOnClickListener(view -> onPaymentTypeItemClickListener.onPaymentTypeItemClick(payment.getId(), holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return paymentList.size();
    }
}
