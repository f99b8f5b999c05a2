/*
 * Stand-in (not the real server): the call logs: directories/CallLogs, and deleting all or one entry.
 * Each user's entries come from the <callLogs> element of the data file: one child per entry, named
 * by its section (placed, received or missed), with the attributes callLogId, name, countryCode,
 * phoneNumber and minutesAgo (the entry's time, counted back from the moment of the reset).
 */
package standin;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class CallLogs implements StandIn.Module {
    static final String[] SECTIONS = {"placed", "received", "missed"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class Entry {
        final String section, callLogId, name, countryCode, phoneNumber, time;

        Entry(String section, String callLogId, String name, String countryCode, String phoneNumber, Instant time) {
            this.section = section;
            this.callLogId = callLogId;
            this.name = name;
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.time = TIME.format(time);
        }
    }

    /** Every user's entries, in the data file's order. */
    private final Map<String, List<Entry>> logs = new LinkedHashMap<>();
    private int counter = 9000;

    @Override
    public void register(StandIn s) {
        Instant now = Instant.now();
        for (StandIn.User user : s.users.values()) {
            List<Entry> entries = new ArrayList<>();
            logs.put(user.userId, entries);
            Element data = Xml.child(user.data, "callLogs");
            if (data == null) continue;
            for (Element e : Xml.children(data)) {
                entries.add(new Entry(e.getTagName(), e.getAttribute("callLogId"), e.getAttribute("name"), e.getAttribute("countryCode"),
                        e.getAttribute("phoneNumber"), now.minusSeconds(60L * Long.parseLong(e.getAttribute("minutesAgo")))));
            }
        }
        String base = "/v2.0/user/([^/]+)/directories/CallLogs";
        s.route("GET", base, (request, path, user) -> {
            List<Entry> entries = logs.get(path.group(1));
            if (entries == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
            return Http.Response.xml(200, Xml.document(document(entries)));
        });
        s.route("DELETE", base, (request, path, user) -> {
            synchronized (this) {
                List<Entry> entries = logs.get(path.group(1));
                if (entries == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
                entries.clear();
            }
            return Http.Response.xml(200, "");
        });
        s.route("DELETE", base + "/(placed|received|missed)/([^/]+)", (request, path, user) -> {
            String id = Http.decode(path.group(3));
            synchronized (this) {
                List<Entry> entries = logs.getOrDefault(path.group(1), new ArrayList<>());
                if (entries.removeIf(e -> e.section.equals(path.group(2)) && e.callLogId.equals(id))) return Http.Response.xml(200, "");
            }
            return Http.Response.xml(404, Xml.errorInfo("Call log entry not found: " + id, 4008));
        });
    }

    private synchronized Element document(List<Entry> entries) {
        Element logs = Xml.element("CallLogs");
        for (String section : SECTIONS) {
            Element list = Xml.add(logs, section, null);
            for (Entry entry : entries) {
                if (!entry.section.equals(section)) continue;
                Element e = Xml.add(list, "callLogsEntry", null);
                Xml.add(e, "countryCode", entry.countryCode);
                Xml.add(e, "phoneNumber", entry.phoneNumber);
                Xml.add(e, "name", entry.name);
                Xml.add(e, "time", entry.time);
                Xml.add(e, "callLogId", entry.callLogId);
            }
        }
        return logs;
    }

    // ----- what tests read and change

    /** A call just ended: a new entry at the top of a user's log in this section. */
    public synchronized void log(String userId, String section, String name, String phoneNumber) {
        // Every new entry gets the country code 45, whatever the number, while a real server gives
        // each entry the country code of its own number.
        logs.get(userId).add(0, new Entry(section, (++counter) + ":0", name, "45", phoneNumber, Instant.now()));
    }

    /** The user's log was cleared by another client. */
    public synchronized void clear(String userId) {
        logs.get(userId).clear();
    }

    /** A user's entries as "section callLogId", in the stand-in's order. */
    public synchronized List<String> entries(String userId) {
        List<String> list = new ArrayList<>();
        for (Entry entry : logs.get(userId)) list.add(entry.section + " " + entry.callLogId);
        return list;
    }
}
