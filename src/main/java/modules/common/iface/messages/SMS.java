/*
 * Adds to Message what an SMS needs: a notify Subscription and the sender and receiver phone
 * numbers.
 */
package modules.common.iface.messages;

import modules.notify.iface.Subscription;

public interface SMS extends Message {
    public Subscription getSubscription();
    public void setSubscription(Subscription subscription);
    
    public String getSenderPhone();
    public void setSenderPhone(String senderPhone);
    
    public String getReceiverPhone();
    public void setReceiverPhone(String receiverPhone);
}
