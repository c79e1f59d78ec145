/*
 * Stores events in insertion order and runs them all, in that order, when runAll is called.
 */
package renterio.dialog;

import java.util.ArrayList;
import java.util.List;

public class EventCollectionImpl implements EventCollection {
	private List<DialogEvent> events = new ArrayList<DialogEvent>();
	
	@Override
	public void addEvent(DialogEvent event) {
		events.add(event);
	}
	
	public void runAll() {
		for (DialogEvent e : events)
			e.run();
	}
}
