/*
 * Exports stored ranking data as a CSV file, an XLSX workbook, a JSON file or a JSON backup, then
 * offers the file through the share chooser. onCreate loads the URL list and works out which time
 * frame labels to offer from the age of the oldest record. onActivityCreated binds both lists to
 * spinners and gives each button an AsyncTask. Each task reads the spinner selections through
 * load_filtered_data, writes its file under the app's files directory on a worker thread and posts
 * progress text to MsgHandler. In onPostExecute it shares the file through a FileProvider URI
 * under a request code, and onActivityResult hides the progress view when a result for one of
 * those codes comes back.
 */
package com.DalvoVan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.URL;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult by the four tasks and matched again in
     * onActivityResult.
     */
    private static final int EXPORT_CSV = 1;
    private static final int EXPORT_XLS = 2;
    private static final int EXPORT_JSON = 3;
    private static final int BACKUP = 4;

    Spinner url_select;
    Spinner timeframes_select;

    /**
     * Holds the stored URLs plus a synthetic "All URLs" entry at position 0, which the adapter
     * recognises by its label.
     */
    ArrayList<URL> url_list;
    ArrayList<String> timeframes;

    /**
     * Filtered export data, replaced by load_filtered_data at the start of every task and then
     * read by that same task.
     */
    ArrayList<URL> urls;

    DalvoVanDatabase db;
    /**
     * The latest "Exporting..." toast started by a button; each task's onPostExecute cancels it
     * before opening the chooser.
     */
    Toast mToast;

    MsgHandler msgHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, so the database helper is not bound to the hosting
        // activity instance.
        db = new DalvoVanDatabase(getActivity().getApplicationContext());

        url_list = db.getUrls();
        // Inserted at index 0 so the first spinner row selects every URL.
        url_list.add(0, new URL("All URLs"));

        Ranking oldest = db.getOldestEntry();
        Calendar oldest_date = Calendar.getInstance();

        // With no rankings stored, oldest_date stays at the current time, every later check fails,
        // and only "All time" is offered.
        if (oldest != null) oldest_date.setTimeInMillis(oldest.date);

        timeframes = new ArrayList<String>();
        timeframes.add("All time");

        Calendar today = Calendar.getInstance();

        // The additions are cumulative, so the thresholds are oldest plus 7 days, 14 days, 28
        // days, 28 days and 2 months, 28 days and 5 months, and 28 days and 11 months. A label is
        // added only while its threshold is not after today.
        oldest_date.add(Calendar.DATE, 7);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("One week");

        oldest_date.add(Calendar.DATE, 7);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("Two weeks");

        oldest_date.add(Calendar.DATE, 14);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("One month");

        // Example: if the oldest record is 40 days old, the 7, 14 and 28 day checks pass, but 28
        // days plus 2 months is later than today. The list ends as All time, One week, Two weeks,
        // One month, and stops there because every later threshold is later still.
        oldest_date.add(Calendar.MONTH, 2);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("Three months");

        oldest_date.add(Calendar.MONTH, 3);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("Six months");

        oldest_date.add(Calendar.MONTH, 6);
        if (oldest_date.getTimeInMillis() <= today.getTimeInMillis()) timeframes.add("One year");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The spinners are looked up in onActivityCreated, after this layout has been inflated and
        // attached.
        return inflater.inflate(R.layout.fragment_export, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Created on the main thread, so it is bound to the main looper and its toasts are shown
        // there even when worker threads send the messages. It is assigned before any button is
        // wired, so a task never finds it null.
        msgHandler = new MsgHandler(getActivity());

        url_select = (Spinner) getView().findViewById(R.id.export_url_select);
        // The adapter's getItemId returns the URL id, and that id is what load_filtered_data
        // passes on as the URL filter.
        url_select.setAdapter(new UrlListAdapter(getActivity(), url_list));

        timeframes_select = (Spinner) getView().findViewById(R.id.export_timespan_select);
        // The adapter maps each position to a cutoff time. This only lines up because the labels
        // were added in the same fixed order that getItemId switches on.
        timeframes_select.setAdapter(new TimeFrameAdapter(getActivity(), timeframes));

        getView().findViewById(R.id.export_csv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress view stays visible until onActivityResult receives the matching
                // request code.
                getView().findViewById(R.id.work_in_progress).setVisibility(View.VISIBLE);
                mToast = Functions.showToast(getActivity().getApplicationContext(),"Exporting CSV spreadsheet...");
                // Runs on the shared thread pool, so an export started while another is running
                // does not wait behind it.
                new AsyncExportCSV().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        getView().findViewById(R.id.export_xls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getView().findViewById(R.id.work_in_progress).setVisibility(View.VISIBLE);
                mToast = Functions.showToast(getActivity().getApplicationContext(),"Exporting XLS spreadsheet...");
                new AsyncExportXLS().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        getView().findViewById(R.id.export_json).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getView().findViewById(R.id.work_in_progress).setVisibility(View.VISIBLE);
                mToast = Functions.showToast(getActivity().getApplicationContext(),"Exporting raw JSON data...");
                new AsyncExportJSON().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        getView().findViewById(R.id.export_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getView().findViewById(R.id.work_in_progress).setVisibility(View.VISIBLE);
                mToast = Functions.showToast(getActivity().getApplicationContext(),"Creating backup...");
                new AsyncBackup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code falls through without effect, leaving the progress view as it is.
        switch (requestCode) {
            case EXPORT_CSV:
            case EXPORT_XLS:
            case EXPORT_JSON:
            case BACKUP:
                // The fragment's view may already be destroyed when the chooser returns, so the
                // lookup is guarded.
                if (getView() != null) getView().findViewById(R.id.work_in_progress).setVisibility(View.GONE);
        }
    }

    /* Utility Functions */
    private void load_filtered_data() {
        // Passes the selected URL id and the selected cutoff in epoch milliseconds, which is 0 for
        // "All time". It reads the spinners from whichever thread calls it, and here that is a
        // worker thread.
        urls = db.getFilteredData(url_select.getSelectedItemId(), timeframes_select.getSelectedItemId());
        // Every export therefore sees only rankings whose engine code is neither "Y" nor "B".
        urls = removeDeprecatedSearchEngines(urls);
    }

    private static String sanitizeURL(String url) {
        return url.replace("http://", "").replace("https://", "").replace("www.", "").toLowerCase().trim();
    }

    // A field with a comma or a quote is quoted, its quotes doubled, so it stays one CSV column.
    private static String csvField(String field) {
        // Example: the field a,"b" is written as "a,""b""" with the outer quotes added, while the
        // plain word shoes is written unchanged.
        return field.contains(",") || field.contains("\"") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
    }

    /**
     * Builds new URL, Keyword and Ranking objects rather than editing the lists from the database.
     * Each URL keeps its id and each keyword keeps every entry, even when all of its rankings are
     * dropped. A keyword left with no rankings is what later produces the "n/a" or "no data
     * available" rows.
     */
    private static ArrayList<URL> removeDeprecatedSearchEngines(ArrayList<URL> urls) {
        ArrayList<URL> clean_urls = new ArrayList<>();

        for (URL url : urls) {
            URL clean_url = new URL(url.url, url.country);
            clean_url.id = url.id;

            for (Keyword keyword : url.keywords) {
                Keyword clean_keyword = new Keyword(keyword.keyword, keyword.checkedGoogleOn);

                for (Ranking ranking : keyword.rankings) {
                    // Only the "Y" and "B" engine codes are dropped; each remaining ranking is
                    // copied field by field.
                    if (!ranking.searchEngine.equals("Y") && !ranking.searchEngine.equals("B"))
                        clean_keyword.rankings.add(new Ranking(ranking.searchEngine, ranking.rank, ranking.foundUrl, ranking.date, ranking.sourceType));
                }
                clean_url.keywords.add(clean_keyword);
            }
            clean_urls.add(clean_url);
        }
        return clean_urls;
    }

    /* Export Adapters */
    private class UrlListAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater for new rows; icon lookups go through the
         * fragment's getContext.
         */
        private Context context;
        private ArrayList<URL> urls;

        public UrlListAdapter(Context context, ArrayList<URL> urls) {
            this.context = context;
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Doubles as the filter value read by load_filtered_data, so the "All URLs" entry's id
            // is what selects every URL.
            return urls.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Spinners pass back recycled row views, and a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.spinner_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(urls.get(position).url);

            // The icon is set or cleared on every call, because a recycled view may still carry
            // the flag of the row it showed before.
            if (!urls.get(position).url.equals("All URLs")) {
                // A country of "*" uses the globe icon. Otherwise the drawable name is "flag_"
                // plus the stored country code, for example "flag_de" for "de".
                String flag_name = !urls.get(position).country.equals("*") ? "flag_" + urls.get(position).country : "globe_ic";
                int res_identifier = getContext().getResources().getIdentifier(flag_name, "drawable", "com.DalvoVan");
                // getIdentifier returns 0 when no such drawable exists, and then the icon is cleared.
                if (res_identifier > 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), res_identifier);
                    drawable.setBounds(0, 100, 0, 0);
                    text.setCompoundDrawablePadding(10);
                    text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Renders the open dropdown rows exactly as getView renders the closed spinner.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.spinner_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(urls.get(position).url);

            // The "All URLs" row, and any URL whose drawable lookup returns 0, gets no icon.
            if (!urls.get(position).url.equals("All URLs")) {
                String flag_name = !urls.get(position).country.equals("*") ? "flag_" + urls.get(position).country : "globe_ic";
                int res_identifier = getContext().getResources().getIdentifier(flag_name, "drawable", "com.DalvoVan");
                if (res_identifier > 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), res_identifier);
                    drawable.setBounds(0, 100, 0, 0);
                    text.setCompoundDrawablePadding(10);
                    text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return convertView;
        }
    }

    /**
     * Lists the time frame labels and turns a selected position into the earliest timestamp to
     * export.
     */
    private class TimeFrameAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> timeframe_list;

        public TimeFrameAdapter(Context context, ArrayList<String> timeframe_list) {
            this.context = context;
            this.timeframe_list = timeframe_list;
        }

        @Override
        public int getCount() {
            return timeframe_list.size();
        }

        @Override
        public Object getItem(int position) {
            return timeframe_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions outside 0 to 6 leave timeMs at 0, the same as "All time".
            long timeMs = 0;
            // The cutoff is counted back from the moment the id is read, not from when the list
            // was built. Example: position 2 yields the current time minus 14 days in
            // milliseconds.
            Calendar timeStamp = Calendar.getInstance();

            switch (position) {
                case 0: //All time
                    timeMs = 0;
                    break;
                case 1: //One week
                    timeStamp.add(Calendar.DAY_OF_MONTH, -7);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
                case 2: //Two weeks
                    timeStamp.add(Calendar.DAY_OF_MONTH, -14);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
                case 3: // One month
                    // Month and year steps use calendar arithmetic, so the number of days they
                    // cover depends on the current date.
                    timeStamp.add(Calendar.MONTH, -1);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
                case 4: //Three months
                    timeStamp.add(Calendar.MONTH, -3);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
                case 5: //Six months
                    timeStamp.add(Calendar.MONTH, -6);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
                case 6: //One year
                    timeStamp.add(Calendar.YEAR, -1);
                    timeMs = timeStamp.getTimeInMillis();
                    break;
            }
            return timeMs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.spinner_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(timeframe_list.get(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.spinner_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(timeframe_list.get(position));
            return convertView;
        }
    }

    /* Message Handler */
    private static class MsgHandler extends Handler {
        /**
         * The activity passed in onActivityCreated; it is only used for its application context
         * when showing a toast.
         */
        private Activity activity;
        /**
         * Remembers the last toast this handler showed, so the next message can replace it instead
         * of queueing behind it.
         */
        private Toast toast;

        public MsgHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no activity there is no context for a toast, so the message is dropped.
            if (activity == null) return;

            Bundle data = msg.getData();

            // Every sender in this class sets "action" to "show_message" and puts the display text
            // under "message".
            if (data.getString("action").equals("show_message")) {
                // cancel the old toast if necessary...
                if (toast != null) {
                    toast.cancel();
                }
                toast = Functions.showToast(activity.getApplicationContext(), data.getString("message"));
            }
            // Clears the bundle once it has been handled.
            data.clear();
        }
    }

    /* Export Classes */
    private class ExportJSONExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Applied on top of the @Expose filter in the JSON export, so these two fields are
            // left out even if they are annotated.
            return f.getName().equals("sourceType") || f.getName().equals("checkGoogle");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole class is excluded; only the named fields are.
            return false;
        }
    }

    /**
     * Writes every filtered URL to a single JSON file in the backups folder, replacing any earlier
     * backups, and shares it as a backup.
     */
    private class AsyncBackup extends AsyncTask<String, Integer, Long> {
        FileOutputStream out = null;
        File file = null;
        File dir = null;

        @Override
        protected Long doInBackground(String... variables) {
            // Loads the data before checking the context, so a detached fragment still queries the
            // database but then writes nothing.
            load_filtered_data();

            if (getContext() == null) return null;

            dir = new File(getContext().getFilesDir() + "/backups/");

            // A single mkdir is enough because the app's files directory already exists as the
            // parent.
            if (!dir.isDirectory()) dir.mkdir();

            if (dir.canWrite()) {
                // Delete any old backups...
                File dir_list[] = dir.listFiles();

                // Backups do not accumulate; each new one deletes every file already in the
                // folder.
                for (File old_file : dir_list) old_file.delete();

                try {
                    // createTempFile inserts a generated number between prefix and suffix, for
                    // example "backup123456.dalvovan", so names do not repeat.
                    file = File.createTempFile("backup", ".dalvovan", dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Only fields marked @Expose are written, and null values are kept as explicit
                // nulls.
                Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
                try {
                    // The document is streamed one URL at a time instead of serialising the whole
                    // list at once, wrapped as {"urls":[...]}.
                    out.write("{\"urls\":[".getBytes());

                    Boolean first = true;
                    for (URL url : urls) {
                        Bundle data = new Bundle();
                        data.putString("action", "show_message");
                        data.putString("message", "Backing up: " + url.url);

                        Message msg = new Message();
                        msg.setData(data);
                        // Each URL sends a progress toast through the main-thread handler, because
                        // a worker thread cannot show it directly.
                        msgHandler.sendMessage(msg);

                        // The separator goes before every element except the first. Example: three
                        // URLs produce {"urls":[a,b,c]}.
                        if (!first) out.write(",".getBytes()); first = false;
                        out.write(gson.toJson(url).getBytes());
                    }
                    out.write("]}".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // After a detach there is no activity to start the chooser from, so the result is
            // discarded.
            if (getActivity() == null) return;

            // The authority must match the provider declared by the app, and it is what lets other
            // apps read a file in private storage.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.DalvoVan.fileprovider", file);

            // Removes the "Creating backup..." toast before the chooser opens.
            if (mToast != null) { mToast.cancel(); }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("application/json");
            try {
                // The BACKUP request code brings control back to onActivityResult, which hides the
                // progress view.
                startActivityForResult(Intent.createChooser(sendIntent, "Backup to:"), BACKUP);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exports the filtered URLs as JSON in the shared reports folder and shares the file.
     */
    private class AsyncExportJSON extends AsyncTask<String, Integer, Long> {
        FileOutputStream out = null;
        File file = null;
        File dir = null;

        @Override
        protected Long doInBackground(String... variables) {
            load_filtered_data();

            if (getContext() == null) return null;

            // The JSON, XLS and CSV exports all share reports/DalvoVan and each one clears it.
            // Only the latest export of any kind remains.
            dir = new File(getContext().getFilesDir() + "/reports/");

            if (!dir.isDirectory()) dir.mkdir();

            if (dir.canWrite()) {
                // Create our own dir in reports
                dir = new File(dir.getAbsolutePath() + "/DalvoVan");
                dir.mkdirs();

                File dir_list[] = dir.listFiles();

                for (File old_file : dir_list) old_file.delete();

                try {
                    file = File.createTempFile("dalvovan_export", ".json", dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Combines the @Expose filter with ExportJSONExclusionStrategy, so sourceType and
                // checkGoogle never appear in an export.
                Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation()
                        .addSerializationExclusionStrategy(new ExportJSONExclusionStrategy()).create();
                try {
                    out.write("{\"urls\":[".getBytes());

                    Boolean first = true;
                    for (URL url : urls) {
                        Bundle data = new Bundle();
                        data.putString("action", "show_message");
                        data.putString("message", "Exporting: " + url.url);

                        Message msg = new Message();
                        msg.setData(data);
                        msgHandler.sendMessage(msg);

                        for (Keyword keyword : url.keywords) {
                            for (Ranking ranking : keyword.rankings) {
                                if (ranking.searchEngine.equals("Y") || ranking.searchEngine.equals("B")) {
                                    keyword.rankings.remove(ranking);
                                }
                            }
                        }

                        // Same comma placement as the backup, giving a single {"urls":[...]}
                        // object.
                        if (!first) out.write(",".getBytes()); first = false;
                        out.write(gson.toJson(url).getBytes());
                    }
                    out.write("]}".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (getActivity() == null) return;

            Uri uri = FileProvider.getUriForFile(getActivity(), "com.DalvoVan.fileprovider", file);

            if (mToast != null) { mToast.cancel(); }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Declared as application/json so the chooser can offer apps that accept JSON.
            sendIntent.setType("application/json");
            try {
                startActivityForResult(Intent.createChooser(sendIntent, "Export file to:"), EXPORT_JSON);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an XLSX workbook with one sheet per URL and one row per keyword and date, then shares
     * it.
     */
    private class AsyncExportXLS extends AsyncTask<String, Integer, Long> {
        SXSSFSheet sheet;
        SXSSFRow row;
        SXSSFCell cell;
        FileOutputStream out = null;
        File file = null;
        File dir = null;

        @Override
        protected Long doInBackground(String... variables) {
            // Dates are written as text with a zero-padded month and day.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

            load_filtered_data();

            if (getContext() == null) return null;

            dir = new File(getContext().getFilesDir() + "/reports/");

            if (!dir.isDirectory()) dir.mkdir();

            if (dir.canWrite()) {
                // Create our own dir in reports
                dir = new File(dir.getAbsolutePath() + "/DalvoVan");
                dir.mkdirs();

                // Delete any old exports...
                File dir_list[] = dir.listFiles();

                for (File old_file : dir_list) old_file.delete();

                try {
                    file = File.createTempFile("dalvovan_export", ".xlsx", dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // The streaming workbook keeps only a window of rows in memory and writes the
                    // rest to temporary files until it is written out.
                    SXSSFWorkbook workbook = new SXSSFWorkbook();
                    FileOutputStream out = new FileOutputStream(file);
                    // One shared style for every "not found" cell, rather than a new style per
                    // cell.
                    CellStyle notFound = workbook.createCellStyle();
                    // right-aligned
                    notFound.setAlignment(CellStyle.ALIGN_RIGHT);

                    for (URL url : urls) {
                        String url_title = sanitizeURL(url.url);
                        if (url_title.contains("/")) {
                            url_title = url_title.substring(0, url_title.indexOf("/"));
                        }
                        if (url_title.contains("?")) {
                            url_title = url_title.substring(0, url_title.indexOf("?"));
                        }

                        // A longer host keeps its first 29 characters followed by "...".
                        int max_title_length = 31;
                        if (url_title.length() > max_title_length) {
                            url_title = url_title.substring(0, max_title_length - 2) + "...";
                        }

                        // Example: country "de" adds " (DE)"; "*" adds nothing.
                        String country = !url.country.equals("*") ? " (" + url.country.toUpperCase() + ")" : "";
                        try {
                            // Sheet names must be unique within a workbook, and POI throws on a
                            // duplicate. Two URLs with the same host and country, such as
                            // "example.com/a" and "example.com/b", would collide. The second one
                            // gets its id appended instead, with the host cut so that the id stays
                            // within the 31 characters that POI keeps.
                            sheet = workbook.createSheet(url_title + country);
                        } catch (Exception e) {
                            String suffix = country + " (" + url.id + ")";
                            sheet = workbook.createSheet(url_title.substring(0, Math.min(url_title.length(), max_title_length - suffix.length())) + suffix);
                        }
                        // Keeps the latest 100 rows of this sheet in memory; older rows are
                        // flushed and can no longer be changed.
                        sheet.setRandomAccessWindowSize(100);

                        int rowCount = 0;

                        // Row 0 is the header, and data rows start at 1 because rowCount is
                        // incremented before each new row.
                        row = sheet.createRow(rowCount);
                        cell = row.createCell(0);
                        cell.setCellValue("Date");
                        cell = row.createCell(1);
                        cell.setCellValue("Keyword");
                        cell = row.createCell(2);
                        cell.setCellValue("Found URL");
                        cell = row.createCell(3);
                        cell.setCellValue("Google");

                        // Widths are in 1/256 of a character, so 256 * 10 is about ten characters
                        // wide.
                        sheet.setColumnWidth(0, 256 * 10);
                        sheet.setColumnWidth(1, 256 * 50);
                        sheet.setColumnWidth(2, 256 * 150);
                        sheet.setColumnWidth(3, 256 * 10);

                        for (Keyword keyword : url.keywords) {
                            // Rankings of one keyword that share a date go into one row, and a new
                            // row starts whenever the date differs from the previous ranking's
                            // date. Example: dates A, A, B give two rows.
                            long row_timestamp = 0;
                            boolean wrote_row = false;

                            for (Ranking ranking : keyword.rankings) {
                                if (ranking.date != row_timestamp) {
                                    wrote_row = true;
                                    rowCount++;
                                    row_timestamp = ranking.date;
                                    row = sheet.createRow(rowCount);
                                    cell = row.createCell(0);
                                    cell.setCellValue(date_format.format(new Date(ranking.date)));
                                    cell = row.createCell(1);
                                    cell.setCellValue(keyword.keyword);
                                }

                                // Only "G" rankings fill the found URL and rank columns; other
                                // engine codes leave the row as date and keyword only.
                                if (ranking.searchEngine.equals("G")) {
                                    if (ranking.foundUrl != null) {
                                        cell = row.createCell(2);
                                        cell.setCellValue(ranking.foundUrl);
                                    } else {
                                        cell = row.createCell(2);
                                        cell.setCellValue("n/a");
                                    }
                                    // A positive rank is stored as a number, and anything else
                                    // becomes the right-aligned text "not found".
                                    if (ranking.rank > 0) {
                                        cell = row.createCell(3);
                                        cell.setCellValue(ranking.rank);
                                    } else {
                                        cell = row.createCell(3);
                                        cell.setCellValue("not found");
                                        cell.setCellStyle(notFound);
                                    }
                                }
                            }
                            // A keyword with no rankings still gets a row, with no date, its
                            // keyword and "n/a".
                            if (!wrote_row) {
                                rowCount++;
                                row = sheet.createRow(rowCount);
                                cell = row.createCell(1);
                                cell.setCellValue(keyword.keyword);
                                cell = row.createCell(2);
                                cell.setCellValue("n/a");
                            }
                        }
                    }
                    // The workbook is written before dispose, which removes the temporary files
                    // that hold the flushed rows.
                    workbook.write(out);
                    out.close();
                    workbook.dispose();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (getActivity() == null) return;

            Uri uri = FileProvider.getUriForFile(getActivity(), "com.DalvoVan.fileprovider", file);

            if (mToast != null) { mToast.cancel(); }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Shared under the older Excel MIME type even though the file is .xlsx.
            sendIntent.setType("application/vnd.ms-excel");
            try {
                startActivityForResult(Intent.createChooser(sendIntent, "Export spreadsheet to:"), EXPORT_XLS);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes all filtered rankings to one CSV file in the shared reports folder and shares it.
     */
    private class AsyncExportCSV extends AsyncTask<String, Integer, Long> {
        FileOutputStream out = null;
        File file = null;
        File dir = null;

        @Override
        protected Long doInBackground(String... variables) {
            // The day is written without a leading zero, unlike the zero-padded day in the XLS
            // export.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/d", Locale.getDefault());

            load_filtered_data();

            if (getContext() == null) return null;

            dir = new File(getContext().getFilesDir() + "/reports/");

            if (!dir.isDirectory()) dir.mkdir();

            if (dir.canWrite()) {
                // Create our own dir in reports
                dir = new File(dir.getAbsolutePath() + "/DalvoVan");
                dir.mkdirs();

                // Delete any old exports...
                File dir_list[] = dir.listFiles();

                for (File old_file : dir_list) old_file.delete();

                try {
                    file = File.createTempFile("dalvovan_export", ".csv", dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // Each row starts by writing its line break, so the header is followed by an
                    // empty line, and so is each URL's last row when another URL follows.
                    out.write("Date,Url,Keyword,Found URL,Google".getBytes());
                    out.write("\n".getBytes());

                    // Iterate through each url
                    for (URL url : urls) {
                        // Iterate through each keyword
                        for (Keyword keyword : url.keywords) {
                            // Iterate through each ranking record
                            long row_date = -1;
                            for (Ranking ranking : keyword.rankings) {
                                // Same grouping as the spreadsheet: consecutive rankings with one
                                // date share a line. row_date starts at -1 so the first ranking
                                // always opens a line.
                                if (ranking.date != row_date) {
                                    row_date = ranking.date;
                                    out.write("\n".getBytes());
                                    out.write(date_format.format(new Date(ranking.date)).getBytes());
                                    out.write(",".getBytes());
                                    // The URL column is the sanitised URL, prefixed by the country
                                    // in brackets unless it is "*". Example: "[DE]
                                    // example.com/path".
                                    out.write(((!url.country.equals("*") ? "[" + url.country.toUpperCase() + "] " : "") + sanitizeURL(url.url)).getBytes());
                                    out.write(",".getBytes());
                                    out.write(csvField(keyword.keyword).getBytes());
                                }

                                // Only "G" rankings add the found URL and rank columns, so a line
                                // with no "G" ranking ends after the keyword.
                                if (ranking.searchEngine.equals("G")) {
                                    out.write(",".getBytes());
                                    out.write(csvField(ranking.foundUrl != null ? ranking.foundUrl : "n/a").getBytes());
                                    out.write(",".getBytes());
                                    // A rank of 0 or less is written as "n/a".
                                    out.write(((ranking.rank > 0) ? Integer.toString(ranking.rank) : "n/a").getBytes());
                                }
                            }
                            // A keyword with no rankings gets a line with "n/a" as the date and
                            // "no data available" in the fourth column.
                            if (keyword.rankings.size() == 0) {
                                out.write("\n".getBytes());
                                out.write("n/a,".getBytes());
                                out.write(((!url.country.equals("*") ? "[" + url.country.toUpperCase() + "] " : "") + sanitizeURL(url.url)).getBytes());
                                out.write(",".getBytes());
                                out.write(csvField(keyword.keyword).getBytes());
                                out.write(",".getBytes());
                                out.write("no data available".getBytes());
                            }
                        }
                        // Ends the URL's last line, so the next URL's rows follow after an empty
                        // line.
                        out.write("\n".getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (getActivity() == null) return;

            Uri uri = FileProvider.getUriForFile(getActivity(), "com.DalvoVan.fileprovider", file);

            if (mToast != null) { mToast.cancel(); }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Declared as text/csv; the chooser title and the EXPORT_CSV request code mark this as
            // the spreadsheet export.
            sendIntent.setType("text/csv");
            try {
                startActivityForResult(Intent.createChooser(sendIntent, "Export spreadsheet to:"), EXPORT_CSV);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
