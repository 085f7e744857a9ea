/*
 * Keeps one batch of camera event states per account in a preferences outbox and uploads it as a
 * JSON file in a UTC date folder through BookmarkStore requests. A caller stages states with
 * stage, which refuses while an earlier batch is still pending. It then passes the staged bytes,
 * or those returned later by pending, to upload. Upload creates folders, writes the file, reads it
 * back, and clears the outbox only once the copy matches, so a batch survives a crash until it is
 * known to be stored.
 */
package com.telbevio.bx11;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventStore {
	static final int VERSION = 1;
	static final String CAMERA = "Eagle Eyes / 00";
	static final String SOURCE = "baichuan";
	static final String ROOT = "https://storage.example/NightWatch/";
	static final String PATH = "Events/v1/HousePorch/";

	private final SharedPreferences outbox;
	private final BookmarkStore bookmarks;
	/**
	 * Last date folder created by this instance, so later uploads for the same UTC day skip its
	 * MKCOL.
	 */
	private String folder;
	/**
	 * Set once this instance has created the fixed parent folders; it is not persisted, so a new
	 * instance repeats those requests.
	 */
	private boolean ready;

	EventStore(Context context, BoxStore box) {
		// The name-based UUID of the account gives each account its own preferences file.
		outbox = context.getSharedPreferences("events-v1-" + UUID.nameUUIDFromBytes(box.account.getBytes(StandardCharsets.UTF_8)), Context.MODE_PRIVATE);
		bookmarks = new BookmarkStore(box);
	}
	static byte[] encode(JSONArray states) throws JSONException {
		return new JSONObject().put("schema", VERSION).put("camera", CAMERA).put("source", SOURCE).put("states", states).toString().getBytes(StandardCharsets.UTF_8);
	}
	static JSONArray decode(byte[] bytes) throws Exception {
		JSONObject batch = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		if (batch.getInt("schema") != VERSION || !CAMERA.equals(batch.getString("camera")) || !SOURCE.equals(batch.getString("source")))
			throw new IOException("Unknown event format");
		JSONArray states = batch.getJSONArray("states");
		if (states.length() == 0 || states.length() > 5000)
			throw new IOException("Invalid event count");
		for (int i = 0; i < states.length(); i++) {
			JSONArray state = states.getJSONArray(i);
			// Each state must be [positive time, 0 or 1, text].
			if (state.length() != 3 || state.getLong(0) <= 0 || state.getInt(1) < 0 || state.getInt(1) > 1 || !(state.get(2) instanceof String))
				throw new IOException("Invalid event");
		}
		return states;
	}

	static String key(long first, byte[] bytes) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Example: first 86400000 gives PATH + "1970-01-02/86400000-" + a UUID of the bytes +
		// ".json". Since the name comes from the content, the same bytes always map to the same
		// file.
		return PATH + formatter.format(new Date(first)) + "/" + first + "-" + UUID.nameUUIDFromBytes(bytes) + ".json";
	}

	byte[] pending() {
		String value = outbox.getString("pending", null);
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}
	byte[] stage(JSONArray states) throws Exception {
		if (outbox.contains("pending"))
			throw new IOException("Previous batch pending");
		byte[] bytes = encode(states);
		// Decoding the new encoding applies the same checks upload will, so an invalid batch is
		// never committed.
		decode(bytes);
		if (!outbox.edit().putString("pending", new String(bytes, StandardCharsets.UTF_8)).commit())
			throw new IOException("Cannot stage alerts");
		return bytes;
	}

	JSONArray upload(byte[] bytes) throws Exception {
		JSONArray states = decode(bytes);
		String destination = ROOT + key(states.getJSONArray(0).getLong(0), bytes);
		// Keeps everything through the last slash, e.g. ROOT + PATH + "1970-01-02/".
		String folderName = destination.substring(0, destination.lastIndexOf('/') + 1);
		if (!ready) {
			for (String path : new String[]{"", "Events/", "Events/v1/", PATH})
				bookmarks.request("MKCOL", ROOT + path, null, null);
			ready = true;
		}
		if (!folderName.equals(folder)) {
			bookmarks.request("MKCOL", folderName, null, null);
			folder = folderName;
		}
		bookmarks.request("PUT", destination, null, bytes);
		// Read the upload back and only clear the outbox once it matches byte for byte.
		byte[] verified = bookmarks.request("GET", destination, null, null);
		if (!Arrays.equals(bytes, verified))
			throw new IOException("Event verification failed");
		JSONArray recovered = decode(verified);
		// If the remove fails, the stored batch stays pending, and uploading it again rewrites the
		// same path.
		if (!outbox.edit().remove("pending").commit())
			throw new IOException("Pending receipt");
		return recovered;
	}
}
