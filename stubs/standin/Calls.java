/*
 * Stand-in (not the real server): calls: calls/new and the call commands, with Standard Call and Basic Call events.
 */
package standin;

public final class Calls implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
