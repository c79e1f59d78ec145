/*
 * Buffers the happenings this listener accepts and hands them to act in groups chosen by groupBy,
 * on a fixed schedule on one daemon thread. A run swaps in a fresh list under the lock and works
 * on the old one, so notify can keep adding while a run is in progress. When act returns true for
 * a group, this listener's name is removed from each happening in that group.
 */
package common.events;

import common.DaemonThreadFactory;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import modules.common.iface.Happening;

public abstract class PeriodicHappeningListener<T extends HappeningPayload> implements HappeningListener {
	
	private ScheduledExecutorService executor;
	private List<HappeningType> types;
	private List<Happening> happenings = new ArrayList<Happening>();

	public PeriodicHappeningListener(long period, TimeUnit unit, HappeningType ... types) {
		Logga.Debug("PeriodicHappeningListener", "init()");
		this.types = Arrays.asList(types);
		
		executor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(this.getClass().getSimpleName()));
		// first run is aligned to the next whole multiple of the period
		long initialDelay = unit.toMillis(period) - System.currentTimeMillis() % unit.toMillis(period);
		// Example for initialDelay: a one-minute period is 60000 ms. If currentTimeMillis % 60000
		// is 15000, the first run waits 45000 ms. An exact multiple gives a full 60000 ms wait
		// rather than zero.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				actOnCurrentHappenings();
			}
		}, initialDelay, unit.toMillis(period), TimeUnit.MILLISECONDS);
	}
	
	protected void actOnCurrentHappenings() {
		List<Happening> _happenings;
		synchronized(this) {
			Logga.Debug("PeriodicHappeningListener", "actOnCurrentHappenings: "+happenings.size()+" happenings");
			_happenings = happenings;
			happenings = new ArrayList<Happening>();
		}
		
		Map<Object, Set<Happening>> happeningsByGroup = Util.map(_happenings, new Util.Mapper<Object, Happening>() {

			@Override
			public Object map(Happening thing) {
				return groupBy(thing);
			}
		});
		
		for (Map.Entry<Object, Set<Happening>> entry : happeningsByGroup.entrySet()) {
			try {
				boolean result = act(entry.getKey(), entry.getValue());
				if (result) {
					for (Happening h : entry.getValue()) {
						h.removeInterestedManager(name());
					}
				}
			} catch (Exception e) {
				// The failure is logged and the remaining groups still run. These happenings, like
				// those whose act returns false, keep this listener's name and are not put back in
				// the buffer.
				Logga.Crash(e);
			}
		}
	}

	private synchronized void offer(Happening h) {
		happenings.add(h);
	}
	
	@Override
	public void notify(Happening h) {
		if (accept(h.getPayload())) {
			offer(h);
		}
	}

	protected boolean accept(T payload) {
		return true;
	}
	
	@Override
	public boolean isInterested(HappeningPayload payload) {
		// The type check runs first, so accept is consulted only for payloads of a listed type.
		// notify calls accept without that check.
		return types.contains(payload.getType()) && accept((T) payload);
	}

	@Override
	public String name() {
		return this.getClass().getSimpleName();
	}

	protected abstract Object groupBy(Happening happening);
	protected abstract boolean act(Object key, Collection<Happening> newHappenings);

}
