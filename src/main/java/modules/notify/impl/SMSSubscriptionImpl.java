/*
 * Abstract SMS subscription base in which init returns null and send and run have empty bodies;
 * all other behaviour comes from SubscriptionImpl or subclasses.
 */
package modules.notify.impl;

import db.DataSet;

import modules.common.iface.Text;

public abstract class SMSSubscriptionImpl extends SubscriptionImpl
{

    public SMSSubscriptionImpl( DataSet rs )
    {
        super( rs );
    }


    @Override
    public Text init()
    {
        return null;
    }

    protected void send( Text text )
    {

    }

    @Override
    public void run()
    {
    }


}
