/*
 * Drives the navigation drawer's header and list: it shows the stored user's name, email and
 * photo, fetches the wallet balance from the server, and offers an SOS button that phones a stored
 * number. onCreateView builds the views and starts a balance request. initializeDrawer must be
 * called after it, because it sets the adapter on the list created there and wires the drawer
 * toggle. Each time the drawer opens, the profile is reloaded from preferences. The refresh button
 * asks for the balance again, and a progress view replaces the button until the shared listener
 * answers.
 */
package com.elsarix.lamjingbacab.views.NavigationDrawer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreFragment;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationFragment extends CoreFragment {

    private ImageView profilePhoto,navRefreshButton;
    private TextView usernameTextView,userEmailTextViewNav,walletTitle,wallet;
    private RecyclerView navItemList;
    private NavigationItemClickListener navigationItemClickListener;
    private ConstraintLayout sosBT;
    private View navDrawerProgress;


    /**
     * Needs onCreateView to have run, since navItemList is only assigned there; the listener goes
     * straight to a new NavigationAdapter.
     */
    public void initializeDrawer(DrawerLayout drawerLayout, Toolbar toolbar, NavigationItemClickListener clickListener){
        // The toggle ties the toolbar's drawer icon to drawerLayout. Once it is added as a drawer
        // listener below it also receives open events, and syncState sets the icon to match the
        // drawer's current state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View cView) {
                super.onDrawerOpened(cView);
                // Profile data may change while the drawer is closed, so every opening reloads it
                // from preferences.
                _updateUi();
            }

            //Called when the drawer motion changes from its initial closed or open state to any intermediate state due to user interaction
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        //Set the actionbar toggle interface for this drawer layout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        //Synchronize the state
        actionBarDrawerToggle.syncState();

        //Initialize the recycler view with adapter
        navItemList.setAdapter(new NavigationAdapter(getActivity(),clickListener));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cView = inflater.inflate(R.layout.fragment_navigation,container,false);

        //Set the adapter for the navigation drawer items
        navItemList = (RecyclerView)cView.findViewById(R.id.rvNavigation);
        // A vertical list; the adapter is only attached later, by initializeDrawer.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        navItemList.setLayoutManager(linearLayoutManager);
        navItemList.setItemAnimator(new DefaultItemAnimator());


        //SOS call button
        sosBT = cView.findViewById(R.id.sosBT);
        TextView sosTV = cView.findViewById(R.id.sosTV);
        sosTV.setTypeface(MyApplication.openSansRegular);

        //add onclick listener on button sos
        sosBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(Intent.ACTION_CALL);
                // preferenceManager is an inherited field. The intent is built before the
                // permission check but is only started once that check passes.
                intent.setData(Uri.parse("tel:"+preferenceManager.getSosNumber()));
                // ACTION_CALL dials without asking the user, so it needs CALL_PHONE; if that is
                // not granted it is asked for, and the call is placed once it is granted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the only request this fragment makes; the result handler
                    // re-clicks the button rather than checking the code.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    // Returns without calling; the call is retried from
                    // onRequestPermissionsResult.
                    return;
                }
                getContext().startActivity(intent);
            }
        });

        //Initialize the UI views
        usernameTextView = (TextView)cView.findViewById(R.id.usernameTextViewNav);
        userEmailTextViewNav = (TextView)cView.findViewById(R.id.userEmailTextViewNav);
        walletTitle = (TextView) cView.findViewById(R.id.wallet_title_text_view);
        navRefreshButton = (ImageView) cView.findViewById(R.id.refreshButton);
        wallet = (TextView) cView.findViewById(R.id.wallet_text_view);
        navDrawerProgress = cView.findViewById(R.id.drawerProgress);
        profilePhoto = (ImageView) cView.findViewById(R.id.imageViewProfilePhotoNav);

        //Set the Fonts
        usernameTextView.setTypeface(MyApplication.openSansRegular);
        userEmailTextViewNav.setTypeface(MyApplication.openSansLight);
        wallet.setTypeface(MyApplication.openSansBold);
        walletTitle.setTypeface(MyApplication.openSansRegular);

        //Now load the profile photo via Picasso and set the user details via the shared preference manager methods
        Picasso.with(getActivity()).load("https://cabservice.example/backoffice/public_html/images/faces/passenger/"+ preferenceManager.getUserProfileImage()).transform(new CircleTransform()).error(R.drawable.ic_avatar_rounded).into(profilePhoto);
        usernameTextView.setText(preferenceManager.getUserName());
        userEmailTextViewNav.setText(preferenceManager.getUserMail());
        	
        // The first fetch runs without hiding the refresh button. The listener sets the button and
        // progress visibility either way, so the end state matches a manual refresh.
        _getWalletBalance();
        	
        navRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the button for the progress view so it can't be tapped again until the
                // listener restores it, on success or on error.
                navRefreshButton.setVisibility(View.GONE);
                navDrawerProgress.setVisibility(View.VISIBLE);
                _getWalletBalance();
            }
        });
        return cView;
    }

    private void _updateUi(){
        // A fresh PreferenceManager replaces the inherited one, so later calls such as
        // _getWalletBalance also use it.
        preferenceManager = new PreferenceManager(getContext());
        //Now load the profile photo via Picasso and set the user details via the shared preference manager methods
        Picasso.with(getActivity()).load("https://cabservice.example/backoffice/public_html/images/faces/passenger/"+ preferenceManager.getUserProfileImage()).transform(new CircleTransform()).error(R.drawable.ic_avatar_rounded).into(profilePhoto);
        usernameTextView.setText(preferenceManager.getUserName());
        userEmailTextViewNav.setText(preferenceManager.getUserMail());
    }

    /**
     * Posts the stored app key and user id; the answer is delivered to walletUpdateListener rather
     * than returned here.
     */
    private void _getWalletBalance(){
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        VolleyRequest volleyRequest = new VolleyRequest(getContext(), "https://cabservice.example/backoffice/android/Passenger/showbalance", params);
        volleyRequest.POST(walletUpdateListener);
    }

    /**
     * Shared by the first load and by refresh. Whichever callback runs restores the refresh button
     * and hides the progress view, so neither stays stuck in the loading state.
     */
    private CustomVolleyListener walletUpdateListener = new CustomVolleyListener() {
        @Override
        public void onCompleteExecution(JSONObject response) {
            navRefreshButton.setVisibility(View.VISIBLE);
            navDrawerProgress.setVisibility(View.GONE);
            try {
                // When status is false, the shown and stored balance are left as they were. A
                // missing status or data key throws JSONException, which is only logged.
                if (response.getBoolean("status")) {
                    String balance = response.getString("data");
                    preferenceManager.setWalletAmount(balance);
                    // Shown as the escaped currency sign, a space and the server's balance text
                    // unchanged.
                    wallet.setText("\u20b9 " + balance);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVolleyError(String title) {
            navRefreshButton.setVisibility(View.VISIBLE);
            navDrawerProgress.setVisibility(View.GONE);
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted; in that case, or on denial,
        // nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-runs the SOS click handler, which now passes the permission check and starts the
            // call.
            sosBT.performClick();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
