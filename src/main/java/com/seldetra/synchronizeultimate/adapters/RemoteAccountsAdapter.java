/*
 * Shows a list of remote accounts in a RecyclerView. Each row shows the account's general_name as
 * its title, an "edited" line built from statistics_edited as its subtitle, and the icon for its
 * account type, optionally tinted. The adapter reads the list it is given in place and never
 * changes it. Each tap and long press is passed, with the tag "general" and the row's position, to
 * one listener that every instance of this adapter shares.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.util.AppUtils;

import java.util.ArrayList;

public class RemoteAccountsAdapter extends RecyclerView.Adapter<RemoteAccountsAdapter.RemoteAccountViewHolder> {

    Context context = null;
    int tint = 0;
    /**
     * Because this field is static, calling setActionListener on any instance replaces the
     * listener for every RemoteAccountsAdapter. It must be set before rows are tapped, since the
     * holders call it directly.
     */
    private static ItemActionListener actionListener;
    private ArrayList<DataRemoteaccounts> remoteAccounts;

    public RemoteAccountsAdapter(Context context, ArrayList<DataRemoteaccounts> remoteAccounts, int tint) {
        this.context = context;
        this.remoteAccounts = remoteAccounts;
        this.tint = tint;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows.
        return (remoteAccounts != null) ? remoteAccounts.size() : 0;
    }

    public void setActionListener(ItemActionListener socialListener) {
        RemoteAccountsAdapter.actionListener = socialListener;
    }

    @Override
    public void onBindViewHolder(RemoteAccountViewHolder viewHolder, int i) {
        DataRemoteaccounts item = remoteAccounts.get(i);
        String line1 = item.general_name;
        // The edited_date string carries a %date% placeholder, which is replaced with
        // statistics_edited formatted by AppUtils.
        String line3 = context.getString(R.string.edited_date).replace("%date%", AppUtils.formatDateTime(context, item.statistics_edited));

        // An empty or null name hides the title with GONE so the row closes up. The text is
        // cleared as well, so a reused holder does not keep the previous row's name.
        if (viewHolder.title != null)
            if (line1 !=null && !line1.equals("")) {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(line1);
            }else{
                viewHolder.title.setVisibility(View.GONE);
                viewHolder.title.setText("");
            }

        if (viewHolder.subtitle != null)
            if (line3 !=null && !line3.equals("")) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(line3);
            }else{
                viewHolder.subtitle.setVisibility(View.GONE);
                viewHolder.subtitle.setText("");
            }

        if (viewHolder.icon != null) {
            viewHolder.icon.setImageDrawable(AccountIcons.getAccountTypeIconById(context, item.general_remoteaccounttype));
            // A tint of 0 keeps the icon's own colours. Any other value becomes a one-state
            // ColorStateList for the enabled state. Tint is fixed in the constructor, so a filter
            // left on a reused holder is always the same one.
            if (tint != 0) {
                ColorStateList colorStates = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{tint});
                viewHolder.icon.setColorFilter(colorStates);
            }
        }
    }

    @Override
    public RemoteAccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is inflated with no parent, so the root element's layout_ attributes are not
        // turned into layout params at this point.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.list_item1, null);
        RemoteAccountViewHolder viewHolder = new RemoteAccountViewHolder(view);
        return viewHolder;
    }

    public class RemoteAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title, subtitle;
        ImageViewColor icon;

        public RemoteAccountViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            title = itemView.findViewById(R.id.text1);
            subtitle = itemView.findViewById(R.id.text2);
            icon = itemView.findViewById(R.id.image1);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the moment of the tap, not the index
            // it was bound with, so it follows any insertions or removals made since.
            actionListener.onItemClick("general", getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            actionListener.onItemLongClick("general", getAdapterPosition());
            // true consumes the long press, so no click follows on release.
            return true;
        }
    }
}
