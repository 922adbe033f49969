/*
 * Gson target for a backup file: its JSON "urls" array fills urls.
 */
package com.DalvoVan;

import com.DalvoVan.Models.URL;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class ImportedData {
    @SerializedName("urls")
    ArrayList<URL> urls;
}
