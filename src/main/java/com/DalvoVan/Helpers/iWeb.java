/*
 * Fetches pages over HttpURLConnection with its own cookie store, a rotating User-Agent header and
 * a fixed timeout. Get sends the stored cookies for each hop's URI and stores the cookies that
 * come back. It follows redirects up to a limit and returns the final body decoded as UTF-8. The
 * context and courtesy are only stored and handed back to callers.
 */
package com.DalvoVan.Helpers;

import android.content.Context;
import android.text.TextUtils;

import com.DalvoVan.Models.SECourtesy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Plain HTTP client with its own cookie store. Cookies are sent and stored by hand, and
 * redirects are followed by hand so that the cookies of every hop land in this store.
 */
public class iWeb {
    /**
     * In milliseconds; used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 20000;
    /**
     * The loop runs i from 0 to 5, so up to six requests are made; if the sixth answer is still a
     * redirect, the loop ends and Get returns "".
     */
    private static final int MAX_REDIRECTS = 5;

    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"
    };

    private Context context;
    private SECourtesy courtesy;
    private CookieManager cookieManager;
    private int userAgentIndex;

    public iWeb() {
        // A null store makes CookieManager keep cookies in memory, and ACCEPT_ALL accepts cookies
        // from any domain.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        userAgentIndex = 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setCourtesy(SECourtesy courtesy) {
        this.courtesy = courtesy;
    }

    public SECourtesy getCourtesy() {
        return courtesy;
    }

    public void clearCookies() {
        cookieManager.getCookieStore().removeAll();
    }

    // Moves on to the next user agent of the list.
    public void changeUserAgent() {
        // Wraps around: with four agents, index 3 goes back to 0.
        userAgentIndex = (userAgentIndex + 1) % USER_AGENTS.length;
    }

    // Returns the body of the page (error pages included), or "" on any failure.
    public String Get(String url) {
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                connection = (HttpURLConnection) address.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("User-Agent", USER_AGENTS[userAgentIndex]);

                URI uri = address.toURI();
                // Returns the cookies that match this URI under the "Cookie" key; the empty map
                // stands for the request headers.
                List<String> cookies = cookieManager.get(uri, new HashMap<String, List<String>>()).get("Cookie");
                if (cookies != null && !cookies.isEmpty())
                    connection.setRequestProperty("Cookie", TextUtils.join("; ", cookies));

                // getResponseCode sends the request, so the headers and cookies must be set before
                // this line.
                int code = connection.getResponseCode();
                // Cookies are stored under this hop's URI before any redirect is followed, so the
                // next hop can send them.
                cookieManager.put(uri, connection.getHeaderFields());

                String location = connection.getHeaderField("Location");
                // A 3xx answer without a Location header is treated as final and its body is read.
                if (code >= 300 && code < 400 && location != null) {
                    address = new URL(address, location);
                    // Each redirected connection is closed here; finally closes only the last one.
                    connection.disconnect();
                    continue;
                }

                // Bodies of 4xx and 5xx answers come from the error stream, because getInputStream
                // throws for those codes.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // getErrorStream can be null when the answer has no body.
                if (in == null) return "";

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();

                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(body.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            // A bad URL, a timeout or any I/O error prints its stack trace and falls through to
            // return "".
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }

        return "";
    }
}
