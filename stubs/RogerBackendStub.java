/*
 * Stand-in for the Roger backend, serving RogerService's three calls (README): one account, given
 * by whoever starts it, with its access token and its clouds. Posted jobs are kept, each with a
 * new jobId.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RogerBackendStub extends StubServer {
    private final List<JsonObject> clouds = new ArrayList<>();
    /** The jobs posted so far, with their jobIds. */
    public final List<JsonObject> jobs = new CopyOnWriteArrayList<>();

    public RogerBackendStub(String accessToken) throws IOException {
        super(accessToken);
    }

    /** Adds a cloud to the account: its id, name, state, and its token, or null for none. */
    public RogerBackendStub cloud(String cloud, String cloudName, String state, String token) {
        JsonObject entry = new JsonObject();
        entry.addProperty("cloud", cloud);
        entry.addProperty("cloudName", cloudName);
        entry.addProperty("state", state);
        if (token != null) {
            entry.addProperty("access_token", token);
        }
        clouds.add(entry);
        return this;
    }

    @Override
    void handle(HttpExchange exchange, String route) throws IOException {
        switch (route) {
            case "GET /api/clouds/states":
                reply(exchange, 200, result("states", list(false)));
                break;
            case "GET /api/clouds/tokens":
                reply(exchange, 200, result("tokens", list(true)));
                break;
            case "POST /api/jobs":
                postJobs(exchange);
                break;
            default:
                reply(exchange, 404, error("no such call: " + route));
        }
    }

    /** The states of all clouds, or the tokens of the clouds that have one. */
    private JsonArray list(boolean tokens) {
        JsonArray list = new JsonArray();
        for (JsonObject cloud : clouds) {
            JsonObject entry = cloud.deepCopy();
            entry.remove(tokens ? "state" : "access_token");
            if (!tokens || entry.has("access_token")) {
                list.add(entry);
            }
        }
        return list;
    }

    /** A job is refused unless it names one of the account's clouds and has a positive size. */
    private void postJobs(HttpExchange exchange) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement element : json(exchange).getAsJsonArray("jobs")) {
            JsonObject job = element.getAsJsonObject();
            String location = job.get("location").getAsString();
            if (clouds.stream().noneMatch(cloud -> cloud.get("cloud").getAsString().equals(location))
                    || job.get("size").getAsInt() <= 0) {
                reply(exchange, 400, error("invalid job: " + job));
                return;
            }
            items.add(job);
        }
        for (JsonElement job : items) {
            job.getAsJsonObject().addProperty("jobId", String.valueOf(jobs.size() + 1));
            jobs.add(job.getAsJsonObject());
        }
        reply(exchange, 200, result("items", items));
    }

    private static JsonObject result(String name, JsonArray list) {
        JsonObject inner = new JsonObject();
        inner.add(name, list);
        JsonObject outer = new JsonObject();
        outer.add("result", inner);
        return outer;
    }
}
