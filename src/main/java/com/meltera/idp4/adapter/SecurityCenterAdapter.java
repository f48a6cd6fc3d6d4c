package com.meltera.idp4.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltera.idp4.R;

import java.util.List;

import unnamed.FaceVerifyCallbacks;

/**
 * The security centre's unlock methods (gesture, fingerprint, face items), each with its title
 * and a tick when it is the selected one. A tap goes to the listener, which selects or verifies
 * the item; refresh redraws after the list or a selection changed.
 */
public class SecurityCenterAdapter extends RecyclerView.Adapter<SecurityCenterAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, FaceVerifyCallbacks item);
    }

    private final Context context;
    private final List<FaceVerifyCallbacks> items;
    private final OnItemClickListener listener;

    public SecurityCenterAdapter(Context context, List<FaceVerifyCallbacks> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_security_login_type, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FaceVerifyCallbacks item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.checkBox.setChecked(item.isSelected());
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, item);
                // A direct selection changes the ticks at once.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final CheckBox checkBox;

        Holder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_login_type_title);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_login_type_selected);
        }
    }
}
