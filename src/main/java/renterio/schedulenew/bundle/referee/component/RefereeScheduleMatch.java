/*
 * Places a match in the schedule with the referees assigned to each position, kept in the referees
 * slot of its axis span. The constructor puts an empty map there if none is present and queues a
 * medium-priority GUI task that loads the real positions through MatchTimeWrapper and redraws the
 * match. The accessors below read and change that map in place.
 */
package renterio.schedulenew.bundle.referee.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Match;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.util.GUI;

public class RefereeScheduleMatch extends ScheduleMatch {

  private static final long       serialVersionUID      = -4353678686061649973L;

  public RefereeScheduleMatch(final Match match, final ScheduleViewer viewer) {
    super(match, viewer);

    // Seeding an empty map means getRefereePositions and getReferees see an empty map instead of
    // null until the queued load finishes.
    if (getAxisSpan().get(AxisSpan.SpanType.referees) == null) {
      getAxisSpan().set(AxisSpan.SpanType.referees, new HashMap<>(), false);
    }

    GUI.rm.queue(GUI.PRIORITY_MEDIUM, new Runnable() {
      @Override
      public void run() {
        Map<RefereePositions, Set<Referee>> referees = new MatchTimeWrapper(getEntity()).getRefereePositions();
        // Replaces the whole map, so changes made to the earlier map before the load finishes are
        // not kept.
        getAxisSpan().set(AxisSpan.SpanType.referees, referees, false);
        RefereeScheduleMatch.this.viewer.refresh(RefereeScheduleMatch.this);
        refresh();
        RefereeScheduleMatch.this.viewer.refresh(RefereeScheduleMatch.this);
      }
    });
  }

  @Override
  public void refresh() {
  }

  /**
   * Collects through a HashSet, so a referee holding several positions appears once; the order of
   * the list is not defined.
   */
  public List<Referee> getReferees() {
    Set<Referee> referees = new HashSet<Referee>();
    Map<RefereePositions, Set<Referee>> rps = getRefereePositions();
    for (Set<Referee> rs : rps.values()) {
      referees.addAll(rs);
    }
    return new ArrayList<Referee>(referees);
  }

  /**
   * Removes the referee from every position set of the shared map, so getReferees no longer
   * returns it.
   */
  public void removeReferee(Referee referee) {
    for (Set<Referee> referees : getRefereePositions().values()) {
      referees.remove(referee);
    }
  }

  @SuppressWarnings("unchecked")
  public Map<RefereePositions, Set<Referee>> getRefereePositions() {
    return (Map<RefereePositions, Set<Referee>>) getAxisSpan()
        .get(AxisSpan.SpanType.referees);
  }

}
