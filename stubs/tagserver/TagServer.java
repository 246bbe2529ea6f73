// Stand-in for the collector's tag server (the "tag.server" setting): an HTTP server on loopback serving the
// resources MidtierServices calls under <tag.server>/<tenant.id> (README, Collector). It keeps the events posted
// to it and gives each device a session per client session (CSI), keeps identities, detaches and push tokens
// per device, answers geofences near a position and spot redirects from data the caller gives it, and answers
// errors as ErrorData JSON. It also serves the ads' HTML the spots redirect to.
package tagserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagServer {

    private static final String EVENTS_TYPE = "application/vnd.sas.tag.event.version2+json";
    private static final String IDENTITY_TYPE = "application/vnd.sas.tag.mobile.logon+json;version=1";
    private static final String GEOFENCES_TYPE = "application/vnd.sas.tag.mobile.geofence+json;version=1";
    private static final List<String> IDENTITY_TYPES = Arrays.asList("email_id", "login_id", "customer_id");
    private static final int MAX_GEOFENCES = 20;
    private static final Pattern ROUTE = Pattern.compile(
            "/[^/]+/(ping|events|devices/([^/]+)/(identity|pushToken)|apps/([^/]+)/(geofences|spots/([^/]+)/ad))");

    private final Gson gson = new Gson();
    private final URI base;
    private HttpServer http;
    private int port;

    private final List<MobileEvent> events = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Long> sessionCsi = new HashMap<>();
    private final Map<String, String> sessionIds = new HashMap<>();
    private final Map<String, IdentityData> identities = new HashMap<>();
    private final Map<String, List<Boolean>> detaches = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, List<JsonObject>> geofences = new HashMap<>();
    private final Map<String, String> spotTargets = new HashMap<>();
    private final Map<String, String> ads = new HashMap<>();

    private TagServer(String tagServer) {
        base = URI.create(tagServer.replaceAll("/+$", ""));
        port = base.getPort();
    }

    /**
     * Listens on loopback at the port of the tag.server URL (port 0: a free one) and serves under its path.
     * @param tagServer the collector's "tag.server" setting, e.g. http://localhost:0/collector
     */
    public static TagServer start(String tagServer) throws IOException {
        TagServer server = new TagServer(tagServer);
        server.restart();
        return server;
    }

    /** Listens again after {@link #stop()}, keeping the data. */
    public synchronized void restart() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        http.createContext(base.getPath() + "/", this::handle);
        http.createContext(base.getPath() + "/ads/", this::ad);
        http.start();
    }

    /** @return the tag.server URL to give the collector: the one started with, at the port listened on. */
    public synchronized String url() {
        return base.getScheme() + "://" + base.getHost() + ":" + port + base.getPath();
    }

    /** Stops listening: the collector finds the server down. */
    public void stop() {
        HttpServer running;
        synchronized (this) { // not held while stopping: the dispatcher may be waiting for it in handle()
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized List<MobileEvent> events() {
        return new ArrayList<>(events);
    }

    /** @return "METHOD /path" of each request, the path after the tenant (an ad's: "GET /ads/name?query"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized String sessionId(String deviceId) {
        return sessionIds.get(deviceId);
    }

    public synchronized IdentityData identity(String deviceId) {
        return identities.get(deviceId);
    }

    /** @return the crossChannel flag of each detach of the device. */
    public synchronized List<Boolean> detaches(String deviceId) {
        return detaches.containsKey(deviceId) ? new ArrayList<>(detaches.get(deviceId)) : new ArrayList<Boolean>();
    }

    public synchronized String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    public synchronized void addGeofence(String appId, String id, double latitude, double longitude, float radius) {
        JsonObject fence = new JsonObject();
        fence.addProperty("id", id);
        fence.addProperty("latitude", latitude);
        fence.addProperty("longitude", longitude);
        fence.addProperty("radius", radius);
        fence.add("beacons", new JsonArray());
        if (!geofences.containsKey(appId)) {
            geofences.put(appId, new ArrayList<JsonObject>());
        }
        geofences.get(appId).add(fence);
    }

    /** Adds an iBeacon (its proximity UUID, major and minor) to a geofence given with addGeofence. */
    public synchronized void addBeacon(String appId, String fenceId, String uuid, short major, short minor) {
        JsonObject beacon = new JsonObject();
        beacon.addProperty("beaconUUID", uuid);
        beacon.addProperty("major", major);
        beacon.addProperty("minor", minor);
        for (JsonObject fence : geofences.get(appId)) {
            if (fence.get("id").getAsString().equals(fenceId)) {
                fence.getAsJsonArray("beacons").add(beacon);
            }
        }
    }

    public synchronized void setSpotTarget(String appId, String spotId, String url) {
        spotTargets.put(appId + "/" + spotId, url);
    }

    /** Serves an ad's HTML at <tag.server>/ads/<name>. @return its URL, for {@link #setSpotTarget} */
    public synchronized String setAd(String name, String html) {
        ads.put(name, html);
        return url() + "/ads/" + name;
    }

    private synchronized void ad(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath().substring(base.getPath().length());
            requests.add(exchange.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            String html = ads.get(decode(path.substring("/ads/".length())));
            if (html == null) {
                error(exchange, 404, "No ad " + path);
            } else {
                answer(exchange, 200, "text/html; charset=utf-8", html);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().substring(base.getPath().length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher route = ROUTE.matcher(path);
            if (!route.matches()) {
                error(exchange, 404, "No resource " + path);
                return;
            }
            requests.add(method + " " + path.substring(path.indexOf('/', 1)));
            String resource = route.group(1);
            String deviceId = decode(route.group(2));
            String appId = decode(route.group(4));
            if (resource.equals("ping") && method.equals("GET")) {
                answer(exchange, 204, null, null);
            } else if (resource.equals("events") && method.equals("POST")) {
                if (type(exchange, EVENTS_TYPE)) {
                    postEvents(exchange, gson.fromJson(body(exchange), MobileEvent[].class));
                }
            } else if ("identity".equals(route.group(3)) && method.equals("PUT")) {
                if (!type(exchange, IDENTITY_TYPE)) {
                    return;
                }
                IdentityData identity = gson.fromJson(body(exchange), IdentityData.class);
                if (identity == null || !IDENTITY_TYPES.contains(identity.getType()) || identity.getValue() == null) {
                    error(exchange, 400, "Unknown identity type " + (identity == null ? null : identity.getType()));
                    return;
                }
                identities.put(deviceId, identity);
                answer(exchange, 204, null, null);
            } else if ("identity".equals(route.group(3)) && method.equals("DELETE")) {
                boolean crossChannel = Boolean.parseBoolean(query.get("crossChannel"));
                identities.remove(deviceId);
                if (crossChannel) {
                    pushTokens.remove(deviceId);
                }
                if (!detaches.containsKey(deviceId)) {
                    detaches.put(deviceId, new ArrayList<Boolean>());
                }
                detaches.get(deviceId).add(crossChannel);
                answer(exchange, 204, null, null);
            } else if ("pushToken".equals(route.group(3)) && method.equals("PUT")) {
                JsonObject body = gson.fromJson(body(exchange), JsonObject.class);
                if (body == null || !body.has("token") || !body.has("appId")) {
                    error(exchange, 400, "Push token or app ID missing");
                    return;
                }
                pushTokens.put(deviceId, body.get("token").getAsString());
                answer(exchange, 204, null, null);
            } else if ("geofences".equals(route.group(5)) && method.equals("GET")) {
                geofences(exchange, appId, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } else if (route.group(6) != null && method.equals("GET")) {
                String target = spotTargets.get(appId + "/" + decode(route.group(6)));
                if (target == null) {
                    error(exchange, 404, "No spot " + decode(route.group(6)));
                    return;
                }
                exchange.getResponseHeaders().set("Location", target);
                answer(exchange, 302, null, null);
            } else {
                error(exchange, 405, method + " not allowed on " + path);
            }
        } catch (JsonParseException | NumberFormatException | NullPointerException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** Keeps the events; a new CSI of a device starts a new session. Answers the device's current session. */
    private void postEvents(HttpExchange exchange, MobileEvent[] posted) throws IOException {
        if (posted == null) {
            error(exchange, 400, "No events");
            return;
        }
        String deviceId = null;
        for (MobileEvent event : posted) {
            if (event.getDeviceId() == null || event.getAppId() == null || event.getEventType() == null) {
                error(exchange, 400, "Event without device, app or type");
                return;
            }
        }
        for (MobileEvent event : posted) {
            events.add(event);
            deviceId = event.getDeviceId();
            Long csi = sessionCsi.get(deviceId);
            if (event.getSessionId() == null && (csi == null || event.getcsi() > csi)) {
                sessionCsi.put(deviceId, event.getcsi());
                sessionIds.put(deviceId, UUID.randomUUID().toString().replace("-", ""));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", sessionIds.get(deviceId));
        answer(exchange, 200, "application/json", answer.toString());
    }

    /** The app's geofences nearest the position; while some are left out, a bounding region up to the nearest of them. */
    private void geofences(HttpExchange exchange, String appId, double lat, double lon) throws IOException {
        List<JsonObject> fences = geofences.containsKey(appId) ? new ArrayList<>(geofences.get(appId)) : new ArrayList<JsonObject>();
        if (fences.isEmpty()) {
            answer(exchange, 204, null, null);
            return;
        }
        fences.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        JsonObject container = new JsonObject();
        JsonArray regions = new JsonArray();
        for (JsonObject fence : fences.subList(0, Math.min(MAX_GEOFENCES, fences.size()))) {
            regions.add(fence);
        }
        container.add("regions", regions);
        if (fences.size() > MAX_GEOFENCES) {
            JsonObject next = fences.get(MAX_GEOFENCES);
            JsonObject bounding = new JsonObject();
            bounding.addProperty("latitude", lat);
            bounding.addProperty("longitude", lon);
            bounding.addProperty("radius", Math.max(1, distance(next, lat, lon) - next.get("radius").getAsFloat()));
            container.add("boundingRegion", bounding);
        }
        answer(exchange, 200, GEOFENCES_TYPE, container.toString());
    }

    /** Great-circle distance in metres from a fence's centre. */
    private static double distance(JsonObject fence, double lat, double lon) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(fence.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(fence.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private boolean type(HttpExchange exchange, String contentType) throws IOException {
        if (contentType.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            return true;
        }
        error(exchange, 415, "Expected " + contentType);
        return false;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        ErrorData data = new ErrorData();
        data.setCode(code);
        data.setMessage(message);
        data.setDetailedMessage(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        answer(exchange, code, "application/json", gson.toJson(data));
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
