/*
 * Lets a data source register with BTR, unregister from it, and report whether it is connected.
 */
package bosch.dse.btr;

public interface BtrConnector  {
    void registerToBtr();

    void unregisterToBtr();

    boolean isBtConnected();
}
