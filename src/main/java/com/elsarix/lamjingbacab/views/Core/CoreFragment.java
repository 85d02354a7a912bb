package com.elsarix.lamjingbacab.views.Core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elsarix.lamjingbacab.other.PreferenceManager;

/**
 * Base of the fragments: preferences ready from onAttach, before the view is created.
 */
public class CoreFragment extends Fragment {
    protected PreferenceManager preferenceManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // It is created in onAttach, so subclasses can use it in onCreate and onCreateView.
        preferenceManager = new PreferenceManager(context);
    }
}
