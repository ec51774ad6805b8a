/*
 * Drives the host over HTTP as one browser session. get, postForm and postJson all go through
 * send, which attaches the kept session cookie and returns a Page instead of following redirects.
 * Requests that must share a session have to use the same Browser, because the cookie lives in the
 * instance.
 */
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * A browser for tests: keeps the host's session cookie and does not follow redirects.
 */
public final class Browser {

    /**
     * One response: the status code, the Location header (null when absent) and the body text,
     * which is the error body for statuses of 400 and up.
     */
    public static final class Page {
        public final int status;
        public final String location;
        public final String body;

        Page(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }

    /**
     * Holds only the JSESSIONID=value part of the last Set-Cookie that started with it; it stays
     * null until one arrives.
     */
    private String sessionCookie;

    public Page get(String url) throws Exception {
        return send("GET", url, null, null);
    }

    /**
     * Takes name, value pairs and encodes only the values, so ("a", "x y") sends a=x+y.
     */
    public Page postForm(String url, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return send("POST", url, "application/x-www-form-urlencoded", form.toString());
    }

    public Page postJson(String url, String json) throws Exception {
        return send("POST", url, "application/json", json);
    }

    private Page send(String method, String url, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Keeps 3xx answers and their Location for the test to check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection gives only the last Set-Cookie header, and the split drops attributes
        // such as Path.
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null && setCookie.startsWith("JSESSIONID=")) {
            sessionCookie = setCookie.split(";")[0];
        }
        // For 4xx and 5xx, getInputStream throws, so the error stream is read instead; that stream
        // can be null, which leaves the body empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                // \A matches only at the start of input, so the whole stream is read as one token.
                text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        }
        return new Page(status, connection.getHeaderField("Location"), text);
    }

    /** The query parameters of a URL, decoded. */
    public static Map<String, String> query(String url) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Reads everything after the first '?'. A name seen twice keeps its last value;
        // ?code=a%20b&state=s gives code "a b" and state "s".
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            params.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        return params;
    }

    /** The value of a hidden form field on a page. */
    public static String field(String html, String name) {
        // The name attribute must come right before value in exactly this form, and the value is
        // returned with no entity decoding.
        String marker = "name=\"" + name + "\" value=\"";
        int start = html.indexOf(marker);
        return start < 0 ? null : html.substring(start + marker.length(), html.indexOf('"', start + marker.length()));
    }
}
