/*
 * Shows a list of keywords, each with a checkbox, and lets the user delete the checked ones from
 * the action bar menu after confirming in a dialog. The keyword list comes in through setKeywords,
 * which works both before and after the view exists. onActivityCreated attaches the adapter to the
 * list view. A checkbox change writes the selected flag back onto its Keyword, and the delete
 * action later reads that flag.
 */
package com.DalvoVan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.DalvoVan.Models.Keyword;

import java.util.ArrayList;

public class EditKeywordsFragment extends Fragment {
    /**
     * This is the adapter's backing list once onActivityCreated runs, because ArrayAdapter keeps
     * and edits the list it is given. setKeywords replaces this field only before that point.
     */
    ArrayList<Keyword> keywords = new ArrayList<Keyword>();
    KeywordsListAdapter keywordsListAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_keywords, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setRetainInstance=True means that the fragment won't be destroyed when it's orientation
        //changes - which makes for smoother orientation transitions
        setRetainInstance(true);
        // Without this call onCreateOptionsMenu is never invoked, and the delete item never
        // appears.
        setHasOptionsMenu(true);
        //Setting the back button/title in ActionBar
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast
        // fails or actionBar is null.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_edit_keywords);

        // The adapter wraps the keywords field itself, so a list passed to setKeywords earlier is
        // what gets shown.
        keywordsListAdapter = new KeywordsListAdapter(this.getContext(),keywords);
        ((ListView) getView().findViewById(R.id.edit_keywords_container)).setAdapter(keywordsListAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.edit_keywords, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item is handled here, and it returns true; any other item returns false
        // and is left to other handlers.
        if(item.getItemId() == R.id.menu_keywords_delete){

            // The scan stops at the first checked keyword. With none checked, a dismissible notice
            // is shown instead of the confirmation.
            boolean selectionMade = false;
            for(int i = 0; i < keywordsListAdapter.getCount(); i++){
                if(keywordsListAdapter.getItem(i).selected){
                    selectionMade = true;
                    break;
                }
            }
            if(selectionMade){
                new AlertDialog.Builder(this.getContext())
                .setTitle(R.string.remove_keywords_confirmation_title)
                .setMessage(R.string.remove_keywords_confirmation_text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for(int i = 0; i < keywordsListAdapter.getCount(); i++){
                            if(keywordsListAdapter.getItem(i).selected){
                                keywordsListAdapter.remove(keywordsListAdapter.getItem(i));
                                // Removing an item shifts later items down one place, so i steps
                                // back to recheck the same index. For a and b checked and c not:
                                // i=0 removes a, the loop returns to 0 and removes b, then c at 0
                                // is kept and the loop ends at i=1.
                                i--;
                            }
                        }
                        keywordsListAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling leaves every selected flag as it was, so the same keywords
                        // stay checked.
                        dialog.cancel();
                    }
                }).show();
            } else {
                new AlertDialog.Builder(this.getContext())
                .setMessage(R.string.remove_keywords_none_selected)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Before onActivityCreated the list is only stored. After it, the adapter's contents are
     * replaced item by item, from a copy, since the list given may be the one behind the adapter.
     */
    public void setKeywords(ArrayList<Keyword> keywords) {
        if(keywordsListAdapter != null){
            keywords = new ArrayList<>(keywords);
            keywordsListAdapter.clear();
            for(Keyword keyword: keywords){
                keywordsListAdapter.add(keyword);
            }
        } else {
            this.keywords = keywords;
        }
    }

    private class KeywordsListAdapter extends ArrayAdapter<Keyword> {
        public KeywordsListAdapter(Context context,  ArrayList<Keyword> keywords) {
            // Resource 0 is never used to inflate rows, because getView is overridden and inflates
            // edit_keywords_row itself.
            super(context, 0, keywords);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.edit_keywords_row, parent, false);
            }
            // Get the data item for this position
            final Keyword keyword = getItem(position);

            // Lookup view for data population
            TextView keywordText = (TextView) convertView.findViewById(R.id.url_details_keywords_keyword);
            keywordText.setText(getItem(position).keyword);

            CheckBox keywordCheckBox = (CheckBox) convertView.findViewById(R.id.edit_keywords_row_checkbox);
            // The tag is set before setChecked. On a reused row, setChecked can fire the listener
            // attached for the earlier item, and that listener reads this tag, so it acts on the
            // current item.
            keywordCheckBox.setTag(position);
            keywordCheckBox.setChecked(keyword.selected);
            keywordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The position is read back from the tag, so the keyword found matches the
                    // row's current item even after the row view has been recycled.
                    Keyword keyword = keywordsListAdapter.getItem(Integer.parseInt(compoundButton.getTag().toString()));
                    // The flag lives on the Keyword rather than on the view, so it survives
                    // scrolling, and it is what the delete action checks.
                    keyword.selected = isChecked;
                    keywordsListAdapter.notifyDataSetChanged();
                    Log.v("SRPmojo", keyword.keyword + (isChecked ? "checked" : "unchecked"));
                }
            });

            // Every row's se1 label gets the same white text on the se_google colour, and its tag
            // holds the position just like the checkbox's.
            TextView se1 = (TextView) convertView.findViewById(R.id.edit_keywords_row_se1);
            se1.setTag(position);
            se1.setTextColor(Color.WHITE);
            se1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.se_google));

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
