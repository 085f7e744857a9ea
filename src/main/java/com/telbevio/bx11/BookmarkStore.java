/*
 * Stores bookmarks and their footage on a WebDAV server beneath ROOT. Each bookmark has a folder
 * named by a 32-digit lowercase hex id that holds mark.json, playlist.json and copied MP4
 * segments, while tag lists are saved as separate revision files directly under ROOT. Every read,
 * write, folder creation, listing and server-side copy goes through request(), and writes are
 * confirmed by reading them back. backup() ties these together: it publishes the mark, finds
 * recording segments around the marked time through the session, copies them on the server, checks
 * their sizes and durations, and publishes a playlist that records how much of the window is
 * covered.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.util.LruCache;
import android.util.Xml;

import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class BookmarkStore {
    static final String ROOT = "https://storage.example/NightWatch/Bookmarks/v1/";
    /**
     * All three formats use UTC and strict parsing, set in the constructor. clock reads bookmark
     * positions, stamp reads the 14-digit time in recording names, and day names a listing date.
     */
    final SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US),
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    final BoxStore session;
    /**
     * Filled by ids(), this maps each bookmark id to the file name of its newest tag revision.
     */
    final Map<String, String> revisions = new HashMap<>();

    BookmarkStore(BoxStore store) {
        session = store;
        for (SimpleDateFormat format : new SimpleDateFormat[]{clock, stamp, day}) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
        }
    }

    /**
     * Sends one request and returns the body for GET and PROPFIND. It returns null for other
     * successful methods and for tolerated failures, and throws otherwise. Guest sessions are
     * refused, and an interrupted thread fails before it connects.
     */
    byte[] request(String method, String url, String destination, byte[] body) throws Exception {
        if (session.guest) throw new IOException("Archive-only guest");
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 12000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 45000);
        // An anonymous entity-enclosing request lets any method name, such as MKCOL, PROPFIND or
        // COPY, be sent with an optional body.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            public String getMethod() { return method; }
        };
        request.setURI(URI.create(url));
        request.setHeader("Authorization", session.auth);
        if (destination != null) {
            request.setHeader("Destination", destination);
            // Overwrite F makes the server refuse a COPY onto an existing target with 412, which
            // is then treated as already copied.
            request.setHeader("Overwrite", "F");
        }
        if (body != null) {
            request.setHeader("Content-Type", "application/json");
            // If-None-Match * makes a PUT create-only; if the file already exists, the server
            // answers 412 and leaves it unchanged.
            request.setHeader("If-None-Match", "*");
            request.setEntity(new ByteArrayEntity(body));
        }
        // Depth 1 lists the folder and its direct children only.
        if (method.equals("PROPFIND")) request.setHeader("Depth", "1");
        try {
            HttpResponse response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            // Existing folders, missing resources and refused overwrites are not errors
            if (code == 405 && method.equals("MKCOL") || code == 404
                    && (method.equals("GET") || method.equals("PROPFIND")) || code == 412
                    && (method.equals("COPY") || method.equals("PUT"))) return null;
            // 207 Multi-Status is valid only as an answer to PROPFIND; for any other method it
            // counts as a failure.
            if (code < 200 || code >= 300 || code == 207 && !method.equals("PROPFIND"))
                throw new IOException(method + " HTTP " + code);
            if (!method.equals("GET") && !method.equals("PROPFIND")) return null;
            try (InputStream input = response.getEntity().getContent();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Response bodies are capped at 2 << 20 = 2,097,152 bytes.
                    if (output.size() + read > (2 << 20)) throw new IOException("Oversize response");
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Each call builds and shuts down its own client, so no connection outlives the
            // request.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns ROOT + id + /. The 32-hex check means an id holds no path or regex characters before
     * it is joined into URLs and patterns.
     */
    static String folder(String identifier) throws IOException {
        if (!identifier.matches("[0-9a-f]{32}")) throw new IOException("Bad id");
        return ROOT + identifier + "/";
    }

    JSONArray readTags(String identifier, String name) throws Exception {
        folder(identifier);
        // Tag revisions sit directly under ROOT as <id>-tags-<13-digit millis>-<32 hex>.json, and
        // the name must belong to this id.
        if (!name.matches(identifier + "-tags-[0-9]{13}-[0-9a-f]{32}[.]json"))
            throw new IOException("Invalid tag revision");
        byte[] data = request("GET", ROOT + name, null, null);
        if (data == null) throw new IOException("Missing tag revision");
        JSONObject tags = new JSONObject(new String(data, "UTF-8"));
        if (tags.getInt("schema") != 1 || !identifier.equals(tags.getString("id")))
            throw new IOException("Invalid tag revision");
        return tags.getJSONArray("tags");
    }

    String saveTags(String identifier, JSONArray tags) throws Exception {
        folder(identifier);
        // The name combines the current millis with a random UUID stripped of hyphens, so names
        // are unique. While millis have 13 digits, names also sort by save time, as ids() relies
        // on.
        String name = identifier + "-tags-" + System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().replace("-", "") + ".json";
        JSONObject envelope = new JSONObject().put("schema", 1).put("id", identifier).put("tags", tags);
        // The PUT cannot replace an existing file; comparing the serialized tags that are read
        // back confirms what the server stored.
        request("PUT", ROOT + name, null, envelope.toString().getBytes("UTF-8"));
        if (!readTags(identifier, name).toString().equals(tags.toString()))
            throw new IOException("Unconfirmed tags");
        return name;
    }

    List<String> ids() throws Exception {
        List<String> identifiers = new ArrayList<>();
        // A missing ROOT answers 404, which gives null and an empty list.
        byte[] data = request("PROPFIND", ROOT, null, null);
        if (data == null) return identifiers;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "href".equals(parser.getName())) {
                String path = Uri.parse(parser.nextText()).getPath();
                if (path != null && path.matches("/NightWatch/Bookmarks/v1/[0-9a-f]{32}/?")) {
                    // Splitting /NightWatch/Bookmarks/v1/<id>/ gives an empty first element, then
                    // NightWatch, Bookmarks and v1, so index 4 is the id or the file name.
                    identifiers.add(path.split("/")[4]);
                } else if (path != null && path.matches(
                        "/NightWatch/Bookmarks/v1/[0-9a-f]{32}-tags-[0-9]{13}-[0-9a-f]{32}[.]json")) {
                    // Keep the newest tag revision per bookmark
                    String name = path.split("/")[4], identifier = name.substring(0, 32);
                    // Names of equal width compare by timestamp first, then by the random suffix.
                    if (!revisions.containsKey(identifier) || name.compareTo(revisions.get(identifier)) > 0)
                        revisions.put(identifier, name);
                }
            }
        }
        return identifiers;
    }

    JSONObject read(String id, String name) throws Exception {
        byte[] data = request("GET", folder(id) + name, null, null);
        // Null means the file does not exist.
        if (data == null) return null;
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        if (json.getInt("schema") != 1 || !json.getString("id").equals(id)) throw new IOException("Schema");
        return json;
    }

    /**
     * Because PUT is create-only, the write is confirmed by reading the file back and comparing
     * it whole; an existing file passes only when it holds the same.
     */
    void publish(JSONObject json, String name) throws Exception {
        String id = json.getString("id");
        request("PUT", folder(id) + name, null, json.toString().getBytes("UTF-8"));
        JSONObject readback = read(id, name);
        if (readback == null || !readback.toString().equals(json.toString()))
            throw new IOException("Unconfirmed write");
    }

    /**
     * Returns the byte length when indexed is false, and otherwise the indexed media duration in
     * milliseconds (durationUs / 1000). The opened source is closed in every case.
     */
    long inspect(Uri uri, boolean indexed) throws Exception {
        BoxStore.Source source = session.new Source();
        try {
            long length = source.open(new DataSpec(uri));
            if (!indexed) return length;
            CameraMp4 media = new CameraMp4(() -> session.new Source(), uri, new LruCache<>(1));
            media.index(new DefaultExtractorInput(source, 0, length));
            if (!media.indexed) throw new IOException("Unindexed media");
            return media.durationUs / 1000;
        } finally {
            source.close();
        }
    }

    JSONObject backup(JSONObject mark) throws Exception {
        String id = mark.getString("id"), folder = folder(id);
        // Creates each folder level in turn; levels that already exist answer 405 and are ignored.
        for (String directory : new String[]{"", "Bookmarks/", "Bookmarks/v1/", "Bookmarks/v1/" + id + "/"})
            request("MKCOL", "https://storage.example/NightWatch/" + directory, null, null);
        publish(mark, "mark.json");
        // The window is one minute either side of the marked time: for a center of 12:00:00, start
        // is 11:59:00 and end is 12:01:00.
        long center = clock.parse(mark.getString("position")).getTime(), start = center - 60000, end = center + 60000;
        // Current New York wall-clock time, parsed the same way as the position
        SimpleDateFormat newYork = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        newYork.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // Because now is measured this way, the position is compared as New York local time.
        long newYorkNow = clock.parse(newYork.format(new Date())).getTime();
        // Footage is awaited until 75 s after the mark, which is 15 s past the window end.
        if (newYorkNow < center + 75000) throw new IOException("Waiting for footage");
        TreeMap<Long, Uri> visible = new TreeMap<>();
        // Recording names start with the camera name with each " / " replaced by an underscore,
        // then a 14-digit stamp: camera Front / Door gives the prefix Front_Door_.
        String prefix = mark.getString("camera").replace(" / ", "_") + "_";
        // Lists the start day and the end day once each, so a window that crosses midnight sees
        // both days.
        for (String date : new TreeSet<>(Arrays.asList(day.format(new Date(start)), day.format(new Date(end))))) {
            for (Map.Entry<String, Uri> item : session.list(date).entrySet()) {
                String name = item.getKey();
                // Another camera's name may begin with this prefix; its remainder is no stamp.
                if (!name.startsWith(prefix) || !name.substring(prefix.length()).matches("[0-9]{14}.*")) continue;
                long stamped = stamp.parse(name.substring(prefix.length(), prefix.length() + 14)).getTime();
                if (stamped < end) visible.put(stamped, item.getValue());
            }
        }
        // The last segment starting at or before start may already cover it, so iteration begins
        // there; if there is none, it begins at start.
        Long first = visible.floorKey(start);
        JSONArray parts = new JSONArray();
        // End of the gap-free footage covered so far, starting at the window start
        long clean = start;
        for (Map.Entry<Long, Uri> item : visible.tailMap(first == null ? start : first).entrySet()) {
            long partStart = item.getKey();
            // Segments starting more than 3,660,000 ms (61 minutes) before the mark are skipped
            // without being inspected.
            if (partStart < center - 3660000) continue;
            Uri source = item.getValue();
            // The duration comes from indexing the source, and segments that end by the window
            // start are skipped.
            long duration = inspect(source, true), partEnd = partStart + duration;
            if (partEnd <= start) continue;
            String name = partStart + ".mp4", target = folder + name;
            // Copied on the server into the bookmark folder as <start millis>.mp4; an existing
            // copy is kept because overwrite is refused.
            request("COPY", source.toString(), target, null);
            long copied = inspect(Uri.parse(target), false);
            // The byte lengths of the copy and the source must be positive and equal.
            if (copied <= 0 || copied != inspect(source, false)) throw new IOException("Upload changed");
            parts.put(new JSONObject().put("file", name).put("from", partStart)
                    .put("ms", duration).put("bytes", copied));
            // clean grows only through segments that start within 1 s of its current end. From
            // start = center-60000, a segment at center-90000 lasting 100000 ms lifts it to
            // center+10000, and one at center+10500 lasting 60000 ms lifts it to center+70500.
            if (partStart <= clean + 1000) clean = Math.max(clean, partEnd);
        }
        if (parts.length() == 0) throw new IOException("No footage");
        // The playlist copies every field of the mark, adds the parts and the window sizes, and is
        // marked Saved when gap-free coverage reaches within 1 s of the window end (center +
        // 59000), otherwise Partial.
        JSONObject playlist = new JSONObject(mark.toString()).put("parts", parts)
                .put("status", clean >= center + 59000 ? "Saved" : "Partial")
                .put("beforeMs", 60000).put("afterMs", 60000);
        publish(playlist, "playlist.json");
        return playlist;
    }
}
