/*
 * Shows membership cards in a RecyclerView, filling them from a list that updateData appends to
 * and clearData empties. onBindViewHolder labels a card "Active" and, for non-default memberships,
 * makes the card open the group screen with that membership's gid. Whether the default membership
 * is labelled depends on the static MembershipsFragment.isPurchasedGroup flag.
 * Membership.setPurchased sets that flag, so memberships must be loaded before binding for the
 * default card's label to reflect them.
 */
package com.obberix.app.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.users_payments.MembershipsFragment;
import com.obberix.app.modules.users_payments.R;
import com.obberix.app.modules.users_payments.models.Membership;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;

public class MembershipsAdapter extends RecyclerView.Adapter<MembershipsAdapter.ViewHolder> {
    /**
     * Grows only through updateData and shrinks only through clearData, and positions in the list
     * map directly to adapter positions.
     */
    private ArrayList<Membership> mDataset = new ArrayList<>();

    public MembershipsAdapter() {
        // Passing an empty list adds nothing; the call only triggers a redraw of the empty
        // adapter.
        updateData(new ArrayList<>(), 0);
    }

    /**
     * No notify call is made here, so the list on screen keeps the old rows until a later
     * updateData or notify call.
     */
    public void clearData() {
        mDataset.clear();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Appends to the items already held rather than replacing them, so two calls with three items
     * each leave six cards; the whole list is then redrawn.
     */
    public void updateData(ArrayList<Membership> array, int offset) {
        mDataset.addAll(array);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CardViewHolder itemHolder = (CardViewHolder) holder;
        final Membership membership = mDataset.get(position);

        itemHolder.mName.setText(membership.getName());
        itemHolder.mDescription.setText(membership.getDescription());

        // The default membership (is_default "1") is marked active only while no loaded membership
        // has set the shared purchased flag, and it gets no click listener.
        if (membership.getDefault().equals("1")) {
            if (!MembershipsFragment.isPurchasedGroup) {
                itemHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
                itemHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
            }
        } else {
            // Only the exact string "true" counts as purchased.
            if (membership.getPurchased().equals("true")) {
                itemHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
                itemHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
            }

            itemHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putString("group_gid", membership.getGid());
                    Base.getInstance().startModuleActivity("users_payments", "GroupActivity", extras);
                }
            });
        }

        // Forces each card to full width and content height inside its parent.
        itemHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card;

        // API 21 and newer use membership_card; older devices use the kitkat variant of the
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            card = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card, parent, false);
        else
            card = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card_kitkat, parent, false);

        return new CardViewHolder(card);
    }

    /**
     * Base holder type for the adapter; onCreateViewHolder always returns a CardViewHolder, which
     * makes the cast in onBindViewHolder hold.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) { super(itemView); }
    }

    static public class CardViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mDescription;
        private TextView mPurchasedGroup;
        private RelativeLayout mCard;
        private LinearLayout mLayout;

        /**
         * Looks up the card's views once per inflated layout, so binding only sets their content.
         */
        CardViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.membership_name);
            mDescription = (TextView) itemView.findViewById(R.id.membership_description);
            mPurchasedGroup = (TextView) itemView.findViewById(R.id.tvPurchasedGroup);
            mCard = (RelativeLayout) itemView.findViewById(R.id.membership_box);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }
}
