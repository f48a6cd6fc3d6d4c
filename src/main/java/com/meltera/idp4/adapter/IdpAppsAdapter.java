/*
 * Binds each AddIdpAppBean to item_otp_app: name, account, freshly computed OTP code and the
 * progress stored in the bean. Clicks and long clicks are passed to the listener with the holder's
 * current position. codeOf and IdpAppsHolder are shared with NetWorkAppsAdapter, and removeItem
 * edits the list the caller passed in.
 */
package com.meltera.idp4.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.domain.AddIdpAppBean;
import com.meltera.idp4.otputils.OtpProvider;

import java.util.List;

/**
 * The identity (IDP) apps with their current OTP code and the countdown bar (0-1500) the fragment
 * writes into each bean. Every bind computes the code afresh, so the fragment's per-tick
 * notifyItemChanged also rolls the codes over. removeItem removes from the caller's own list.
 */
public class IdpAppsAdapter extends RecyclerView.Adapter<IdpAppsAdapter.IdpAppsHolder> {

    /**
     * Both calls receive the holder and its position at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(IdpAppsHolder holder, int position);

        void onItemLongClick(IdpAppsHolder holder, int position);
    }

    private final Context context;
    /**
     * The caller's list itself, which removeItem edits in place.
     */
    private final List<AddIdpAppBean> apps;
    private final OnItemClickListener listener;
    /**
     * Turns each app's secret into its current code whenever a row is bound.
     */
    private final OtpProvider otpProvider;

    public IdpAppsAdapter(Context context, List<AddIdpAppBean> apps, OnItemClickListener listener, OtpProvider otpProvider) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
        this.otpProvider = otpProvider;
    }

    @Override
    public IdpAppsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IdpAppsHolder(LayoutInflater.from(context).inflate(R.layout.item_otp_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final IdpAppsHolder holder, int position) {
        AddIdpAppBean app = apps.get(position);
        // Falls back to the issuer when the application name is empty.
        holder.nameView.setText(TextUtils.isEmpty(app.getApplicationName()) ? app.getIssuer() : app.getApplicationName());
        holder.accountView.setText(app.getUsername());
        holder.codeView.setText(codeOf(otpProvider, app.getSecret()));
        // The value the fragment wrote into the bean; the adapter never changes it.
        holder.progressBar.setProgress(app.getProgress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so rows that moved after binding report
                // where they are now.
                listener.onItemClick(holder, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder, holder.getAdapterPosition());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    // The current code split "123 456", or dashes when the secret is missing or not Base32.
    static String codeOf(OtpProvider otpProvider, String secret) {
        // Example: "123456" becomes "123 456". Everything after the third digit stays together, so
        // "12345678" becomes "123 45678".
        try {
            String code = otpProvider.getCode(secret);
            return code.substring(0, 3) + " " + code.substring(3);
        } catch (IllegalArgumentException e) {
            return "--- ---";
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void removeItem(int position) {
        // Later rows shift up by one; notifyItemRemoved keeps RecyclerView's positions in step
        // with the list.
        apps.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Also used by NetWorkAppsAdapter, since both lists inflate item_otp_app.
     */
    public static class IdpAppsHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView accountView;
        final TextView codeView;
        final ProgressBar progressBar;

        IdpAppsHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_otp_app_name);
            accountView = (TextView) itemView.findViewById(R.id.tv_otp_app_account);
            codeView = (TextView) itemView.findViewById(R.id.tv_otp_app_code);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_otp_app);
        }
    }
}
