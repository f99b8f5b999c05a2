/*
 * Stand-in (not the real server): the enterprise, personal and group common directories, hook status, Basic Call presence.
 */
package standin;

public final class Directory implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
