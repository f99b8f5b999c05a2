/*
 * Stand-in (not the real server): the BroadWorks Anywhere locations. They live in the user's
 * BroadWorksAnywhere settings document (locations/location, each with its locationUri), so the
 * document's GET lists them; POST adds one, PUT changes one and DELETE removes one, and every
 * change is that package's event.
 */
package standin;

import org.w3c.dom.Element;

final class Anywhere implements StandIn.Module {
    private static final String LOCATION = "/v2.0/user/([^/]+)/services/BroadWorksAnywhere/Location";
    /** Options a new location takes when the POST leaves them out. */
    private static final String[] OPTIONS = {"broadworksCallControl", "useDiversionInhibitor", "answerConfirmationRequired"};

    @Override
    public void register(StandIn s) {
        s.route("POST", LOCATION, (request, path, user) -> {
            Element document = document(s, path.group(1));
            if (document == null) return Http.Response.xml(404, Xml.errorInfo("Service not assigned", 4008));
            Element put = Xml.parse(request.body);
            String number = Xml.text(put, "phoneNumber");
            if (number == null || number.isEmpty()) return Http.Response.xml(400, Xml.errorInfo("A phone number is required", 4002));
            String uri = "/v2.0/user/" + path.group(1) + "/services/BroadWorksAnywhere/Location/" + number;
            if (find(document, uri) != null) return Http.Response.xml(409, Xml.errorInfo("The location already exists", 4100));
            Element locations = Xml.child(document, "locations");
            if (locations == null) locations = Xml.add(document, "locations", null);
            Element location = Xml.add(locations, "location", null);
            merge(location, put);
            Xml.set(location, "locationUri", uri);
            for (String option : OPTIONS) if (Xml.child(location, option) == null) Xml.add(location, option, "false");
            s.events.settingChanged(path.group(1), document);
            return Http.Response.xml(201, "");
        });
        s.route("PUT", LOCATION + "/([^/]+)", (request, path, user) -> {
            Element document = document(s, path.group(1));
            Element location = document == null ? null : find(document, path.group(0));
            if (location == null) return Http.Response.xml(404, Xml.errorInfo("No such location: " + path.group(2), 4008));
            merge(location, Xml.parse(request.body));
            String number = Xml.text(location, "phoneNumber");
            Xml.set(location, "locationUri", "/v2.0/user/" + path.group(1) + "/services/BroadWorksAnywhere/Location/" + number);
            s.events.settingChanged(path.group(1), document);
            return Http.Response.xml(200, "");
        });
        s.route("DELETE", LOCATION + "/([^/]+)", (request, path, user) -> {
            Element document = document(s, path.group(1));
            Element location = document == null ? null : find(document, path.group(0));
            if (location == null) return Http.Response.xml(404, Xml.errorInfo("No such location: " + path.group(2), 4008));
            Element locations = (Element) location.getParentNode();
            locations.removeChild(location);
            if (Xml.children(locations).isEmpty()) document.removeChild(locations);
            s.events.settingChanged(path.group(1), document);
            return Http.Response.xml(200, "");
        });
    }

    private static Element document(StandIn s, String userId) {
        String uri = s.serviceUris.containsKey(userId) ? s.serviceUris.get(userId).get("BroadWorks Anywhere") : null;
        return uri == null ? null : s.documents.get(uri);
    }

    private static Element find(Element document, String uri) {
        Element locations = Xml.child(document, "locations");
        if (locations == null) return null;
        for (Element location : Xml.children(locations, "location")) {
            if (uri.equals(Xml.text(location, "locationUri"))) return location;
        }
        return null;
    }

    /** Each value sent replaces the location's one of that name; xsi:nil removes it. */
    private static void merge(Element location, Element put) {
        for (Element value : Xml.children(put)) {
            Element old = Xml.child(location, value.getTagName());
            if ("true".equals(value.getAttribute("xsi:nil"))) {
                if (old != null) location.removeChild(old);
            } else {
                Xml.set(location, value.getTagName(), value.getTextContent());
            }
        }
    }
}
