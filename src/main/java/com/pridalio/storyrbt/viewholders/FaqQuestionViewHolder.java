package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridalio.storyrbt.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Group row of the expandable FAQ list; it shows the question and an arrow that turns while the
 * answer is shown.
 */
public class FaqQuestionViewHolder extends GroupViewHolder {

    public TextView tvFaqQuestion;
    public ImageView ivFaqArrow;

    public FaqQuestionViewHolder(View view) {
        super(view);

        tvFaqQuestion = view.findViewById(R.id.tv_faq_question);
        ivFaqArrow = view.findViewById(R.id.iv_faq_arrow);

    }

    /**
     * Filled with the group's title when the row is bound.
     */
    public void setGroupText(String name) {

        tvFaqQuestion.setText(name);

    }

    @Override
    public void expand() {
        // Rotation is absolute, so repeated expand or collapse calls leave the arrow at the same
        // angle.
        ivFaqArrow.setRotation(180);
    }

    @Override
    public void collapse() {
        ivFaqArrow.setRotation(0);
    }
}
