package com.quaviren.rezpectordev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the stats of a live stream from its SHOUTcast server's status page /7.html, whose body is the comma list:
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class TrackInfoFetcher {
    /**
     * DOTALL lets the body span lines and the greedy group runs to the last </body>;
     * CASE_INSENSITIVE also matches <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the outcome of a fetch.
     */
    public interface LoadCallback {
        /**
         * Called on the main thread when the fetch ends, unless it was cancelled.
         *
         * @param trackInfo Stats of the stream, or TrackInfo.empty() if they could not be read.
         */
        void onLoaded(TrackInfo trackInfo);

        /**
         * Called before onLoaded when the fetch failed.
         *
         * @param uri Uri of the stream whose status page failed.
         * @param code -3 for a bad URL, -1 for a page that could not be parsed, -2 for a network failure.
         */
        void onError(String uri, int code);
    }

    /**
     * Reads the status page of the server of a live stream.
     *
     * @param uri Uri of the stream.
     * @param callback Told of a failure through onError.
     * @return The stats, or TrackInfo.empty() on failure.
     */
    static TrackInfo fetch(String uri, LoadCallback callback) {
        URL url;
        try {
            URL stream = new URL(uri);
            url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            callback.onError(uri, -3);
            return TrackInfo.empty();
        }

        String page;
        try {
            URLConnection connection = url.openConnection();
            // SHOUTcast servers send the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both limits are 15 s, so a silent server ends in onError -2 instead of blocking the
            // caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded only after the whole page is read, so a UTF-8 character
                // split across two 4096-byte reads still decodes correctly.
                page = out.toString("UTF-8");
            }
        } catch (IOException e) {
            callback.onError(uri, -2);
            return TrackInfo.empty();
        }

        Matcher matcher = BODY.matcher(page);
        // A limit of 7 leaves any commas of the song title in the last field, e.g.
        // "3,1,10,32,5,128,Song, Part 2" gives the title "Song, Part 2". With no body there are
        // zero fields, which fails the check below.
        String[] fields = matcher.find() ? matcher.group(1).split(",", 7) : new String[0];
        if (fields.length == 7) {
            try {
                // trim() allows spaces around the commas; any field that is still not an integer
                // falls through to -1.
                return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // Falls through to the parse error.
            }
        }

        // Reached when the page has no body, has fewer than seven fields or has a field that is
        // not a number.
        callback.onError(uri, -1);
        return TrackInfo.empty();
    }
}
