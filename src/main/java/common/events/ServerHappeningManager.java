/*
 * Publishes happenings on the server. publish collects the names of the registered listeners
 * interested in a payload and builds a HappeningImpl through EntityFactory holding the payload as
 * JSON, plus the current cup and user when present. It then queues the happening, and a worker
 * thread delivers it to each listener named in its interested list. During construction the
 * listener list is filled, and a daemon thread waits 23 seconds and then queues every happening
 * from HappeningImpl.getActiveHappenings() for delivery again.
 */
package common.events;

import com.google.gson.Gson;

import common.QueueWithWorkerThread;
import common.Util;
import common.context.Context;
import common.events.managers.MessageReceivedHappeningManager;
import common.events.managers.NewRegistrationHappeningManager;
import common.events.managers.PaymentRegisteredHappeningManager;
import common.events.managers.TeamApprovalHappeningManager;
import common.events.managers.TeamleaderHappeningManager;
import common.events.managers.TeamsOnStandbyHappeningManager;
import common.events.managers.TestHappeningManager;
import common.log.Logga;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Happening;
import modules.common.impl.HappeningImpl;

public class ServerHappeningManager extends HappeningManager {
	
	private List<HappeningListener> listeners = new ArrayList<HappeningListener>();
	private QueueWithWorkerThread<Happening> happeningQueue;

	public ServerHappeningManager() {
		happeningQueue = new QueueWithWorkerThread<Happening>("ServerHappeningManager") {
			@Override
			protected void handle(Happening t) {
				ServerHappeningManager.this.notify(t);
			}
		};
		init();
	}
	
	/**
	 * The first four listeners are built outside any try, so a failure there aborts construction
	 * of the manager. The last three are skipped, with a logged crash, if their constructors
	 * throw.
	 */
	private void init() {
		listeners.add(new TestHappeningManager());
		listeners.add(new TeamleaderHappeningManager());
		listeners.add(new TeamApprovalHappeningManager());
		listeners.add(new PaymentRegisteredHappeningManager());
		try {
			listeners.add(new MessageReceivedHappeningManager());
		} catch (Exception e) {
			Logga.Crash(e);
		}
		try {
			listeners.add(new NewRegistrationHappeningManager());
		} catch (Exception e) {
			Logga.Crash(e);
		}
		try {
			listeners.add(new TeamsOnStandbyHappeningManager());
		} catch (Exception e) {
			Logga.Crash(e);
		}
		
		Thread t = new Thread("ServerHappeningManager-Initial") {
			public void run() {
				try {
					Thread.sleep(23000);
				} catch (InterruptedException e) {}
				// An interrupt only cuts the wait short; the active happenings are still queued.
				runActiveHappenings();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public Happening publish(HappeningPayload payload) {
		// Names are captured at publish time and joined with commas, e.g.
		// "TestHappeningManager,TeamleaderHappeningManager". Delivery later matches against these
		// stored names instead of asking isInterested again.
		List<String> interested = new ArrayList<String>();
		for (HappeningListener m : listeners) {
			if (m.isInterested(payload)) {
				interested.add(m.name());
			}
		}
		String _payload = new Gson().toJson(payload);
		String _interested = Util.join(interested, ",");
		Happening happening = EntityFactory.construct(HappeningImpl.class, payload.getType(), _payload, _interested);
		if (Context.getContext().getCup() != null) {
			happening.setCup(Context.getContext().getCup());
		}
		if (Context.getContext().getUser() != null) {
			happening.setUser(Context.getContext().getUser());
		}
		
		// Delivery is asynchronous, so the Happening can be returned before any listener has seen
		// it.
		notifyAsync(happening);
		
		return happening;
	}
	
	private void notifyAsync(Happening happening) {
		happeningQueue.offer(happening);
	}

	private void notify(Happening happening) {
		Logga.Debug("Happening", "Notifying happening "+happening.getType()+" id: "+happening.getId());
		for (HappeningListener m : listeners) {
			if (happening.getInterestedManagers().contains(m.name())) {
				m.notify(happening);
			}
		}
	}
	
	private void runActiveHappenings() {
		List<Happening> happenings = HappeningImpl.getActiveHappenings();
		Logga.Debug("Happenings", "Running active happenings : "+happenings.size());
		for (Happening h : happenings) {
			notifyAsync(h);
		}
		Logga.Debug("Happenings", "DONE: Running active happenings : "+happenings.size());
	}
	
}
