package common.events.managers;

import common.events.HappeningListener;
import common.events.HappeningPayload;
import common.events.HappeningType;
import common.events.payloads.TestingPayload;
import common.log.Logga;

import modules.common.iface.Happening;

public class TestHappeningManager implements HappeningListener {

	@Override
	public void notify(Happening h) {
		TestingPayload p = (TestingPayload) h.getPayload();
		Logga.Debug("TestHappening", "I was notified of message '"+p.message+"'");
		// getting a happening does not really mean anything. you should also remove the
		// manager-interested id if you actually handled it.
		h.removeInterestedManager(name());
	}

	@Override
	public boolean isInterested(HappeningPayload payload) {		
		// notify casts to TestingPayload, which only Testing payloads are.
		return payload.getType() == HappeningType.Testing;
	}

	@Override
	public String name() {
		// The simple class name is the id that notify removes from the happening.
		return getClass().getSimpleName();
	}

}
