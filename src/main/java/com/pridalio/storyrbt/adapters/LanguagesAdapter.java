/*
 * Binds each language's flag, name and a tick that is visible only for selected entries, and keeps
 * the selection inside the Language objects themselves. A tap rewrites those flags across the
 * whole list, redraws every row and then tells the listener, so the caller sees the list already
 * updated.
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
import com.pridalio.storyrbt.pojo.Language;
import com.pridalio.storyrbt.viewholders.LanguagesViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Lists the languages with their flags and marks the selected one; a tap makes that language the
 * only selected one and reports its tag.
 */
public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesViewHolder> {

    private Context context;
    private List<Language> languageList;
    private OnRecyclerItemClickListener.onLanguageItemClickListener onLanguageItemClickListener;

    public LanguagesAdapter(Context context, List<Language> languageList,
                            OnRecyclerItemClickListener.onLanguageItemClickListener onLanguageItemClickListener) {
        this.context = context;
        this.languageList = languageList;
        this.onLanguageItemClickListener = onLanguageItemClickListener;
    }

    @NonNull
    @Override
    public LanguagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
        return new LanguagesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull LanguagesViewHolder holder, int position) {
        Language language = languageList.get(position);
        holder.ivFlag.setImageDrawable(language.getFlag());
        holder.tvLanguageName.setText(language.getLanguageName());
        // GONE rather than INVISIBLE, so unselected rows keep no empty space for the tick.
        holder.ivLanguageSelected.setVisibility(language.isSelected() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(view -> {
            // Compares by reference, so exactly the tapped object is selected even if another
            // entry equals it; for example, with three languages and the second one tapped, the
            // flags become false, true, false.
            for (Language lang : languageList)
                lang.setSelected(lang == language);
            // Rebinds every row, because both the old tick and the new tick must change.
            notifyDataSetChanged();
            onLanguageItemClickListener.onLanguageSelected(language.getLanguageAbbrv(), holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return languageList.size();
    }
}
