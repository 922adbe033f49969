/*
 * UI tests of adding, editing and deleting URLs and of selecting keywords, driven as a user would
 * through the main screen and UrlDetailsActivity and checked on both the shown rows and the
 * database. The main screen starts the details screen for a result. details builds it from the
 * captured intent, which it keeps in request, and done checks that it finished and hands its
 * result code and intent back to main under that same intent, so the two must be used as a pair.
 * Dialogs are read as the latest AlertDialog; answer checks the message and then presses a button.
 * seedAndLaunch stores example.com for the US with three keywords, each with one ranking.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.DalvoVan.Controls.CountrySelect;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Country;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of managing URLs and keywords, from the main screen's menu as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class UrlManagementTest {
    /**
     * Each test method runs on a new instance of the class, so every test gets its own Host.
     */
    Host host = new Host();
    DalvoVanDatabase db;
    DalvoVanActivity main;
    /**
     * The intent main last started for the details screen; done replies under it.
     */
    Intent request;

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addSavesUrlWithKeywordsAndListShowsIt() {
        // The saved default country is read when a new URL is added, so the details screen opens
        // with Italy selected.
        defaultCountry("it");
        main = host.launch();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        UrlDetailsActivity details = details();
        assertEquals("it", ((Country) ((CountrySelect) details.findViewById(R.id.url_details_country)).getSelectedItem()).code);
        shadowOf(details).clickMenuItem(R.id.menu_url_save);
        // Saving with no URL only shows a message.
        assertMessage(R.string.please_enter_url);
        ((EditText) details.findViewById(R.id.url_details_url)).setText("example.com");
        shadowOf(details).clickMenuItem(R.id.menu_url_save);
        assertMessage(R.string.please_add_keywords);
        // Saving with a URL but no keywords also stops at a message, and nothing reaches the
        // database.
        assertEquals(0, db.getUrls().size());

        // Picking Germany here overrides the default for this URL.
        pickCountry(details, "de");
        details.findViewById(R.id.url_details_keywords_add).performClick();
        host.settle();
        LinearLayout rows = details.findViewById(R.id.add_keywords_list);
        ((EditText) rows.getChildAt(0)).setText("red shoes");
        ((EditText) rows.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((EditText) rows.getChildAt(1)).setText("Blue shoes");
        // Robolectric reports the focused view only when told which it is.
        shadowOf(details).setCurrentFocus(rows.getChildAt(1));
        // After Next on the first row a second row is filled, and focus is set on it so the save
        // also takes the text still being edited.
        shadowOf(details).clickMenuItem(R.id.add_keywords_save);
        host.settle();
        shadowOf(details).clickMenuItem(R.id.menu_url_save);
        done(details);

        // URL rows come first, with their keywords indented. "Blue shoes" is listed before "red
        // shoes" and keeps the capital letter it was typed with.
        assertEquals(Arrays.asList("example.com", "  Blue shoes", "  red shoes"), shown());
        assertTrue(((ExpandableListView) main.findViewById(R.id.urlList)).isGroupExpanded(1));
        assertEquals("de", db.getUrls().get(0).country);
        ImageView flag = ((ViewGroup) main.findViewById(R.id.urlList)).getChildAt(1).findViewById(R.id.flag);
        // The URL row's flag comes from the chosen country, so de gives flag_de.
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editDeletesCheckedKeywordsAndAsksAboutHistory() {
        defaultCountry("it");
        int id = seedAndLaunch();
        // turned while the URL loads: the new screen loads it again
        List<Runnable> loads = new ArrayList<>();
        // Queued background loads are held back, so the details screen can be recreated before its
        // URL loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((ExpandableListView) main.findViewById(R.id.urlList)).getChildAt(1).findViewById(R.id.edit_ico).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        UrlDetailsActivity details = Robolectric.buildActivity(UrlDetailsActivity.class, request).setup().recreate().get();
        // The held loads run only after recreation, so the assertions below show that the
        // recreated screen still gets the URL.
        loads.forEach(Runnable::run);
        new Host(); // its executor again
        host.settle();
        assertEquals("example.com", ((EditText) details.findViewById(R.id.url_details_url)).getText().toString());
        assertEquals("us", ((Country) ((CountrySelect) details.findViewById(R.id.url_details_country)).getSelectedItem()).code);
        // All three seeded keywords are shown before any are deleted.
        assertEquals(3, ((ViewGroup) details.findViewById(R.id.url_details_keywords)).getChildCount());

        details.findViewById(R.id.url_details_keywords_edit).performClick();
        host.settle();
        shadowOf(details).clickMenuItem(R.id.menu_keywords_delete);
        // Deleting with no keyword checked only shows a message.
        assertMessage(R.string.remove_keywords_none_selected);
        ListView keywords = details.findViewById(R.id.edit_keywords_container);
        // The third row is red shoes; once it is confirmed, two keywords are left, blue and green.
        keywords.getChildAt(2).findViewById(R.id.edit_keywords_row_checkbox).performClick();
        shadowOf(details).clickMenuItem(R.id.menu_keywords_delete);
        answer(R.string.remove_keywords_confirmation_text, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, keywords.getAdapter().getCount());
        // Navigating up leaves the keyword editor and returns to the details screen.
        details.onSupportNavigateUp();
        host.settle();

        ((EditText) details.findViewById(R.id.url_details_url)).setText("www.example.com");
        shadowOf(details).clickMenuItem(R.id.menu_url_save);
        // A changed URL asks whether to clear the history. The negative answer keeps it, so a
        // remaining keyword still has its one ranking.
        answer(R.string.changed_url_country_message, DialogInterface.BUTTON_NEGATIVE);
        done(details);
        // The list shows the new address and the two keywords left after the deletion.
        assertEquals(Arrays.asList("www.example.com", "  blue shoes", "  green shoes"), shown());
        assertEquals(1, db.getURL(id, DalvoVanDatabase.LOAD_RANKINGS_ALL).keywords.get(0).rankings.size());

        details = edit();
        pickCountry(details, "de");
        shadowOf(details).clickMenuItem(R.id.menu_url_save);
        // This time the positive answer clears the history: after moving the URL to Germany, both
        // keywords have no rankings left.
        answer(R.string.changed_url_country_message, DialogInterface.BUTTON_POSITIVE);
        done(details);
        URL saved = db.getURL(id, DalvoVanDatabase.LOAD_RANKINGS_ALL);
        assertEquals("de", saved.country);
        assertEquals(0, saved.keywords.get(0).rankings.size() + saved.keywords.get(1).rankings.size());
        assertEquals(-1, saved.keywords.get(0).checkedGoogleOn); // due for a check again
    }

    @Test
    public void deleteRemovesUrlWithKeywordsAndRankings() {
        int id = seedAndLaunch();
        // The keyword id is kept before the delete so its rankings can be checked afterwards.
        int keywordId = db.getURL(id, 0).keywords.get(0).id;
        // turned before the delete
        ((ExpandableListView) main.findViewById(R.id.urlList)).getChildAt(1).findViewById(R.id.edit_ico).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<UrlDetailsActivity> screen = Robolectric.buildActivity(UrlDetailsActivity.class, request).setup();
        host.settle();
        // Recreation happens after the load has settled, so the delete acts on a restored screen.
        UrlDetailsActivity details = screen.recreate().get();
        shadowOf(details).clickMenuItem(R.id.menu_url_delete);
        answer(R.string.remove_url_confirmation_text, DialogInterface.BUTTON_POSITIVE);
        done(details);

        assertEquals(0, shown().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_url_indicator).getVisibility());
        // The URL, its keywords and their rankings are all gone, so the sum is zero.
        assertEquals(0, db.getUrls().size() + db.getKeywordCount() + db.getRankings(keywordId, DalvoVanDatabase.LOAD_RANKINGS_ALL).size());
    }

    @Test
    public void selectModeChecksTheKeywordsARefreshSends() {
        seedAndLaunch();
        ExpandableListView list = main.findViewById(R.id.urlList);
        // Child 1 is the URL row, which holds the edit icon, so children 2 to 4 are its keywords
        // in the order shown: blue, green, red. A long press on child 3 therefore checks green
        // shoes.
        list.getChildAt(3).performLongClick();
        host.settle();
        assertEquals(Arrays.asList("green shoes"), checked());
        // A long press on a URL row reaches the list's item long-click listener this way.
        list.getChildAt(1).showContextMenu();
        host.settle();
        // A long press on the URL row checks all of its keywords.
        assertEquals(Arrays.asList("blue shoes", "green shoes", "red shoes"), checked());

        shadowOf(main).clickMenuItem(R.id.menu_select_mode);
        host.settle();
        // Turning select mode off unchecks every keyword.
        assertEquals(0, checked().size());
        // Select mode is turned on again before a keyword row is clicked, and the checks below
        // read the result.
        shadowOf(main).clickMenuItem(R.id.menu_select_mode);
        host.settle();
        list.getChildAt(4).performClick();
        host.settle();
        assertEquals(Arrays.asList("blue shoes", "green shoes"), checked());

        UrlListFragment fragment = (UrlListFragment) main.getSupportFragmentManager().findFragmentByTag("url_list");
        List<String> selected = new ArrayList<>();
        for (Keyword keyword : fragment.urls.get(0).keywords) if (keyword.selected) selected.add(keyword.keyword);
        // The fragment's model must agree with the checkboxes on screen, since a refresh sends the
        // keywords marked selected.
        assertEquals(checked(), selected);
        assertTrue(fragment.haveSelected);
    }

    private int seedAndLaunch() {
        URL url = new URL("example.com", "us");
        for (String keyword : new String[] {"red shoes", "green shoes", "blue shoes"}) {
            // Each keyword is created with the current time and given one old Google ranking at
            // position 5.
            Keyword k = new Keyword(keyword, System.currentTimeMillis());
            k.rankings.add(new Ranking("G", 5, "https://example.com/", 1000L, SourceType.REAL));
            url.keywords.add(k);
        }
        int id = (int) db.addUrl(url);
        main = host.launch();
        return id;
    }

    private UrlDetailsActivity edit() {
        ((ExpandableListView) main.findViewById(R.id.urlList)).getChildAt(1).findViewById(R.id.edit_ico).performClick();
        return details();
    }

    private UrlDetailsActivity details() {
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        UrlDetailsActivity details = Robolectric.buildActivity(UrlDetailsActivity.class, request).setup().get();
        // Settling lets the screen finish loading before the test reads its fields.
        host.settle();
        return details;
    }

    /** Settings -> Default country, as SettingsActivity saves it. */
    private void defaultCountry(String code) {
        // apply updates the in-memory preferences at once, so the value is visible when the screen
        // reads it right after.
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvoVan_Preferences", 0).edit().putString("country", code).apply();
    }

    private void pickCountry(UrlDetailsActivity details, String code) {
        CountrySelect country = details.findViewById(R.id.url_details_country);
        for (int i = 0; i < country.countryList.size(); i++) {
            // If no country has this code, nothing is selected and the current selection stays.
            if (country.countryList.get(i).code.equals(code)) country.setSelection(i);
        }
    }

    private void done(UrlDetailsActivity details) {
        host.settle();
        assertTrue(details.isFinishing());
        // The details screen's result code and data are handed to main under the request that
        // started it, which is what makes the list reload.
        shadowOf(main).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        host.settle();
    }

    private void assertMessage(int id) {
        // The dialog may only appear once queued work has run, so the test settles before it reads
        // the message.
        host.settle();
        assertEquals(main.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void answer(int message, int button) {
        assertMessage(message);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle();
    }

    /** The list's rows: URLs, and their keywords indented. */
    private List<String> shown() {
        ViewGroup list = main.findViewById(R.id.urlList);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView url = list.getChildAt(i).findViewById(R.id.url_list_url);
            TextView keyword = list.getChildAt(i).findViewById(R.id.url_list_keyword_row_keyword);
            if (url != null) lines.add(url.getText().toString());
            if (keyword != null) lines.add("  " + keyword.getText());
        }
        return lines;
    }

    /** The keywords whose checkbox shows checked. */
    private List<String> checked() {
        ViewGroup list = main.findViewById(R.id.urlList);
        List<String> keywords = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.url_list_keyword_row_checkbox);
            // Hidden checkboxes are skipped, so outside select mode the list comes back empty even
            // if a box's checked state remains.
            if (box != null && box.getVisibility() == View.VISIBLE && box.isChecked()) {
                keywords.add(((TextView) list.getChildAt(i).findViewById(R.id.url_list_keyword_row_keyword)).getText().toString());
            }
        }
        return keywords;
    }
}
