/*
 * Shows file-manager sessions in a RecyclerView. Each row shows the session name, an "edited" line
 * and a folder icon. Each row also has a strip of small columns, each holding the account-type
 * icons of up to two of the session's locations. Columns left from an earlier bind are removed
 * before new ones are built, so reused holders do not pile them up. Taps and long presses go, with
 * the tag "general" and the position, to one listener shared by every instance.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSessions;
import com.seldetra.synchronizeultimate.util.AppUtils;

import java.util.ArrayList;

public class SessionsAdapter extends RecyclerView.Adapter<SessionsAdapter.SessionViewHolder> {

    Context context = null;
    int tint = 0;
    private static ItemActionListener actionListener;
    private ArrayList<DataFilemanagerSessions> sessions;
    /**
     * This is a private object used only as an identity marker. Because the check uses ==, only
     * the columns this adapter adds are matched and removed, and the layout's own children stay.
     */
    private static final Object COLUMN_TAG = new Object();

    public SessionsAdapter(Context context, ArrayList<DataFilemanagerSessions> sessions, int tint) {
        this.context = context;
        this.sessions = sessions;
        this.tint = tint;
    }

    @Override
    public int getItemCount() {
        return (sessions != null) ? sessions.size() : 0;
    }

    public void setActionListener(ItemActionListener socialListener) {
        SessionsAdapter.actionListener = socialListener;
    }

    @Override
    public void onBindViewHolder(SessionViewHolder viewHolder, int i) {
        DataFilemanagerSessions item = sessions.get(i);

        String line1 = item.general_name;
        String line2 = "Locations: " + item.general_data_filemanager.size();
        String line3 = context.getString(R.string.edited_date).replace("%date%", AppUtils.formatDateTime(context, item.statistics_edited));

        if (viewHolder.title != null)
            viewHolder.title.setText(line1);

        if (viewHolder.subtitle != null)
            viewHolder.subtitle.setText(line3);

        if (viewHolder.icon != null) {
            viewHolder.icon.setImageResource(R.drawable.icon1_folder_white);
            if (tint != 0) {
                ColorStateList colorStates = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{tint});
                viewHolder.icon.setColorFilter(colorStates);
            }
        }

        // Children are removed from the last index down, so each removal leaves the indices still
        // to be checked in place.
        for (int c = viewHolder.iconsLayout.getChildCount() - 1; c >= 0; c--) {
            if (viewHolder.iconsLayout.getChildAt(c).getTag() == COLUMN_TAG)
                viewHolder.iconsLayout.removeViewAt(c);
        }

        // Each column shows the icons of two locations; the second one is hidden when there is none left
        for (int b = 0; b <item.general_data_filemanager.size(); b= b+2) {
            DataFilemanager _item = item.general_data_filemanager.get(b);

            // Each location's icon comes from the account type of its _DataRemoteaccounts.
            Drawable dw1 = AccountIcons.getAccountTypeIconById(context, _item._DataRemoteaccounts.general_remoteaccounttype);
            Drawable dw2;
            // With an odd count the last column has no partner. For 3 locations, b=0 pairs
            // locations 0 and 1, and b=2 reaches index 2 == size-1, so dw2 just repeats dw1.
            if (b == item.general_data_filemanager.size()-1){
                dw2 = dw1;
            }else{
                _item = item.general_data_filemanager.get(b+1);
                dw2 = AccountIcons.getAccountTypeIconById(context, _item._DataRemoteaccounts.general_remoteaccounttype);
            }

            LinearLayout ll_layout = new LinearLayout(context);
            ll_layout.setOrientation(LinearLayout.VERTICAL); //set orientation
            // The tag marks this column for removal at the next bind of this holder.
            ll_layout.setTag(COLUMN_TAG);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);//set layout params same as parent
            ll_layout.setLayoutParams(params);
            params.gravity =Gravity.RIGHT|Gravity.CENTER;//set gravity here

            ImageView img1 = new ImageView(context);
            LinearLayout.LayoutParams paramsIMG1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both images have weight 1 in a vertical column whose height matches its parent, so
            // each icon gets half of the row's height.
            paramsIMG1.weight = 1.0f;
            img1.setLayoutParams(paramsIMG1);
            img1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img1.setImageDrawable(dw1);
            img1.setAdjustViewBounds(true);
            ll_layout.addView(img1);

            ImageView img2 = new ImageView(context);
            LinearLayout.LayoutParams paramsIMG2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsIMG2.weight = 1.0f;
            img2.setLayoutParams(paramsIMG2);
            img2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img2.setImageDrawable(dw2);
            img2.setAdjustViewBounds(true);
            // INVISIBLE hides the unpaired second icon but keeps its space, so the top icon sits
            // at the same height as in full columns.
            if (b == item.general_data_filemanager.size()-1){
                img2.setVisibility(View.INVISIBLE);
            }
            ll_layout.addView(img2);

            // Each column goes in at index 1, just after the first child, which pushes earlier
            // columns to the right. For 5 locations the order ends as: first child, column(4),
            // column(2,3), column(0,1).
            viewHolder.iconsLayout.addView(ll_layout, 1);
        }

    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.list_item4, null);
        SessionViewHolder viewHolder = new SessionViewHolder(view);
        return viewHolder;
    }

    public class SessionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title, subtitle;
        ImageViewColor icon;
        LinearLayout iconsLayout;

        public SessionViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            title = itemView.findViewById(R.id.text1);
            subtitle = itemView.findViewById(R.id.text2);
            icon = itemView.findViewById(R.id.image1);
            iconsLayout = itemView.findViewById(R.id.ll_imgs1);
        }

        @Override
        public void onClick(View v) {
            // The holder is an inner class, but the listener it calls is the adapter's static one,
            // so this row reports to whichever listener was set last.
            actionListener.onItemClick("general", getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            actionListener.onItemLongClick("general", getAdapterPosition());
            // Returning true consumes the long press, so no click is delivered when the finger lifts.
            return true;
        }
    }
}
