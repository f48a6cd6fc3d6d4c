/*
 * Binds each NetworkAppBean to the shared item_otp_app row, using IdpAppsAdapter's holder and
 * codeOf for the code. Clicks report the tapped bean and its current position. A long press only
 * reports a delete request to the listener; the list changes only through removeItem. refreshItem
 * rebinds one row, which recomputes its code and redraws its progress.
 */
package com.meltera.idp4.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltera.idp4.R;
import com.meltera.idp4.domain.NetworkAppBean;
import com.meltera.idp4.otputils.OtpProvider;

import java.util.List;

/**
 * The network (otpauth) apps with their current OTP code and the countdown bar (0-1500) the
 * fragment writes into each bean; a long press asks to delete the app. Every bind computes the
 * code afresh, so refreshItem on each tick also rolls the codes over.
 */
public class NetWorkAppsAdapter extends RecyclerView.Adapter<IdpAppsAdapter.IdpAppsHolder> {

    /**
     * Both calls receive the bean looked up by its position at the moment of the click.
     */
    public interface OnItemActionListener {
        void onItemClick(NetworkAppBean app, int position);

        void onDeleteRequested(NetworkAppBean app, int position);
    }

    private final Context context;
    /**
     * The caller's list, shared as-is and returned by getApps.
     */
    private final List<NetworkAppBean> apps;
    private final OnItemActionListener listener;
    private final OtpProvider otpProvider;

    public NetWorkAppsAdapter(Context context, List<NetworkAppBean> apps, OnItemActionListener listener, OtpProvider otpProvider) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
        this.otpProvider = otpProvider;
    }

    @Override
    public IdpAppsAdapter.IdpAppsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same holder and layout as the IDP list.
        return new IdpAppsAdapter.IdpAppsHolder(LayoutInflater.from(context).inflate(R.layout.item_otp_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final IdpAppsAdapter.IdpAppsHolder holder, int position) {
        NetworkAppBean app = apps.get(position);
        holder.nameView.setText(app.getIssuer());
        holder.accountView.setText(app.getAccountName());
        // Formatted like the IDP list, with dashes when there is no valid code.
        holder.codeView.setText(IdpAppsAdapter.codeOf(otpProvider, app.getSecret()));
        holder.progressBar.setProgress(app.getProgress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects removals made after binding.
                int pos = holder.getAdapterPosition();
                listener.onItemClick(apps.get(pos), pos);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // The adapter only reports the request; deleting the row is up to the listener.
                listener.onDeleteRequested(apps.get(pos), pos);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * The same count as getItemCount.
     */
    public int getAppCount() {
        return apps.size();
    }

    /**
     * The live list, so changes made through it are not announced to RecyclerView.
     */
    public List<NetworkAppBean> getApps() {
        return apps;
    }

    public void refreshItem(int position) {
        // Rebinding runs onBindViewHolder again, which recomputes the code and redraws the bean's
        // progress.
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        // Later rows shift up by one, matching notifyItemRemoved.
        apps.remove(position);
        notifyItemRemoved(position);
    }
}
