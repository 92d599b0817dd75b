// Stand-in for the price tag server, which can't be had here: it answers the one call that the
// app makes, POST /openapi/addeasylabel, and keeps each user's tags in memory.
// Run it with: java stubs/tagserver/TagServer.java PORT   (it listens on 127.0.0.1 only)
package tagserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TagServer {

    private static final Map<String, Set<String>> TAGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/openapi/addeasylabel", TagServer::addEasyLabel);
        server.start();
        System.out.println("Tag server on http://127.0.0.1:" + port);
    }

    /** Adds the client id to the user's tags and answers with all of them. */
    private static void addEasyLabel(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Only POST is answered");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = member(body, "username");
        String clientid = member(body, "clientid");
        if (username == null || username.isEmpty() || clientid == null || clientid.isEmpty()) {
            reply(exchange, 400, "username and clientid are required");
            return;
        }
        Set<String> tags = TAGS.computeIfAbsent(username, name -> new LinkedHashSet<>());
        synchronized (tags) {
            tags.add(clientid);
            reply(exchange, 200, "Added " + clientid + "; " + username + " has " + String.join(", ", tags));
        }
    }

    /** The text of the JSON string member of that name, or null. */
    private static String member(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            c = raw.charAt(++i);
            switch (c) {
                case 'u':
                    text.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                case 'n':
                    text.append('\n');
                    break;
                case 't':
                    text.append('\t');
                    break;
                default:
                    text.append(c);
            }
        }
        return text.toString();
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        StringBuilder json = new StringBuilder("{\"Message\":\"");
        for (char c : message.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        byte[] bytes = json.append("\"}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
