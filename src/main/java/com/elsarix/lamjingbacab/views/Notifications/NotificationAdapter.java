/*
 * Shows the stored notifications in a RecyclerView and lets each row delete its own notification.
 * The list is loaded once from CabDatabase in the constructor, and onBindViewHolder reads it by
 * position. A delete tap removes the notification from the database by id and from the in-memory
 * list, then refreshes every row. Notifications written to the database after construction do not
 * appear until a new adapter is created.
 */
package com.elsarix.lamjingbacab.views.Notifications;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    /**
     * This is the in-memory copy; an item's index here is its adapter position.
     */
    private ArrayList<NotificationItem> dataList;
    private Context mContext;
    private CabDatabase database;

    public NotificationAdapter(Context context, CabDatabase database){
        mContext = context;
        this.database = database;

        dataList = this.database.getNotifications();
    }

    @NonNull
    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationAdapter.ViewHolder holder, int position) {
        NotificationItem item = dataList.get(position);
        holder.date_time.setText(item.date_time);
        holder.content.setText(item.content);
        // New notifications get black text and a visible accent. Read ones hide the accent with
        // INVISIBLE, so the row keeps the accent's space, and their text is dimmed to grey.
        if (item.isNew){
            holder.content.setTextColor(Color.BLACK);
            holder.accent.setVisibility(View.VISIBLE);
        } else {
                holder.accent.setVisibility(View.INVISIBLE);
                 holder.content.setTextColor(Color.parseColor("#484848"));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * This is an inner, non-static class, so the delete listener can reach the owning adapter's
     * list, database and notifyDataSetChanged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView content, date_time;
        ConstraintLayout clBack;
        ImageView delete;
        View accent;
        public ViewHolder(View view){
            super(view);
            clBack = view.findViewById(R.id.clNotificationItem);
            content = view.findViewById(R.id.notificationItemContent);
            date_time = view.findViewById(R.id.notificationItemDateTime);
            delete = view.findViewById(R.id.ivDeleteNotification);

            date_time.setTypeface(MyApplication.openSansLight);
            content.setTypeface(MyApplication.openSansRegular);
            accent = view.findViewById(R.id.viewNotificationAccent);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap before the list is laid out again has no position; it is dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The database row is deleted first, by the item's id, and then the same index
                    // is removed from the list, so both steps act on the same notification.
                    // notifyDataSetChanged then rebinds every row instead of animating the
                    // removal.
                    database.deleteNotification(dataList.get(getAdapterPosition()).id);
                    dataList.remove(getAdapterPosition());
                    notifyDataSetChanged();
                }
            });
        }
    }
}
