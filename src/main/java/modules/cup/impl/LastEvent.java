/*
 * Read-only snapshot of a match's latest event from the cash.events row. It holds the score,
 * state, timing, acting team and player, and assist details. getLastEvent builds it from the first
 * row for a match id. getEntity resolves the full event from the stored id and class.
 */
package modules.cup.impl;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;

public class LastEvent implements EntityWrapper<BaseEvent>{


	private static final long serialVersionUID = 3903621414694039360L;

	/**
	 * Results are cached under the results taint.
	 */
	@Cached(Taints.results)
	private static final Query query = new Query(LastEvent.class, 0,"SELECT * FROM cash.events WHERE matchId = %d");

	private int matchId;
	private int lastEventId;
	private int period;
	private long relativeTime;
	private long absoluteTime;
	private Class<? extends BaseEventImpl> eventClass;
	private int homeResult;
	private int awayResult;
	private States state;
	private Goal.Actor actor;
	private int value;
	private int teamId;
	private int playerId;
	private String playerName;
	private int shirtNr;
	private int assistPlayerId;
	private String assistPlayerName;
	private int assistShirtNr;
	private int eventCount;

	/**
	 * Only the first row is read, and null is returned when the match has no row.
	 */
	public static LastEvent getLastEvent(int matchId){
		DataSet ds = query.runQuery(matchId);
		if(ds.next())
			return new LastEvent(ds);
		else
			return null;
	}

	public static enum States{paused,alive}

	@SuppressWarnings("unchecked")
	public LastEvent(DataSet ds){
		this.matchId         = ds.getInt("matchId");
		this.lastEventId     = ds.getInt("lastEventId");
		this.period          = ds.getInt("period");
		this.absoluteTime    = ds.getLong("absoluteTime");
		this.relativeTime    = ds.getLong("relativeTime");
		// The class comes from an integer code through EntityFactory and is cast unchecked to an
		// event subclass.
		this.eventClass      = (Class<? extends BaseEventImpl>) EntityFactory.fetchClass(ds.getInt("eventClass"));
		this.homeResult      =  ds.getInt("homeResult");
		this.awayResult      =  ds.getInt("awayResult");
		this.state           =  ds.getEnum("state",States.paused);
		this.actor           =  ds.getEnum("actor",Goal.Actor.home);
		this.value           =  ds.getInt("value");
		this.teamId          =  ds.getInt("teamId");
		this.playerId        =  ds.getInt("playerId");
		this.playerName      =  ds.getString("playerName");
		this.shirtNr         =  ds.getInt("shirtNr");
		this.assistPlayerId  =  ds.getInt("assistPlayerId");
		this.assistPlayerName=  ds.getString("assistPlayerName");
		this.assistShirtNr   =  ds.getInt("assistShirtNr");
		this.eventCount      =  ds.getInt("eventCount");

	}
	@Override
	public BaseEvent getEntity() {
		// Loads the event each time from the stored id and the class taken from the row.
		return EntityFactory.get(lastEventId,eventClass);
	}

	public States getState(){
		return state;
	}

	public int getHomeResult(){
		return homeResult;
	}
	
	public int getAwayResult(){
		return awayResult;
	}

	public int getMatchId() {
		return matchId;
	}

	public int getLastEventId() {
		return lastEventId;
	}

	public int getPeriod() {
		return period;
	}

	public long getRelativeTime() {
		return relativeTime;
	}

	public long getAbsoluteTime() {
		return absoluteTime;
	}

	public Class<? extends BaseEventImpl> getEventClass() {
		return eventClass;
	}

	public Goal.Actor getActor() {
		return actor;
	}

	public int getValue() {
		return value;
	}

	public int getTeamId() {
		return teamId;
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public int getShirtNr() {
		return shirtNr;
	}
	
	public int getEventCount() {
		return eventCount;
	}
	
	public int getAssistPlayerId(){
		return assistPlayerId;
	}

	public String getAssistPlayerName(){
		return assistPlayerName;
	}

	public int getAssistShirtNr() {
		return this.assistShirtNr;
	}

	/**
	 * Tests the assist player's id, whereas hasAssist below tests the assist shirt number, so the
	 * two can disagree.
	 */
	public boolean hasAssistPlayer(){
		return assistPlayerId > 0;
	}
	
	public boolean hasAssist(){
		return assistShirtNr > 0;
	}




}
