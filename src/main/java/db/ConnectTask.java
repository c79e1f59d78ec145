/*
 * Opens a Client connection with up to count attempts and reports each step to a ProgressListener.
 * Failed attempts are separated by five-second waits. Success returns at once, and running out of
 * attempts throws a RuntimeException.
 */
package db;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.client.Client;
import common.log.Logga;

public class ConnectTask extends LocalTask
{
    public static class NoInternetConnectionException extends RuntimeException {}

    /**
     * Number of connection attempts; if it is zero or negative the loop never runs and the method
     * throws straight away.
     */
    private int count;
    /**
     * Only chooses which progress texts are shown.
     */
    private boolean reconnect;
    private Client client;

    public ConnectTask(Client client, int count, boolean reconnect)
    {
        super();
        this.count = count;
        this.reconnect = reconnect;
        this.client = client;
    }
    public void run(ProgressListener pl)
    {
        if(!reconnect)
        {
            // Total units are count*2-1: one per attempt plus one per wait between attempts, so
            // for count=3 that is 3+2=5.
            pl.begin(T.T("Ansluter till databas"),
                    T.T("Ansluter till databasen för att komma åt alla resurser. Kontrollera att du har en internetanslutning som fungerar"),
                    count*2-1);
        }
        else
        {
            pl.begin(T.T("Återansluter till databas"),
                    T.T("Programmet har tappat kontakten med databasen och försöker återansluta. Kontrollera alla nätverksanslutningar och att du har kontakt med internet"),
                    count*2-1);
        }

        for(int i=0;i<count;i++)
        {
            if(reconnect)
            {
                pl.begin(String.format(T.T("Återanslutningsförsök X av Y", i+1, count)),
                        T.T("Återansluter till databas"), 0);
            }
            else
            {
                pl.begin(String.format(
                    T.T("Anslutningsförsök X av Y", i+1, count)),
                    T.T("Ansluter till databas"), 0);
            }
            try
            {
                Logga.Debug("Client", "Trying to connect to server (" + i + "/" + count + ")");
                client.open();
                // The first end closes this attempt's stage and the second closes the outer stage
                // opened above.
                pl.end(null);
                pl.end(null);
                return;
            }
            catch(Exception e)
            {
                // A failed attempt closes its stage and uses one unit of the outer total.
                pl.end(null);
                pl.work(1);
                // There is no wait after the last attempt, which gives count-1 waits in the total.
                if(i<count-1)
                {
                    pl.begin(T.T("Väntar i 5 sekunder innan nästa anslutningsförsök"),
                            T.T("Väntetid (5 sekunder)"),5);
                    for(int j=0;j<5;j++)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(InterruptedException ee)
                        {
                        }
                        pl.work(1);
                    }
                    pl.end(null);
                    // The whole wait counts as one unit of the outer total.
                    pl.work(1);
                }
            }
        }
        // Reached only when every attempt has failed.
        throw new RuntimeException();
    }
}
