/*
 * Stand-in (not the real server): call centres: the agent settings, unavailable codes, monitoring and agent events.
 *
 * An agent's CallCenter settings document (served and stored by the core's settings routes) holds
 * the agent's ACD state and which call centres the agent has joined; this module takes the PUTs of
 * that document, so that it can tell what changed: a changed state goes out as an AgentStateEvent
 * and a changed join as an ACDAgentJoinUpdateEvent to the agent's "Call Center Agent"
 * subscriptions. A call centre is a <user> with a <CallCenterQueue>: its queue figures, and its
 * agents, whose states and joins give the staffing figures. Every change of a call centre's
 * figures goes out as a CallCenterMonitoringEvent to its "Call Center Monitoring" subscriptions,
 * and a new subscription gets the current figures at once.
 */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;

public final class CallCenter implements StandIn.Module {
    static final String AGENT = "Call Center Agent";
    static final String MONITORING = "Call Center Monitoring";
    static final List<String> STATES = Arrays.asList("Sign-In", "Sign-Out", "Available", "Unavailable", "Wrap-Up");
    /** The queue figures that XSI sends as <name><value>n</value></name>. */
    static final List<String> VALUES = Arrays.asList("averageHandlingTime", "expectedWaitTime", "averageSpeedOfAnswer",
            "longestWaitTime", "numCallsInQueue");

    private StandIn s;
    /** The figures last sent for each call centre. */
    private final Map<String, String> sent = new HashMap<>();

    @Override
    public void register(StandIn s) {
        this.s = s;
        s.events.onSubscribe(MONITORING, subscription -> {
            synchronized (s) {
                String figures = figures(subscription.target);
                if (figures == null) return;
                sent.put(subscription.target, figures);
                s.events.send(subscription, "xsi:CallCenterMonitoringEvent", figures);
            }
        });
        s.route("GET", "/v2.0/group/([^/]+)/services/CallCenter/UnavailableCodes", (request, path, user) -> {
            Map<String, String> params = request.params();
            String provider = params.containsKey("enterpriseId") ? params.get("enterpriseId") : params.get("serviceProviderId");
            for (Element group : Xml.children(s.data, "group")) {
                if (group.getAttribute("groupId").equals(path.group(1)) && group.getAttribute("serviceProviderId").equals(provider)) {
                    return Http.Response.xml(200, Xml.document(Xml.child(group, "ACDAgentUnavailableCodes")));
                }
            }
            return Http.Response.xml(404, Xml.errorInfo("Group not found: " + path.group(1), 4008));
        });
        s.route("PUT", "(/v2.0/user/([^/]+)/services/CallCenter)", (request, path, user) -> {
            Element document = s.documents.get(path.group(1));
            if (document == null) return Http.Response.xml(404, Xml.errorInfo("No such resource: " + path.group(1), 4008));
            Element put = Xml.parse(request.body);
            String state = Xml.text(put, "agentACDState");
            if (state != null && !STATES.contains(state)) {
                return Http.Response.xml(400, Xml.errorInfo("Invalid agent ACD state: " + state, 4002));
            }
            String agent = path.group(2);
            String oldState = Xml.text(document, "agentACDState");
            String oldCode = code(document);
            if (state != null) {
                Xml.set(document, "agentACDState", state);
                Element code = Xml.child(put, "agentUnavailableCode");
                setCode(document, state.equals("Unavailable") && code != null ? code.getTextContent() : null);
            }
            Element list = Xml.child(put, "callCenterList");
            if (list != null) {
                for (Element details : Xml.children(list, "callCenterDetails")) {
                    setJoined(agent, Xml.text(details, "serviceUserId"), Boolean.parseBoolean(Xml.text(details, "available")));
                }
            }
            if (!Xml.text(document, "agentACDState").equals(oldState) || !Objects.equals(code(document), oldCode)) {
                agentStateChanged(agent);
            }
            return Http.Response.xml(200, "");
        });
    }

    // ----- what tests change, as an administrator or a caller would

    /** Sets an agent's ACD state (and unavailable code, or null) at the server. */
    public void setAgentState(String agent, String state, String code) {
        synchronized (s) {
            Element document = settings(agent);
            Xml.set(document, "agentACDState", state);
            setCode(document, code);
            agentStateChanged(agent);
        }
    }

    /** Joins an agent to a call centre, or takes the agent out of it, at the server. */
    public void setJoined(String agent, String callCenter, boolean joined) {
        synchronized (s) {
            for (Element details : Xml.children(Xml.child(settings(agent), "callCenterList"), "callCenterDetails")) {
                if (!callCenter.equals(Xml.text(details, "serviceUserId"))) continue;
                if (Boolean.parseBoolean(Xml.text(details, "available")) == joined) return;
                Xml.set(details, "available", String.valueOf(joined));
                String data = "<xsi:acdUserId>" + callCenter + "</xsi:acdUserId>" + (joined ? "<xsi:joined>true</xsi:joined>" : "<xsi:unjoined>true</xsi:unjoined>");
                for (Events.Subscription subscription : s.events.subscriptions(agent, AGENT)) {
                    s.events.send(subscription, "xsi:ACDAgentJoinUpdateEvent", data);
                }
                monitoringChanged();
            }
        }
    }

    /** Makes an agent an agent of one more call centre (joined, free to leave it), at the server. */
    public void addCallCenter(String agent, String callCenter) {
        synchronized (s) {
            Element details = Xml.add(Xml.child(settings(agent), "callCenterList"), "callCenterDetails", null);
            Xml.add(details, "serviceUserId", callCenter);
            Xml.add(details, "available", "true");
            Xml.add(details, "isLogOffAllowed", "true");
        }
    }

    /** Sets the number of calls waiting in a call centre's queue. */
    public void setCallsInQueue(String callCenter, int calls) {
        synchronized (s) {
            Xml.set(queue(callCenter), "numCallsInQueue", String.valueOf(calls));
            monitoringChanged();
        }
    }

    // ----- state

    private Element settings(String agent) {
        return s.documents.get("/v2.0/user/" + agent + "/services/CallCenter");
    }

    private Element queue(String callCenter) {
        StandIn.User user = s.users.get(callCenter);
        return user == null ? null : Xml.child(user.data, "CallCenterQueue");
    }

    private static String code(Element document) {
        return Xml.text(document, "agentUnavailableCode");
    }

    private static void setCode(Element document, String code) {
        Element old = Xml.child(document, "agentUnavailableCode");
        if (old != null) document.removeChild(old);
        if (code != null && !code.isEmpty()) Xml.set(document, "agentUnavailableCode", code);
    }

    private void agentStateChanged(String agent) {
        Element document = settings(agent);
        String code = code(document);
        String data = "<xsi:agentStateInfo><xsi:state>" + Xml.text(document, "agentACDState") + "</xsi:state>"
                + (code == null ? "" : "<xsi:unavailableCode>" + code + "</xsi:unavailableCode>") + "</xsi:agentStateInfo>";
        for (Events.Subscription subscription : s.events.subscriptions(agent, AGENT)) {
            s.events.send(subscription, "xsi:AgentStateEvent", data);
        }
        monitoringChanged();
    }

    /** Sends each call centre's figures to its monitors when they differ from the ones last sent. */
    private void monitoringChanged() {
        for (StandIn.User user : s.users.values()) {
            String figures = figures(user.userId);
            if (figures == null || figures.equals(sent.get(user.userId))) continue;
            sent.put(user.userId, figures);
            for (Events.Subscription subscription : s.events.subscriptions(user.userId, MONITORING)) {
                s.events.send(subscription, "xsi:CallCenterMonitoringEvent", figures);
            }
        }
    }

    /** The monitoring status of a call centre as XSI event data, or null when it is none. */
    private String figures(String callCenter) {
        Element queue = queue(callCenter);
        if (queue == null) return null;
        int assigned = 0, staffed = 0, idle = 0, unavailable = 0;
        for (Element agent : Xml.children(queue, "agent")) {
            String userId = agent.getTextContent();
            String state = agent.getAttribute("state");
            boolean joined = Boolean.parseBoolean(agent.getAttribute("joined"));
            Element settings = settings(userId);
            if (settings != null) {
                state = Xml.text(settings, "agentACDState");
                joined = false;
                for (Element details : Xml.children(Xml.child(settings, "callCenterList"), "callCenterDetails")) {
                    if (callCenter.equals(Xml.text(details, "serviceUserId"))) joined = Boolean.parseBoolean(Xml.text(details, "available"));
                }
            }
            assigned++;
            if (!joined || state.equals("Sign-Out")) continue;
            staffed++;
            if (state.equals("Available")) idle++;
            if (state.equals("Unavailable")) unavailable++;
        }
        StringBuilder data = new StringBuilder("<xsi:monitoringStatus>");
        for (String name : VALUES) {
            data.append("<xsi:").append(name).append("><xsi:value>").append(Xml.text(queue, name)).append("</xsi:value></xsi:")
                    .append(name).append('>');
        }
        data.append("<xsi:numAgentsAssigned>").append(assigned).append("</xsi:numAgentsAssigned><xsi:numAgentsStaffed>").append(staffed)
                .append("</xsi:numAgentsStaffed><xsi:numStaffedAgentsIdle>").append(idle)
                .append("</xsi:numStaffedAgentsIdle><xsi:numStaffedAgentsUnavailable>").append(unavailable)
                .append("</xsi:numStaffedAgentsUnavailable></xsi:monitoringStatus>");
        return data.toString();
    }
}
