/*
 * Lists subscription plans with name and price and marks the one whose id equals the static
 * PlanSelectionFragment.selectedPlanId. The selected plan gets a grey background and a tick, while
 * the others get the red gradient. A tap disables the row for two seconds, then passes the whole
 * plan to the listener, so quick repeated taps on the same row cannot send several selections.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.SubscriptionPlan;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.viewholders.SubscriptionPlanViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SubscriptionPlansAdapter extends RecyclerView.Adapter<SubscriptionPlanViewHolder> {

    private Context context;
    private List<SubscriptionPlan> subscriptionPlans;
    private OnRecyclerItemClickListener.onSubscriptionPlanItemClickListener onSubscriptionPlanItemClickListener;

    public SubscriptionPlansAdapter(Context context, List<SubscriptionPlan> subscriptionPlans,
                                    OnRecyclerItemClickListener.onSubscriptionPlanItemClickListener onSubscriptionPlanItemClickListener) {
        this.context = context;
        this.subscriptionPlans = subscriptionPlans;
        this.onSubscriptionPlanItemClickListener = onSubscriptionPlanItemClickListener;
    }

    @NonNull
    @Override
    public SubscriptionPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_subscription_plan, parent, false);
        return new SubscriptionPlanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull SubscriptionPlanViewHolder holder, int position) {
        SubscriptionPlan subscriptionPlan = subscriptionPlans.get(position);
        // Matching uses equals on the plan id against the shared static field, which is read at
        // bind time, so the highlight moves only when rows are rebound.
        if (subscriptionPlan.getId().equals(PlanSelectionFragment.selectedPlanId)) {
            // The background is set in both branches so a recycled row never keeps the previous
            // plan's look.
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_grey_opacity_bg));
            holder.ivSelectedPlan.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_red_gradient_bg));
            holder.ivSelectedPlan.setVisibility(View.GONE);
        }
        holder.tvName.setText(subscriptionPlan.getName());
        // The amount is shown as its plain string form, with no currency symbol or formatting.
        holder.tvPrice.setText(String.valueOf(subscriptionPlan.getAmount()));
        holder.itemView.setOnClickListener(view -> {
            // Block repeated taps for two seconds
            holder.itemView.setEnabled(false);
            // The Handler is created on the thread handling the click, the main thread, so
            // re-enabling after 2000 ms runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.itemView.setEnabled(true);
                }
            }, 2000);
            // Called right after disabling, so the listener runs while the row is already blocked;
            // only this row is blocked, and other plan rows stay tappable.
            onSubscriptionPlanItemClickListener.onSubscriptionPlanItemClick(subscriptionPlan);
        });
    }

    @Override
    public int getItemCount() {
        return subscriptionPlans.size();
    }
}
