/*
 * Stand-in (not the real server) for the telephony application server that the app talks to, and
 * for the stats host. It serves, from its data file (stubs/standin.xml) and with real state:
 *  - XSI-Actions and XSI-Events on one plain-HTTP listener (port 80: the app's event calls drop
 *    the port), and the same on TLS port 443 with a certificate nobody trusts;
 *  - the stats host cc.dialer-stats.example on TLS port 443 of its own address, 127.0.0.2
 *    (stubs/stats-keystore.p12; the JVM trusts it through
 *    javax.net.ssl.trustStore=stubs/stats-truststore.p12 and finds the name through
 *    jdk.net.hosts.file=stubs/hosts);
 *  - OCI-P on TCP port 2208 (Oci).
 * What the app PUTs, POSTs and DELETEs changes what it answers next, and changes are pushed as
 * XSI events to the channels that subscribed to them.
 *
 * Run: java -cp target/test-classes standin.StandIn [data file] [address]
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public final class StandIn {
    static final String KEYSTORE_PASSWORD = "standin";
    /** The stats host's address, as stubs/hosts gives it. */
    static final String STATS_ADDRESS = "127.0.0.2";
    static final String ACTIONS = "/com.broadsoft.xsi-actions";
    static final String EVENTS = "/com.broadsoft.xsi-events";
    static final String ASYNC = "/com.broadsoft.async";

    interface Route {
        Http.Response handle(Http.Request request, Matcher path, User user) throws IOException;
    }

    /** A part of the server: registers its routes and keeps its own state from the data file. */
    public interface Module {
        void register(StandIn standIn);
    }

    static final class User {
        final String userId;
        volatile String password;
        final Element data;

        User(Element data) {
            this.data = data;
            userId = data.getAttribute("userId");
            password = data.getAttribute("password");
        }
    }

    private static final class Entry {
        final String method;
        final Pattern path;
        final Route route;

        Entry(String method, String path, Route route) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.route = route;
        }
    }

    private static StandIn shared;

    final Path dataFile;
    final Events events = new Events(this);
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> statsRequests = Collections.synchronizedList(new ArrayList<>());
    final Map<String, User> users = new LinkedHashMap<>();
    /** Settings documents by their path below the actions prefix. */
    final Map<String, Element> documents = new LinkedHashMap<>();
    /** Service name to the path of its document, for every user. */
    final Map<String, Map<String, String>> serviceUris = new LinkedHashMap<>();
    private final List<Entry> routes = new ArrayList<>();
    /** Moved paths: a request below a key is redirected to the same place below its value. */
    private final Map<String, String> moved = new LinkedHashMap<>();
    private final Map<Class<?>, Module> modules = new LinkedHashMap<>();
    Element data;
    int channelExpires;
    /** The size of the pieces the channels' documents reach the app in, as over a slow link (0: whole). */
    volatile int channelPieces;
    /** The server that serves the event channels (scheme and host), or null: this one. */
    String channelServer;

    StandIn(Path dataFile, String address) throws Exception {
        this.dataFile = dataFile;
        reset();
        Path stubs = dataFile.toAbsolutePath().getParent();
        new Http(address, 80, null, this::serve);
        new Http(address, 443, stubs.resolve("xsi-keystore.p12").toString(), this::serve);
        new Http(STATS_ADDRESS, 443, stubs.resolve("stats-keystore.p12").toString(), this::stats);
        Oci.listen(this, address);
    }

    public static void main(String[] args) throws Exception {
        new StandIn(Paths.get(args.length > 0 ? args[0] : "stubs/standin.xml"), args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("Stand-in running: XSI on http://127.0.0.1 (and https://127.0.0.1), stats host on https://" + STATS_ADDRESS + ", OCI-P on port 2208");
        Thread.currentThread().join();
    }

    /** The stand-in of this JVM, started on first use (the tests share one). */
    public static synchronized StandIn shared() throws Exception {
        if (shared == null) shared = new StandIn(Paths.get("stubs/standin.xml"), "127.0.0.1");
        return shared;
    }

    /** Back to the data file's state: users, documents and every module's state; channels close. */
    public synchronized void reset() throws IOException {
        events.closeAll();
        requests.clear();
        statsRequests.clear();
        users.clear();
        documents.clear();
        serviceUris.clear();
        routes.clear();
        moved.clear();
        data = Xml.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        channelExpires = Integer.parseInt(data.getAttribute("channelExpires"));
        channelServer = null;
        channelPieces = 0;
        for (Element u : Xml.children(data, "user")) {
            User user = new User(u);
            users.put(user.userId, user);
            Map<String, String> uris = new LinkedHashMap<>();
            serviceUris.put(user.userId, uris);
            for (Element service : Xml.children(u, "service")) {
                uris.put(service.getAttribute("name"), service.getAttribute("uri"));
                Element document = Xml.children(service).isEmpty() ? null : Xml.children(service).get(0);
                if (document != null) documents.put(service.getAttribute("uri"), document);
            }
            // documents below a service (e.g. .../VoiceMessaging/Greetings) that are not services themselves
            for (Element document : Xml.children(u, "document")) documents.put(document.getAttribute("uri"), Xml.children(document).get(0));
        }
        events.register(this);
        modules.clear();
        for (Module module : new Module[]{new Directory(), new Calls(), new CallLogs(), new Voicemail(), new CallCenter(), new Oci(), new Anywhere()}) {
            modules.put(module.getClass(), module);
            module.register(this);
        }
        new Settings().register(this);
    }

    void route(String method, String path, Route route) {
        routes.add(new Entry(method, path, route));
    }

    // ----- what tests and modules read and change

    /** The part of the server of this class, with its state since the last reset. */
    public synchronized <T extends Module> T module(Class<T> c) {
        return c.cast(modules.get(c));
    }

    /** Every XSI request received, as "METHOD path?query"; XSI-Actions paths without their prefix. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Every stats-host request received, as "METHOD path?query". */
    public List<String> statsRequests() {
        synchronized (statsRequests) {
            return new ArrayList<>(statsRequests);
        }
    }

    /** The settings document of a user's service, written compact (null when there is none). */
    public synchronized String document(String userId, String service) {
        Element document = documents.get(serviceUris.get(userId).get(service));
        return document == null ? null : Xml.document(document);
    }

    /** Changes one value of a user's settings document, as an administrator would, and tells subscribers. */
    public synchronized void setSetting(String userId, String service, String element, String value) {
        Element document = documents.get(serviceUris.get(userId).get(service));
        Xml.set(document, element, value);
        events.settingChanged(userId, document);
    }

    /** Takes a user's service's settings document away, as when the server has lost it: reads and writes of it answer 404. */
    public synchronized void removeDocument(String userId, String service) {
        documents.remove(serviceUris.get(userId).get(service));
    }

    /** Moves the resources below one path to another path, as the server's administrator would. */
    public synchronized void move(String from, String to) {
        moved.put(from, to);
    }

    /** The lifetime the server grants new event channels, in seconds (at least 11). */
    public synchronized void setChannelExpires(int seconds) {
        channelExpires = seconds;
    }

    /** The channels' documents reach the app in pieces of this many bytes from now on (0: whole), as over a slow link. */
    public void setChannelPieces(int bytes) {
        channelPieces = bytes;
    }

    /** Event channels asked for at another host are redirected to this server (e.g. http://xsp2.example), as in a cluster. */
    public synchronized void setChannelServer(String server) {
        channelServer = server;
    }

    /** Gives a user a new password, as an administrator would. */
    public synchronized void setPassword(String userId, String password) {
        users.get(userId).password = password;
    }

    /** Whether a channel set has subscribed to this event package of this user. */
    public boolean subscribed(String userId, String pkg) {
        return !events.subscriptions(userId, pkg).isEmpty();
    }

    public int openChannels() {
        return events.openChannels();
    }

    /** How many events have been written to channels since the last reset. */
    public int eventsSent() {
        return events.eventsSent();
    }

    /** Whether the app has answered (so has taken in) every event written since eventsSent() was this. */
    public boolean eventsAnswered(int since) {
        return events.eventsAnswered(since);
    }

    // ----- serving

    private Http.Response serve(Http.Request request) throws IOException {
        String path = request.path;
        String[] auth = request.basicAuth();
        User user = auth == null ? null : users.get(auth[0]);
        boolean authenticated = user != null && user.password.equals(auth[1]);
        String local;
        synchronized (this) {
            for (Map.Entry<String, String> move : moved.entrySet()) {
                if (path.startsWith(move.getKey())) {
                    return Http.Response.redirect(move.getValue() + path.substring(move.getKey().length()) + (request.query.isEmpty() ? "" : "?" + request.query));
                }
            }
        }
        if (path.startsWith(ACTIONS)) local = path.substring(ACTIONS.length());
        else if (path.startsWith(EVENTS) || path.startsWith(ASYNC + EVENTS)) local = path;
        else return Http.Response.xml(404, Xml.errorInfo("No such resource: " + path, 4008));
        requests.add(request.method + " " + local + (request.query.isEmpty() ? "" : "?" + request.query));
        if (!authenticated) {
            String error = Xml.errorInfo("Authentication failed: wrong user name or password", 4000);
            // the event channel gives its errors as BroadWorksErrorInfo
            if (path.startsWith(ASYNC + EVENTS)) error = error.replace("ErrorInfo", "BroadWorksErrorInfo");
            return Http.Response.xml(401, error);
        }
        if (path.startsWith(ASYNC + EVENTS + "/v2.0/channel") && request.method.equals("POST")) {
            synchronized (this) {
                if (channelServer != null && !channelServer.endsWith("://" + request.headers.get("Host"))) {
                    return Http.Response.redirect(channelServer + path);
                }
            }
            events.openChannel(request, user);
            return null;
        }
        synchronized (this) {
            for (Entry entry : routes) {
                Matcher matcher = entry.path.matcher(local);
                if (entry.method.equals(request.method) && matcher.matches()) {
                    return entry.route.handle(request, matcher, user);
                }
            }
        }
        return Http.Response.xml(404, Xml.errorInfo("No such resource: " + local, 4008));
    }

    private Http.Response stats(Http.Request request) {
        statsRequests.add(request.method + " " + request.path + (request.query.isEmpty() ? "" : "?" + request.query)
                + (request.body.isEmpty() ? "" : " " + request.body));
        if (request.path.equals("/dialersp.php")) {
            StringBuilder rows = new StringBuilder();
            for (Element provider : Xml.children(data, "provider")) rows.append(provider.getTextContent().trim()).append("\r\n");
            return Http.Response.text(200, rows.toString());
        }
        if (request.path.equals("/cc.php") || request.path.equals("/responsetime.php")) return Http.Response.text(200, "OK");
        return Http.Response.text(404, "no such page");
    }

    /** The XSI settings every user has: services list, profile, and each service's document. */
    private static final class Settings implements Module {
        /** The settings' phone number fields, which the server takes only as digits with an optional leading +. */
        static final List<String> NUMBERS = List.of("forwardToPhoneNumber", "remoteOfficeNumber", "attendantNumber", "transferPhoneNumber");

        @Override
        public void register(StandIn s) {
            s.route("GET", "/v2.0/user/([^/]+)/services/?", (request, path, user) -> {
                Map<String, String> uris = s.serviceUris.get(path.group(1));
                if (uris == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
                Element services = Xml.element("Services");
                for (Map.Entry<String, String> service : uris.entrySet()) {
                    Element e = Xml.add(services, "service", null);
                    Xml.add(e, "name", service.getKey());
                    Xml.add(e, "uri", service.getValue());
                }
                return Http.Response.xml(200, Xml.document(services));
            });
            s.route("GET", "/v2.0/user/([^/]+)/profile", (request, path, user) -> {
                User target = s.users.get(path.group(1));
                if (target == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
                return Http.Response.xml(200, Xml.document(Xml.child(target.data, "Profile")));
            });
            s.route("GET", "(/v2.0/.*)", (request, path, user) -> {
                Element document = s.documents.get(path.group(1));
                if (document == null) return Http.Response.xml(404, Xml.errorInfo("No such resource: " + path.group(1), 4008));
                return Http.Response.xml(200, Xml.document(document));
            });
            s.route("PUT", "(/v2.0/user/([^/]+)/.*)", (request, path, user) -> {
                Element document = s.documents.get(path.group(1));
                if (document == null) return Http.Response.xml(404, Xml.errorInfo("No such resource: " + path.group(1), 4008));
                Element put = Xml.parse(request.body);
                for (Element value : Xml.children(put)) {
                    if (NUMBERS.contains(value.getTagName()) && !"true".equals(value.getAttribute("xsi:nil"))
                            && !value.getTextContent().matches("\\+?[0-9]+")) {
                        return Http.Response.xml(400, Xml.errorInfo("Invalid phone number: " + value.getTextContent(), 4002));
                    }
                }
                merge(document, put);
                s.events.settingChanged(path.group(2), document);
                return Http.Response.xml(200, "");
            });
        }

        /** Each element of the PUT replaces the stored one of that name; xsi:nil removes it. */
        static void merge(Element stored, Element put) {
            for (Element value : Xml.children(put)) {
                Element old = Xml.child(stored, value.getTagName());
                if ("true".equals(value.getAttribute("xsi:nil"))) {
                    if (old != null) stored.removeChild(old);
                    continue;
                }
                Element copy = (Element) stored.getOwnerDocument().importNode(value, true);
                if (old != null) stored.replaceChild(copy, old);
                else stored.appendChild(copy);
            }
        }
    }
}
