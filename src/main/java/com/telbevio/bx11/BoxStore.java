/*
 * Lists and fetches camera clips and webhook event names from an HTTPS file store, signing every
 * request with one Basic header built at construction. An owner store lists folders with WebDAV
 * PROPFIND, while a guest store parses HTML directory indexes and reads events through a second
 * store held in eventReader, which must be set before webhooks is called. list also records older
 * clips in the shared finalized set. tail fetches the end of a clip, and the inner Source streams
 * byte ranges to a media3 player; both refuse any URL that is not default-port HTTPS to the
 * configured host, except that Source also reads bookmark copies under BookmarkStore.ROOT.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;
import android.util.Xml;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

final class BoxStore {
    /**
     * An owner account must equal this host's first label, and owner stores use this host
     * unchanged.
     */
    static final String HOST = "u100001.storagebox.example";
    /**
     * Whether this is a porch guest session.
     */
    final boolean guest;
    final String account;
    /**
     * Configured BX11 HTTPS host.
     */
    final String host;
    /**
     * Authentication header.
     */
    final String auth;
    /**
     * Store that serves webhook events in guest sessions.
     */
    BoxStore eventReader;
    /**
     * Clips that can no longer change.
     */
    final Set<Uri> finalized = ConcurrentHashMap.newKeySet();
    /**
     * Keeps at most six entries keyed by clip Uri; adding a seventh evicts the least recently used
     * one.
     */
    final LruCache<Uri, SeekWindow> windows = new LruCache<>(6);
    /**
     * Matches the whole string only, with a suffix from 1 to 999999 and no leading zero:
     * "u100001-sub12" passes, "u100001-sub0" and "u100001-sub012" fail.
     */
    static boolean subaccount(String value) { return value.matches("u100001-sub[1-9][0-9]{0,5}"); }
    BoxStore(String user, String secret, boolean porch) {
        guest = porch;
        // For an owner, HOST starting with user + "." means user must be exactly "u100001"; a
        // guest must pass subaccount. Either mismatch throws, so no store exists with an account
        // that does not fit its mode.
        if ((!porch && !HOST.startsWith(user + ".")) || (porch && !subaccount(user)))
            throw new IllegalArgumentException(porch ? "Expected porch subaccount" : "Expected owner account");
        account = user;
        host = porch ? user + ".storagebox.example" : HOST;
        // NO_WRAP keeps the base64 text on one line, since a line break inside a header value
        // would corrupt the request.
        auth = "Basic " + Base64.encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }
    /**
     * Groups are a camera prefix, a two-digit number and a 14-digit stamp; an optional underscore
     * suffix may follow before a case-insensitive .mp4 ending.
     */
    static final Pattern CLIP = Pattern.compile("(.+)_([0-9]{2})_([0-9]{14})(?:_[^/]*)?\\.mp4", Pattern.CASE_INSENSITIVE);
    /**
     * Captures an href value in single or double quotes, ignoring case and spaces around the
     * equals sign.
     */
    private static final Pattern LINK = Pattern.compile("(?i)href\\s*=\\s*[\\x22']([^\\x22']+)[\\x22']");
    Map<String, Uri> list(String day) throws Exception {
        if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IOException();
        // A day in YYYY-MM-DD form becomes YYYY/MM/DD, under /HomePorch/ for owners and at the
        // root for guests.
        String path = (guest ? "/" : "/HomePorch/") + day.replace('-', '/') + "/";
        String base = "https://" + host + path;
        // A TreeMap orders names, so clips of one prefix and number sort by their fixed-width
        // 14-digit stamp.
        TreeMap<String, Uri> values = new TreeMap<>();
        if (guest) readDirectory(base, path, day, values);
        else readDav(base, path, day, values);
        Map<String, Integer> totals = new HashMap<>();
        // Newest first: every clip after the two newest of a camera is complete.
        for (Map.Entry<String, Uri> clip : values.descendingMap().entrySet()) {
            Matcher name = CLIP.matcher(clip.getKey());
            // Counts per prefix_number key: with four clips of one camera, the newest two reach
            // counts 1 and 2, while the older two reach 3 and 4 and are added. Entries are never
            // removed from finalized here.
            if (name.matches() && totals.merge(name.group(1) + "_" + name.group(2), 1, Integer::sum) > 2)
                finalized.add(clip.getValue());
        }
        return values;
    }
    /**
     * Keeps only clip names whose stamp begins with the day's digits, so a file placed in the
     * wrong day folder is skipped.
     */
    private void readDav(String base, String path, String day, Map<String, Uri> values) throws Exception {
        listNames(base, path, file -> {
            Matcher name = CLIP.matcher(file);
            if (name.matches() && name.group(3).startsWith(day.replace("-", "")))
                values.put(file, Uri.parse(base + Uri.encode(file)));
        });
    }
    /**
     * Returns an array of [number, name] pairs. Guests read the day folder on eventReader's host
     * through its HTML index; owners use PROPFIND under the webhook folder. A guest without
     * eventReader, or a malformed day, throws.
     */
    JSONArray webhooks(String day) throws Exception {
        if (guest && eventReader == null || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            throw new IOException();
        String path = "/NightWatch/Events/webhook-v1/" + day + "/";
        // Names are a 13-digit number, a dash and an uppercase name of up to 40 characters, ending
        // in .json.
        Pattern pattern = Pattern.compile("([0-9]{13})-([A-Z][A-Z0-9_]{0,39})[.]json");
        JSONArray out = new JSONArray();
        Consumer<String> add = file -> {
            Matcher name = pattern.matcher(file);
            // Names equal to TEST are dropped; the number is parsed as a long.
            if (name.matches() && !"TEST".equals(name.group(2)))
                out.put(new JSONArray().put(Long.parseLong(name.group(1))).put(name.group(2)));
        };
        if (guest) {
            String local = "/" + day + "/";
            eventReader.indexNames("https://" + eventReader.host + local, local, add);
            return out;
        }
        listNames("https://" + host + path, path, add);
        return out;
    }
    /**
     * Sends a Depth 1 PROPFIND and passes each direct child's name under path to add, in response
     * order.
     */
    private void listNames(String base, String path, Consumer<String> add) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        // With redirects off, a 3xx reply fails the 207 check below instead of being followed.
        client.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 15000);
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override public String getMethod() { return "PROPFIND"; }
        };
        request.setURI(URI.create(base));
        request.setHeader("Authorization", auth);
        request.setHeader("Depth", "1");
        request.setHeader("Content-Type", "application/xml");
        request.setEntity(new StringEntity(
                "<propfind xmlns=\"DAV:\"><prop><getcontentlength/></prop></propfind>", "UTF-8"));
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // A missing folder yields no names rather than an error.
            if (status == 404) return;
            if (status != 207) throw new IOException("HTTP " + status);
            try (InputStream in = response.getEntity().getContent()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG
                            && "href".equals(parser.getName())) {
                        Uri uri = Uri.parse(parser.nextText());
                        String href = uri.getPath();
                        if (href == null || !href.startsWith(path)) continue;
                        String item = href.substring(path.length());
                        // An empty remainder is the folder itself and a name with a slash is
                        // nested, so only direct children are passed on.
                        if (!item.isEmpty() && !item.contains("/")) add.accept(item);
                    }
                }
            }
        } finally { client.getConnectionManager().shutdown(); }
    }
    private void readDirectory(String base, String path, String day, Map<String, Uri> values)
            throws IOException {
        indexNames(base, path, file -> {
            Matcher name = CLIP.matcher(file);
            if (name.matches() && name.group(3).startsWith(day.replace("-", "")))
                values.put(file, Uri.parse(base + Uri.encode(file)));
        });
    }
    /**
     * Reads an HTML index with GET and passes each single-segment name linked from it to add; 404
     * gives no names and other non-200 statuses throw.
     */
    private void indexNames(String base, String path, Consumer<String> add) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", auth);
            int status = connection.getResponseCode();
            if (status == 404) return;
            if (status != 200) throw new IOException("HTTP " + status);
            int size = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    size += line.length();
                    // Counts characters without line endings; beyond 4 * 1024 * 1024 = 4194304 the
                    // read stops with an error.
                    if (size > 4 * 1024 * 1024) throw new IOException("Index too large");
                    Matcher match = LINK.matcher(line);
                    while (match.find()) {
                        Uri target = Uri.parse(match.group(1));
                        // Skips absolute links and links with a host, keeping only links on the
                        // same server.
                        if (!target.isRelative() || target.getAuthority() != null) continue;
                        String href = target.getPath();
                        if (href == null) continue;
                        // Links already under path are reduced to their remainder; others are kept
                        // whole and pass only if they have no slash.
                        String item = href.startsWith(path) ? href.substring(path.length()) : href;
                        if (!item.contains("/") && !item.isEmpty()) add.accept(item);
                    }
                }
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Returns the last bytes of a clip plus its full size, or null when the reply is not a usable
     * suffix range; network errors still throw.
     */
    Tail tail(Uri target, AtomicLong counted) throws IOException {
        URL url = new URL(target.toString());
        if (!"https".equals(url.getProtocol()) || !host.equals(url.getHost()) || url.getPort() != -1)
            throw new IOException("Invalid BX11 endpoint");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6500);
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Asks for the final 1572864 bytes, which equals 1536 * 1024, the cap checked below.
            connection.setRequestProperty("Range", "bytes=-1572864");
            if (connection.getResponseCode() != 206) return null;
            String range = connection.getHeaderField("Content-Range");
            if (range == null) return null;
            Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(range);
            if (!match.matches()) return null;
            long start = Long.parseLong(match.group(1));
            long end = Long.parseLong(match.group(2));
            long total = Long.parseLong(match.group(3));
            long length = total - start;
            // For a 5000000-byte file the reply "bytes 3427136-4999999/5000000" gives length
            // 1572864; a 1000-byte file gives "bytes 0-999/1000" and length 1000. End must be the
            // last byte so the slice reaches the file end.
            if (length <= 0 || length > 1536 * 1024 || end != total - 1) return null;
            byte[] data = new byte[(int) length];
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                // readFully throws EOFException if the body is shorter than the stated range.
                in.readFully(data);
            }
            // Added only after the whole slice is read, so a failed read counts nothing.
            counted.addAndGet(length);
            return new Tail(total, data);
        } finally { connection.disconnect(); }
    }
    /**
     * Holds a file's total size and the bytes read from its end.
     */
    static final class Tail {
        final long total;
        final byte[] data;
        Tail(long length, byte[] bytes) {
            total = length;
            data = bytes;
        }
    }
    /**
     * Streams one byte range per open from the configured host; the optional counter sums bytes
     * read.
     */
    final class Source extends BaseDataSource {
        private HttpURLConnection connection;
        private InputStream stream;
        private long remaining;
        private boolean opened;
        private final AtomicLong counter;
        Source() { this(null); }
        Source(AtomicLong counted) {
            // Passing true marks this as a network source for transfer listeners.
            super(true);
            counter = counted;
        }
        @Override public Uri getUri() {
            return connection == null ? null : Uri.parse(connection.getURL().toString());
        }
        @Override public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            URL target = new URL(dataSpec.uri.toString());
            // Bookmark copies under BookmarkStore.ROOT are read back through a Source too.
            if (!("https".equals(target.getProtocol()) && (host.equals(target.getHost())
                    || target.toString().startsWith(BookmarkStore.ROOT))
                    && target.getPort() == -1)) throw new IOException("Invalid BX11 endpoint");
            connection = (HttpsURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // An unset length asks for an open-ended range; position 1000 with length 500 sends
            // "bytes=1000-1499", as the end is inclusive.
            String ending = dataSpec.length == C.LENGTH_UNSET ? ""
                    : Long.toString(dataSpec.position + dataSpec.length - 1);
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + ending);
            int status = connection.getResponseCode();
            String range = connection.getHeaderField("Content-Range");
            // Requires 206 and a Content-Range starting at the requested position, so a server
            // that ignores Range and sends the whole file is rejected.
            if (status != 206 || range == null || !range.startsWith("bytes " + dataSpec.position + "-"))
                throw new IOException("BX11 range response " + status);
            // With an unset length, remaining is the server's length and may be -1 when it is
            // unknown, which read treats as unbounded.
            remaining = dataSpec.length == C.LENGTH_UNSET ? connection.getContentLengthLong() : dataSpec.length;
            stream = connection.getInputStream();
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        }
        @Override public int read(byte[] data, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            // Never reads past a known remaining count, so the stream is not over-read.
            int allowed = remaining < 0 ? length : (int) Math.min(length, remaining);
            int count = stream.read(data, offset, allowed);
            // An early end of stream while bytes are still owed is an error; with unknown length,
            // -1 is returned as end of input.
            if (count < 0 && remaining > 0) throw new EOFException();
            if (count > 0) {
                if (counter != null) counter.addAndGet(count);
                if (remaining > 0) remaining -= count;
                bytesTransferred(count);
            }
            return count;
        }
        /**
         * Releases stream and connection even if close throws, which also tidies up after an open
         * that failed midway.
         */
        @Override public void close() throws IOException {
            try {
                if (stream != null) stream.close();
            } finally {
                stream = null;
                if (connection != null) connection.disconnect();
                connection = null;
                // The opened flag makes transferEnded pair with transferStarted only once per
                // successful open.
                if (opened) { opened = false; transferEnded(); }
            }
        }
    }
}
