/*
 * Lists payment sources by name and marks the one whose id equals the static
 * PaymentSourceFragment.currentPaymentTypeId. Taps go to the supplied listener with the payment id
 * and the row's position. The mark is read from that shared static field at bind time, so after
 * the selection changes a rebind is needed before the tick moves.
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
import com.pridalio.storyrbt.ui.fragments.otherfragments.PaymentSourceFragment;
import com.pridalio.storyrbt.viewholders.PaymentTypesViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PaymentTypesAdapter extends RecyclerView.Adapter<PaymentTypesViewHolder> {

    private Context context;
    private List<Payment> paymentList;
    private OnRecyclerItemClickListener.onPaymentTypeItemClickListener onPaymentTypeItemClickListener;

    public PaymentTypesAdapter(Context context, List<Payment> paymentList,
                               OnRecyclerItemClickListener.onPaymentTypeItemClickListener onPaymentTypeItemClickListener) {
        this.context = context;
        this.paymentList = paymentList;
        this.onPaymentTypeItemClickListener = onPaymentTypeItemClickListener;
    }

    @NonNull
    @Override
    public PaymentTypesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_payment_source, parent, false);
        return new PaymentTypesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull PaymentTypesViewHolder holder, int position) {
        Payment payment = paymentList.get(position);
        holder.tvPaymentSourceName.setText(payment.getName());
        // The tick shows only for an id equal to the shared current id, so at most one row is
        // marked when ids are unique.
        holder.ivPaymentSourceSelected.setVisibility(
                PaymentSourceFragment.currentPaymentTypeId == payment.getId() ? View.VISIBLE : View.GONE);
        // The id is taken from the payment bound here, while the position is read at tap time and
        // follows later moves.
        holder.itemView.setOnClickListener(view -> onPaymentTypeItemClickListener.onPaymentTypeItemClick(payment.getId(), holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return paymentList.size();
    }
}
