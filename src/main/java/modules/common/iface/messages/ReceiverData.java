/*
 * Pairs a mail Receiver with the entities it is tagged with. ReceiverManager builds one for each
 * accepted address, tagged with the source post.
 */
package modules.common.iface.messages;

import common.mail.util.Receiver;

import java.util.Arrays;

import modules.common.iface.Entity;

import org.apache.commons.lang.ObjectUtils;

public class ReceiverData {
	public final Receiver receiver;
	public final Entity[] tags;

	public ReceiverData(Receiver receiver, Entity[] tags) {
		this.receiver = receiver;
		this.tags = tags;
	}

	/**
	 * Uses the receiver's hash and the contents of the tag array. A null receiver throws here.
	 */
	public int hashCode() {
		return receiver.hashCode() * 31 * 31 + Arrays.hashCode(tags);
	}

	public boolean equals(Object obj) {
		if (obj instanceof ReceiverData) {
			ReceiverData rd = (ReceiverData) obj;
			// ObjectUtils.equals compares the two arrays with their own equals, which for arrays
			// is identity: the same array instance.
			return ObjectUtils.equals(receiver, rd.receiver) && ObjectUtils.equals(tags, rd.tags);
		} else {
			return false;
		}
	}
}
