package com.elsarix.lamjingbacab.views.Core;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.PreferenceManager;

/**
 * Base of the screens: context and preferences ready in onCreate, and the loading overlay, which
 * is laid over the whole content of the screen the first time it is shown.
 */
public class CoreActivity extends AppCompatActivity {
    protected Context context;
    protected PreferenceManager preferenceManager;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        preferenceManager = new PreferenceManager(this);
    }

    /**
     * Screens look up their views here after setContentView; the base has none of its own.
     */
    protected void initViews() {
    }

    /**
     * The overlay is added over the whole content the first time only, and later calls reuse the
     * same dialog, so repeated calls never stack overlays. It should be called after
     * setContentView so that it lies above the screen's own views.
     */
    public void showProgressD() {
        if (progressDialog == null) {
            CoordinatorLayout overlay = new CoordinatorLayout(this);
            addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressDialog = new CustomProgressDialog(this, overlay);
        }
        progressDialog.show();
    }

    public void hideProgressD() {
        // Hiding before the first show does nothing, because no overlay exists yet.
        if (progressDialog != null)
            progressDialog.hide();
    }

    public boolean isShowingProgerss() {
        // This is false when the overlay was never created.
        return progressDialog != null && progressDialog.isShowing();
    }
}
