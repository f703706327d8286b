/*
 * Binds each category's name into a selection row and forwards taps to the caller's listener with
 * the row's current position and that category's id. The adapter shows the caller's list as given,
 * so any change to that list appears only after the caller notifies the adapter.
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
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.viewholders.CategorySelectionViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Lists the categories a new story can be filed under; a tap on a row reports its position and
 * the category id.
 */
public class CategorySelectionAdapter extends RecyclerView.Adapter<CategorySelectionViewHolder> {

    private Context context;
    private List<Category> categoryList;
    private OnRecyclerItemClickListener.onCategoryItemClickListener onCategoryItemClickListener;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public CategorySelectionAdapter(Context context, List<Category> categoryList,
                                    OnRecyclerItemClickListener.onCategoryItemClickListener onCategoryItemClickListener) {
        this.context = context;
        this.categoryList = categoryList;
        this.onCategoryItemClickListener = onCategoryItemClickListener;
    }

    @NonNull
    @Override
    public CategorySelectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_category_selection, parent, false);
        return new CategorySelectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull CategorySelectionViewHolder holder, int position) {
        // The category is captured at bind time for the click handlers, but the position is read
        // when the tap happens, so it can be RecyclerView.NO_POSITION if the row was removed in
        // between.
        Category category = categoryList.get(position);
        holder.tvCategoryName.setText(category.getCategoryName());
        holder.llSelectCategory.setOnClickListener(view -> onCategoryItemClickListener.onCategorySelectionItemClick(holder.getAdapterPosition(), category.getCategoryId()));
        // Both the inner layout and the whole row report the same selection, so a tap anywhere on
        // the row counts.
        holder.itemView.setOnClickListener(view -> onCategoryItemClickListener.onCategorySelectionItemClick(holder.getAdapterPosition(), category.getCategoryId()));
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
