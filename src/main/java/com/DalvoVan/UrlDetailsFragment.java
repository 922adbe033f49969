/*
 * Shows and edits one URL record: its address, country and keyword list. The host activity
 * supplies the record through the public u field and must implement the four listener interfaces.
 * The fragment only copies form values into u and then calls back, leaving saving, deleting and
 * keyword editing to the host. The instance is retained across configuration changes, so u and its
 * edits survive, and onResume refills the form from u through updateScreenData.
 */
package com.DalvoVan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.DalvoVan.Controls.CountrySelect;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Country;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.URL;
import com.DalvoVan.R;

public class UrlDetailsFragment extends Fragment{
    /**
     * Record being edited. It may be set by the host before onCreate; otherwise a blank one is
     * made there.
     */
    public URL u;
    DalvoVanDatabase db;

    EditText url_field;
    LinearLayout keyword_list;
    CountrySelect countrySelect;

    Boolean isEditMode;

    //LISTENERS
    OnUrlDetailsSaveListener onUrlDetailsSaveListener;
    OnUrlDetailsDeleteListener onUrlDetailsDeleteListener;
    OnUrlDetailsAddBttnClickedListener onUrlDetailsAddBttnClickedListener;
    OnUrlDetailsEditBttnClickedListener onUrlDetailsEditBttnClickedListener;

    /**
     * Each cast is checked in turn, so the message names the first interface the host lacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onUrlDetailsSaveListener = (OnUrlDetailsSaveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUrlDetailsSaveListener");
        }
        try {
            onUrlDetailsDeleteListener = (OnUrlDetailsDeleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUrlDetailsDeleteListener");
        }
        try {
            onUrlDetailsAddBttnClickedListener = (OnUrlDetailsAddBttnClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUrlDetailsAddBttnClickedListener");
        }
        try {
            onUrlDetailsEditBttnClickedListener = (OnUrlDetailsEditBttnClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUrlDetailsEditBttnClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DalvoVanDatabase(getActivity().getApplicationContext());

        // Keeps a record already handed in by the host, or one kept by the retained instance.
        if(u==null)u = new URL();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_url_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps u across rotation instead of building a fresh fragment with
        // a blank record.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        keyword_list = (LinearLayout) getView().findViewById(R.id.url_details_keywords);
        countrySelect = (CountrySelect) getView().findViewById(R.id.url_details_country);
        url_field = (EditText) getView().findViewById(R.id.url_details_url);

        getView().findViewById(R.id.url_details_keywords_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlDetailsAddBttnClickedListener.onAddKeywordsBttnClicked();
            }
        });

        getView().findViewById(R.id.url_details_keywords_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlDetailsEditBttnClickedListener.onEditKeywordsBttnClicked();
            }
        });

        // focus_catcher is shown only when the record already has keywords.
        if(u.keywords.size()>0)getView().findViewById(R.id.focus_catcher).setVisibility(View.VISIBLE);

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu before inflating this fragment's own.
        menu.clear();
        inflater.inflate(R.menu.url_details, menu);

        // Delete is hidden while the record's id is -1.
        if (u.id == -1) menu.findItem(R.id.menu_url_delete).setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_url_save:
                save();
                return true;
            case R.id.menu_url_delete:
                onUrlDetailsDeleteListener.onUrlDelete();
                return true;
            default:
                // Other items return false, so the host or other fragments may handle them.
                return false;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateScreenData();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the form into u rather than into outState; with the retained instance, u carries the
     * edits across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        String url = url_field.getText().toString();
        Country c = (Country) countrySelect.getSelectedItem();

        u.url = url;
        u.country = c.code;
        u.is_expanded = true;

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the url and country code into u and marks it expanded, then tells the host to persist
     * it. Nothing is written to the database here.
     */
    private void save() {
        String url = url_field.getText().toString();
        Country c = (Country) countrySelect.getSelectedItem();

        u.url = url;
        u.country = c.code;
        u.is_expanded = true;

        onUrlDetailsSaveListener.onUrlDetailsSave();
    }

    /** updates screen with URL data **/
    public void updateScreenData() {
        Country c = (Country) countrySelect.getSelectedItem();

        // Only an empty field is filled, so text typed before a resume is not overwritten.
        if(url_field.getText().toString().equals(""))
            url_field.setText(u.url);

        // The country is set from u only while the spinner still shows the * entry, so a choice
        // the user made is kept.
        if(c.code.equals("*") && !u.country.equals("*"))
            countrySelect.selectCountry(u.country);

        // Rows are rebuilt from scratch on each call, so repeated onResume does not add
        // duplicates, and the rows of removed keywords go.
        keyword_list.removeAllViews();

        if(u.keywords.size()==0)
            return;

        int cnt=0;
        for(Keyword k: u.keywords) {
            @SuppressLint("InflateParams") LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.url_details_keyword_row, null);
            // Row id is the keyword id times 100000, so id 3 gives 300000; a keyword with id -1
            // gets 0.
            row.setId((k.id!=-1?k.id:0) * 100000);

            TextView keywordText = (TextView) row.findViewById(R.id.url_details_keywords_keyword);

            keywordText.setText(k.keyword);

            RelativeLayout seMarkers = (RelativeLayout) row.findViewById(R.id.url_details_keyword_row);

            //view search engine colors if can
            for (int i = 0; i < 1; i++) {
                TextView ch = (TextView) seMarkers.getChildAt(i);

                if (ch.getTag().toString().equals("G")) {
                    ch.setBackgroundColor(getResources().getColor(R.color.se_google));
                    ch.setTextColor(Color.WHITE);
                }

            }

            cnt++;

            // cnt counts the rows added so far, so with three keywords the third row hides its
            // underline.
            if(cnt==u.keywords.size())
                row.findViewById(R.id.keyword_underline).setVisibility(View.INVISIBLE);

            keyword_list.addView(row);

        }
    }

    /** target activity needs to implement this to save URL details **/
    public interface OnUrlDetailsSaveListener {
        /**
         * Called after save() has copied the form values into u.
         */
        void onUrlDetailsSave();
    }

    /** target activity needs to implement this to delete URL **/
    public interface OnUrlDetailsDeleteListener {
        /**
         * Called from the delete menu item; u is not updated first.
         */
        void onUrlDelete();
    }

    /****** Callbacks for keyword add / edit button clicks *****/
    public interface OnUrlDetailsAddBttnClickedListener {
        /**
         * Called from the add button below the keyword list.
         */
        void onAddKeywordsBttnClicked();
    }
    public interface OnUrlDetailsEditBttnClickedListener {
        void onEditKeywordsBttnClicked();
    }


}
