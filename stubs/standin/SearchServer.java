// Stand-in for Google search and for the parse-patterns server (not Google's service), on loopback.
// It serves /patterns.json (patterns that match its own result pages) and /search?... result pages
// listing the links of search_corpus.json beside this file, or Google's "unusual traffic" page for
// a keyword the corpus marks "unusual traffic". start() also sends the app's https hosts
// (patterns-cdn.example, patterns-mirror.example, www.google.*) to it; other https hosts go to the
// JDK's own https handler.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchServer {
    /** The JVM-wide place of the running stand-in's port, read by the https handler. */
    private static final String PORT = "standin.search.port";
    private static final String PATTERNS = "[{\"pattern\": \"<a class=\\\"result\\\" href=\\\"([^\\\"]+)\\\"\", \"url_key\": 1}]";
    private static final String UNUSUAL_TRAFFIC = "<html><body><h1>Sorry...</h1><p>Our systems have detected unusual traffic from your computer network. Please try your request again later.</p></body></html>";

    private static SearchServer running;

    private final HttpServer server;
    private final JsonObject corpus;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts the stand-in once, and sends the app's hosts to it. Returns the running stand-in.
     */
    public static synchronized SearchServer start() {
        if (running != null) return running;
        try {
            boolean handlerInstalled = System.getProperty(PORT) != null;
            running = new SearchServer();
            System.setProperty(PORT, String.valueOf(running.server.getAddress().getPort()));
            if (!handlerInstalled) {
                // setURLStreamHandlerFactory works once per JVM: the handler reads the port of the
                // stand-in started last, also from another class loader (Robolectric's sandbox)
                final URL jdkHttps = new URL("https://localhost/");
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        String host = url.getHost();
                        if (host.equals("patterns-cdn.example") || host.equals("patterns-mirror.example") || host.startsWith("www.google.")) {
                            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), url.getFile()).openConnection(Proxy.NO_PROXY);
                        }
                        // a URL made in the context of jdkHttps keeps the JDK's https handler
                        return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    }
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running;
    }

    /**
     * The requests the stand-in got, in order, as path?query (e.g. "/search?USred+shoes&safe=active").
     * A synchronized list: each request is added under its lock before the answer, so code that
     * holds the lock holds the answers back.
     */
    public List<String> requests() {
        return requests;
    }

    private SearchServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(SearchServer.class.getResourceAsStream("search_corpus.json"), StandardCharsets.UTF_8)) {
            corpus = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));

        int code = 200;
        String body;
        if (path.equals("/patterns.json")) {
            body = PATTERNS;
        } else if (path.equals("/search") && query != null) {
            String keyword = keywordIn(query.replace("&safe=active", ""));
            JsonElement results = keyword != null ? corpus.getAsJsonObject("results").get(keyword) : null;
            if (results != null && !results.isJsonArray()) {
                code = 429;
                body = UNUSUAL_TRAFFIC;
            } else {
                StringBuilder page = new StringBuilder("<html><body>\n");
                if (results != null) {
                    for (JsonElement link : results.getAsJsonArray()) {
                        page.append("<div><a class=\"result\" href=\"").append(link.getAsString()).append("\">").append(link.getAsString()).append("</a></div>\n");
                    }
                }
                body = page.append("</body></html>").toString();
            }
        } else {
            code = 404;
            body = "Not found";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The longest corpus keyword whose URL-encoded form ends the query, or null. */
    private String keywordIn(String query) {
        String found = null;
        for (Map.Entry<String, JsonElement> entry : corpus.getAsJsonObject("results").entrySet()) {
            String keyword = entry.getKey();
            if (query.endsWith(URLEncoder.encode(keyword, StandardCharsets.UTF_8)) && (found == null || keyword.length() > found.length())) {
                found = keyword;
            }
        }
        return found;
    }
}
