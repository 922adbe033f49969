/*
 * Imports a JSON backup whose URI arrives in the launching intent, storing each URL it lists in
 * the database. When read permission is already held, or not checked on older platforms, the
 * import starts at once; otherwise it is requested, and onRequestPermissionsResult continues. The
 * import runs on a background task that reports progress and errors as messages to a Handler made
 * on the main thread, and the Handler shows them as toasts. Success, failure and a refused
 * permission all end by returning to DalvoVanActivity and finishing.
 */
package com.DalvoVan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.URL;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportActivity extends Activity {
    /**
     * This holds the backup's URI from the launching intent. The background task reads it after
     * ImportBackup has cleared the URI from the intent.
     */
    Uri data;
    private static final int READ_PERMISSION = 1;
    DalvoVanDatabase db;
    /**
     * The handler is created on the main thread in onCreate, so messages sent from the background
     * task are handled there, where toasts can be shown.
     */
    myMsgHandler msgHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        msgHandler = new myMsgHandler(this);

        db = new DalvoVanDatabase(this.getApplicationContext());
        setContentView(R.layout.import_backup);


        data = getIntent().getData();
        // With no URI nothing is imported, and this screen stays open.
        if(data != null){
            // Below Jelly Bean this permission is not checked, so the import starts directly.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ImportBackup();
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ImportBackup();
            } else if (savedInstanceState == null) {
                // A screen recreated while the request shows waits for its answer, as a second
                // request would be answered at once as refused.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},READ_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)  {
        switch (requestCode) {
            case READ_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, import the backup
                    ImportBackup();
                } else {
                    // permission denied, tell the user and go back to the main screen
                    Bundle message = new Bundle();
                    message.putString("action", "show_message");
                    message.putString("message", "You have declined access to read external storage. In order to import files, you need to allow DalvoVan this permission, which you can do through Settings > Apps > DalvoVan.");
                    Message msg = new Message();
                    msg.setData(message);
                    // The notice goes through the same handler as the task's messages, so it
                    // replaces any toast that handler is still showing.
                    msgHandler.sendMessage(msg);
                    Intent i = new Intent(this.getApplicationContext(), DalvoVanActivity.class);
                    // CLEAR_TOP removes any activities above an existing DalvoVanActivity,
                    // bringing it back to the top instead of stacking another copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                return;
            }
        }
    }

    void ImportBackup(){
        // The URI is cleared from the intent but kept in the data field, which the task reads.
        getIntent().setData(null);

        AsyncImportBackup importer = new AsyncImportBackup();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        importer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class myMsgHandler extends Handler {
        private Toast toast;
        private ImportActivity activity;
        public myMsgHandler(ImportActivity activity) {
            this.activity = activity;}
        @Override
        public void handleMessage(android.os.Message msg) {
            if (activity == null) {return;}
            Bundle data = msg.getData();
            // Every message sent in this class sets "action", so getString does not return null
            // here.
            if(data.getString("action").equals("show_message")){
                // Cancelling the previous toast first keeps only the latest message on screen, so
                // per-URL progress does not pile up.
                if(toast != null){
                    toast.cancel();
                }
                toast = Functions.showToast(activity.getApplicationContext(), data.getString("message"));
            }
            data.clear();
        }
    }

    private class AsyncImportBackup extends AsyncTask<Object, Integer, Object> {
        Bundle bundle;
        Message message;

        @Override
        protected Object doInBackground(Object... params) {

            Gson gson = new GsonBuilder().create();
            try (InputStream stream = getContentResolver().openInputStream(data)) {
                // Gson returns null for an empty file and leaves urls null when the key is absent.
                // Both cases then throw a NullPointerException, which is caught below as an
                // invalid file.
                ImportedData backup = gson.fromJson(new InputStreamReader(stream, "UTF-8"), ImportedData.class);
                for(URL url:backup.urls){
                    bundle = new Bundle();
                    bundle.putString("action","show_message");
                    bundle.putString("message","Importing: "+url.url);
                    message = new Message();
                    message.setData(bundle);
                    msgHandler.sendMessage(message);
                    // Each URL is stored as soon as it is reached, so URLs stored before a later
                    // failure remain stored.
                    db.addUrl(url);
                }
            } catch (IOException | IllegalStateException | JsonSyntaxException | NullPointerException e){
                e.printStackTrace();
                bundle = new Bundle();
                bundle.putString("action","show_message");
                bundle.putString("message","This is not a valid DalvoVan backup file, please email support at help@support.example");
                message = new Message();
                message.setData(bundle);
                msgHandler.sendMessage(message);
            }
            // This runs after both success and failure, returning to DalvoVanActivity and closing
            // this screen.
            Intent i = new Intent(getApplicationContext(), DalvoVanActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return null;
        }
    }
}
