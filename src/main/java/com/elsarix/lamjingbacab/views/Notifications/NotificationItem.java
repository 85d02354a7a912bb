/*
 * Holds one notification's timestamp text, content and new flag. The three-argument constructor
 * leaves id at 0; the four-argument one carries the database id used for deletion.
 */
package com.elsarix.lamjingbacab.views.Notifications;

public class NotificationItem {
    public String date_time;
    public String content;
    public int id;
    public boolean isNew;

    public NotificationItem(String date_time, String content, boolean isNew){
        this.date_time = date_time;
        this.content = content;
        this.isNew = isNew;
    }

    public NotificationItem(int id, String date_time, String content, boolean isNew){
        this.id = id;
        this.date_time = date_time;
        this.content = content;
        this.isNew = isNew;

    }

}
