/*
 * Robolectric tests of export and import, driven through the activities as a user would. setUp
 * seeds a fresh database with two URLs. The export tests open ExportActivity from the main
 * screen's menu, tap a format button, take the file uri from the share chooser and read the
 * written CSV, XLSX or JSON back through the content resolver. The import tests write a file under
 * files/backups and resolve a VIEW intent for it to ImportActivity. They then let Host settle the
 * background work and check the database and the main screen that ImportActivity reopens. The two
 * Host resets in setUp must run before the test builds its database or shares a file.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;
import com.google.gson.GsonBuilder;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Milliseconds in a day, 24 × 3600 × 1000; dates are shifted from today by whole multiples of
     * it.
     */
    static final long DAY = 86400000L;
    Application app;
    DalvoVanDatabase db;
    /**
     * Built per test; its constructor sends AsyncTasks through a counting executor, which settle
     * waits on.
     */
    Host host = new Host();
    /**
     * Taken once, when the test instance is made, and used as both the checked date and the newest
     * ranking date, so the CSV's date column is this value formatted.
     */
    long today = Functions.today().getTimeInMillis();
    int shopId, blogId;

    /** example.com/shop (US): "red shoes" ranked 40 days ago and today, "blue shoes" never; blog.example.org (all countries). */
    @Before
    public void setUp() throws Exception {
        // Must come before new DalvoVanDatabase: it closes and drops the singleton helper, so the
        // next database opens in this test's application.
        Host.freshDatabase();
        // Without it FileProvider would map uris to roots cached from an earlier test's files
        // directory.
        Host.freshFileProvider();
        app = RuntimeEnvironment.getApplication();
        db = new DalvoVanDatabase(app);
        URL shop = new URL("https://www.example.com/shop", "us");
        Keyword shoes = new Keyword("red shoes", today);
        // The ranking from 40 days ago is the only one with a found URL; a one-month CSV leaves it
        // out, while the workbook and the JSON keep it.
        shoes.rankings.add(new Ranking("G", 4, "https://example.com/shop/red", today - 40 * DAY, SourceType.REAL));
        // Rank -2 with no found URL is what the CSV writes as "n/a,n/a" and the workbook as "not
        // found".
        shoes.rankings.add(new Ranking("G", -2, null, today, SourceType.REAL));
        shop.keywords.add(shoes);
        shop.keywords.add(new Keyword("blue shoes", today));
        // addUrl returns the row id as a long; the tests keep ids as int.
        shopId = (int) db.addUrl(shop);
        // No country is given, so the blog's label and sheet name carry no country suffix.
        URL blog = new URL("blog.example.org");
        Keyword tips = new Keyword("shoe tips", today);
        tips.rankings.add(new Ranking("G", 7, "https://blog.example.org/tips", today, SourceType.REAL));
        blog.keywords.add(tips);
        blogId = (int) db.addUrl(blog);
    }

    @Test
    public void csvExportOfOneUrlAndMonthIsOffered() throws Exception {
        ExportActivity export = openExport();
        Spinner urls = export.findViewById(R.id.export_url_select);
        Spinner timeframes = export.findViewById(R.id.export_timespan_select);
        // Position 0 is the "All URLs" entry, followed by the URLs in the order they were added.
        assertEquals("All URLs", ((URL) urls.getItemAtPosition(0)).url);
        assertEquals("blog.example.org", ((URL) urls.getItemAtPosition(2)).url);
        // The shop's row shows the flag drawable for its "us" country as the left compound
        // drawable of text1.
        assertEquals(R.drawable.flag_us, shadowOf(((TextView) urls.getAdapter().getView(1, null, urls).findViewById(R.id.text1)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("One month", timeframes.getItemAtPosition(timeframes.getCount() - 1));
        urls.setSelection(1);
        // With the shop and time frame 3 chosen, the CSV below holds only the shop and only
        // today's ranking, not the one from 40 days ago.
        timeframes.setSelection(3);

        Intent chooser = export(export, R.id.export_csv);
        Uri uri = stream(chooser, "/reports/DalvoVan/dalvovan_export\\d+\\.csv");
        // A keyword without rankings gets an "n/a" row; a URL with a country gets its "[XX] " prefix.
        assertEquals("Date,Url,Keyword,Found URL,Google\n\n"
                + "n/a,[US] example.com/shop,blue shoes,no data available\n"
                + new SimpleDateFormat("yyyy/MM/d").format(today) + ",[US] example.com/shop,red shoes,n/a,n/a\n", read(uri));
        // Returning from the chooser hides the progress view that export() saw appear on the tap.
        shadowOf(export).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.GONE, export.findViewById(R.id.work_in_progress).getVisibility());
    }

    @Test
    public void xlsExportHasOneSheetPerUrl() throws Exception {
        // Both long-named URLs share one host, so their sheet names would collide once cut to 31
        // characters.
        db.addUrl(new URL("http://the-very-long-named-bicycle-workshop.example/wheels", "nl"));
        int saddles = (int) db.addUrl(new URL("http://the-very-long-named-bicycle-workshop.example/saddles", "nl"));
        Uri uri = stream(export(openExport(), R.id.export_xls), "/reports/DalvoVan/dalvovan_export\\d+\\.xlsx");
        XSSFWorkbook book = new XSSFWorkbook(app.getContentResolver().openInputStream(uri));
        assertEquals("example.com (US)", book.getSheetName(0));
        assertEquals("blog.example.org", book.getSheetName(1));
        // POI keeps 31 characters of a name, so the second sheet of one long host keeps its id
        assertEquals("the-very-long-named-bicycle-w..", book.getSheetName(2));
        // The cut host, the country and the id fit in 31 characters: with id 4, 22 + 5 + 4 = 31.
        assertEquals("the-very-long-named-bi (NL) (" + saddles + ")", book.getSheetName(3));
        // Below the blue shoes row, row 2 holds red shoes' older ranking, with keyword, found URL
        // and numeric rank in columns 1 to 3.
        Row red = book.getSheetAt(0).getRow(2);
        assertEquals("red shoes", red.getCell(1).getStringCellValue());
        assertEquals("https://example.com/shop/red", red.getCell(2).getStringCellValue());
        assertEquals(4, (int) red.getCell(3).getNumericCellValue());
        // The next row is today's rank -2, written as text rather than as a number.
        assertEquals("not found", book.getSheetAt(0).getRow(3).getCell(3).getStringCellValue());
        // A keyword without rankings gets "n/a" in the found URL column.
        assertEquals("n/a", book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
    }

    @Test
    public void jsonExportListsUrlsWithoutSourceType() throws Exception {
        JSONObject json = new JSONObject(read(stream(export(openExport(), R.id.export_json), "/reports/DalvoVan/dalvovan_export\\d+\\.json")));
        assertEquals(2, json.getJSONArray("urls").length());
        // Keyword 1 is red shoes, because blue shoes is listed first, and its ranking 0 is the
        // older one with a found URL.
        JSONObject ranking = json.getJSONArray("urls").getJSONObject(0).getJSONArray("keywords").getJSONObject(1).getJSONArray("rankings").getJSONObject(0);
        assertEquals("https://example.com/shop/red", ranking.getString("found_url"));
        // The report leaves out source_type, which the backup format carries.
        assertTrue(!ranking.has("source_type"));
    }

    @Test
    public void backupImportedIntoEmptyDatabaseGivesBackTheSameData() throws Exception {
        // A backup goes under backups with the .dalvovan extension instead of under reports.
        Uri uri = stream(export(openExport(), R.id.export_backup), "/backups/backup\\d+\\.dalvovan");
        assertTrue(read(uri).startsWith("{\"urls\":[{\"url\":\"https://www.example.com/shop\""));
        // -1 and 0 ask for every URL with no date cutoff; the snapshot is compared after the round
        // trip.
        String before = exposed(db.getFilteredData(-1, 0));

        // Dropping the helper and deleting the file makes the import run into an empty database.
        Host.freshDatabase();
        app.deleteDatabase("DalvoVan.db");
        // Granted beforehand, so ImportActivity does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        importFile(uri);
        assertEquals(before, exposed(new DalvoVanDatabase(app).getFilteredData(-1, 0)));
    }

    @Test
    public void openingBackupMergesItAndShowsItOnTheMainScreen() throws Exception {
        // The backup adds a ranking from yesterday with source_type 0 to the existing red shoes, a
        // new keyword green shoes, and a new URL with country fr.
        String json = "{\"urls\":[{\"url\":\"https://www.example.com/shop\",\"country\":\"us\",\"keywords\":["
                + "{\"keyword\":\"red shoes\",\"checkedGoogleOn\":" + today + ",\"rankings\":[{\"search_engine\":\"G\",\"found_url\":\"https://example.com/shop/sale\",\"rank\":9,\"date\":" + (today - DAY) + ",\"source_type\":0}]},"
                + "{\"keyword\":\"green shoes\",\"checkedGoogleOn\":" + today + ",\"rankings\":[]}]},"
                + "{\"url\":\"new.example.net\",\"country\":\"fr\",\"keywords\":[{\"keyword\":\"chaussures\",\"checkedGoogleOn\":" + today + ",\"rankings\":[]}]}]}";
        // Without the read permission the importer asks for it first and imports nothing yet.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, viewIntent(file(json))).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(importer).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivering the granted result is what starts the import; settle then waits for it to
        // finish.
        importer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        URL shop = db.getURL(shopId, DalvoVanDatabase.LOAD_RANKINGS_ALL);
        // blue, green and red shoes, with red shoes last.
        assertEquals(3, shop.keywords.size());
        assertEquals("red shoes", shop.keywords.get(2).keyword);
        // Yesterday's imported ranking sits between the one from 40 days ago and today's, at index
        // 1.
        assertEquals(3, shop.keywords.get(2).rankings.size());
        Ranking merged = shop.keywords.get(2).rankings.get(1);
        assertEquals("https://example.com/shop/sale", merged.foundUrl);
        // The file's source_type 0 is read back as ESTIMATED.
        assertEquals(SourceType.ESTIMATED, merged.sourceType);
        DalvoVanActivity main = backToMain(importer);
        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.urlList)).getExpandableListAdapter();
        assertEquals("new.example.net", ((URL) list.getGroup(3)).url);
        // The shop's group, at index 1, now has its three keywords.
        assertEquals(3, list.getChildrenCount(1));
    }

    @Test
    public void fileThatIsNotABackupShowsMessageAndImportsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImportActivity importer = importFile(file("name,rank\nshoes,3\n"));
        assertEquals("This is not a valid DalvoVan backup file, please email support at help@support.example", ShadowToast.getTextOfLatestToast());
        DalvoVanActivity main = backToMain(importer);
        // The two URLs from setUp are still the only ones.
        assertEquals(2, db.getUrls().size());
        // With URLs present, the empty-list indicator stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.no_url_indicator).getVisibility());
    }

    @Test
    public void filteredDataByUrlAndCutoff() {
        // A URL id limits the result to that URL.
        ArrayList<URL> blog = db.getFilteredData(blogId, 0);
        assertEquals(1, blog.size());
        assertEquals("blog.example.org", blog.get(0).url);
        // Cutoff 0 keeps both of red shoes' rankings.
        assertEquals(2, db.getFilteredData(-1, 0).get(0).keywords.get(1).rankings.size());
        // A cutoff of yesterday keeps both URLs but drops the ranking from 40 days ago.
        ArrayList<URL> recent = db.getFilteredData(-1, today - DAY);
        assertEquals(2, recent.size());
        assertEquals(0, recent.get(0).keywords.get(0).rankings.size());
        assertEquals(today, recent.get(0).keywords.get(1).rankings.get(0).date);
        // A cutoff of today drops today's ranking too, so a ranking must be dated after the cutoff
        // to be kept.
        assertEquals(0, db.getFilteredData(shopId, today).get(0).keywords.get(1).rankings.size());
    }

    /* The user opens the app, then Export from the list's menu. */
    private ExportActivity openExport() {
        // launch starts SearchServer and settles the app's start.
        DalvoVanActivity main = host.launch();
        shadowOf(main).clickMenuItem(R.id.menu_export);
        // Robolectric records the started intent instead of launching it; the activity is then
        // built from that intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, started).setup().get();
        assertEquals("Export", export.getTitle().toString());
        return export;
    }

    /* Taps an export button and returns the share chooser it opens. */
    private Intent export(ExportActivity export, int button) {
        export.findViewById(button).performClick();
        // Visible right after the tap, before the background work runs.
        assertEquals(View.VISIBLE, export.findViewById(R.id.work_in_progress).getVisibility());
        // settle waits for the export task to write the file and open the chooser.
        host.settle();
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /* The file offered to the chooser: a FileProvider uri of a file written under files/. */
    private Uri stream(Intent chooser, String path) {
        // The chooser wraps the send intent in EXTRA_INTENT; that intent's EXTRA_STREAM is the
        // file.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.DalvoVan.fileprovider", uri.getAuthority());
        // The path, with its numbered file name, becomes the failure message.
        assertTrue(uri.getPath(), uri.getPath().matches(path));
        // The uri path, read under the files directory, names the written file, so the provider
        // root maps onto files/ unchanged.
        assertTrue(new File(app.getFilesDir(), uri.getPath()).isFile());
        return uri;
    }

    private String read(Uri uri) throws Exception {
        // The \A delimiter makes the whole stream one token; an empty file makes next throw
        // NoSuchElementException.
        return new Scanner(app.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next();
    }

    /* A received backup file, shared to the app as a content uri. */
    private Uri file(String text) throws Exception {
        File file = new File(app.getFilesDir(), "backups/received.dalvovan");
        // A new files directory may not have backups/ yet.
        file.getParentFile().mkdirs();
        // Closed before the uri is made, so the importer reads the complete text.
        try (FileWriter out = new FileWriter(file)) { out.write(text); }
        return FileProvider.getUriForFile(app, "com.DalvoVan.fileprovider", file);
    }

    /* Opening the file: Android gives the VIEW intent the provider's type, and the manifest's filter picks ImportActivity. */
    private Intent viewIntent(Uri uri) {
        // The type comes from the provider, which derives it from the file extension.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri));
        // Proves that the manifest's filter sends this intent to ImportActivity.
        assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return view;
    }

    private ImportActivity importFile(Uri uri) {
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, viewIntent(uri)).setup().get();
        // Waits for the background import and for the toast or reload that it posts.
        host.settle();
        return importer;
    }

    /* ImportActivity finishes and reopens the main screen. */
    private DalvoVanActivity backToMain(ImportActivity importer) {
        Intent back = shadowOf(importer).getNextStartedActivity();
        assertTrue(importer.isFinishing());
        assertEquals(DalvoVanActivity.class.getName(), back.getComponent().getClassName());
        // Exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        DalvoVanActivity main = Robolectric.buildActivity(DalvoVanActivity.class, back).setup().get();
        // Lets the main screen load its list before the caller reads it.
        host.settle();
        return main;
    }

    private static String exposed(ArrayList<URL> urls) {
        // Only @Expose fields go into the string, so two lists compare by those fields alone.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(urls);
    }
}
