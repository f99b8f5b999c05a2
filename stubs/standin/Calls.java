/*
 * Stand-in (not the real server): calls: calls/new and the call commands, with Standard Call and Basic Call events.
 *
 * A click-to-dial call (calls/new) first alerts the user's own device (personality Originator,
 * state Alerting); a Talk on it answers the device (the user goes Off-Hook and the user's other
 * active calls are held), then the remote party answers (at once, unless setRemoteAnswers(false)
 * made it wait for answer()). Hold, Talk, Release, Conference/EndConference, ConsultTransfer,
 * BlindTransfer and the recording commands change the kept calls; every change is pushed to the
 * Standard Call and Basic Call subscribers of the user as XSI call events. Recording controls
 * follow the user's Call Recording mode (its settings document; none without one).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class Calls implements StandIn.Module {
    private static final class Call {
        final String id, userId, address, name, remoteUserId;
        final long startTime;
        final int appearance;
        String state = "Alerting", recordingState;
        boolean deviceAnswered;
        long answerTime, releaseTime;

        Call(String id, String userId, String address, String name, String remoteUserId, long startTime, int appearance) {
            this.id = id;
            this.userId = userId;
            this.address = address;
            this.name = name;
            this.remoteUserId = remoteUserId;
            this.startTime = startTime;
            this.appearance = appearance;
        }
    }

    private StandIn s;
    private final Map<String, Map<String, Call>> calls = new LinkedHashMap<>();
    private final Map<String, String> hookStatus = new LinkedHashMap<>();
    /** The call ids of each user's conference. */
    private final Map<String, List<String>> conferences = new LinkedHashMap<>();
    private final List<String> transfers = new ArrayList<>();
    private boolean remoteAnswers = true;
    private int counter;
    private long lastStart;

    @Override
    public void register(StandIn s) {
        this.s = s;
        String calls = "/v2.0/user/([^/]+)/calls/";
        s.route("POST", calls + "[Nn]ew", (request, path, user) -> {
            String denied = denied(path.group(1), user);
            if (denied != null) return error(403, denied);
            String address = request.params().get("address");
            if (address == null || address.isEmpty()) return error(400, "The address is missing");
            Call call = newCall(user.userId, address);
            return Http.Response.xml(201, Xml.PROLOG + "<CallStartInfo xmlns=\"" + Xml.XSI_NS + "\"><callId>" + call.id
                    + "</callId><externalTrackingId>" + call.id.replace("callhalf", "track") + "</externalTrackingId></CallStartInfo>");
        });
        s.route("POST", calls + "Conference", (request, path, user) -> {
            String denied = denied(path.group(1), user);
            if (denied != null) return error(403, denied);
            List<Call> parties = new ArrayList<>();
            for (Element callId : callIds(Xml.parse(request.body))) {
                Call call = find(user.userId, callId.getTextContent());
                if (call == null || call.answerTime == 0) return error(400, "Call " + callId.getTextContent() + " cannot join a conference");
                parties.add(call);
            }
            if (parties.size() < 2) return error(400, "A conference needs two calls");
            return conference(user.userId, parties);
        });
        s.route("DELETE", calls + "Conference", (request, path, user) -> {
            String denied = denied(path.group(1), user);
            if (denied != null) return error(403, denied);
            List<String> ids = conferences.remove(user.userId);
            if (ids == null) return error(404, "There is no conference");
            push(user.userId, "xsi:ConferenceReleasedEvent", "");
            for (String id : ids) release(find(user.userId, id));
            return ok();
        });
        s.route("DELETE", calls + "([^/]+)", (request, path, user) -> {
            Call call = call(path, user);
            if (call == null) return notFound(path, user);
            release(call);
            return ok();
        });
        s.route("PUT", calls + "([^/]+)/(Hold|Talk|Record|StopRecording|PauseRecording|ResumeRecording)", (request, path, user) -> {
            Call call = call(path, user);
            if (call == null) return notFound(path, user);
            String command = path.group(3);
            if (command.equals("Hold")) return hold(call);
            if (command.equals("Talk")) return talk(call);
            return record(call, command);
        });
        s.route("PUT", calls + "([^/]+)/ConsultTransfer/([^/]+)", (request, path, user) -> {
            Call call = call(path, user);
            Call other = find(user.userId, Http.decode(path.group(3)));
            if (call == null || other == null) return notFound(path, user);
            if (call.answerTime == 0 || other.answerTime == 0) return error(400, "State for call " + call.id + " does not allow a transfer");
            release(call);
            release(other);
            transfers.add(call.address + " -> " + other.address);
            return ok();
        });
        s.route("PUT", calls + "([^/]+)/BlindTransfer", (request, path, user) -> {
            Call call = call(path, user);
            if (call == null) return notFound(path, user);
            String address = request.params().get("address");
            if (address == null || address.isEmpty()) return error(400, "The address is missing");
            if (!call.deviceAnswered) return error(400, "State for call " + call.id + " does not allow a transfer");
            release(call);
            transfers.add(call.address + " -> " + address);
            return ok();
        });
        s.events.onSubscribe("Standard Call", this::sendState);
        s.events.onSubscribe("Basic Call", subscription -> {
            // Directory tells the hook status of users not in a call.
            if (!list(subscription.target).isEmpty()) sendState(subscription);
        });
    }

    // ----- what tests read and change (and Directory, for the hook status)

    /** Whether remote parties answer as soon as they are alerted (true after a reset). */
    public void setRemoteAnswers(boolean answers) {
        synchronized (s) {
            remoteAnswers = answers;
        }
    }

    /** The remote parties of the user's alerting calls answer. */
    public void answer(String userId) {
        synchronized (s) {
            for (Call call : list(userId)) if (call.deviceAnswered && call.answerTime == 0) answered(call);
        }
    }

    /** The user's calls, oldest first, as "address state" plus " recordingState" while there is one. */
    public List<String> calls(String userId) {
        synchronized (s) {
            List<String> list = new ArrayList<>();
            for (Call call : list(userId)) {
                list.add(call.address + " " + call.state + (call.recordingState == null ? "" : " " + call.recordingState));
            }
            return list;
        }
    }

    /** The transfers made, as "transferred party -> new party". */
    public List<String> transfers() {
        synchronized (s) {
            return new ArrayList<>(transfers);
        }
    }

    /** On-Hook, or Off-Hook while one of the user's calls is answered on the user's device. */
    public String hookStatus(String userId) {
        synchronized (s) {
            for (Call call : list(userId)) if (call.deviceAnswered) return "Off-Hook";
            return "On-Hook";
        }
    }

    // ----- the call model

    private Call newCall(String userId, String address) {
        String name = null, remoteUserId = null;
        for (StandIn.User other : s.users.values()) {
            if (address.equals(Xml.text(other.data, "number")) || address.equals(Xml.text(other.data, "extension"))) {
                name = Xml.text(other.data, "firstName") + " " + Xml.text(other.data, "lastName");
                remoteUserId = other.userId;
            }
        }
        // Numbers of the enterprise directory's other entries are named as the directory names them.
        for (Element entry : Xml.children(Xml.child(s.data, "directory"), "directoryDetails")) {
            if (name == null && (address.equals(Xml.text(entry, "number")) || address.equals(Xml.text(entry, "extension")))) {
                name = Xml.text(entry, "firstName") + " " + Xml.text(entry, "lastName");
            }
        }
        // Start times differ, so the app's newest-first order is always the order of the calls.
        lastStart = Math.max(System.currentTimeMillis(), lastStart + 1);
        Call call = new Call("callhalf-" + (++counter), userId, address, name, remoteUserId, lastStart, list(userId).size() + 1);
        calls.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(call.id, call);
        push(call, "xsi:CallOriginatedEvent");
        return call;
    }

    private Http.Response talk(Call call) {
        if (call.state.equals("Alerting") && !call.deviceAnswered) {
            holdOthers(call);
            call.deviceAnswered = true;
            updateHookStatus(call.userId);
            if (remoteAnswers) answered(call);
        } else if (call.state.equals("Held")) {
            holdOthers(call);
            call.state = "Active";
            push(call, "xsi:CallRetrievedEvent");
        }
        // Talk on a call already talking (or already answered here) changes nothing.
        return ok();
    }

    private void answered(Call call) {
        call.state = "Active";
        call.answerTime = System.currentTimeMillis();
        String mode = recordingMode(call.userId);
        if (mode.startsWith("always")) call.recordingState = "Started";
        push(call, "xsi:CallAnsweredEvent");
    }

    private void holdOthers(Call call) {
        for (Call other : list(call.userId)) {
            if (other != call && other.state.equals("Active")) {
                other.state = "Held";
                push(other, "xsi:CallHeldEvent");
            }
        }
    }

    private Http.Response hold(Call call) {
        if (!call.state.equals("Active")) return error(400, "State for call " + call.id + " does not allow Hold");
        call.state = "Held";
        push(call, "xsi:CallHeldEvent");
        return ok();
    }

    private void release(Call call) {
        calls.get(call.userId).remove(call.id);
        call.state = "Released";
        call.releaseTime = System.currentTimeMillis();
        List<String> conference = conferences.get(call.userId);
        if (conference != null && conference.remove(call.id) && conference.size() < 2) {
            conferences.remove(call.userId);
            push(call.userId, "xsi:ConferenceReleasedEvent", "");
        }
        push(call, "xsi:CallReleasedEvent");
        updateHookStatus(call.userId);
    }

    private Http.Response conference(String userId, List<Call> parties) {
        StringBuilder participants = new StringBuilder();
        List<String> ids = new ArrayList<>();
        for (Call call : parties) {
            if (call.state.equals("Held")) {
                call.state = "Active";
                push(call, "xsi:CallRetrievedEvent");
            }
            ids.add(call.id);
            participants.append("<xsi:conferenceParticipant><xsi:callId>").append(call.id).append("</xsi:callId></xsi:conferenceParticipant>");
        }
        conferences.put(userId, ids);
        push(userId, "xsi:ConferenceStartedEvent", "<xsi:conference><xsi:state>Active</xsi:state><xsi:conferenceParticipantList>"
                + participants + "</xsi:conferenceParticipantList></xsi:conference>");
        return ok();
    }

    /** The Call Recording mode from the user's settings document, "never" without one. */
    private String recordingMode(String userId) {
        String uri = s.serviceUris.getOrDefault(userId, new LinkedHashMap<>()).get("Call Recording");
        Element document = uri == null ? null : s.documents.get(uri);
        String mode = document == null ? null : Xml.text(document, "recordingMode");
        return mode == null ? "never" : mode;
    }

    /** The recording controls the call allows now (space-separated), or null for none. */
    private String controls(Call call) {
        if (call.answerTime == 0) return null;
        String mode = recordingMode(call.userId);
        String state = call.recordingState == null ? "Stopped" : call.recordingState;
        if (mode.equals("always-pause-resume")) {
            return state.equals("Started") ? "pause" : state.equals("Paused") ? "resume" : null;
        }
        if (mode.startsWith("on-demand")) {
            return state.equals("Started") ? "pause stop" : state.equals("Paused") ? "resume stop" : "record";
        }
        return null;
    }

    private Http.Response record(Call call, String command) {
        String control = command.equals("Record") ? "record" : command.replace("Recording", "").toLowerCase();
        String allowed = controls(call);
        if (allowed == null || !allowed.contains(control)) return error(400, command + " is not allowed for call " + call.id);
        String[] result = {"Started", "Stopped", "Paused", "Started"};
        String[] events = {"xsi:CallRecordingStartedEvent", "xsi:CallRecordingStoppedEvent", "xsi:CallRecordingPausedEvent",
                "xsi:CallRecordingResumedEvent"};
        int i = List.of("record", "stop", "pause", "resume").indexOf(control);
        call.recordingState = result[i];
        push(call, events[i]);
        return ok();
    }

    private void updateHookStatus(String userId) {
        String status = hookStatus(userId);
        if (status.equals(hookStatus.getOrDefault(userId, "On-Hook"))) return;
        hookStatus.put(userId, status);
        push(userId, "xsi:HookStatusEvent", "<xsi:hookStatus>" + status + "</xsi:hookStatus>");
    }

    // ----- events

    private void sendState(Events.Subscription subscription) {
        StringBuilder data = new StringBuilder("<xsi:hookStatus>" + hookStatus(subscription.target) + "</xsi:hookStatus><xsi:calls>");
        for (Call call : list(subscription.target)) data.append(xml(call));
        s.events.send(subscription, "xsi:CallSubscriptionEvent", data + "</xsi:calls>");
    }

    private void push(Call call, String type) {
        push(call.userId, type, xml(call));
    }

    private void push(String userId, String type, String data) {
        for (String pkg : new String[]{"Standard Call", "Basic Call"}) {
            for (Events.Subscription subscription : s.events.subscriptions(userId, pkg)) s.events.send(subscription, type, data);
        }
    }

    /** A call as the app's Call reads it; written with no empty elements. */
    private String xml(Call call) {
        StringBuilder b = new StringBuilder("<xsi:call>");
        b.append("<xsi:callId>").append(call.id).append("</xsi:callId>");
        b.append("<xsi:extTrackingId>").append(call.id.replace("callhalf", "track")).append("</xsi:extTrackingId>");
        b.append("<xsi:personality>Originator</xsi:personality>");
        b.append("<xsi:state>").append(call.state).append("</xsi:state>");
        b.append("<xsi:remoteParty>");
        if (call.name != null) b.append("<xsi:name>").append(Xml.escape(call.name)).append("</xsi:name>");
        b.append("<xsi:address>tel:").append(Xml.escape(call.address)).append("</xsi:address>");
        if (call.remoteUserId != null) b.append("<xsi:userId>").append(call.remoteUserId).append("</xsi:userId>");
        b.append("<xsi:callType>").append(call.remoteUserId != null ? "Group" : "Network").append("</xsi:callType>");
        b.append("</xsi:remoteParty>");
        b.append("<xsi:endpoint xsi1:type=\"xsi:AccessEndpoint\"><xsi:addressOfRecord>").append(call.userId)
                .append("</xsi:addressOfRecord></xsi:endpoint>");
        if (call.state.equals("Held")) b.append("<xsi:allowRetrieve>true</xsi:allowRetrieve>");
        b.append("<xsi:appearance>").append(call.appearance).append("</xsi:appearance>");
        b.append("<xsi:startTime>").append(call.startTime).append("</xsi:startTime>");
        if (call.answerTime > 0) b.append("<xsi:answerTime>").append(call.answerTime).append("</xsi:answerTime>");
        if (call.releaseTime > 0) b.append("<xsi:releaseTime>").append(call.releaseTime).append("</xsi:releaseTime>");
        if ("Started".equals(call.recordingState) || "Paused".equals(call.recordingState)) b.append("<xsi:recorded>true</xsi:recorded>");
        String controls = call.releaseTime > 0 ? null : controls(call);
        if (controls != null) b.append("<xsi:allowedRecordingControls>").append(controls).append("</xsi:allowedRecordingControls>");
        if (call.recordingState != null) b.append("<xsi:recordingState>").append(call.recordingState).append("</xsi:recordingState>");
        return b.append("</xsi:call>").toString();
    }

    // ----- helpers

    private List<Call> list(String userId) {
        return new ArrayList<>(calls.getOrDefault(userId, new LinkedHashMap<>()).values());
    }

    private Call find(String userId, String callId) {
        return calls.getOrDefault(userId, new LinkedHashMap<>()).get(callId);
    }

    /** The call named in the path (group 2) of the path's user (group 1), if the caller is that user. */
    private Call call(java.util.regex.Matcher path, StandIn.User user) {
        return denied(path.group(1), user) != null ? null : find(user.userId, Http.decode(path.group(2)));
    }

    private Http.Response notFound(java.util.regex.Matcher path, StandIn.User user) {
        String denied = denied(path.group(1), user);
        return denied != null ? error(403, denied) : error(404, "Call not found");
    }

    private static List<Element> callIds(Element conference) {
        List<Element> ids = new ArrayList<>();
        for (int i = 0; i < conference.getElementsByTagName("callId").getLength(); i++) {
            ids.add((Element) conference.getElementsByTagName("callId").item(i));
        }
        return ids;
    }

    private static String denied(String pathUser, StandIn.User user) {
        return pathUser.equals(user.userId) ? null : "Not allowed to control the calls of " + pathUser;
    }

    private static Http.Response ok() {
        return Http.Response.xml(200, "");
    }

    private static Http.Response error(int status, String summary) {
        return Http.Response.xml(status, Xml.errorInfo(summary, status == 404 ? 4008 : status == 403 ? 4003 : 4200));
    }
}
