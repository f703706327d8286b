/*
 * An expandable list group whose title is the question and whose child items are its FaqAnswer
 * entries.
 */
package com.pridalio.storyrbt.pojo;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class FaqQuestion extends ExpandableGroup<FaqAnswer> {
    public FaqQuestion(String title, List<FaqAnswer> items) {
        super(title, items);
    }
}
