/*
 * Nested callback interfaces through which a tap on a list row, or on a control inside it, is
 * reported to the code that handles it. Each callback carries the row position, the item's data,
 * or both, so the handler needs no other access to the list.
 */
package com.pridalio.storyrbt.interfaces;

import androidx.appcompat.widget.AppCompatImageView;

import com.pridalio.storyrbt.pojo.CallLogs;
import com.pridalio.storyrbt.pojo.SubscriptionPlan;
import com.pridalio.storyrbt.viewholders.ContactViewHolder;

public interface OnRecyclerItemClickListener {

    interface onDrawerOptionItemClickListener {
        void onDrawerOptionClick(int position);
    }

    interface onCategoryItemClickListener {

        void onCategoryItemClick(int position);

        /**
         * Also carries the category id, boxed as Integer so it can be null.
         */
        void onCategorySelectionItemClick(int position, Integer categoryId);
    }

    interface onStoryVideoItemClickListener {
        void onStoryVideoClick(int position, String videoUrl);
    }

    interface onContactItemClickListener {
        /**
         * Passes the row's view holder so the handler can change that row's views directly.
         */
        void onContactItemClick(int position, ContactViewHolder contactViewHolder);
    }

    interface onMyStoriesItemClickListener {
        void onStoryItemClick(int position);

        /**
         * Hands over the tapped menu view itself, not just its position.
         */
        public void onStoryOptionsMenuClick(int position, AppCompatImageView optionsMenu);
    }

    interface onSelectedVideosItemClickListener {
        void onSelectedVideosClick(int position, String video_path);
    }

    interface onLanguageItemClickListener {
        /**
         * Argument order differs from the other callbacks here: the value comes first and the
         * position second, as in the payment-type callback.
         */
        void onLanguageSelected(String languageAbbrv, int position);
    }

    interface onPaymentTypeItemClickListener {
        void onPaymentTypeItemClick(int paymentTypeId, int position);
    }

    interface onSubscriptionPlanItemClickListener {
        void onSubscriptionPlanItemClick(SubscriptionPlan subscriptionPlan);
    }

    interface onCallLogItemClickListener {
        void onCallLogItemClick(CallLogs callLogs);
    }

}
