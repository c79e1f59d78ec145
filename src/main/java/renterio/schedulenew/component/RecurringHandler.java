/*
 * Adds previous and next buttons to a schedule component whose entity belongs to a recurring
 * series. The constructor queues setup on GUI.rm at low priority; that setup checks whether the
 * entity recurs, builds the buttons and stores the component. Until it runs, recurring keeps its
 * default false, so paint returns early. Each button looks up the nearest start time of another
 * entity that shares a recurringId with this one, either earlier or later. It then shifts the
 * schedule's visible start by the same offset.
 */
package renterio.schedulenew.component;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Filter;
import db.Query;

import java.util.Calendar;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import renterio.awt.ShapeButton;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * Handles logic to go from one recurring event to a succeeding recurring or initial event.
 * 
 *
 */
public class RecurringHandler {

	/**
	 * Finds the latest start time strictly before the given time among entities that share a
	 * recurringId with the given entity id.
	 */
	@Cached({Taints.schedule, Taints.general})
	private final static Query getPrevious =
		new Query(RecurringHandler.class, 0,
				"SELECT se.startTime FROM cm.scheduleEntities AS se,\n" +
				"		sched.recurringEntities AS re1,\n" +
				"		sched.recurringEntities AS re2\n" +
				"	WHERE re1.recurringId = re2.recurringId AND\n" +
				"		re1.entityId = %d AND re2.entityId = se.entityId AND\n" +
				"		se.startTime < %tQ \n" +
				"	ORDER BY se.startTime DESC LIMIT 1\n");
	
	/**
	 * Mirror of getPrevious: the earliest start time strictly after the given time within the same
	 * recurring group.
	 */
	@Cached({Taints.schedule, Taints.general})
	private final static Query getNext =
		new Query(RecurringHandler.class, 1,
				"SELECT se.startTime FROM cm.scheduleEntities AS se,\n" +
				"		sched.recurringEntities AS re1,\n" +
				"		sched.recurringEntities AS re2\n" +
				"	WHERE re1.recurringId = re2.recurringId AND\n" +
				"		re1.entityId = %d AND re2.entityId = se.entityId AND\n" +
				"		se.startTime > %tQ \n" +
				"	ORDER BY se.startTime ASC LIMIT 1\n");
	
	/**
	 * Counts rows per entityId where the given value lies from entityId - 999 up to entityId,
	 * narrowed by the eid filter.
	 */
	@Filter("eid=%d")
	private final static Query isRecurring =
		new Query(RecurringHandler.class, 2,
				"SELECT count(*), entityId AS eid \n" +
				"	FROM sched.recurringEntities \n" +
				"	WHERE %d BETWEEN entityId - 999 AND entityId \n" +
				"	GROUP BY entityId\n");
	
	private ShapeButton previous;
	private ShapeButton next;
	private ShapeButton open;
	private ScheduleComponent component;
	private boolean recurring;
	
	/**
	 * Constructor.
	 * 
	 * @param component
	 * @param schedule
	 */
	public RecurringHandler(final ScheduleComponent component, final Schedule schedule){
		// Setup is deferred, so the constructor returns before the entity has been checked or any
		// button exists.
		GUI.rm.queue(GUI.PRIORITY_NOT_IMPORTANT, new Runnable(){
			public void run(){
				try{
					int id = component.getScheduleEntity().getEntity().getId();
					
					// id - id % 1000 rounds the id down to a multiple of 1000; for example, 12345
					// gives 12000.
					recurring = isRecurring.exist(id, id - id % 1000);
					
					previous = createPreviousButton(component, schedule);
					next = createNextButton(component, schedule);
					open = createOpenButton(component, schedule);
					
					RecurringHandler.this.component = component;
				} catch (Exception e){
				}
			}
		});
	}
	
	// -------------------------------------------------------------------------------
	// Initiation
	// -------------------------------------------------------------------------------
	
	private static ShapeButton createPreviousButton(final ScheduleComponent component, final Schedule schedule){
		// A 12 by 12 button at x 50 and y 4 inside the component; the next button sits at x 64,
		// leaving a 2 pixel gap.
		ShapeButton button = new ShapeButton(component, 
				new Rectangle(50, 4, 12, 12));
		button.setAlphaValues(0.3f, 0.8f, 0.1f, 0.4f);
		button.addListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent event){
				long oldTime = ((Calendar)component.getScheduleEntity().getAxisSpan().
						get(AxisSpan.SpanType.startTime)).getTimeInMillis();
				long newTime = getPrevious.getLongValue(
						component.getScheduleEntity().getEntity(), 
						component.getScheduleEntity().getAxisSpan().
						get(AxisSpan.SpanType.startTime));
				long timeRef = ((Calendar)schedule.getAxisSpan().get(AxisSpan.SpanType.startTime)).
						getTimeInMillis();
				
				// A zero result is treated as no earlier instance and leaves the view unchanged.
				if(newTime == 0){
					return;
				}
				
				AxisSpanImp asi = new AxisSpanImp();
				// Moves the view by the same offset as the jump between instances. For example,
				// oldTime 1000, newTime 5000 and timeRef 800 give a new view start of 4800, so the
				// instance keeps its place relative to the view.
				asi.set(AxisSpan.SpanType.startTime, Util.createFromMillis(newTime - oldTime + timeRef), false);
				schedule.show(asi);
			}
		});
		
		return button;
	}
	
	private static ShapeButton createNextButton(final ScheduleComponent component, final Schedule schedule){
		ShapeButton button = new ShapeButton(component, 
				new Rectangle(64, 4, 12, 12));
		button.setAlphaValues(0.3f, 0.8f, 0.1f, 0.4f);
		button.addListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent event){
				long oldTime = ((Calendar)component.getScheduleEntity().getAxisSpan().
						get(AxisSpan.SpanType.startTime)).getTimeInMillis();
				long newTime = getNext.getLongValue(
						component.getScheduleEntity().getEntity(), 
						component.getScheduleEntity().getAxisSpan().
						get(AxisSpan.SpanType.startTime));
				long timeRef = ((Calendar)schedule.getAxisSpan().get(AxisSpan.SpanType.startTime)).
						getTimeInMillis();

				// A zero result is treated as no later instance and leaves the view unchanged.
				if(newTime == 0){
					return;
				}
				
				AxisSpanImp asi = new AxisSpanImp();
				asi.set(AxisSpan.SpanType.startTime, Util.createFromMillis(newTime - oldTime + timeRef), false);
				schedule.show(asi);
			}
		});
		
		return button;
	}
	
	private static ShapeButton createOpenButton(final ScheduleComponent component, final Schedule schedule){
		return null;
	}
	
	// -------------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------------
	
	/**
	 * Paint the handler.
	 * 
	 * @param g
	 */
	public void paint(final Graphics g){
		if(!recurring){
			return;
		}
		
		// The next button ends at x 76 (64 + 12), so both buttons are drawn only when the
		// component is wider than 80.
		int bounds = component.getWidth();
		if(bounds > 80){
			previous.paint(g);
			next.paint(g);
		}
	}
	
}
