/*
 * Checked exception carrying the Reason a service number in a request was rejected: it was not
 * numeric, or no class exists at that index.
 */
package modules.notify.impl;

public class SubscriptionException extends Exception
{

    private static final long serialVersionUID = -7963876458524656160L;

    public enum Reason
    {
        NotNumericServiceNumber, TooLargeServiceNumber
    }

    private Reason error;

    public SubscriptionException( Reason e )
    {
        error = e;
    }

    public Reason getReason()
    {
        return error;
    }

}
