/*
 * Callback for drawer row clicks, given the item's string resource id.
 */
package com.elsarix.lamjingbacab.views.NavigationDrawer;

public interface NavigationItemClickListener {
    void onNavItemClick(int itemId);
}
