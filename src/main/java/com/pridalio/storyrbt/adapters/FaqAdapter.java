/*
 * Shows questions as expandable groups with their answers as children, and relies on the
 * expandable RecyclerView library to track which groups are open. The search runs in two steps:
 * performFiltering builds the matching questions from a fixed snapshot, then publishResults swaps
 * them into the library's group list and resets the expanded state. The snapshot is taken only
 * once, so questions added to the caller's list after construction are never searched.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.pojo.FaqAnswer;
import com.pridalio.storyrbt.pojo.FaqQuestion;
import com.pridalio.storyrbt.viewholders.FaqAnswerViewHolder;
import com.pridalio.storyrbt.viewholders.FaqQuestionViewHolder;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable FAQ list: each question row opens its answer. A Filterable search narrows the shown
 * questions by question or answer text.
 */
public class FaqAdapter extends ExpandableRecyclerViewAdapter<FaqQuestionViewHolder, FaqAnswerViewHolder>
        implements Filterable {

    private Context context;
    /**
     * Snapshot of every question taken at construction; the filter always searches this list.
     */
    private List<FaqQuestion> faqQuestionsTempList;

    /**
     * The snapshot below is a new list that holds the same question objects as the caller's list.
     */
    public FaqAdapter(Context context, List<FaqQuestion> faqQuestions) {
        super(faqQuestions);
        this.context = context;
        this.faqQuestionsTempList = new ArrayList<>(faqQuestions);
    }

    @Override
    public FaqQuestionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_faq_question, parent, false);
        return new FaqQuestionViewHolder(v);
    }

    @Override
    public FaqAnswerViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_faq_answer, parent, false);
        return new FaqAnswerViewHolder(v);
    }

    @Override
    public void onBindChildViewHolder(FaqAnswerViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // childIndex indexes the group's own items, and every child is cast to FaqAnswer, so a
        // group must hold only FaqAnswer items.
        FaqAnswer faqAnswer = (FaqAnswer) group.getItems().get(childIndex);
        holder.setChildText(faqAnswer.getAnswer());
    }

    @Override
    public void onBindGroupViewHolder(FaqQuestionViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.setGroupText(group.getTitle());
    }

    @Override
    public Filter getFilter() {
        return faqsFilter;
    }

    private Filter faqsFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<FaqQuestion> filteredList = new ArrayList<>();
            // A null or zero-length query restores every question. The trim comes after this
            // check, so a query of only spaces becomes an empty pattern, and contains() then
            // matches any non-null title or answer.
            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(faqQuestionsTempList);
            } else {
                String filterPattern = charSequence.toString().toLowerCase().trim();
                for (FaqQuestion faqQuestion : faqQuestionsTempList) {
                    boolean matches = faqQuestion.getTitle() != null && faqQuestion.getTitle().toLowerCase().contains(filterPattern);
                    for (FaqAnswer faqAnswer : faqQuestion.getItems()) {
                        if (faqAnswer.getAnswer() != null && faqAnswer.getAnswer().toLowerCase().contains(filterPattern)) {
                            matches = true;
                        }
                    }
                    if (matches) {
                        filteredList.add(faqQuestion);
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The groups and their expanded flags are replaced together, so every shown question
            // starts collapsed.
            List<FaqQuestion> filteredList = new ArrayList<>();
            if (filterResults.values != null)
                filteredList.addAll((List<FaqQuestion>) filterResults.values);
            expandableList.groups = filteredList;
            // Sized to the new group count so that each group index has a flag; a new Java boolean
            // array holds only false.
            expandableList.expandedGroupIndexes = new boolean[filteredList.size()];
            FaqAdapter.this.notifyDataSetChanged();
        }
    };
}
