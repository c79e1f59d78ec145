package common.client;

import common.log.Logga;

/**
* This class handles method calls and callbacks for the connect phase of the
* client. A {@link ClientConnector} can be passed to the {@link Client} with
* {@link Client#setConnector(ClientConnector)}.
*/
public class ClientConnector {

    public boolean connect(Client client) {
        int i = 0;
        while (true) {
            i++;
            try {
                client.open();
                return true;
            } catch (Exception e) {
                if (i % 10 == 1) {
                    Logga.Debug("ConnectionFailed", "Failed connect attempt (" + i + ") because " + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public boolean reconnect(Client client) {
        int i = 0;
        while (true) {
            i++;
            try {
                client.open();
                return true;
            } catch (Exception e) {
                if (i % 10 == 1) {
                    Logga.Debug("ConnectionFailed", "Failed reconnect attempt (" + i + ") because " + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
