package common.client;

/**
 * An exception thrown when a client has successfully reconnected to the server.
 * 
 * 
 */
public class ClientReconnectedException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods that have no throws clause.
     */
    public ClientReconnectedException(Exception cause) {
        super(cause);
    }
}
