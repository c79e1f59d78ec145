/*
 * Payload of a MessageReceived happening, identifying the message by id.
 */
package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.common.iface.messages.Message;

public class MessageReceivedPayload implements HappeningPayload {
	private static final long serialVersionUID = 1552143033964993659L;
	/**
	 * Copied from msg.getId() when built; the payload holds no reference to the message itself.
	 */
	public int messageId;

	public MessageReceivedPayload(Message msg) {
		messageId = msg.getId();
	}


	@Override
	public HappeningType getType() {
		return HappeningType.MessageReceived;
	}
}
