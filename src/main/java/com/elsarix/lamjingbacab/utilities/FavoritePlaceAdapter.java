/*
 * ArrayAdapter over FavouritePlaceItem that inflates the given row layout and fills its
 * placeNameTextView. setDataList and remove(int) edit the adapter's own list, and ArrayAdapter
 * then refreshes the list view.
 */
package com.elsarix.lamjingbacab.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavouritePlaceItem;

import java.util.List;

/**
 * Favourite places list; each row shows the place's address.
 */
public class FavoritePlaceAdapter extends ArrayAdapter<FavouritePlaceItem> {
    private int layout;

    public FavoritePlaceAdapter(Context context, int layout) {
        // The layout goes to the superclass too, but getView below does all the inflating, so the
        // layout must contain placeNameTextView.
        super(context, layout);
        this.layout = layout;
    }

    /**
     * Replaces the shown places with the given ones.
     */
    public void setDataList(List<FavouritePlaceItem> dataList) {
        // The old rows are dropped before the new ones are added, so passing the same places twice
        // does not duplicate them.
        clear();
        addAll(dataList);
    }

    public void remove(int position) {
        // Looks the item up by position and removes it by equality; an out-of-range position
        // throws.
        remove(getItem(position));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only new rows are inflated. The font and text are set on every call because a recycled
        // row still shows its previous place.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        TextView addressTextView = (TextView) row.findViewById(R.id.placeNameTextView);
        addressTextView.setTypeface(MyApplication.openSansRegular);
        addressTextView.setText(getItem(position).getAddress());
        return row;
    }
}
