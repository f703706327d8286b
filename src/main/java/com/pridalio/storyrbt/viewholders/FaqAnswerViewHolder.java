/*
 * Child row of an expandable FAQ list: it stores the answer text view, and setChildText lets the
 * expandable adapter fill it when a group's children are bound.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.TextView;

import com.pridalio.storyrbt.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class FaqAnswerViewHolder extends ChildViewHolder {

    public TextView tvFaqAnswer;

    public FaqAnswerViewHolder(View view) {
        super(view);

        tvFaqAnswer = view.findViewById(R.id.tv_faq_answer);

    }

    public void setChildText(String name) {

        tvFaqAnswer.setText(name);

    }
}
