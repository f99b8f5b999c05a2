/*
 * Stand-in (not the real server): the enterprise, personal and group common directories, hook status, Basic Call presence.
 *
 * The enterprise directory lists every user of the data file (from their profile; not those whose
 * Privacy service has directory privacy on) and then the <directoryDetails> of <directory>,
 * filtered by the XSI search criteria in the query (field=value, where '*' is a wildcard and a
 * trailing "/i" ignores case) and served in pages of <directory pageSize>. A user's Personal list
 * is the <personal> element of that user; the GroupCommon list is the <groupCommon> of the user's
 * group. Every user's hook status starts On-Hook; Basic Call subscribers get it at once
 * (CallSubscriptionEvent) and on every change (HookStatusEvent).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public final class Directory implements StandIn.Module {
    private StandIn s;
    private Element directory;
    private final Map<String, String> hookStatus = new LinkedHashMap<>();

    @Override
    public void register(StandIn s) {
        this.s = s;
        directory = Xml.child(s.data, "directory");
        s.route("GET", "/v2.0/user/([^/]+)/directories/Enterprise", (request, path, user) -> {
            List<Element> entries = new ArrayList<>();
            for (StandIn.User u : s.users.values()) {
                // Directory privacy keeps a user out of the directory.
                Element privacy = s.documents.get(s.serviceUris.get(u.userId).get("Privacy"));
                if (privacy == null || !"true".equals(Xml.text(privacy, "isEnableDirectoryPrivacy"))) entries.add(details(u));
            }
            entries.addAll(Xml.children(directory, "directoryDetails"));
            entries.removeIf(entry -> !matches(entry, request.params()));
            return page("Enterprise", "enterpriseDirectory", entries, request.params());
        });
        s.route("GET", "/v2.0/user/([^/]+)/directories/(Personal|GroupCommon)", (request, path, user) -> {
            StandIn.User target = s.users.get(path.group(1));
            if (target == null) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
            Element list = null;
            if (path.group(2).equals("Personal")) list = Xml.child(target.data, "personal");
            else for (Element common : Xml.children(directory, "groupCommon")) {
                if (common.getAttribute("groupId").equals(Xml.text(target.data, "groupId"))) list = common;
            }
            return page(path.group(2), null, list == null ? new ArrayList<>() : Xml.children(list), request.params());
        });
        s.route("GET", "/v2.0/user/([^/]+)/calls/hookstatus", (request, path, user) -> {
            if (!s.users.containsKey(path.group(1))) return Http.Response.xml(404, Xml.errorInfo("User not found", 4008));
            return Http.Response.xml(200, Xml.PROLOG + "<HookStatus xmlns=\"" + Xml.XSI_NS + "\"><hookStatus>"
                    + hookStatus(path.group(1)) + "</hookStatus></HookStatus>");
        });
        s.events.onSubscribe("Basic Call", subscription -> {
            // Calls tells the state of users in a call.
            if (s.module(Calls.class).calls(subscription.target).isEmpty()) s.events.send(subscription,
                    "xsi:CallSubscriptionEvent", "<xsi:hookStatus>" + hookStatus(subscription.target) + "</xsi:hookStatus>");
        });
    }

    /** A user's hook status: Off-Hook in a call answered on the user's phone, else as last set (On-Hook at first). */
    public String hookStatus(String userId) {
        synchronized (s) {
            if (s.module(Calls.class).hookStatus(userId).equals("Off-Hook")) return "Off-Hook";
            return hookStatus.getOrDefault(userId, "On-Hook");
        }
    }

    /** The user's phone goes on or off hook (outside the calls): Basic Call subscribers to the user are told. */
    public void setHookStatus(String userId, String status) {
        synchronized (s) {
            hookStatus.put(userId, status);
            for (Events.Subscription subscription : s.events.subscriptions(userId, "Basic Call")) {
                s.events.send(subscription, "xsi:HookStatusEvent", "<xsi:hookStatus>" + hookStatus(userId) + "</xsi:hookStatus>");
            }
        }
    }

    /** A new entry of the enterprise directory, as an administrator adds one. */
    public void addEntry(String userId, String firstName, String lastName, String number, String extension) {
        synchronized (s) {
            Element entry = Xml.add(directory, "directoryDetails", null);
            Xml.add(entry, "userId", userId);
            Xml.add(entry, "firstName", firstName);
            Xml.add(entry, "lastName", lastName);
            Xml.add(entry, "number", number);
            Xml.add(entry, "extension", extension);
        }
    }

    /** A user's directory entry: the directory fields of the profile. */
    private static Element details(StandIn.User user) {
        Element entry = Xml.element("directoryDetails");
        for (Element field : Xml.children(Xml.child(Xml.child(user.data, "Profile"), "details"))) {
            if (field.getTagName().matches("userId|firstName|lastName|groupId|number|extension|additionalDetails")) {
                entry.appendChild(entry.getOwnerDocument().importNode(field, true));
            }
        }
        return entry;
    }

    /** Every search criterion of the query (field=value, '*' any text, "/i" at the end: any case) holds. */
    private static boolean matches(Element entry, Map<String, String> params) {
        for (Map.Entry<String, String> criterion : params.entrySet()) {
            if (criterion.getKey().equals("start") || criterion.getKey().equals("results")) continue;
            String value = criterion.getValue();
            boolean anyCase = value.endsWith("/i");
            if (anyCase) value = value.substring(0, value.length() - 2);
            String text = Xml.text(entry, criterion.getKey());
            Pattern pattern = Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q"), anyCase ? Pattern.CASE_INSENSITIVE : 0);
            if (text == null || !pattern.matcher(text).matches()) return false;
        }
        return true;
    }

    /** The page of entries from start (1-based) with the paging counters, entries inside wrapper if any. */
    private Http.Response page(String root, String wrapper, List<Element> entries, Map<String, String> params) {
        int start = Integer.parseInt(params.getOrDefault("start", "1"));
        int size = Integer.parseInt(params.getOrDefault("results", directory.getAttribute("pageSize")));
        List<Element> page = entries.subList(Math.min(start - 1, entries.size()), Math.min(start - 1 + size, entries.size()));
        StringBuilder body = new StringBuilder();
        for (Element entry : page) body.append(Xml.write(entry, ""));
        String list = wrapper == null ? body.toString() : "<" + wrapper + ">" + body + "</" + wrapper + ">";
        return Http.Response.xml(200, Xml.PROLOG + "<" + root + " xmlns=\"" + Xml.XSI_NS + "\"><startIndex>" + start
                + "</startIndex><numberOfRecords>" + page.size() + "</numberOfRecords><totalAvailableRecords>"
                + entries.size() + "</totalAvailableRecords>" + list + "</" + root + ">");
    }
}
