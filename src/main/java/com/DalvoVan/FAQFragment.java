/*
 * Inflates the FAQ layout and sets the activity title to "FAQs" on every resume.
 */
package com.DalvoVan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows the FAQ text of the layout.
 */
public class FAQFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume so the title is right again whenever this fragment comes back to the
        // front.
        getActivity().setTitle("FAQs");
    }
}
