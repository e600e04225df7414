/*
 * Stand-in for Microsoft Graph's OneDrive calls that ApiClientProvider's CloudApi makes: files
 * kept in memory by path in the drive's root, the simple upload, and upload sessions that take
 * the bytes in Content-Range pieces.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OneDriveStub extends StubServer {
    private static final Pattern BY_PATH = Pattern.compile("(PUT|POST) /me/drive/root:/(.+):/(content|createUploadSession)");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    /** The files' bytes by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The files' items by path, as the uploads answered them. */
    public final Map<String, JsonObject> items = new ConcurrentHashMap<>();
    private final Map<String, String> sessionPaths = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sessionBytes = new ConcurrentHashMap<>();

    public OneDriveStub(String token) throws IOException {
        super(token);
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        Matcher byPath = BY_PATH.matcher(route);
        if (byPath.matches() && byPath.group(3).equals("content") && byPath.group(1).equals("PUT")) {
            reply(exchange, 201, store(byPath.group(2), body(exchange)));
        } else if (byPath.matches() && byPath.group(1).equals("POST")) {
            try {
                json(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error("the body is not a JSON object"));
                return;
            }
            String id = UUID.randomUUID().toString();
            sessionPaths.put(id, byPath.group(2));
            JsonObject session = new JsonObject();
            // The session carries only uploadUrl; Graph's upload session also gives
            // expirationDateTime and nextExpectedRanges.
            session.addProperty("uploadUrl", url() + "sessions/" + id);
            reply(exchange, 200, session);
        } else if (route.startsWith("PUT /sessions/") && sessionPaths.containsKey(route.substring(14))) {
            uploadPiece(exchange, route.substring(14));
        } else {
            reply(exchange, 404, error("no such call: " + route));
        }
    }

    private void uploadPiece(HttpExchange exchange, String id) throws IOException {
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        byte[] piece = body(exchange);
        if (!range.matches() || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != piece.length) {
            reply(exchange, 400, error("Content-Range does not match the body"));
            return;
        }
        int total = Integer.parseInt(range.group(3));
        int next = Integer.parseInt(range.group(2)) + 1;
        byte[] bytes = sessionBytes.computeIfAbsent(id, key -> new byte[total]);
        // Pieces are accepted at any offset, whereas Graph takes a session's fragments in order.
        System.arraycopy(piece, 0, bytes, Integer.parseInt(range.group(1)), piece.length);
        if (next < total) {
            JsonObject expected = new JsonObject();
            // nextExpectedRanges is a single string here, such as "100-", where Graph sends an
            // array of such strings.
            expected.addProperty("nextExpectedRanges", next + "-");
            reply(exchange, 202, expected);
            return;
        }
        sessionBytes.remove(id);
        reply(exchange, 201, store(sessionPaths.remove(id), bytes));
    }

    private JsonObject store(String path, byte[] bytes) {
        JsonObject old = items.get(path);
        String id = old != null ? old.get("id").getAsString() : UUID.randomUUID().toString();
        int version = old != null ? old.get("version").getAsInt() + 1 : 1;
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        item.addProperty("size", bytes.length);
        item.addProperty("version", version);
        item.addProperty("eTag", "\"" + id + "," + version + "\"");
        item.addProperty("webUrl", url() + "view/" + path);
        item.addProperty("@microsoft.graph.downloadUrl", url() + "download/" + id);
        files.put(path, bytes);
        items.put(path, item);
        return item;
    }
}
