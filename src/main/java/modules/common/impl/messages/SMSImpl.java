/*
 * Maps an SMS row onto the shared message entity, adding a subscription id and the sender and
 * receiver phone numbers, which are read from the row after the base fields. Setters write through
 * easySet, and a static query counts the SMS rows sent by one edition.
 */
package modules.common.impl.messages;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.messages.SMS;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Edition;
import modules.notify.iface.Subscription;

/**
 * Represents an SMS message
 *
 */
@Taint(Taints.message)
@Cached(Taints.message)
@EntityTable("public.sms")
public class SMSImpl extends MessageImpl implements SMS {
	
	/**
	 * count(*) counts every row for the edition, while count(subscriptionId) skips rows whose id
	 * is null, so five rows of which two have a subscription give total 5 and subscription_sent 2.
	 */
	@Cached(Taints.message_base)
	private static final Query query_SMSCount = new Query(SMSImpl.class, 2, "SELECT count(*) AS total, count(subscriptionId) AS subscription_sent FROM entityView_sms " +
			"	WHERE senderEditionId = %d");
	
	private static final long serialVersionUID = 7780934580281946803L;
	private int subscriptionId;
	private String senderPhone, receiverPhone;
	
	public static class SMSCount {
		public final int total, subscription_sent;
		public SMSCount(DataSet ds) {
			this.total = ds.getInt("total");
			this.subscription_sent = ds.getInt("subscription_sent");
		}
	}
	
	public static SMSCount countSMS(Edition ed) {
		// An aggregate without GROUP BY returns one row even when nothing matches, so the single
		// next() lands on it and an edition with no SMS yields zeros.
		DataSet ds = query_SMSCount.runQuery(ed);
		ds.next();
		return new SMSCount(ds);
	}
	
	public SMSImpl(DataSet ds) {
		super(ds);
		
		this.subscriptionId = ds.getInt("subscriptionId");
		
		this.senderPhone = ds.getString("senderPhone");
		this.receiverPhone = ds.getString("receiverPhone");
	}
	
	@Override
	public Subscription getSubscription() {
		return (Subscription) EntityFactory.get(this.subscriptionId);
	}

	@Override
	public void setSubscription(Subscription subscription) {
		easySet("subscriptionId", subscription);
	}

	@Override
	public MessageActor getSenderActor() {
		// The sender actor carries only a name and a phone, with an empty string in the middle
		// slot; the receiver actor below also passes the receiver's entity.
		return MessageActor.full(this.getSenderName(), "", this.getSenderPhone());
	}

	@Override
	public MessageActor getReceiverActor() {
		return MessageActor.full(this.getReceiver().getEntity(), this.getReceiverName(), "", this.getReceiverPhone());
	}

	@Override
	public String getSenderPhone() {
		return this.senderPhone;
	}

	@Override
	public void setSenderPhone(String phone) {
		easySet("senderPhone", phone);
	}

	@Override
	public String getReceiverPhone() {
		return this.receiverPhone;
	}

	@Override
	public void setReceiverPhone(String phone) {
		easySet("receiverPhone", phone);
	}
}
