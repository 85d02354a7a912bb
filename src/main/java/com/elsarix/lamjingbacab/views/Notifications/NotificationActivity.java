/*
 * Shows the stored push messages in a vertical list, with a text that appears whenever the list is
 * empty. onCreate sets up the layout and toolbar and then calls initViews, which builds the
 * adapter over a CabDatabase and attaches it to the RecyclerView. The adapter and this activity
 * share one piece of state, the adapter's item count: an observer on the adapter rechecks that
 * count after each full redraw, so the empty text follows deletes made from inside the list.
 */
package com.elsarix.lamjingbacab.views.Notifications;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

/**
 * Lists the stored push messages; the adapter deletes them, and the empty text shows once none
 * are left.
 */
public class NotificationActivity extends CoreActivity {

    private NotificationAdapter adapter;
    private TextView noNotificationsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just above is what makes getSupportActionBar non-null here; the up
        // arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notifications");
        Utilities.setCustomTitleFont(this, toolbar);

        // initViews must run after setContentView, because it looks up the text view and the list
        // in that layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        noNotificationsTextView = findViewById(R.id.noNotificationsTextView);
        noNotificationsTextView.setTypeface(MyApplication.openSansLight);

        RecyclerView recyclerView = findViewById(R.id.notificationRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
        adapter = new NotificationAdapter(this, new CabDatabase(this));
        // The adapter redraws the whole list after a delete, which lands here.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showEmptyText();
            }
        });
        recyclerView.setAdapter(adapter);
        // The observer only reacts to later changes, so the first empty check has to be made here.
        showEmptyText();
    }

    private void showEmptyText() {
        noNotificationsTextView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
