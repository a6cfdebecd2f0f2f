/*
 * Replacement for the app's two servers, which can't be had here: ptt-api.example (push-to-talk
 * audios, channels, friends) and profile-server.example (user names and avatars). It answers both
 * names on one port from one in-memory state, computed from what the app sends. It speaks HTTPS with the
 * certificate for both names that the build makes in target/stub-tls.p12 (see pom.xml).
 * Alone: java stubs/server/stubserver/PttServer.java [port]   (default 443, on 127.0.0.1)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PttServer {

    /** How long a user who polled a channel counts as present in it. */
    static final long PRESENT_MILLIS = 6000;

    static class Audio {
        final String user, canal, filename;

        Audio(String user, String canal, String filename) {
            this.user = user;
            this.canal = canal;
            this.filename = filename;
        }
    }

    static class User {
        String username = "", avatar = "", canal;
        long lastSeen;
        /** Index in audios of the first audio sent after the user first polled. */
        int firstSeq = -1;
        final Set<Integer> handed = new HashSet<>();
        final Set<String> friends = new HashSet<>();
    }

    private final Map<String, User> users = new HashMap<>();
    private final List<Audio> audios = new ArrayList<>();
    private final Map<String, byte[]> audioFiles = new HashMap<>();
    private final Map<String, byte[]> avatarFiles = new HashMap<>();

    /** Starts the replacement on 127.0.0.1:port; null when something already listens there. */
    public static HttpServer startOnce(int port) throws IOException, GeneralSecurityException {
        try {
            return new PttServer().start(port);
        } catch (BindException alreadyRunning) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        new PttServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Serving ptt-api.example and profile-server.example");
    }

    HttpServer start(int port) throws IOException, GeneralSecurityException {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/index.php", this::api);
        server.createContext("/api/audios/", exchange -> file(exchange, audioFiles));
        server.createContext("/api/avatars/", exchange -> file(exchange, avatarFiles));
        server.start();
        return server;
    }

    private void file(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        synchronized (this) {
            body = files.get(path.substring(path.lastIndexOf('/') + 1));
        }
        reply(exchange, body == null ? 404 : 200, body == null ? "Not found".getBytes() : body);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        synchronized (this) {
            answer = answer(form);
        }
        if (answer == null) {
            reply(exchange, 400, "Unknown action".getBytes());
        } else {
            reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(Map<String, String> form) {
        String userId = form.getOrDefault("user", "");
        User user = users.computeIfAbsent(userId, id -> new User());
        long now = System.currentTimeMillis();
        if (form.containsKey("updateProfile")) {
            user.username = form.getOrDefault("username", "");
            String avatarData = form.getOrDefault("avatarData", "").replaceAll("\\s", "");
            if (!avatarData.isEmpty()) {
                user.avatar = userId + ".png";
                avatarFiles.put(user.avatar, Base64.getDecoder().decode(avatarData));
            }
            return "Profile of " + user.username + " kept";
        }
        if (form.containsKey("sendInfo")) {
            String filename = form.get("filename");
            audioFiles.put(filename, Base64.getMimeDecoder().decode(form.getOrDefault("data", "")));
            audios.add(new Audio(userId, form.get("canal"), filename));
            return "Audio " + filename + " kept";
        }
        if (form.containsKey("getInfo")) {
            String canal = form.get("canal");
            if (user.firstSeq < 0) {
                user.firstSeq = audios.size();
            }
            user.canal = canal;
            user.lastSeen = now;
            StringBuilder waiting = new StringBuilder();
            for (int seq = user.firstSeq; seq < audios.size(); seq++) {
                Audio audio = audios.get(seq);
                if (audio.canal.equals(canal) && !audio.user.equals(userId) && user.handed.add(seq)) {
                    User sender = users.get(audio.user);
                    waiting.append(waiting.length() == 0 ? "" : ",").append("{\"user\":").append(quote(audio.user))
                            .append(",\"username\":").append(quote(sender.username))
                            .append(",\"avatar\":").append(quote(sender.avatar))
                            .append(",\"friend\":\"").append(user.friends.contains(audio.user) ? "1" : "0")
                            .append("\",\"filename\":").append(quote(audio.filename)).append('}');
                }
            }
            if (waiting.length() > 0) {
                return "{\"audios\":[" + waiting + "]}";
            }
            StringBuilder present = new StringBuilder();
            for (User other : users.values()) {
                if (canal.equals(other.canal) && now - other.lastSeen <= PRESENT_MILLIS) {
                    present.append(present.length() == 0 ? "" : ",").append("{\"username\":")
                            .append(quote(other.username)).append('}');
                }
            }
            return "{\"privateChat\":[" + present + "]}";
        }
        if (form.containsKey("scanChannels")) {
            Map<String, Integer> counts = new HashMap<>();
            String best = "1000";
            for (Map.Entry<String, User> entry : users.entrySet()) {
                User other = entry.getValue();
                if (!entry.getKey().equals(userId) && other.canal != null && now - other.lastSeen <= PRESENT_MILLIS
                        && isPublic(other.canal)) {
                    int count = counts.merge(other.canal, 1, Integer::sum);
                    if (best.equals("1000") || count > counts.get(best)) {
                        best = other.canal;
                    }
                }
            }
            return best;
        }
        if (form.containsKey("addFriend")) {
            user.friends.add(form.get("userFriend"));
            return "Friend " + form.get("userFriend") + " added";
        }
        return null;
    }

    private static boolean isPublic(String canal) {
        try {
            return Integer.parseInt(canal) < 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
