package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.viewholders.CategoriesViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the library categories with their picture and number of videos; a tap reports the row
 * position. The shown list is the caller's list, narrowed in place by the name search.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesViewHolder> implements Filterable {

    private Context context;
    /**
     * categoryList is the caller's list that is shown; categoriesTempList holds every category of
     * the last load and is taken again each time the caller reports new data.
     */
    private List<Category> categoryList, categoriesTempList;
    private OnRecyclerItemClickListener.onCategoryItemClickListener onCategoryItemClickListener;
    private String query = "";
    /**
     * Set only while publishResults notifies. Without it the observer would take the filtered rows
     * as a new full list, and a wider search could never bring the hidden categories back.
     */
    private boolean publishing = false;

    public CategoriesAdapter(Context context, List<Category> categoryList,
                             OnRecyclerItemClickListener.onCategoryItemClickListener onCategoryItemClickListener) {
        this.context = context;
        this.categoryList = categoryList;
        this.categoriesTempList = new ArrayList<>(categoryList);
        this.onCategoryItemClickListener = onCategoryItemClickListener;
        // A reload by the caller (clear, addAll, notifyDataSetChanged) renews the full list and
        // applies the current search to it again.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (publishing) return;
                // Copied after the caller has refilled categoryList, so later searches run over
                // the new data and not over the rows shown before.
                categoriesTempList = new ArrayList<>(CategoriesAdapter.this.categoryList);
                // With no search active the caller's list is shown as given, and no filter pass is
                // started.
                if (!query.isEmpty())
                    getFilter().filter(query);
            }
        });
    }

    @NonNull
    @Override
    public CategoriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new CategoriesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull CategoriesViewHolder holder, int position) {
        Category category = categoryList.get(position);
        holder.tvCategoryName.setText(category.getCategoryName());
        int totalVideos = category.getVideoList() != null ? category.getVideoList().size() : 0;
        holder.tvTotalVideos.setText(context.getString(R.string.text_total_videos, totalVideos));
        // Cleared first, so a recycled row never shows the picture of the category it held before.
        holder.rivCategoryImage.setImageDrawable(null);
        ImageUtils.downloadImage(context, category.getCategoryImage(), holder.rivCategoryImage, false);
        // The position is read at tap time, so it matches the list as it is then, which may be
        // filtered. It is RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.constraintLayout.setOnClickListener(view -> onCategoryItemClickListener.onCategoryItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    @Override
    public Filter getFilter() {
        return categoriesFilter;
    }

    private Filter categoriesFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Category> filteredList = new ArrayList<>();
            // A null or blank query keeps every category. The query is trimmed and lower-cased, so
            // " Fun " matches "Funny Pets". Categories without a name match only the empty query.
            String filterPattern = charSequence == null ? "" : charSequence.toString().toLowerCase().trim();
            // Always the full list of the last load, so a shorter query brings back rows that a
            // longer one hid.
            for (Category category : categoriesTempList) {
                if (filterPattern.isEmpty() || (category.getCategoryName() != null
                        && category.getCategoryName().toLowerCase().contains(filterPattern)))
                    filteredList.add(category);
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Kept as typed, so a later reload re-applies the same search.
            query = charSequence == null ? "" : charSequence.toString();
            // Changes the caller's own list in place, so the caller sees only the matching
            // categories afterwards.
            categoryList.clear();
            if (filterResults.values != null)
                categoryList.addAll((List<Category>) filterResults.values);
            publishing = true;
            // notifyDataSetChanged calls the observer at once, while publishing is still true.
            CategoriesAdapter.this.notifyDataSetChanged();
            publishing = false;
        }
    };
}
