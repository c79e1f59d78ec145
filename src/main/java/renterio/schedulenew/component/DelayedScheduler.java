/*
 * Scheduler that forwards each change to a ScheduleChanges. Scheduling is queued on GUI.rm at fast
 * priority and runs later, while unscheduling runs at once.
 */
package renterio.schedulenew.component;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.util.GUI;

public class DelayedScheduler implements Scheduler {

	private ScheduleChanges changes;
	
	public DelayedScheduler(final ScheduleChanges changes){
		this.changes = changes;
	}
	
	@Override
	public boolean schedule(final ScheduleEntity se) {
		GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable(){
			public void run(){
				changes.schedule(se);
			}
		});
		
		// True is returned before the queued call has run, whatever that call then does.
		return true;
	}

	@Override
	public boolean unschedule(final ScheduleEntity se) {
		changes.unschedule(se);
		
		return true;
	}

}
