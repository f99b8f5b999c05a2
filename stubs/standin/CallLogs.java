/*
 * Stand-in (not the real server): the call logs: directories/CallLogs, and deleting all or one entry.
 */
package standin;

public final class CallLogs implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
