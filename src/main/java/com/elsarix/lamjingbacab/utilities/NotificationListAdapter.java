/*
 * Shows notification strings, one text view per row. The row count and texts come from the list
 * passed to the constructor, not from ArrayAdapter's own storage, so edits to that list show once
 * the adapter is told its data changed.
 */
package com.elsarix.lamjingbacab.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsarix.lamjingbacab.R;

import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<String> {
    Context context;
    int id;
    List<String> notifications;

    public NotificationListAdapter(Context context, int id, List<String> Notificationlist) {
        super(context, id);
        this.context = context;
        this.id = id;
        notifications = Notificationlist;
    }

    public int getCount() {
        return notifications.size();
    }


    public void add(String object) {
        super.add(object);
    }

    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, layout params set on the layout's root are not applied to the
            // row.
            view = vi.inflate(R.layout.notification_list_layout, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.notifications);
        textView.setText(notifications.get(position));
        return view;
    }
}
