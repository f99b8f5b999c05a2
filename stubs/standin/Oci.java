/*
 * Stand-in (not the real server): the OCI-P listener on TCP port 2208.
 *
 * A connection carries OCI-P documents, each ended by "</BroadsoftDocument>" (the app writes a
 * line break after each; the stand-in ends each answer with exactly one "\n", which the app drops).
 * A user first asks for a nonce (AuthenticationRequest), then logs in with the password signed by
 * it (LoginRequest14sp4: md5hex(nonce + ":" + sha1hex(password))). Once logged in, every request
 * is answered from the data file: the element named as the response (the request's name with
 * "Request" turned into "Response"), looked up in the user's own <user> element for User requests,
 * in the user's own <group> for Group requests, and in <oci> for System requests and for call
 * centre agent lists (by their serviceUserId attribute). What cannot be answered gets an
 * ErrorResponse; the answers echo the request's echo attribute.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public final class Oci implements StandIn.Module {
    static final int PORT = 2208;
    static final String END = "</BroadsoftDocument>";

    private StandIn s;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void register(StandIn s) {
        this.s = s;
    }

    /** Every request answered since the last reset, as "request userId -> response type". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Listens on the OCI-P port; each connection is served by the Oci module of the moment. */
    static void listen(StandIn s, String address) throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Oci oci = s.module(Oci.class);
                    Thread worker = new Thread(() -> oci.serve(socket), "standin-oci");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-accept-" + PORT);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** What one connection has been told and has proved. */
    private static final class Session {
        String nonce, nonceUser;
        StandIn.User user;
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket closing = socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder buffer = new StringBuilder();
            byte[] bytes = new byte[8192];
            int n;
            while ((n = in.read(bytes)) != -1) {
                buffer.append(new String(bytes, 0, n, StandardCharsets.ISO_8859_1));
                int end;
                while ((end = buffer.indexOf(END)) >= 0) {
                    String document = buffer.substring(0, end + END.length()).trim();
                    buffer.delete(0, end + END.length());
                    out.write((answer(session, Xml.parse(document)) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the session
        }
    }

    private String answer(Session session, Element request) {
        String sessionId = Xml.text(request, "sessionId");
        Element command = Xml.child(request, "command");
        String type = command.getAttribute("xsi:type");
        String echo = command.getAttribute("echo");
        String userId = Xml.text(command, "userId");
        String responseType;
        String body;
        synchronized (s) {
            if (type.equals("AuthenticationRequest")) {
                session.nonce = String.valueOf(1000000000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
                session.nonceUser = userId;
                session.user = null;
                responseType = "AuthenticationResponse";
                body = "<userId>" + Xml.escape(userId) + "</userId><nonce>" + session.nonce + "</nonce><passwordAlgorithm>MD5</passwordAlgorithm>";
            } else if (type.equals("LoginRequest14sp4")) {
                StandIn.User user = s.users.get(userId);
                boolean signed = user != null && userId.equals(session.nonceUser) && session.nonce != null
                        && hex("MD5", session.nonce + ":" + hex("SHA-1", user.password)).equals(Xml.text(command, "signedPassword"));
                session.nonce = null;
                session.user = signed ? user : null;
                responseType = signed ? "LoginResponse14sp4" : null;
                body = signed ? login(user) : "Invalid user ID or password";
            } else if (session.user == null) {
                responseType = null;
                body = "Not logged in";
            } else {
                responseType = type.replace("Request", "Response");
                Element data = data(session.user, type, command, responseType);
                body = data == null ? "No " + responseType + " for this session" : inner(data);
                if (data == null) responseType = null;
            }
            log.add(type + " " + (userId != null ? userId : echo) + " -> " + (responseType != null ? responseType : "ErrorResponse"));
        }
        String head = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><BroadsoftDocument protocol=\"OCI\" xmlns=\"C\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><sessionId xmlns=\"\">" + Xml.escape(sessionId) + "</sessionId>";
        String result = responseType != null
                ? "<command echo=\"" + Xml.escape(echo) + "\" xsi:type=\"" + responseType + "\" xmlns=\"\">" + body + "</command>"
                : "<command type=\"Error\" echo=\"" + Xml.escape(echo) + "\" xsi:type=\"c:ErrorResponse\" xmlns:c=\"C\" xmlns=\"\"><summary>"
                        + Xml.escape(body) + "</summary><summaryEnglish>" + Xml.escape(body) + "</summaryEnglish></command>";
        return head + result + END;
    }

    /** The LoginResponse14sp4 body, from the user's profile. */
    private static String login(StandIn.User user) {
        Element details = Xml.child(Xml.child(user.data, "Profile"), "details");
        Element provider = Xml.child(details, "serviceProvider");
        return "<loginType>User</loginType><locale>en_US</locale><encoding>ISO-8859-1</encoding><groupId>"
                + Xml.escape(Xml.text(details, "groupId")) + "</groupId><userDomain>" + user.userId.substring(user.userId.indexOf('@') + 1)
                + "</userDomain><serviceProviderId>" + Xml.escape(provider.getTextContent()) + "</serviceProviderId><isEnterprise>"
                + "true".equals(provider.getAttribute("isEnterprise")) + "</isEnterprise>";
    }

    /** The data element that answers this request for this user, or null. */
    private Element data(StandIn.User user, String type, Element command, String responseType) {
        if (type.equals("GroupCallCenterGetAgentListRequest")) {
            for (Element list : Xml.children(Xml.child(s.data, "oci"), responseType)) {
                if (list.getAttribute("serviceUserId").equals(Xml.text(command, "serviceUserId"))) return list;
            }
            return null;
        }
        if (type.startsWith("User")) {
            return user.userId.equals(Xml.text(command, "userId")) ? Xml.child(user.data, responseType) : null;
        }
        if (type.startsWith("Group")) {
            Element details = Xml.child(Xml.child(user.data, "Profile"), "details");
            for (Element group : Xml.children(s.data, "group")) {
                if (group.getAttribute("groupId").equals(Xml.text(command, "groupId"))
                        && group.getAttribute("serviceProviderId").equals(Xml.text(command, "serviceProviderId"))
                        && group.getAttribute("groupId").equals(Xml.text(details, "groupId"))
                        && group.getAttribute("serviceProviderId").equals(Xml.text(details, "serviceProvider"))) {
                    return Xml.child(group, responseType);
                }
            }
            return null;
        }
        return type.startsWith("System") ? Xml.child(Xml.child(s.data, "oci"), responseType) : null;
    }

    private static String inner(Element element) {
        StringBuilder out = new StringBuilder();
        for (Element child : Xml.children(element)) out.append(Xml.write(child, ""));
        return out.toString();
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
