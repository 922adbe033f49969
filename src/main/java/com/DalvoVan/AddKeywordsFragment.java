/*
 * Lets the user type a list of keywords, one EditText row per keyword, in a LinearLayout that is
 * rebuilt from the keywords list on every resume. Each row is tagged with its index plus 1000000,
 * and updateKeywords turns that tag back into a list index to store or append the row's text.
 * Pressing the keyboard action stores the row and adds a new focused empty row. The save menu item
 * stores the focused row and hands the list to the host activity. Across recreation, the list and
 * the focused row's tag travel through the saved-instance bundle.
 */
package com.DalvoVan;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class AddKeywordsFragment extends Fragment {
    ArrayList<String> keywords = new ArrayList<String>();
    /**
     * Index of the row to focus after a rebuild; -1 means none, and then showKeywordList appends
     * an empty focused row instead.
     */
    Integer activeInputPosition = -1;
    LinearLayout keywords_list;
    /* active input holds a reference to the currently active
     * edit text box, its  purpose is to serialize the edit
     * text boxes' content and position in the fragment state.
     */
    EditText activeInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host does not implement the callback, so the save action
            // can call it later without a check.
            onDoneClickListener = (OnAddKeywordsDoneClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddKeywordsOnDoneClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_keywords, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_add_keywords);

        if (savedInstanceState != null) {
            // Restores the list written by onSaveInstanceState; the tag is present only for a
            // non-empty focused row, so an empty one leaves the position at -1.
            keywords = savedInstanceState.getStringArrayList("keywords");

            String activeInputTag = savedInstanceState.getString("activeInputTag");
            if (activeInputTag != null) {
                // Example: tag 1000002 gives position 2, the third row.
                this.activeInputPosition = Integer.parseInt(activeInputTag) - 1000000;
            }
        }

        keywords_list = (LinearLayout) getView().findViewById(R.id.add_keywords_list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.add_keywords, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.add_keywords_save) {
            // Typed text reaches keywords only through updateKeywords, so the focused row is
            // flushed before the list is sent.
            if (activeInput != null)
                updateKeywords(activeInput);

            // The listener gets ArrayList.toString() output, e.g. [seo, ranking], not separate
            // strings.
            onDoneClickListener.onAddKeywordsDoneClick(keywords.toString());
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeywordList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //in case of orientation change the text input get's update from the edit text box
        if (activeInput != null) {
            updateKeywords(activeInput);
            // Only a non-empty focused row is remembered, as an empty one was not stored in
            // keywords and has no index to refocus.
            if (!activeInput.getText().toString().equals(""))
                savedInstanceState.putString("activeInputTag", activeInput.getTag().toString());
        }
        savedInstanceState.putStringArrayList("keywords", keywords);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void showKeywordList() {
        keywords_list.removeAllViews();
        for (int i = 0; i < keywords.size(); i++) {
            String keyword = keywords.get(i);
            addKeywordRow(keyword, i == activeInputPosition);
        }

        // if no row can be reactivated/ focused add a new one
        if (activeInputPosition == -1)
            addKeywordRow("", true);
    }

    private void addKeywordRow(String s, Boolean focus) {
        View row = getActivity().getLayoutInflater().inflate(R.layout.add_keywords_row, null);
        EditText rowInput = (EditText) row.findViewById(R.id.add_keywords_row_text);
        // Tag is the count of rows already added plus 1000000, so tags match list indices while
        // rows are added in list order, as showKeywordList does.
        rowInput.setTag(keywords_list.getChildCount() + 1000000);

        keywords_list.addView(row);
        rowInput.setText(s);
        if (keywords.size() > 0)
            rowInput.setHint(""); // remove the hint txt from after the first keyword is added
        rowInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                updateKeywords((EditText) view);
                addKeywordRow("", true);
                // Returning false leaves the event unconsumed, so the default editor action still
                // runs.
                return false;
            }
        });

        rowInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Set on losing focus as well as gaining it, so it may point at a row that has
                // just lost focus.
                activeInput = (EditText) v;
            }
        });

        if (focus)
            rowInput.requestFocus();
    }

    private void updateKeywords(EditText rowInput) {
        int position = Integer.parseInt(rowInput.getTag().toString()) - 1000000;
        String value = rowInput.getText().toString();
        // Empty text is ignored, so an emptied row keeps its earlier keyword in the list. An index
        // at or past the end appends, e.g. the new row at index 2 of a two-item list.
        if (!value.equals("")) {
            if (position < keywords.size())
                keywords.set(position, value);
            else
                keywords.add(value);
        }
    }

    OnAddKeywordsDoneClickListener onDoneClickListener;
    public interface OnAddKeywordsDoneClickListener {
        public void onAddKeywordsDoneClick(String keywordlist);
    }
}
