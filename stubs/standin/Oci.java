/*
 * Stand-in (not the real server): the OCI-P listener on TCP port 2208.
 */
package standin;

public final class Oci implements StandIn.Module {
    @Override
    public void register(StandIn s) {
    }
}
