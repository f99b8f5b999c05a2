/*
 * Stand-in (not the real server): the voice messages: list, media, mark read or unread, delete, and the message summary event.
 * Each user's messages come from the <voiceMessages> element of the data file: one <message> each, with
 * the attributes id, name, userId, address (callingPartyInfo; any may be left out), minutesAgo (the
 * message's time, counted back from the moment of the reset), duration (ms), and read, urgent,
 * confidential and privacy ("true" when set). A message's messageId is its path, and its media is a
 * real WAV recording of that duration (8 kHz, 8-bit mono PCM, a 440 Hz tone) made here.
 * Every change of a user's messages is sent to the user's "Voice Mail Message Summary" subscribers.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class Voicemail implements StandIn.Module {
    static final String PACKAGE = "Voice Mail Message Summary";
    private static final String[] FLAGS = {"read", "urgent", "confidential"};

    private static final class Message {
        final String id, name, userId, address;
        final long time;
        final int duration;
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        boolean privacy;

        Message(String id, String name, String userId, String address, long time, int duration) {
            this.id = id;
            this.name = name;
            this.userId = userId;
            this.address = address;
            this.time = time;
            this.duration = duration;
        }
    }

    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private StandIn s;
    private int counter = 2000;

    @Override
    public void register(StandIn s) {
        this.s = s;
        long now = System.currentTimeMillis();
        for (StandIn.User user : s.users.values()) {
            List<Message> list = new ArrayList<>();
            messages.put(user.userId, list);
            Element data = Xml.child(user.data, "voiceMessages");
            if (data == null) continue;
            for (Element e : Xml.children(data, "message")) {
                Message m = new Message(e.getAttribute("id"), attribute(e, "name"), attribute(e, "userId"), attribute(e, "address"),
                        now - 60000L * Long.parseLong(e.getAttribute("minutesAgo")), Integer.parseInt(e.getAttribute("duration")));
                for (String flag : FLAGS) m.flags.put(flag, "true".equals(e.getAttribute(flag)));
                m.privacy = "true".equals(e.getAttribute("privacy"));
                list.add(m);
            }
        }
        String base = "/v2.0/user/([^/]+)/(?i:voicemessagingmessages)";
        s.route("GET", base, (request, path, user) -> {
            List<Message> list = messages.get(path.group(1));
            if (list == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
            Element root = Xml.element("VoiceMessagingMessages");
            Element infos = Xml.add(root, "messageInfoList", null);
            synchronized (this) {
                for (Message m : list) info(infos, path.group(1), m);
            }
            return Http.Response.xml(200, Xml.document(root));
        });
        s.route("GET", base + "/([^/]+)", (request, path, user) -> {
            Message m = find(path.group(1), path.group(2));
            if (m == null) return notFound(path.group(2));
            Element root = Xml.element("VoiceMessage");
            info(root, path.group(1), m);
            Element media = Xml.add(root, "messageMediaContent", null);
            Xml.add(media, "description", m.id + ".wav");
            Xml.add(media, "mediaType", "audio/wav");
            Xml.add(media, "content", Base64.getEncoder().encodeToString(wav(m.duration)));
            return Http.Response.xml(200, Xml.document(root));
        });
        s.route("PUT", base + "/([^/]+)/(MarkAsRead|MarkAsUnread)", (request, path, user) -> {
            Message m = find(path.group(1), path.group(2));
            if (m == null) return notFound(path.group(2));
            synchronized (this) {
                m.flags.put("read", path.group(3).equals("MarkAsRead"));
            }
            changed(path.group(1));
            return Http.Response.xml(200, "");
        });
        s.route("DELETE", base + "/([^/]+)", (request, path, user) -> {
            Message m = find(path.group(1), path.group(2));
            if (m == null) return notFound(path.group(2));
            synchronized (this) {
                messages.get(path.group(1)).remove(m);
            }
            changed(path.group(1));
            return Http.Response.xml(200, "");
        });
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Http.Response notFound(String id) {
        return Http.Response.xml(404, Xml.errorInfo("Voice message not found: " + id, 4008));
    }

    private synchronized Message find(String userId, String id) {
        for (Message m : messages.getOrDefault(userId, new ArrayList<>())) if (m.id.equals(id)) return m;
        return null;
    }

    private static void info(Element parent, String userId, Message m) {
        Element info = Xml.add(parent, "messageInfo", null);
        Xml.add(info, "duration", String.valueOf(m.duration));
        Element party = Xml.add(info, "callingPartyInfo", null);
        if (m.name != null) Xml.add(party, "name", m.name);
        if (m.userId != null) Xml.add(party, "userId", m.userId);
        if (m.address != null) Xml.add(party, "address", m.address);
        if (m.privacy) Xml.add(party, "privacy", "");
        Xml.add(info, "time", String.valueOf(m.time));
        for (Map.Entry<String, Boolean> flag : m.flags.entrySet()) if (flag.getValue()) Xml.add(info, flag.getKey(), "");
        Xml.add(info, "messageId", "/v2.0/user/" + userId + "/VoiceMessagingMessages/" + m.id);
    }

    /** A WAV file of this length: RIFF header, then 8-bit unsigned PCM at 8000 samples a second. */
    static byte[] wav(int millis) {
        int samples = millis * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    /** Tells the user's summary subscribers how many new (unread) and old messages there are. */
    private void changed(String userId) {
        int unread = 0, total;
        synchronized (this) {
            List<Message> list = messages.get(userId);
            total = list.size();
            for (Message m : list) if (!m.flags.get("read")) unread++;
        }
        String data = "<xsi:voiceMailMessageSummary><xsi:summary><xsi:newMessages>" + unread + "</xsi:newMessages><xsi:oldMessages>"
                + (total - unread) + "</xsi:oldMessages></xsi:summary></xsi:voiceMailMessageSummary>";
        for (Events.Subscription subscription : s.events.subscriptions(userId, PACKAGE)) {
            s.events.send(subscription, "xsi:VoiceMailMessageSummaryEvent", data);
        }
    }

    // ----- what tests read and change

    /** A caller left a message for the user just now. Returns its id. */
    public String deposit(String userId, String name, String address, int duration) {
        String id;
        synchronized (this) {
            id = "vm" + (++counter);
            Message m = new Message(id, name, null, address, System.currentTimeMillis(), duration);
            for (String flag : FLAGS) m.flags.put(flag, false);
            messages.get(userId).add(0, m);
        }
        changed(userId);
        return id;
    }

    /** The user deleted a message elsewhere (on the phone's voice portal, say). */
    public void delete(String userId, String id) {
        synchronized (this) {
            messages.get(userId).remove(find(userId, id));
        }
        changed(userId);
    }

    /** A user's messages as "id" plus " read" when read, in the stand-in's order. */
    public synchronized List<String> messages(String userId) {
        List<String> list = new ArrayList<>();
        for (Message m : messages.get(userId)) list.add(m.id + (m.flags.get("read") ? " read" : ""));
        return list;
    }

    /** The media of the message with this id, as the stand-in serves it. */
    public synchronized byte[] media(String userId, String id) {
        Message m = find(userId, id);
        return m == null ? null : wav(m.duration);
    }
}
