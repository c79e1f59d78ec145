/*
 * Header panel that lets the user pick a snap granularity of one, five or ten minutes and toggle
 * fixed match times, and stores each choice as a user setting. init loads the saved choices in the
 * background and then selects the matching buttons. snapOn moves a match's proposed start onto the
 * nearest slot of a fixed grid. That grid starts at the arena's opening time on that day and is
 * pushed past earlier overlapping matches. getSnapOn exposes the minute value for callers that do
 * plain minute rounding. init must run before snapOn, which reads the edition through the
 * selection handler set there.
 */
package renterio.schedulenew.snapon;

import common.T;
import common.Util;
import common.context.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.control.Schedule;

public class SnapOnControl extends HeaderComposite implements SnapOn {
  
  private Button oneMinute;
  private Button fiveMinutes;
  private Button tenMinutes;
  private Button matchTime;
  
  /**
   * Holds 1 until init's background task replaces it with the stored value, or with 5 when nothing
   * is stored.
   */
  private int minutes = 1;
  /**
   * When true, snapOn snaps matches to the fixed match-time grid; otherwise snapOn leaves the
   * calendar untouched.
   */
  private boolean fixed;
  
  private SelectionHandler sh;
  private ScheduleViewer viewer;

  
  public SnapOnControl(Composite parent, int type) {
    super(parent, type | 0x800000 | 1);
    setHeaderText(T.T("Noggrannhet:"));
    
    ColumnGrid c = createBody(ColumnGrid.class, 0);
    
    oneMinute = c.createControl(Button.class, SWT.RADIO, false);
    oneMinute.setText(T.T("En minut"));
    oneMinute.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        // The comparison skips writing the setting again when the already chosen radio button is
        // re-selected.
        if (minutes != 1) {
          minutes = 1;
          Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Minutes").set(1);
        }
      }
    });

    fiveMinutes = c.createControl(Button.class, SWT.RADIO, false);
    fiveMinutes.setText(T.T("Fem minuter"));
    fiveMinutes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        if (minutes != 5) {
          minutes = 5;
          Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Minutes").set(5);
        }
      }
    });
  
    tenMinutes = c.createControl(Button.class, SWT.RADIO, false);
    tenMinutes.setText(T.T("Tio minuter"));
    tenMinutes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        if (minutes != 10) {
          minutes = 10;
          Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Minutes").set(10);
        }
      }
    });
    
    matchTime = c.createControl(Button.class, SWT.CHECK, false);
    matchTime.setText(T.T("Fasta matchtider"));
    matchTime.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        // The stored setting is written only when the check state actually changed.
        if (fixed != matchTime.getSelection()) {
          fixed = matchTime.getSelection();
          Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Fixed").set(fixed);
        }
      }
    });

  }
  
  /**
   * Keeps the handler and viewer for later snapOn calls, then loads the saved settings off the GUI
   * and reflects them in the buttons.
   */
  public void init(SelectionHandler sh, ScheduleViewer viewer) {
    this.sh = sh;
    this.viewer = viewer;
    
    new AsyncTask() {
      @Override
      protected void updateGUI() {
        // A stored value other than 1, 5 or 10 leaves every radio button unselected, while minutes
        // still holds that value.
        if (minutes == 1)
          oneMinute.setSelection(true);
        else if (minutes == 5)
          fiveMinutes.setSelection(true);
        else if (minutes == 10)
          tenMinutes.setSelection(true);
        
        // Only sets the check box when true, so a false setting leaves the box in its initial
        // state.
        if (fixed)
          matchTime.setSelection(fixed);
      }

      @Override
      protected void runTask() {
        // A missing minutes setting falls back to 5, while a missing fixed setting keeps the
        // field's current value.
        if (Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Minutes").hasValue())
          minutes = Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Minutes").getInt();
        else
          minutes = 5;
        
        if (Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Fixed").hasValue())
          fixed = Context.getContext().getUser().getSetting("SchedulingPart.SnapOn.Fixed").isTrue();
      }
    }.start();
  }

  @Override
  public int getSnapOn() {
    return this.minutes;
  }
  
  @Override
  public void snapOn(Schedule schedule, ScheduleEntity se, Calendar cal, Axis axis) {
    //Snap matches onto fixed match times
    if (fixed && se instanceof ScheduleMatch) {
      // The match's span supplies the arena, duration and pause; a missing pause counts as 0, and
      // a missing arena, edition day or duration makes the method do nothing.
      AxisSpan as = se.getAxisSpan();
      Arena a = (Arena) as.get(SpanType.location);
      Object _timeSpan = as.get(SpanType.timeSpan);
      Object _pause = Util.coalesce(as.get(SpanType.pause), 0l);
      EditionDay day = sh.getEdition().getEditionDay(cal.getTime());
      //The arena's opening time on that day is the earliest time a match can be shifted to
      if (a != null && day != null && _timeSpan != null && _pause != null) {
        // Negative opening times are clamped to 0, so the grid never starts before the beginning
        // of the day.
        long openingTime = Math.max(0, a.getOpeningHours().getOpeningTimeInMillis(day) );
        Calendar startTime = day.getBeginningOfDay();
        startTime.add(GregorianCalendar.MILLISECOND, (int) openingTime);
        Calendar zeroTime = startTime;
        long timeSpan = (Long) _timeSpan;
        long pause = (Long) _pause;
        //Check that there is not some other match blocking the way
        List<ScheduleEntity> ses = schedule.getXOverlapping(se);
        //If there is one block off the zero time
        for (ScheduleEntity other : ses) {
          if (!Util.equals(other, se) && axis.isOverlapping(other.getAxisSpan(), se.getAxisSpan(), false)) {
            Calendar otherDay = (Calendar) other.getAxisSpan().get(SpanType.startTime);
            if (otherDay.before(cal) && otherDay.after(zeroTime)) {
              zeroTime = Util.createFromMillis(otherDay.getTimeInMillis());
              long otherPause = (Long) Util.coalesce(other.getAxisSpan().get(SpanType.pause), 0l);
              long otherDuration = (Long) Util.coalesce(other.getAxisSpan().get(SpanType.timeSpan), 0l);
              zeroTime.add(GregorianCalendar.MILLISECOND, (int)Math.max(pause, otherPause)+(int)otherDuration);
            }
          }
        }
              
        // A proposed time earlier than the zero time is pulled forward to it. Otherwise it rounds
        // to the nearest multiple of duration plus pause after the zero time. Example: zero time
        // 09:00, duration 60 min, pause 15 min, giving a 75-minute step. A proposal of 10:00
        // leaves a remainder of 60, which is more than 37.5, so it moves forward 15 to 10:15. A
        // proposal of 09:30 leaves a remainder of 30 and moves back to 09:00. An exact half rounds
        // back.
        if (cal.before(zeroTime)) {
          cal.setTimeInMillis(zeroTime.getTimeInMillis());
        } else {
          long offset = cal.getTimeInMillis()-zeroTime.getTimeInMillis();
          long offsetRest = offset % (timeSpan+pause);
          if (offsetRest > (timeSpan+pause)/2) {
            offset = (timeSpan+pause)-offsetRest;
            cal.add(GregorianCalendar.MILLISECOND, (int)offset);
          } else {
            offset = offsetRest;
            cal.add(GregorianCalendar.MILLISECOND, -(int)offset);
          }
        }
      }
    } 
  
  }

}
