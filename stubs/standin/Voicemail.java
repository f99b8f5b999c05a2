/*
 * Stand-in (not the real server): the voice messages: list, media, mark read or unread, delete, and the message summary event.
 */
package standin;

public final class Voicemail implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
