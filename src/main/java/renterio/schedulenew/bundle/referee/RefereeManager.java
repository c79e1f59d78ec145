/*
 * Tracks referee conflicts and the current referee selection for the referee schedule. Seven
 * monitors, one per conflict kind, produce per-referee lists of conflicting matches through
 * retrieve. All except the check-in monitor subtract matches whose warning is muted in the
 * database. The isX and count methods test these lists, and the day variants narrow them to one
 * edition day. After a monitor run, the schedule is repainted and the referee viewer refreshed if
 * anything changed, and the abstract finish hook is scheduled in every case. Mutes are written by
 * muteWarning/unmuteWarning and read back through cached queries.
 */
package renterio.schedulenew.bundle.referee;

import com.google.common.base.Predicate;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;

import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.impl.LicenseImpl;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.schedulenew.MatchesTableViewer;
import renterio.util.ColorManager;
import renterio.util.GUI;

public abstract class RefereeManager {

    /**
     * Takes a referee id, a match id and the warning's enum name; the first function argument is
     * always 0.
     */
    @Taint(Taints.referee_refereeId)
    @TaintId(0)
    private final static Query muteWarning=new Query(RefereeManager.class,0,
    "SELECT cm.mute_refereeWarning(0,%d,%d,'%s')");
    
    @Taint(Taints.referee_refereeId)
    @TaintId(0)
    private final static Query unmuteWarning=new Query(RefereeManager.class,1,
    "SELECT cm.unmute_refereeWarning(0,%d,%d,'%s')");
    
    /**
     * Called by isMuted with the referee, the match and the warning name for the three filter
     * clauses, then the edition for the editionId placeholder.
     */
    @Cached(Taints.referee)
    @Filter({
            "refereeId=%d",
            "matchId=%d",
            "warning='%s'"
    })
    private final static Query getMutedWarnings=new Query(RefereeManager.class,2,
    "SELECT muted.* " 
    +"FROM cm.rel_mutedRefereeWarnings AS muted, cm.referees "
    +"WHERE referees.id = muted.refereeId AND referees.editionId = %d");

    /**
     * Joins matches so that each muted row can be returned as a Match entity; the monitors
     * subtract this list from their conflicts.
     */
    @Cached(Taints.referee)
    @Filter({
            "refereeId=%d",
            "warning='%s'"
    })
    private final static Query getMutedWarningMatches=new Query(RefereeManager.class,3,
            "SELECT matches.*, muted.* "
            +"FROM cm.rel_mutedRefereeWarnings AS muted, cm.referees, cm.matches "
            +"WHERE matches.id = muted.matchid "
            +"AND referees.id = muted.refereeId AND referees.editionId = %d");

    
	/**
	 * Shared completion logic for every conflict monitor, each of which starts from an empty match
	 * list.
	 */
	private abstract class ConflictMonitor extends Monitor<List<Match>>{
		public ConflictMonitor(){
			super(new ArrayList<Match>());
		}
		@Override
		protected void finish(boolean changed) {
			// Repainting happens only when the run changed something, but the finish hook is
			// scheduled whether or not it did.
			if (changed){
				new ASyncRunnable(){
					@Override
					public void run() {
						schedule.getScheduleViewer().repaint();
						refereeViewer.refresh();
					}
				};
			}
			new ASyncRunnable(){
				@Override
				public void run() {
					RefereeManager.this.finish();
				}
			};
			
		}
	}

	/**
	 * slack is in milliseconds and is passed straight to Referee.getConflicts.
	 */
	private class SlackConflictMonitor extends ConflictMonitor{
		private long slack;
		public SlackConflictMonitor(long slack){
			super();
			this.slack=slack;
		}
		public void setSlack(long slack){
			this.slack=slack;
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			List<Match> matches=r.getConflicts(slack);
			// Slack 0 is the double-booking monitor and subtracts noSlack mutes; any other slack
			// subtracts lowSlack mutes. Muting a double booking therefore never hides a
			// short-travel warning.
			if (slack==0){
			    matches.removeAll(getMutedMatches(r,RefereeWarnings.noSlack));
			}else{
			    matches.removeAll(getMutedMatches(r,RefereeWarnings.lowSlack));
			}
			return matches;
		}
	}

	private class NationConflictMonitor extends ConflictMonitor{
		public NationConflictMonitor(){
			super();
			setPriority(110);
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			List<Match> matches= r.getNationConflicts();
            matches.removeAll(getMutedMatches(r,RefereeWarnings.nation));
            return matches;
		}
	}
	private class TimeConflictMonitor extends ConflictMonitor{
		public TimeConflictMonitor(){
			super();
			setPriority(110);
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			List<Match> matches= r.getTimeConflicts();
            matches.removeAll(getMutedMatches(r,RefereeWarnings.time));
            return matches;
		}
	}
	private class CheckinConflictMonitor extends ConflictMonitor{
		public CheckinConflictMonitor(){
			super();
			setPriority(110);
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			// These matches are returned without subtracting any muted matches; isRedCrossed
			// decides separately, through checkinWarnings, whether they count at all.
			List<Match> matches= r.getCheckinConflicts();
            return matches;
		}
	}

	private class ClubConflictMonitor extends ConflictMonitor{
		public ClubConflictMonitor(){
			super();
			setPriority(110);
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			List<Match> matches= r.getClubConflicts();
            matches.removeAll(getMutedMatches(r,RefereeWarnings.club));
            return matches;
		}
	}

	private class LicenseConflictMonitor extends ConflictMonitor{
		public LicenseConflictMonitor(){
			super();
			setPriority(110);
		}
		@Override
		protected List<Match> create(Object object) {
			Referee r=(Referee)object;
			List<Match> matches= r.getLicenseConflicts();
            matches.removeAll(getMutedMatches(r,RefereeWarnings.license));
            return matches; 
		}
	}

	/**
	 * Zero slack reports overlapping matches, and this list backs isRed, getRedCount and the
	 * noSlack warning.
	 */
	private ConflictMonitor redConflicts=new SlackConflictMonitor(0);
	/**
	 * 1*60*60*1000 = 3,600,000 ms, one hour. It is declared with its concrete type so
	 * setOrangeConflictTime can reach setSlack.
	 */
	private SlackConflictMonitor orangeConflicts=new SlackConflictMonitor(1*60*60*1000);

	private ConflictMonitor nationConflicts=new NationConflictMonitor();
	private ConflictMonitor clubConflicts=new ClubConflictMonitor();
	private ConflictMonitor timeConflicts=new TimeConflictMonitor();
	private ConflictMonitor licenseConflicts=new LicenseConflictMonitor();
	private ConflictMonitor checkinConflicts=new CheckinConflictMonitor();

	/**
	 * Holds the current referee: setReferee leaves exactly one entry, and until the first call the
	 * list is empty and getReferee returns null.
	 */
	private List<Referee> rs;
	private Referee hoover;

	private RefereeSchedule schedule; 

	private StructuredViewer refereeViewer;
	private ColorManager<Referee> colorManager;	
	private List<MatchesTableViewer> tables;
	
	/**
	 * Mute queries store and match warnings by toString(), which here is the constant's name, so
	 * renaming a constant stops it matching mutes already saved. human() gives the translated
	 * label.
	 */
	public enum RefereeWarnings{
	    noSlack(T.T("Dubbelbokning")),
	    lowSlack(T.T("Kort restid")),
	    nation(T.T("Samma nation")),
	    club(T.T("Samma klubb")),
	    time(T.T("Utanf\u00f6r tillg\u00e4nglig tid")),
	    license(T.T("Fel licens"));
	    
	    private String human;
	    
	    RefereeWarnings(String human){
	        this.human=human;
	    }
	    
	    public String human(){
	        return human;
	    }
	    
	}

    /**
     * Scheduled through ASyncRunnable after every monitor run, whether or not the run changed
     * anything.
     */
    public abstract void finish();

	public RefereeManager(RefereeSchedule schedule,ColorManager<Referee> colorManager,StructuredViewer refereeViewer,List<MatchesTableViewer> tables){
		this.schedule=schedule;
		this.refereeViewer=refereeViewer;
		this.colorManager=colorManager;
		this.tables=tables;
		rs=new ArrayList<Referee>();
	}


	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}


	/**
	 * Red covers both a double booking and a match outside the referee's available time.
	 */
	public boolean isRed(Referee referee, Match match){
		return redConflicts.retrieve(referee).contains(match) ||
			timeConflicts.retrieve(referee).contains(match);
	}
	
	private boolean checkinWarnings;
	
	/**
	 * Because of the short-circuit, the check-in list is never retrieved while check-in warnings
	 * are off.
	 */
	public boolean isRedCrossed(Referee referee, Match match){
		return checkinWarnings && checkinConflicts.retrieve(referee).contains(match);
	}
	
	
	public boolean isOrange(Referee referee, Match match){
		return orangeConflicts.retrieve(referee).contains(match);
	}

	/**
	 * When neither the edition nor the sub-cup has licenses, the answer is false without
	 * consulting the license monitor; the license counts use the same check.
	 */
	public boolean isPurple(Referee referee, Match match){
		if (!LicenseImpl.hasLicenses(referee.getEdition(),referee.getSubCup()))
			return false;
		return licenseConflicts.retrieve(referee).contains(match);
	}
	
	public boolean isBrown(Referee referee, Match match){
		return clubConflicts.retrieve(referee).contains(match)
		||
		nationConflicts.retrieve(referee).contains(match);
	}

	/**
	 * Each match is dated through a MatchTimeWrapper built on the edition currently selected in
	 * the schedule viewer, and only matches whose date falls within the given day are kept.
	 */
	private List<Match> filterDay(List<Match> matches,final EditionDay day){
		return Util.filter(matches,new Predicate<Match>(){
			public boolean apply(Match input) {
				MatchTimeWrapper mtw=new MatchTimeWrapper(input,schedule.getScheduleViewer().getSelectionHandler().getEdition());
				return day.contains(mtw.getDate());
			}
		});
	}
	
	public int getRedCount(Referee referee){
		return redConflicts.retrieve(referee).size();
	}
	public int getRedCountDay(Referee referee,EditionDay day){
		List<Match> matches=redConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();
	}

	public int getRedTimeCount(Referee referee){
		return timeConflicts.retrieve(referee).size();
	}
	public int getRedTimeCountDay(Referee referee,EditionDay day){
		List<Match> matches=timeConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();
	}
	
	public int getOrangeCount(Referee referee){
		return orangeConflicts.retrieve(referee).size();
	}
	public int getOrangeCountDay(Referee referee,EditionDay day){
		List<Match> matches=orangeConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();		
	}

	public int getNationCount(Referee referee){
		return nationConflicts.retrieve(referee).size();
	}
	/**
	 * This is the per-day overload of getNationCount, although the other kinds use a separate
	 * ...CountDay name.
	 */
	public int getNationCount(Referee referee,EditionDay day){
		List<Match> matches=nationConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();
	}
	
	public int getLicenseCount(Referee referee){
		if (!LicenseImpl.hasLicenses(referee.getEdition(),referee.getSubCup()))
			return 0;
		return licenseConflicts.retrieve(referee).size();
	}
	public int getLicenseCount(Referee referee,EditionDay day){
		if (!LicenseImpl.hasLicenses(referee.getEdition(),referee.getSubCup()))
			return 0;
		List<Match> matches=licenseConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();		
	}
	
	
	public int getClubCount(Referee referee){
		return clubConflicts.retrieve(referee).size();
	}

	public int getClubCountDay(Referee referee,EditionDay day){
		List<Match> matches=clubConflicts.retrieve(referee);
		matches=filterDay(matches,day);
		return matches.size();		
	}

	
	public void setHoover(Referee referee) { 
		this.hoover=referee;
	}

	public Referee getHoover() {
		return hoover;
	}

	/**
	 * syncExec blocks the caller until the schedule and viewer are updated on the display thread.
	 * The selection is set only if it differs from the current one, so re-selecting the same
	 * referee does not set the viewer selection again.
	 */
	public void setReferee(final Referee referee) { 
		rs.clear();
		rs.add(referee);
        Display.getDefault().syncExec(new Runnable(){
            public void run() {
                schedule.setReferee(referee);
                if (!Util.equals(GUI.getSelection(refereeViewer),referee)){
                    refereeViewer.setSelection(new StructuredSelection(referee));
                }
            }
        });
	}

	
	public Color[] getColors(Referee object) {
		return colorManager.getColors(object);
	}



	public List<Referee> getReferees() {
		return rs;
	}



	public void setReferees(List<Referee> rs) {
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				
			}});
	}
	public Referee getReferee() {
		if (rs.isEmpty())
			return null;
		return rs.get(0);
	}
	
	/**
	 * The value is converted from minutes to milliseconds, so 90 becomes 5,400,000 ms of slack for
	 * the orange monitor.
	 */
	public void setOrangeConflictTime(int minutes) {
		orangeConflicts.setSlack(minutes*60*1000);
	}
	
	
	/**
	 * Refreshes only the current referee's element, with label updates, on an ASyncRunnable.
	 */
	public void refreshRefereeViewer() {
		new ASyncRunnable(){
			@Override
			public void run() {
				refereeViewer.refresh(getReferee(),true);
			}
		};
	}
	public void refreshSchedule() {
		new ASyncRunnable(){
			@Override
			public void run() {
				schedule.getScheduleViewer().refresh();
				schedule.refreshReferee();
			}
		};
	}

	public int getOrangeConflictTime() {
		// Returns the slack in minutes, the unit setOrangeConflictTime takes.
		return (int)(orangeConflicts.slack/(60*1000));
	}

	/**
	 * Unlike the other refresh methods, this one refreshes the tables directly on the calling
	 * thread.
	 */
	public void refreshRefereeTables() {
		for (MatchesTableViewer table : tables){
			table.refresh();
		}
	}
	
	
	public boolean isMuted(Referee r,Match match,RefereeWarnings warning){
	    return getMutedWarnings.exist(r,match,warning.toString(),r.getEdition());
	}
	
	public List<Match> getMutedMatches(Referee r,RefereeWarnings warning){
	    return getMutedWarningMatches.getEntities(Match.class,r,warning.toString(),r.getEdition());
	}
	
    public void muteWarning(Referee r, Match match, RefereeWarnings warning) {
        muteWarning.runQuery(r,match,warning.toString());
    }
	
    public void unmuteWarning(Referee r, Match match, RefereeWarnings warning) {
        unmuteWarning.runQuery(r,match,warning.toString());
    }

    public boolean isCheckinWarningActive(){
        return checkinWarnings;
    }
    
    public void setCheckingWarningActive(boolean active){
        this.checkinWarnings=active;
    }
    
    /**
     * Each of the six constants maps to its monitor. Unlike isPurple and getLicenseCount, the
     * license case here skips the hasLicenses check.
     */
    public boolean hasWarning(Referee r,Match m, RefereeWarnings warning){
        switch (warning){
        case club:
            return clubConflicts.retrieve(r).contains(m);
        case license:
            return licenseConflicts.retrieve(r).contains(m);
        case lowSlack:
            return orangeConflicts.retrieve(r).contains(m);
        case nation:
            return nationConflicts.retrieve(r).contains(m);
        case noSlack:
            return redConflicts.retrieve(r).contains(m);
        case time:
            return timeConflicts.retrieve(r).contains(m);              
        }
        return false;
    }
}
