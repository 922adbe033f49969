/*
 * Adds a URL record or edits an existing one, together with its keywords. A positive urlID from
 * the intent selects edit mode: AsyncLoad reads the record off the main thread and then attaches
 * UrlDetailsFragment under the tag "url_details". Otherwise, a blank URL with the saved country
 * preference is shown at once. The fragment calls back here to save, delete or open the add or
 * edit keyword screens, which replace the container on the back stack. Saving and deleting both
 * end the activity with a result intent carrying an action ("update" or "delete") and urlID.
 */
package com.DalvoVan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.URL;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UrlDetailsActivity extends AppCompatActivity implements UrlDetailsFragment.OnUrlDetailsSaveListener, UrlDetailsFragment.OnUrlDetailsDeleteListener, UrlDetailsFragment.OnUrlDetailsAddBttnClickedListener, UrlDetailsFragment.OnUrlDetailsEditBttnClickedListener, AddKeywordsFragment.OnAddKeywordsDoneClickListener {
    DalvoVanDatabase db;
    UrlDetailsFragment urlDetailsFragment = new UrlDetailsFragment();
    /**
     * A value of -1 means a new URL. After a new URL is saved, this holds the id returned by
     * addUrl, which finishSave reports.
     */
    public int urlID = -1;
    URL u = new URL();
    /**
     * Values loaded from the database; onUrlDetailsSave compares them with the edited URL to
     * decide whether to offer clearing the ranking history.
     */
    String oldUrl;
    String oldCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_details);

        db = new DalvoVanDatabase(getApplicationContext());

        // Only on first creation. After recreation the fragment manager restores the fragment and
        // onRestoreInstanceState restores the fields, or loads the URL again when the previous
        // instance was recreated before its load attached the fragment.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("urlID"))
                    urlID = extras.getInt("urlID");
            }
            if (urlID > 0) {
                Functions.showToast(getApplicationContext(), "Loading...");

                urlDetailsFragment.isEditMode = true;
                new AsyncLoad().execute();
            } else {
                // A new URL starts with the stored country preference, or "*" when none has been
                // saved.
                u.country = getSharedPreferences("DalvoVan_Preferences", MODE_PRIVATE).getString("country", "*");
                urlDetailsFragment.u = u;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.url_details_container, urlDetailsFragment, "url_details");
                ft.commit();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onSupportNavigateUp() {
        Log.v("SRPmojo", Boolean.toString(getSupportFragmentManager().getBackStackEntryCount() > 1));
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // While an add or edit keywords screen is on the back stack, Up returns to the details
        // screen instead of leaving the activity.
        if (count > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return super.onSupportNavigateUp();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState ) {
        //Save URL details
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        // Saves the edited URL as JSON, with null fields written, and includes only fields marked
        // for exposure.
        outState.putString("url", gson.toJson(u));
        outState.putInt("urlID", urlID);
        outState.putString("old_url", oldUrl);
        outState.putString("old_country", oldCountry);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Gson gson = new GsonBuilder().create();
        urlID = savedInstanceState.getInt("urlID");
        // The saved JSON holds no ids, so u is taken from the retained details fragment below
        // when there is one.
        u = gson.fromJson(savedInstanceState.getString("url"), URL.class);
        oldUrl = savedInstanceState.getString("old_url");
        oldCountry = savedInstanceState.getString("old_country");
        super.onRestoreInstanceState(savedInstanceState);
        // If the fragment is still attached, its object replaces the JSON copy. If no fragment was
        // attached but a URL id was known, the load runs again.
        if (getSupportFragmentManager().findFragmentByTag("url_details") != null) {
            u = getUrlDetailsFragment().u;
        } else if (urlID > 0) {
            urlDetailsFragment.isEditMode = true;
            new AsyncLoad().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActionBar actionBar = getSupportActionBar();
        // A positive urlID means edit mode; after a new URL is added, this would also show the
        // edit title.
        actionBar.setTitle(urlID > 0 ? R.string.title_edit_url : R.string.title_activity_add_url);
    }

    private class AsyncLoad extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and sets u, oldUrl and oldCountry before onPostExecute
            // hands u to the fragment on the main thread.
            loadURL();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            urlDetailsFragment.u = u;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.url_details_container, urlDetailsFragment, "url_details");
            // Allows state loss: a load that ends after the state was saved would throw, and
            // one that ends after a recreation is dropped while the new instance loads again.
            ft.commitAllowingStateLoss();
        }
    }

    private void loadURL() {
        u = db.getURL(urlID, DalvoVanDatabase.LOAD_RANKINGS_NONE);
        oldUrl = u.url; //Used for checking if URL or country has been changed, for asking to remove ranking history
        oldCountry = u.country;
    }

    @Override
    public void onUrlDetailsSave() {
        //Update url variable with UI data
        urlDetailsFragment = getUrlDetailsFragment();
        u = urlDetailsFragment.u;

        //Validate data
        if (u.url.equals("")) {
            Functions.showMessageBox(this, "", getString(R.string.please_enter_url));
            return;
        }
        if (u.keywords.size() == 0) {
            Functions.showMessageBox(this, "", getString(R.string.please_add_keywords));
            return;
        }

        u.is_expanded = true; //Expand URL after adding/saving

        //Save
        if (u.id == -1) {
            urlID = (int)db.addUrl(u);
            finishSave();
        } else {
            db.updateUrl(u.id, u);

            // oldUrl and oldCountry come from loadURL. A changed URL or country offers to wipe the
            // ranking history tied to the old values.
            if (u.url.equals(oldUrl) && u.country.equals(oldCountry)) {
                finishSave();
            } else {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.changed_url_country_title)
                    .setMessage(R.string.changed_url_country_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Functions.showToast(getApplicationContext(), "Ranking history removed", Toast.LENGTH_SHORT);
                            clearRankings();
                            finishSave();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finishSave();
                        }
                    })
                    .show();
            }
        }
    }

    public UrlDetailsFragment getUrlDetailsFragment() {
        UrlDetailsFragment fragment = (UrlDetailsFragment)getSupportFragmentManager().findFragmentByTag("url_details");
        // Never returns null. When no fragment is attached under the tag, a fresh one is returned,
        // which is not attached.
        if (fragment == null) fragment = new UrlDetailsFragment();
        return fragment;
    }
    private void clearRankings() {
        db.clearUrlRankings(u.id);
    }
    private void finishSave() {
        // The caller receives "update" plus urlID; for a new URL, that is the id returned by
        // addUrl.
        Intent callIntent = new Intent();
        callIntent.putExtra("action", "update");
        callIntent.putExtra("urlID", urlID);
        setResult(RESULT_OK, callIntent);
        finish();
    }

    @Override
    public void onUrlDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_url_confirmation_title)
                .setMessage(R.string.remove_url_confirmation_text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Functions.showToast(getApplicationContext(), "Removing URL...", Toast.LENGTH_SHORT);
                        // Removes the record by the loaded object's id, then reports "delete" with
                        // urlID and closes the activity.
                        db.removeURL(u.id);
                        Intent callIntent = new Intent();
                        callIntent.putExtra("action", "delete");
                        callIntent.putExtra("urlID", urlID);
                        setResult(RESULT_OK, callIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onAddKeywordsBttnClicked() {
        AddKeywordsFragment fragment = new AddKeywordsFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.url_details_container, fragment);
        ft.addToBackStack("add_keywords");
        ft.commit();
    }
    @Override
    public void onAddKeywordsDoneClick(String keywordList) {
        Boolean exists;
        if (!keywordList.equals("")) {
            //Get keywords details fragment
            urlDetailsFragment = getUrlDetailsFragment();

            //Add keywords to url object
            String[] kws = keywordList.replace("[", "").replace("]", "").replaceAll("\n", ",").replaceAll(", ", ",").split(",");
            for (String kw : kws) {
                exists = false;
                // Skips any keyword already on the URL. Because each new keyword is added right
                // away, a repeat later in the same list is skipped too.
                for (Keyword keyword : u.keywords) {
                    if (keyword.keyword.equals(kw)) {
                        exists = true;
                        break;
                    }
                }
                // A blank line or two commas in a row give an empty entry, which is skipped.
                if (!exists && !kw.equals(""))
                    u.keywords.add(new Keyword(kw));
            }

            //Update detail fragment
            urlDetailsFragment.u = u;
        }

        //Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view that currently has focus to find the window whose keyboard should be
        // hidden.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        //Close add keywords fragment
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onEditKeywordsBttnClicked() {
        EditKeywordsFragment fragment = new EditKeywordsFragment();
        // Hands the URL's current keyword list to the edit screen before it replaces the details
        // fragment.
        fragment.setKeywords(u.keywords);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.url_details_container, fragment);
        ft.addToBackStack("edit_keywords");
        ft.commit();
    }

}
