/*
 * Contract for a stored notification subscription: an address and delivery method, a language, a
 * data string, an expired flag that can be set or cleared, plus init and run hooks. DeliveryMethod
 * binds each channel constant to one deliverer object.
 */
package modules.notify.iface;

import common.mail.TextMailManager;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.impl.deliver.APNSDeliverer;
import modules.notify.impl.deliver.Deliverer;
import modules.notify.impl.deliver.DeliveryException;
import modules.notify.impl.deliver.EmailDeliverer;
import modules.notify.impl.deliver.ExpoDeliverer;
import modules.notify.impl.deliver.GCMDeliverer;
import modules.notify.impl.deliver.PushPayload;
import modules.notify.impl.deliver.SMSDeliverer;

public interface Subscription extends Entity
{

    /**
     * Each constant builds its Deliverer once, when the enum is first initialised. Every
     * subscription using a channel therefore shares that single instance and any state it keeps.
     */
    public enum DeliveryMethod
    {
        SMS( new SMSDeliverer() ),
        Email( new EmailDeliverer() ),
        APNS( new APNSDeliverer() ),
        GCM( new GCMDeliverer() ),
        Expo( new ExpoDeliverer() );

        private Deliverer d;

        private DeliveryMethod( Deliverer d )
        {
            this.d = d;
        }

        /**
         * Passes every argument unchanged to the bound deliverer; a DeliveryException from it
         * reaches the caller.
         */
        public void deliver( String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup, Subscription subscription, TextMailManager.TextMailPath mailPath ) throws DeliveryException
        {
            d.deliver( address, pushPayload, cup, edition, subCup, subscription, mailPath );
        }

    }

    public boolean isExpired();

    public void setExpired();

    public void unsetExpired();

    public void run();

    public Text init();

    public String getData();

    public Language getLanguage();

    public void setLanguage( Language l );

    public DeliveryMethod getMethod();

    public String getAddress();

    public void setMethod( DeliveryMethod method );

    public void setAddress( String address );



}
