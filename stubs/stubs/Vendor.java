/*
 * Stand-in for the vendor's guest sign-in page (watch.vendor.example) and invitation inbox
 * (get.vendor.example/inbox), which these machines lack; StorageServer serves both names through
 * it. The page, GET /?app=<handoff>.<public key>, shows a form for the guest's user name; its POST
 * signs that user in under a new 64-hex token and redirects to nightwatchbx11://signin/<sealed>:
 * ["session", handoff, token] sealed to the link's public key with RSA-OAEP SHA-1. The inbox takes
 * a POST of {"action": "status" | "accept" | "decline"} with the token as bearer (403 for a token
 * it did not give) and answers {"handle", "state"} and, when approved, "sealed". The camera owner's
 * invitations are files FOLDER/get.vendor.example/<user>.properties: account and password of the
 * porch sub-account, optionally reader and secret of the events sub-account, and approved=true
 * once the owner approves. Without that file the state is none; accept writes the phone's key into
 * it as phone, decline deletes it. Then the state is pending, or approved with the credentials
 * (and ["events-v1", account, reader, secret]) sealed to that key, and other for another phone.
 * browse stands in for the phone's browser on the page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.HttpsURLConnection;

public final class Vendor {
    private static final Pattern APP = Pattern.compile("([0-9a-f]{32})[.]([A-Za-z0-9_-]+)");
    private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"(status|accept|decline)\"");
    private final File folder;
    /** Each token given, with its user and the public key of the phone it was sealed to. */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Vendor(File root) { folder = new File(root, "get.vendor.example"); }

    synchronized void handle(HttpExchange exchange, String host) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        if ("watch.vendor.example".equals(host) && "/".equals(path)) page(exchange, method);
        else if ("get.vendor.example".equals(host) && "/inbox".equals(path) && "POST".equals(method)) inbox(exchange);
        else StorageServer.send(exchange, 404, null);
    }

    private void page(HttpExchange exchange, String method) throws Exception {
        Map<String, String> form = new HashMap<>();
        String fields = "POST".equals(method) ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        for (String pair : fields == null ? new String[0] : fields.split("&"))
            form.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"),
                    URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", "UTF-8"));
        Matcher app = APP.matcher(form.getOrDefault("app", ""));
        if (!app.matches()) { StorageServer.send(exchange, 400, null); return; }
        if (!"POST".equals(method)) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            StorageServer.send(exchange, 200, ("<html><body><form method=\"post\" action=\"/\">"
                    + "<input type=\"hidden\" name=\"app\" value=\"" + app.group() + "\">"
                    + "User name <input name=\"user\"> <button>Sign in</button></form></body></html>\n")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = form.getOrDefault("user", "");
        if (!user.matches("[a-z0-9_]{1,32}")) { StorageServer.send(exchange, 400, null); return; }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        String sealed;
        try {
            sealed = seal(app.group(2), "session", app.group(1), token.toString());
        } catch (java.security.GeneralSecurityException | IllegalArgumentException bad) {
            StorageServer.send(exchange, 400, null);
            return;
        }
        tokens.put(token.toString(), new String[] {user, app.group(2)});
        exchange.getResponseHeaders().set("Location", "nightwatchbx11://signin/" + sealed);
        StorageServer.send(exchange, 302, null);
    }

    private void inbox(HttpExchange exchange) throws Exception {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String[] session = bearer == null || !bearer.startsWith("Bearer ") ? null : tokens.get(bearer.substring(7));
        Matcher action = ACTION.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (session == null) { StorageServer.send(exchange, 403, null); return; }
        if (!action.find()) { StorageServer.send(exchange, 400, null); return; }
        File invitation = new File(folder, session[0] + ".properties");
        Properties owner = new Properties();
        if (invitation.isFile()) try (InputStream in = new FileInputStream(invitation)) { owner.load(in); }
        String phone = owner.getProperty("phone"), state, sealed = null;
        if (!invitation.isFile()) state = "none";
        else if (phone != null && !phone.equals(session[1])) state = "other";
        else if ("decline".equals(action.group(1))) {
            invitation.delete();
            state = "none";
        } else {
            if (phone == null && "accept".equals(action.group(1))) {
                owner.setProperty("phone", phone = session[1]);
                try (OutputStream out = new FileOutputStream(invitation)) { owner.store(out, "Accepted"); }
            }
            state = phone == null ? "invited" : "true".equals(owner.getProperty("approved")) ? "approved" : "pending";
            if ("approved".equals(state)) {
                String account = owner.getProperty("account"), reader = owner.getProperty("reader");
                sealed = seal(phone, account, owner.getProperty("password"))
                        + (reader == null ? "" : "." + seal(phone, "events-v1", account, reader, owner.getProperty("secret")));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StorageServer.send(exchange, 200, ("{\"handle\": " + quote(session[0]) + ", \"state\": " + quote(state)
                + (sealed == null ? "" : ", \"sealed\": " + quote(sealed)) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON array of the given strings, encrypted to the public key with RSA-OAEP SHA-1, in unpadded base64url. */
    private static String seal(String key, String... items) throws Exception {
        PublicKey phone = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, phone, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        StringBuilder array = new StringBuilder("[");
        for (String item : items) array.append(array.length() > 1 ? "," : "").append(quote(item));
        byte[] block = cipher.doFinal(array.append("]").toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(block);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The phone's browser: opens the sign-in page, submits its form as user, and returns the link it redirects to. */
    public static String browse(String page, String user) throws IOException {
        HttpsURLConnection open = (HttpsURLConnection) new URL(page).openConnection();
        if (open.getResponseCode() != 200) throw new IOException("Sign-in page answered " + open.getResponseCode());
        Matcher app = Pattern.compile("name=\"app\" value=\"([^\"]+)\"").matcher(new String(open.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!app.find()) throw new IOException("No sign-in form");
        HttpsURLConnection submit = (HttpsURLConnection) new URL(new URL(page), "/").openConnection();
        submit.setInstanceFollowRedirects(false);
        submit.setDoOutput(true);
        submit.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = submit.getOutputStream()) {
            out.write(("app=" + URLEncoder.encode(app.group(1), "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (submit.getResponseCode() != 302) throw new IOException("Sign-in answered " + submit.getResponseCode());
        return submit.getHeaderField("Location");
    }
}
