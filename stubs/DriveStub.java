/*
 * Stand-in for the Google Drive v3 calls that DriveApiClient makes: files and folders kept in
 * memory with id, name, mimeType and parents, files.list answering the q that GoogleDriveUploader
 * sends, files.create, and the resumable upload.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveStub extends StubServer {
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents");
    private static final Pattern EQUALS = Pattern.compile("(\\w+) = (?:'(.*)'|(\\w+))");
    /** Every file and folder, in the order they were made. */
    public final List<JsonObject> files = new CopyOnWriteArrayList<>();
    /** The uploaded bytes by file id. */
    public final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    public DriveStub(String token) throws IOException {
        super(token);
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        Map<String, String> query = query(exchange);
        switch (route) {
            case "GET /drive/v3/files":
                JsonArray found = new JsonArray();
                files.stream().filter(file -> matches(file, query.get("q"))).forEach(found::add);
                JsonObject list = new JsonObject();
                list.add("files", found);
                reply(exchange, 200, list);
                break;
            case "POST /drive/v3/files":
                reply(exchange, 200, add(json(exchange)));
                break;
            case "POST /upload/drive/v3/files":
                String id = UUID.randomUUID().toString();
                sessions.put(id, json(exchange));
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                exchange.sendResponseHeaders(200, -1);
                break;
            case "PUT /upload/drive/v3/files":
                JsonObject metadata = sessions.remove(String.valueOf(query.get("upload_id")));
                if (metadata == null) {
                    reply(exchange, 404, error("no such upload session"));
                    break;
                }
                JsonObject file = add(metadata);
                // One PUT completes the upload and Content-Range is ignored, unlike Drive, which
                // also takes chunks and answers 308 until the last one.
                contents.put(file.get("id").getAsString(), body(exchange));
                reply(exchange, 200, file);
                break;
            default:
                reply(exchange, 404, error("no such call: " + route));
        }
    }

    private JsonObject add(JsonObject metadata) {
        metadata.addProperty("id", UUID.randomUUID().toString());
        // Drive puts a file created without parents in the root of My Drive; here its parents stay
        // empty, so "'root' in parents" never finds it.
        if (!metadata.has("parents")) {
            metadata.add("parents", new JsonArray());
        }
        metadata.addProperty("trashed", false);
        files.add(metadata);
        return metadata;
    }

    /** Each term of q, joined by "and", is "field = 'value'", "field = word" or "'id' in parents". */
    private static boolean matches(JsonObject file, String q) {
        // Terms other than these, such as ones using contains or or, make the file not match here,
        // whereas Drive evaluates them.
        for (String term : q == null ? new String[0] : q.split(" and ")) {
            Matcher inParents = IN_PARENTS.matcher(term);
            Matcher equals = EQUALS.matcher(term);
            if (inParents.matches()) {
                if (!file.getAsJsonArray("parents").contains(new JsonPrimitive(inParents.group(1)))) {
                    return false;
                }
            } else if (!equals.matches()) {
                return false;
            } else {
                JsonElement value = file.get(equals.group(1));
                String wanted = equals.group(2) != null ? equals.group(2) : equals.group(3);
                if (value == null || !value.getAsString().equals(wanted)) {
                    return false;
                }
            }
        }
        return true;
    }
}
