package com.elsarix.lamjingbacab.views.NavigationDrawer;

/**
 * One drawer row: its id (the title's string resource), title and icon.
 */
public class NavItem {
    private int id;
    private String title;
    private int icon;

    /**
     * Values are stored as given, with no checks: title may be null and icon zero.
     */
    public NavItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
