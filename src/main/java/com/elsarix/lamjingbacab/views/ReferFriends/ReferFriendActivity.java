/*
 * Shows the signed-in passenger's stored referral code and offers two actions on it: sharing it
 * through the system share chooser together with a store link built from the app's package name,
 * or copying it to the clipboard. onCreate sets up the toolbar and then calls initViews, which
 * looks up the text views, applies fonts and fills in the code from preferenceManager. The two
 * click handlers read the code from preferenceManager again rather than from the text view.
 */
package com.elsarix.lamjingbacab.views.ReferFriends;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

public class ReferFriendActivity extends CoreActivity {

    TextView referFriendTitleTv, referFriendDescriptionTv, referralCodeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_friend);

        // Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.refer_friend_title);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran on the
        // line before; the up arrow it enables is handled by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this,  mToolbar);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        referralCodeTv = (TextView) findViewById(R.id.refrelCodeTv);
        referFriendTitleTv = (TextView) findViewById(R.id.referFriendTitleTv);
        referFriendDescriptionTv = (TextView) findViewById(R.id.referFriendDescription);
        Utilities.setFonts(MyApplication.openSansLight, referFriendDescriptionTv);
        Utilities.setFonts(MyApplication.openSansBold, referFriendTitleTv, referralCodeTv);
        // The code shown on screen is read once, at view setup; it is not refreshed if the stored
        // value changes while the screen is open.
        referralCodeTv.setText(preferenceManager.getReferrelCode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one plain-text message: the formatted share string with the app name as its argument,
     * a space, the referral code, a period, and then the store listing URL for this package. For
     * package p the message ends in "details?id=p". The chooser title also carries the code.
     */
    public void onClickReferFriendBtn(View v) {
        String appPackageName = getPackageName();
        String appName = getString(R.string.app_name);
        String shareSub = getString(R.string.refer_share_text, appName)+" "+preferenceManager.getReferrelCode()+"." +
                " https://play.google.com/store/apps/details?id="+appPackageName;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareSub);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share your referral code, "+preferenceManager.getReferrelCode()));
    }

    /**
     * Copies the value from preferenceManager under the clip label "Referral Code", then confirms
     * with a short toast.
     */
    public void onClickReferCode(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData =
                ClipData.newPlainText("Referral Code", preferenceManager.getReferrelCode());
        // setting text into clipboard
        clipboard.setPrimaryClip(clipData);

        Toast.makeText(context, getString(R.string.refer_code_copied_to_clipborad), Toast.LENGTH_SHORT).show();

    }

}
