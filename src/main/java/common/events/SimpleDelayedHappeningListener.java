/*
 * Passes accepted happenings to a Delayer that is built with the given timeout and groups them by
 * groupBy. When the Delayer calls back with a key and its collected happenings, act runs; if it
 * returns true, this listener's name is removed from each happening. Exceptions from act are
 * logged, and those happenings keep their interested lists unchanged.
 */
package common.events;

import common.Delayer;
import common.log.Logga;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import modules.common.iface.Happening;

public abstract class SimpleDelayedHappeningListener<T extends HappeningPayload> implements HappeningListener {
	
	private Delayer<Happening> delayer;
	private List<HappeningType> types;

	public SimpleDelayedHappeningListener(long timeout, HappeningType ... types) {
		this.types = Arrays.asList(types);
		
		this.delayer = new Delayer<Happening>(timeout) {
			
			@Override
			public Object groupBy(Happening h) {
				return SimpleDelayedHappeningListener.this.groupBy(h);
			}
		};
		delayer.subscribe(new Delayer.DelayerCallback<Happening>() {
			@Override
			public void run(Object key, Collection<Happening> event) {
				try {
					boolean result = act(key, event);
					if (result) {
						for (Happening h : event) {
							h.removeInterestedManager(name());
						}
					}
						
				} catch (Exception e) {
					Logga.Crash(e);
				}
			}
		});
	}
	
	@Override
	public void notify(Happening h) {
		if (accept(h.getPayload())) {
			delayer.offer(h);
		}
	}

	protected boolean accept(T payload) {
		return true;
	}
	
	@Override
	public boolean isInterested(HappeningPayload payload) {
		// The type check comes first, so accept sees only payloads of a listed type. notify calls
		// accept without that check.
		return types.contains(payload.getType()) && accept((T) payload);
	}

	@Override
	public String name() {
		return this.getClass().getSimpleName();
	}

	protected abstract Object groupBy(Happening happening);
	protected abstract boolean act(Object key, Collection<Happening> newHappenings);

}
