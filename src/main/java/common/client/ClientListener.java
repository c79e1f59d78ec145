package common.client;

/**
 * Used to get notifications for (dis)connectivity.
 * 
 * 
 */
public interface ClientListener {
    /**
     * Called if a connection has failed.
     * 
     * @param c
     *            The client.
     */
    public void clientDisconnected(Client c);

    /**
     * Called if a connection has succeeded, after a failure earlier.
     * 
     * @param c
     *            The client.
     */
    public void clientReconnected(Client c);
}
