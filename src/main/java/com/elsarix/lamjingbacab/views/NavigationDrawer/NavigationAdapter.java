/*
 * Feeds a fixed list of navigation drawer entries into a RecyclerView, with one inflated row per
 * entry showing its title. The list is filled once in the constructor. Each row's click looks up
 * the entry at the row's current position and passes its id to the listener given at construction;
 * that id is the same string resource id used for the title.
 */
package com.elsarix.lamjingbacab.views.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

import java.util.ArrayList;

public class NavigationAdapter extends
        RecyclerView.Adapter<NavigationAdapter.ViewHolder>
{
    //List of navigation drawer items that have to be displayed
    private ArrayList<NavItem> navItems;

    //Interface for the callback when an item on drawer is clicked
    private NavigationItemClickListener clickListener;

    //Context for getting resources
    private Context mContext;

    //Add all the respective navigation drawer items
    void initializeDrawerItems(){
        //Notifications
        navItems.add(new NavItem(R.string.nav_notifications, mContext.getString(R.string.nav_notifications),
                R.drawable.ic_nav_notifications_24));
        //Booked Trips
        navItems.add(new NavItem(R.string.nav_booked_rides, mContext.getString(R.string.nav_booked_rides),
                R.drawable.ic_nav_booked_rides_24));
        //My Trips
        navItems.add(new NavItem(R.string.nav_trip_history, mContext.getString(R.string.nav_trip_history),
                R.drawable.ic_nav_my_trips_24));
        //My documents
        navItems.add(new NavItem(R.string.nav_my_docs, mContext.getString(R.string.nav_my_docs),
                R.drawable.ic_note_black_24dp));
        navItems.add(new NavItem(R.string.emergencycontact,mContext.getString(R.string.emergencycontact),
                R.drawable.edit_icon));


        //Refer a friend
        navItems.add(new NavItem(R.string.nav_refer_friend, mContext.getString(R.string.nav_refer_friend),
                R.drawable.ic_nav_refer_24));

        //Add money
        navItems.add(new NavItem(R.string.addmoney,mContext.getString(R.string.addmoney),
                R.drawable.ic_cash));

        //Settings
        navItems.add(new NavItem(R.string.nav_account_settings, mContext.getString(R.string.nav_account_settings),
                R.drawable.ic_nav_logout_24));
        navItems.add(new NavItem(R.string.terms_and_conditions,mContext.getString(R.string.terms_and_conditions),
                R.drawable.ic_note_black_24dp));
    }

    //Constructor to initialize context and ArrayList
    public NavigationAdapter(Context context, NavigationItemClickListener clickListener) {
        // The context and the list must be assigned before initializeDrawerItems, which resolves
        // titles through mContext and appends to navItems.
        this.mContext = context;
        this.navItems = new ArrayList<>();
        this.clickListener = clickListener;
        initializeDrawerItems();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the row's layout params.
        View view = inflater.inflate(R.layout.row_navigation_drawer_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position runs from 0 to getItemCount()-1, so it indexes navItems directly.
        NavItem navItem = navItems.get(position);
        holder.setData(navItem);
    }

    @Override
    public int getItemCount() {
        // Nine entries, as filled by the constructor.
        return navItems.size();
    }

    /**
     * An inner, non-static class, so the click handler can read the adapter's navItems and
     * clickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvNavTitle;
        ConstraintLayout clNavRow;
        public ViewHolder(View cView) {
            super(cView);
            tvNavTitle = (TextView)cView.findViewById(R.id.tvNavTitle);
            clNavRow = (ConstraintLayout)cView.findViewById(R.id.clNavRow);

            //Set Font For Title
            tvNavTitle.setTypeface(MyApplication.openSansRegular);

            // The listener is set once per holder, not on each bind. It reads the position at
            // click time, so a recycled holder reports the entry it currently shows.
            clNavRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Get the navigation item corresponding to the clicked row item
                    NavItem navItem = navItems.get(getAdapterPosition());

                    //Notify the clickListener about the drawer item clicked action
                    clickListener.onNavItemClick(navItem.getId());
                }
            });
        }

        public void setData(NavItem navItem) {
            tvNavTitle.setText(navItem.getTitle());
        }
    }

}
