/*
 * Shows the saved emergency contacts in a list and lets the user add more from the device address
 * book. On creation the list is built from the contacts array held by preferenceManager. The add
 * button opens the system contact picker, and each phone row of the picked contact is read through
 * the content resolver and stored via preferenceManager.addItem, after which the list is rebuilt
 * from storage. The preference store is the shared state: the adapter's switches write to it too,
 * and the displayed list is always a fresh read of it.
 */
package com.elsarix.lamjingbacab.views.AddEmeContact;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEmergencyContactActivity extends CoreActivity implements View.OnClickListener {

    Button addcontactsBT;
    RecyclerView recyclerView;
    ContactListAdapter contactListAdapter;
    /**
     * Ties the picker launched in addContacts to the result handled in onActivityResult; results
     * with any other request code are ignored there.
     */
    private final int REQUEST_CODE = 99;
    ArrayList<JSONObject> contacts;
    private JSONArray contactArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_emergency_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Emergency Contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contacts = new ArrayList<>();
        addcontactsBT = (Button) findViewById(R.id.bt_addemecontacts);
        recyclerView =  findViewById(R.id.rv_emeContacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addcontactsBT.setOnClickListener(this);
        // Runs only after the RecyclerView has its layout manager, so the adapter set inside
        // getContacts can lay out rows at once.
        getContacts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void addContacts() {
        // ACTION_PICK on the contacts table returns the chosen contact's URI in the result intent,
        // not a phone number; the numbers are looked up in onActivityResult.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(pickContactIntent, REQUEST_CODE);
    }

    /**
     * Builds a new adapter on every call instead of appending to the old one, so calling it again
     * after storing a contact shows the stored list afresh. Each element needs "name", "number"
     * and "status"; an element missing any of them is logged and skipped while the rest still
     * load. The adapter is attached inside the loop, so with an empty stored array no adapter is
     * set at all.
     */
    private void getContacts() {
        contactListAdapter = new ContactListAdapter(context);
        JSONArray contactArray = new JSONArray();
        contactArray = preferenceManager.getContacts();
        Constants.makeLog("Contact List"+preferenceManager.getContacts());

        for (int i = 0; i < contactArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = contactArray.getJSONObject(i);
                contactListAdapter.addItem(new ContactItems(jsonObject.getString("name"), jsonObject.getString("number"), jsonObject.getBoolean("status")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            recyclerView.setAdapter(contactListAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        addContacts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                // Only the first row of the picked contact's URI is read; an empty cursor goes
                // straight to closing it.
                if (c.moveToFirst()) {

                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                    String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER is read as text; "1" means the contact has at least one
                    // number, and any other value, such as "0", leads to the toast.
                    int num = Integer.valueOf(hasNumber);
                    if (num == 1) {
                        String number = "";
                        // Selects every phone row whose CONTACT_ID matches the picked contact, so
                        // a contact with two numbers yields two stored entries, each with status
                        // true.
                        Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        while (numbers.moveToNext()) {
                            JSONObject object = new JSONObject();
                            String name = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                            // Removes spaces only, e.g. "98765 43210" becomes "9876543210"; dashes
                            // and brackets are kept.
                            number = number.replace(" ", "");
                            Log.w("fdndicncucncjlsl",number);
                            preferenceManager.addItem(new ContactItems(name,number,true));
                            // Rebuilds the list after each stored number, so it reflects storage
                            // as each row is added.
                            getContacts();
                        }
                        numbers.close();
                    } else {
                        Toast.makeText(context, "Please select a valid contact.", Toast.LENGTH_SHORT).show();
                    }
                }
                c.close();
            }
        }
    }
}
