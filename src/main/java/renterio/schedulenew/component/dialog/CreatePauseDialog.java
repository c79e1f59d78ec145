/*
 * Builds a fixed pause on the schedule at a clicked point. The constructor turns the pixel
 * coordinates into an arena and a start calendar through the schedule's axes. The name, time and
 * length fields write into shared fields through modify listeners, and each edit re-runs
 * validation to enable or disable OK. After OK, runTask creates a schedule item from those fields,
 * places it through the x axis, schedules it and refreshes the schedule.
 */
package renterio.schedulenew.component.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;

import java.util.Calendar;

import modules.EntityFactory;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleItem;
import modules.schedule.impl.ScheduleItemImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.DelayedScheduler;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleItemEntity;
import renterio.schedulenew.component.SimpleScheduler;
import renterio.schedulenew.control.Schedule;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyNumberListener;

public class CreatePauseDialog 
	extends ActionTitleAreaDialog {
	
	/**
	 * Pause length in minutes, kept in step with the length field; 0 while the field is empty.
	 */
	private int size;
	private Text sizeField;
	private Text nameField;
	private String name;
	private SelectionHandler sh;
	private ScheduleViewer viewer;
	private ScheduleChanges changes;
	private AxisSpan span;
	/**
	 * Click coordinates in schedule pixels; x is reused in runTask to place the new item on the
	 * arena axis.
	 */
	private int x;
	private int y;
	private Schedule schedule;
	private Arena arena;
	/**
	 * Start time resolved from the click; the time field's listener overwrites its hour and minute
	 * in place, and runTask uses this same instance.
	 */
	private Calendar calendar;
	private EditionDay day;
	private Text timeField;
	private Tuple<Integer,Integer> time;

	public CreatePauseDialog(SelectionHandler sh, ScheduleViewer viewer, ScheduleChanges changes, int x, int y, Schedule schedule) {
		this.sh = sh;
		this.viewer = viewer;
		this.changes = changes;
		this.x = x;
		this.y = y;
		this.schedule = schedule;
		
		// Both axes fill one span from the click point, snapped by the viewer, so the span yields
		// the arena under x and the start time under y.
		AxisPosition apx = new AxisPosition(x,0);
		AxisPosition apy = new AxisPosition(y,0);
		AxisSpan span = new AxisSpanImp();
		schedule.getXAxis().update(span, apx, viewer.getSnapon());
		schedule.getYAxis().update(span, apy, viewer.getSnapon());
		
		arena = (Arena) span.get(SpanType.location);
		calendar = (Calendar) span.get(SpanType.startTime);
		day = sh.getEdition().getEditionDay(calendar.getTime());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent,SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		nameField = grid.createInputControl(T.T("Namn:"), Text.class,SWT.BORDER);
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = nameField.getText();
			}
		});
		timeField = grid.createInputControl(T.T("Tid (hh:mm):"), Text.class, SWT.BORDER);
		timeField.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		timeField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The calendar changes only when the text parses; otherwise time stays null and
				// validate blocks OK.
				time = Util.parseTimeToTuple(timeField.getText());
				if (time!=null) {
					calendar.set(Calendar.HOUR_OF_DAY, time.getFirst());
					calendar.set(Calendar.MINUTE, time.getSecond());
				}
				validate();
			}
		});
		
		sizeField = grid.createInputControl(T.T("Längd (min):"),Text.class,SWT.BORDER);
		sizeField.addVerifyListener(new VerifyNumberListener());
		sizeField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty field means 0 minutes, which fails the minimum-length check.
				if (sizeField.getText().equals(""))
					size = 0;
				else
					size = Integer.parseInt(sizeField.getText());
				validate();
			}
		});
		
		getShell().setText(T.T("Lägg till fast paus"));
		setTitle(T.T("Lägg till fast paus"));
		setMessage(T.T("Välj vilken längd i minuter du vill ha på pausen"));
		return null;
	}
	
	/**
	 * The time check runs first and the length check runs second, so a short pause overrides a
	 * valid time. Example: time 10:00 with length 3 shows the length error and disables OK. If
	 * time is invalid and length is 30, the second branch is skipped, so the time error stays.
	 */
	private void validate() {
		if (time==null) {
			setErrorMessage(T.T("Du måste skriva in en giltig starttid (hh:mm)"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		if (size<5) {
			setErrorMessage(T.T("Skriv en paus som är minst 5 minuter lång"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} 
		else if (time!=null) {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		
		return;
	}
	
	@SuppressWarnings("unused")
	private boolean overlap(Calendar from, Calendar to, ScheduleEntity<?> scheduleEntity) {
		long startMillis = ((Calendar)scheduleEntity.getAxisSpan().get(SpanType.startTime)).getTimeInMillis();
		long duration = Util.coalesce((Long)scheduleEntity.getAxisSpan().get(SpanType.timeSpan),0l) +
			Util.coalesce((Long)scheduleEntity.getAxisSpan().get(SpanType.pause),0l);
		long endMillis = startMillis + duration;
		long fromMillis = from.getTimeInMillis();
		long toMillis = to.getTimeInMillis();
		if (endMillis > fromMillis && startMillis < fromMillis) return true;
		if (toMillis > startMillis && fromMillis < startMillis) return true;
		if (startMillis >= fromMillis && startMillis <= fromMillis) return true;
		if (toMillis >= endMillis && fromMillis <= startMillis) return true;
		return false;
	}

	/**
	 * Only OK lets the task proceed.
	 */
	@Override
	protected boolean doPrepare(int buttonId) {
		if (buttonId==IDialogConstants.OK_ID) 
			return true;
		
		return false;
	}

	/**
	 * Setting field text fires the modify listeners, so name, size and time are filled in and
	 * validated here.
	 */
	@Override
	protected void init() {
		sizeField.setText("30");
		size=30;
		nameField.setText("Paus");
		name="Paus";

		// Round the start time down to the snap interval
		int snapOn = viewer.getSnapon().getSnapOn();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		minute -= minute % snapOn;
		timeField.setText(Util.pad(hour, "0", 2)+":"+Util.pad(minute, "0", 2));
	}

	@Override
	protected void runTask(ProgressListener progress, int buttonId) {
		ScheduleItem item = EntityFactory.construct(ScheduleItemImpl.class, sh.getEdition(), sh.getSubCup());
		item.setName(name);
		ScheduleItemEntity sm = new ScheduleItemEntity(item,viewer);
		sm.setChanges(changes);
		sm.setScheduler(new SimpleScheduler(null));
		sm.getAxisSpan().set(SpanType.timeSpan, size*60L*1000L, true);
		sm.getAxisSpan().set(SpanType.startTime, calendar, true);
		AxisPosition apx = new AxisPosition(x,0);
		schedule.getXAxis().update(schedule, sm, apx, viewer.getSnapon());
		sm.schedule();
		sm.setScheduler(new DelayedScheduler(changes));
		schedule.refresh(sm);
	}
}
