/*
 * Payload of a Testing happening carrying a free text message.
 */
package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

public class TestingPayload implements HappeningPayload {
	private static final long serialVersionUID = -4393421429697624943L;
	/**
	 * Logged by the testing listener when it is notified.
	 */
	public String message;
	
	public TestingPayload(String message) {
		this.message = message;
	}

	@Override
	public HappeningType getType() {
		return HappeningType.Testing;
	}
}
