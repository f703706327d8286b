/*
 * Binds each title string to a drawer row and reports taps by position only, so the caller maps a
 * position back to its action using the same order it used to build the titles list.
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
import com.pridalio.storyrbt.viewholders.DrawerOptionViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Lists the drawer menu titles; a tap reports the row position, which follows the order of the
 * titles given.
 */
public class DrawerOptionsAdapter extends RecyclerView.Adapter<DrawerOptionViewHolder> {

    private Context context;
    private List<String> titles;
    private OnRecyclerItemClickListener.onDrawerOptionItemClickListener onDrawerOptionItemClickListener;

    /**
     * Holds the caller's list, not a copy, so a change to it shows only after a notify call.
     */
    public DrawerOptionsAdapter(Context context, List<String> titles,
                                OnRecyclerItemClickListener.onDrawerOptionItemClickListener onDrawerOptionItemClickListener) {
        this.context = context;
        this.titles = titles;
        this.onDrawerOptionItemClickListener = onDrawerOptionItemClickListener;
    }

    @NonNull
    @Override
    public DrawerOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_drawer_option, parent, false);
        return new DrawerOptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull DrawerOptionViewHolder holder, int position) {
        holder.tvOptionName.setText(titles.get(position));
        // The position is read at tap time through getAdapterPosition rather than taken from the
        // bound position, so a row that has moved reports where it is now, and a row being removed
        // reports RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(view -> onDrawerOptionItemClickListener.onDrawerOptionClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
