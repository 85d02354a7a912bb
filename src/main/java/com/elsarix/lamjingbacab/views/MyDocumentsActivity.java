/*
 * Wires the recycler view to a list of documents, then posts the user's app key and id to fetch
 * that list. Each object in the reply's "data" array becomes a MyDocDataSet of name, path and id,
 * appended to the list the adapter was given. The adapter is then told to redraw. A false "status"
 * or a network error shows an alert, and the list stays empty.
 */
package com.elsarix.lamjingbacab.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.adapters.MyDocRecyclerViewAdapter;
import com.elsarix.lamjingbacab.dataholders.MyDocDataSet;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the passenger's uploaded documents. The upload screen comes back by opening this screen
 * anew, so this one finishes when it opens it and the list is loaded fresh each time.
 */
public class MyDocumentsActivity extends CoreActivity {

    /**
     * The same list object is handed to the adapter, so adding to it here and then calling
     * notifyDataSetChanged is enough to show the new rows.
     */
    private List<MyDocDataSet> documents = new ArrayList<>();
    private MyDocRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_documents);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Documents");
        Utilities.setCustomTitleFont(this, toolbar);

        initViews();
        // initViews has to run first, because the reply handler uses the adapter it creates.
        _getDocuments();
    }

    @Override
    protected void initViews() {
        super.initViews();
        RecyclerView recyclerView = findViewById(R.id.documentsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyDocRecyclerViewAdapter(documents);
        recyclerView.setAdapter(adapter);

        Button uploadDocumentButton = findViewById(R.id.uploadDocumentButton);
        uploadDocumentButton.setTypeface(MyApplication.openSansLight);
        uploadDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyDocumentsActivity.this, UploadDocumentActivity.class));
                finish();
            }
        });
    }

    private void _getDocuments() {
        Map<String, String> params = new HashMap<>();
        // The fetch runs once per creation of this screen; the list is not refreshed later.
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/getDocuments", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) throws JSONException {
                        hideProgressD();
                        if (response.getBoolean("status")) {
                            JSONArray data = response.getJSONArray("data");
                            // Entries are appended in the server's order, and an empty array
                            // leaves the list empty with no message.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject document = data.getJSONObject(i);
                                // Each entry needs the "name", "path" and "id" keys. A missing key
                                // throws a JSONException that ends the loop, so later entries and
                                // the redraw are skipped.
                                documents.add(new MyDocDataSet(document.getString("name"),
                                        document.getString("path"), document.getString("id")));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // The error handler is reused, so a false status shows the server's
                            // message the same way a network error does.
                            onVolleyError(response.getString("message"));
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        hideProgressD();
                        CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
