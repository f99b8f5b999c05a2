/*
 * Stand-in (not the real server): call centres: the agent settings, unavailable codes, monitoring and agent events.
 */
package standin;

public final class CallCenter implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
