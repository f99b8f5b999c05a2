/*
 * Stand-in (not the real server): the XSI-Events side. A channel is the streamed answer to the
 * app's channel POST; subscriptions tie a channel set to a target user and an event package, and
 * every event of that package for that user is then written to the set's open channels, one
 * document per write.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * Channels and subscriptions live in memory until a socket closes or closeAll runs. In this stub
 * the expires values are only echoed back and never enforced, whereas XSI-Events drops a channel
 * or subscription once its expiry passes without an update.
 */
final class Events implements StandIn.Module {
    /** The settings document roots whose changes are events, and their event packages. */
    static final Map<String, String> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("DoNotDisturb", "Do Not Disturb");
        PACKAGES.put("PersonalAssistant", "Personal Assistant");
        PACKAGES.put("CallForwardingAlways", "Call Forwarding Always");
        PACKAGES.put("CallForwardingBusy", "Call Forwarding Busy");
        PACKAGES.put("CallForwardingNoAnswer", "Call Forwarding No Answer");
        PACKAGES.put("CommPilotExpress", "CommPilot Express");
        PACKAGES.put("BroadWorksAnywhere", "BroadWorks Anywhere");
        PACKAGES.put("RemoteOffice", "Remote Office");
        PACKAGES.put("SimultaneousRingPersonal", "Simultaneous Ring Personal");
        PACKAGES.put("ThirdPartyVoiceMailSupport", "Third-Party Voice Mail Support");
        PACKAGES.put("VoiceMessaging", "Voice Messaging");
    }

    static final class Subscription {
        final String id, setId, subscriber, target, pkg;
        int sequence;

        Subscription(String id, String setId, String subscriber, String target, String pkg) {
            this.id = id;
            this.setId = setId;
            this.subscriber = subscriber;
            this.target = target;
            this.pkg = pkg;
        }
    }

    private final class Channel {
        final String id, setId;
        final Socket socket;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Channel(String id, String setId, Socket socket) {
            this.id = id;
            this.setId = setId;
            this.socket = socket;
        }

        void write() {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/xml; charset=UTF-8\r\nConnection: keep-alive\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                socket.setTcpNoDelay(true);
                while (!socket.isClosed()) {
                    byte[] document = queue.take().getBytes(StandardCharsets.UTF_8);
                    // Over a slow link a document reaches the app in pieces.
                    int piece = s.channelPieces > 0 ? s.channelPieces : document.length;
                    for (int i = 0; i < document.length; i += piece) {
                        out.write(document, i, Math.min(piece, document.length - i));
                        out.flush();
                        if (piece < document.length) Thread.sleep(1);
                    }
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed the channel
            }
            close();
        }

        void close() {
            synchronized (Events.this) {
                channels.remove(id);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final StandIn s;
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, List<Consumer<Subscription>>> onSubscribe = new LinkedHashMap<>();
    private int counter;
    /** The ids of the events written to channels, in order, and of those the app has answered. */
    private final List<String> sent = new ArrayList<>();
    private final Set<String> answered = new HashSet<>();

    Events(StandIn s) {
        this.s = s;
    }

    /** Sends the current state of a package to a new subscription. */
    synchronized void onSubscribe(String pkg, Consumer<Subscription> listener) {
        onSubscribe.computeIfAbsent(pkg, k -> new ArrayList<>()).add(listener);
    }

    synchronized int openChannels() {
        return channels.size();
    }

    synchronized void closeAll() {
        for (Channel channel : new ArrayList<>(channels.values())) channel.close();
        channels.clear();
        subscriptions.clear();
        onSubscribe.clear();
        sent.clear();
        answered.clear();
    }

    synchronized int eventsSent() {
        return sent.size();
    }

    synchronized boolean eventsAnswered(int from) {
        return answered.containsAll(sent.subList(Math.min(from, sent.size()), sent.size()));
    }

    void openChannel(Http.Request request, StandIn.User user) {
        Element body = Xml.parse(request.body);
        Channel channel;
        synchronized (this) {
            channel = new Channel("channel-" + (++counter), Xml.text(body, "channelSetId"), request.socket);
            channels.put(channel.id, channel);
            channel.queue.add(Xml.PROLOG + "<Channel xmlns=\"" + Xml.XSI_NS + "\"><channelId>" + channel.id + "</channelId><channelSetId>"
                    + channel.setId + "</channelSetId><priority>1</priority><weight>50</weight><expires>" + s.channelExpires
                    + "</expires></Channel>");
        }
        new Thread(channel::write, "standin-" + channel.id).start();
        new Thread(() -> {
            try {
                while (request.socket.getInputStream().read() != -1) {
                    // the app sends nothing more on its channel
                }
            } catch (IOException ignored) {
            }
            channel.close();
        }, "standin-" + channel.id + "-reader").start();
    }

    @Override
    public void register(StandIn s) {
        for (String pkg : PACKAGES.values()) {
            onSubscribe(pkg, subscription -> {
                String uri = null;
                for (Map.Entry<String, String> e : s.serviceUris.getOrDefault(subscription.target, new LinkedHashMap<>()).entrySet()) {
                    Element document = s.documents.get(e.getValue());
                    if (document != null && pkg.equals(PACKAGES.get(document.getTagName()))) uri = e.getValue();
                }
                if (uri != null) send(subscription, s.documents.get(uri));
            });
        }
        s.route("PUT", StandIn.EVENTS + "/v2.0/channel/([^/]+)/heartbeat", (request, path, user) -> {
            synchronized (this) {
                if (channels.containsKey(path.group(1))) return Http.Response.xml(200, "");
            }
            return Http.Response.xml(404, Xml.errorInfo("Channel not found", 1201));
        });
        s.route("POST", StandIn.EVENTS + "/v2.0/channel/eventresponse", (request, path, user) -> {
            synchronized (this) {
                answered.add(Xml.text(Xml.parse(request.body), "eventID"));
            }
            return Http.Response.xml(200, "");
        });
        s.route("POST", StandIn.EVENTS + "/v2.0/user/([^/]+)", (request, path, user) -> {
            Element body = Xml.parse(request.body);
            String target = path.group(1);
            if (!s.users.containsKey(target)) return Http.Response.xml(404, Xml.errorInfo("User not found", 100003));
            Subscription subscription;
            List<Consumer<Subscription>> listeners;
            synchronized (this) {
                subscription = new Subscription("subscription-" + (++counter), Xml.text(body, "channelSetId"), user.userId,
                        target, Xml.text(body, "event"));
                subscriptions.add(subscription);
                listeners = new ArrayList<>(onSubscribe.getOrDefault(subscription.pkg, new ArrayList<>()));
            }
            for (Consumer<Subscription> listener : listeners) listener.accept(subscription);
            // The expires value goes back exactly as the request sent it. This stub never counts
            // it down, so the subscription stays until closeAll.
            return Http.Response.xml(200, Xml.PROLOG + "<Subscription xmlns=\"" + Xml.XSI_NS + "\"><subscriptionId>" + subscription.id
                    + "</subscriptionId><expires>" + Xml.text(body, "expires") + "</expires></Subscription>");
        });
    }

    /** A settings document changed: its package's subscribers get it as an event. */
    void settingChanged(String userId, Element document) {
        String pkg = PACKAGES.get(document.getTagName());
        if (pkg == null) return;
        for (Subscription subscription : subscriptions(userId, pkg)) send(subscription, document);
    }

    private void send(Subscription subscription, Element document) {
        StringBuilder inner = new StringBuilder();
        for (Element child : Xml.children(document)) inner.append(Xml.write(child, "xsi:"));
        String data = "PersonalAssistant".equals(document.getTagName()) ? "<xsi:info>" + inner + "</xsi:info>" : inner.toString();
        send(subscription, "xsi:" + document.getTagName() + "Event", data);
    }

    /** The subscriptions of any channel set to this package for this user. */
    synchronized List<Subscription> subscriptions(String target, String pkg) {
        List<Subscription> list = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.target.equals(target) && subscription.pkg.equals(pkg)) list.add(subscription);
        }
        return list;
    }

    /** Writes one event (eventData of this type, with this inner XML) to the subscription's channels. */
    synchronized void send(Subscription subscription, String type, String data) {
        for (Channel channel : channels.values()) {
            if (!channel.setId.equals(subscription.setId)) continue;
            // In this stub the externalApplicationId of every event is the fixed text "standin",
            // and any application id in the subscription request is ignored.
            String event = Xml.PROLOG + "<xsi:Event xsi1:type=\"xsi:SubscriptionEvent\" xmlns:xsi=\"" + Xml.XSI_NS
                    + "\" xmlns:xsi1=\"http://www.w3.org/2001/XMLSchema-instance\"><xsi:eventID>event-" + (++counter)
                    + "</xsi:eventID><xsi:sequenceNumber>" + (++subscription.sequence) + "</xsi:sequenceNumber><xsi:userId>"
                    + subscription.subscriber + "</xsi:userId><xsi:externalApplicationId>standin</xsi:externalApplicationId>"
                    + "<xsi:subscriptionId>" + subscription.id + "</xsi:subscriptionId><xsi:channelId>" + channel.id
                    + "</xsi:channelId><xsi:targetId>" + subscription.target + "</xsi:targetId><xsi:eventData xsi1:type=\""
                    + type + "\">" + data + "</xsi:eventData></xsi:Event>";
            channel.queue.add(event);
            sent.add("event-" + counter);
        }
    }
}
