/*
 * Holds one emergency contact's display name, phone number and always-share flag.
 */
package com.elsarix.lamjingbacab.views.AddEmeContact;

public class ContactItems {
    public String name,number;
    public Boolean status;
    public ContactItems(String name , String number , Boolean status){
        this.name = name;
        this.number = number;
        this.status = status;
    }

}
