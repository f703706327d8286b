/*
 * Lists phone contacts with a name, a profile picture and a check icon showing whether each
 * contact is assigned. The selectable flag only hides the check icon. Taps on the row or the icon
 * pass the position and the holder to the listener, so it can change the contact and the icon
 * directly. The default avatar is set before any download so a recycled row never shows the
 * previous contact's photo.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Contact;
import com.pridalio.storyrbt.viewholders.ContactViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SpecificCallersAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    private Context context;
    private boolean selectable;
    private List<Contact> contactList;
    private OnRecyclerItemClickListener.onContactItemClickListener onContactItemClickListener;

    public SpecificCallersAdapter(Context context, List<Contact> contactList,
                                  OnRecyclerItemClickListener.onContactItemClickListener onContactItemClickListener, boolean selectable) {
        this.context = context;
        this.contactList = contactList;
        this.onContactItemClickListener = onContactItemClickListener;
        this.selectable = selectable;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).inflate(R.layout.item_contact_selection, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull ContactViewHolder holder, int position) {
        Contact contact = contactList.get(position);
        // The icon is only hidden here, never shown again, so whether it is visible depends on the
        // flag staying fixed for this adapter.
        if (!selectable)
            holder.ivCheck.setVisibility(View.GONE);
        // An assigned contact shows ic_check_icon and an unassigned one shows ic_uncheck_icon.
        if (contact.isAssigned())
            holder.ivCheck.setImageResource(R.drawable.ic_check_icon);
        else
            holder.ivCheck.setImageResource(R.drawable.ic_uncheck_icon);

        holder.tvTitle.setText(contact.getContactName());

        // Set before the optional download, so a null or empty URL leaves the default avatar and a
        // recycled row drops the old picture.
        holder.civProfilePicture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.user));

        // Both null and empty URLs skip the download, so no request is made for a blank link.
        if (contact.getProfileURL() != null && !contact.getProfileURL().isEmpty()) {
            ImageUtils.downloadImage(context, contact.getProfileURL(), holder.civProfilePicture, false);
        }

        // The position is captured at bind time, and the holder is passed so the listener can
        // switch ivCheck without a rebind.
        holder.ivCheck.setOnClickListener(view -> onContactItemClickListener.onContactItemClick(position, holder));
        holder.itemView.setOnClickListener(view -> onContactItemClickListener.onContactItemClick(position, holder));

    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }


    @Override
    public int getItemViewType(int position) {
        // One layout for all rows, so the default view type 0 applies.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The default NO_ID is kept; ids are not stable.
        return super.getItemId(position);
    }
}
