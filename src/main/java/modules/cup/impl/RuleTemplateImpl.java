/*
 * Reads and writes one rule template row of cm.ruleTemplates and links it to capability rows.
 * Apart from cupId, every rule value lives in a column named after a RuleTemplate.Settings
 * constant. Each typed getter or setter goes through getRuleSetting, whose Setting reads the whole
 * row with getSetting and picks that column. On write it skips unchanged values, applies
 * capability side effects for arenaSize, arenaSurface and capabilities, and then stores or clears
 * the column through stored functions. Static queries find the template assigned to an edition,
 * subcup and category, and getAllRefereePositions merges the referee positions of all lot
 * categories.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Taint;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.CapabilityImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.referee.iface.Referee;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;

/**
 * Entity over cm.ruleTemplates; only cupId is kept in a field, every other rule value is fetched
 * through getRuleSetting when asked for, so two getter calls can see different values if the row
 * changes in between.
 */
@EntityTable("cm.ruleTemplates")
public class RuleTemplateImpl extends EntityImpl implements RuleTemplate {
	private static final long serialVersionUID = 189643155823413470L;

	public static void setDefaults( RuleTemplate rt ) {
	}

	/**
	 * Loads a single template by id from the entity view; the %d is filled with the id.
	 */
	final static public Query SQL = new Query( RuleTemplateImpl.class, 0, "SELECT * FROM cm.entityView_ruleTemplates WHERE id=%d" );

	/**
	 * Finds the template assigned to a category in an edition and subcup; the placeholders are in
	 * category, edition, subcup order, unlike getRules below, and the scalar subquery must yield
	 * at most one row.
	 */
	final static public Query get = new Query( RuleTemplateImpl.class, 1991, "SELECT * FROM cm.entityView_ruleTemplates " +
		"   WHERE id = (SELECT ruleTemplateId FROM cm.rel_editionCategories" +
		"                   WHERE categoryId=%d AND editionId=%d AND subCupId=%d )" );

	/**
	 * Returns the rules of category c in the given edition and subcup.
	 */
	public static final RuleTemplate getRules( Edition edition, SubCup subcup, Category c ) {
		// The arguments fill the getRules placeholders in order: editionId, subcupId, categoryId.
		return getRules.<RuleTemplate>getEntity( edition, subcup, c );
	}

	/**
	 * Same lookup as above but with the category given by its numeric id.
	 */
	public static final RuleTemplate getRules( Edition edition, SubCup subcup, int c ) {
		return getRules.<RuleTemplate>getEntity( edition, subcup, c );
	}

	/**
	 * Merges the referee positions of every lot category of the tournament, keeping each position
	 * once, in the order it is first seen; for example templates with [A, B] and [B, C] give [A,
	 * B, C].
	 */
	public static List<Referee.RefereePositions> getAllRefereePositions( Edition edition, SubCup subcup ) {
		List<Referee.RefereePositions> positions = new ArrayList<>();
		for ( Category c : TournamentImpl.get( edition, subcup ).getLotCategories() ) {
			RuleTemplate rt = RuleTemplateImpl.getRules( edition, subcup, c );
			List<Referee.RefereePositions> _positions = rt.getRefereePositions();
			for( Referee.RefereePositions p : _positions ) {
				if( positions.contains( p ) )
					continue;

				positions.add( p );
			}
		}
		// An empty result is replaced by a single None entry, so the returned list never comes
		// back empty.
		if( positions.isEmpty() )
			positions.add( Referee.RefereePositions.None );

		return positions;
	}

	/**
	 * Reads the full template row; doGet picks the one column it needs from it by the setting's
	 * name.
	 */
	private final static Query getSetting = new Query( RuleTemplateImpl.class, 2, "SELECT * FROM cm.ruleTemplates WHERE id = %d" );

	/**
	 * Stored-function write; the arguments are filled in the order template id, value, setting
	 * name, setting format, and the three strings are placed inside quotes.
	 */
	@Taint private final static Query setSetting = new Query( RuleTemplateImpl.class, 3,
			"SELECT cm.set_rulteTemplateSetting(0,%d,'%s','%s','%s');\n" );

	/**
	 * Clears one named setting column of this template; used by doSet instead of storing an empty
	 * string.
	 */
	@Taint private final static Query clearSetting = new Query( RuleTemplateImpl.class, 7,
					"SELECT cm.clear_rulteTemplateSetting(0,%d,'%s');\n" );

	/**
	 * The second placeholder is not quoted, so the value must be a bare capability id such as a
	 * size or surface id.
	 */
	@Taint private final static Query update_capabilities = new Query( RuleTemplateImpl.class, 4,
			"SELECT cm.update_ruleTemplateCapabilities(0,%d,%s)\n" );

	/**
	 * Unlinks from this template the capabilities of the given feature.
	 */
	@Taint private final static Query remove_capabilities = new Query( RuleTemplateImpl.class, 6,
			"SELECT cm.delete_ruleTemplateCapabilities(0,%d,'%s')\n" );

	/**
	 * Finds the capability of one feature that is linked to this template; doSet uses it to remove
	 * the old capabilities.
	 */
	private final static Query getCapability = new Query( RuleTemplateImpl.class, 5,
			"SELECT c.* FROM entityView_capabilities AS c, cm.rel_ruleTemplateCapabilities AS rtc WHERE c.id = rtc.capabilityId AND rtc.ruleTemplateId = %d AND c.feature='%s'\n" );

	private final static Query getRules = new Query( RuleTemplateImpl.class, 8,
			"SELECT rt.* FROM cm.entityView_ruletemplates AS rt, cm.rel_editionCategories AS ec" +
			"	WHERE rt.id = ec.ruleTemplateId AND" +
			"		ec.editionId = %d AND" +
			"		ec.subcupId = %d AND" +
			"		ec.categoryId = %d" );

	/**
	 * Returns one row per category assignment of this template, each carrying its editionId and
	 * subCupId, so a category assigned in several editions appears once per assignment.
	 */
	private final static Query getLocalCategories = new Query( RuleTemplateImpl.class, 9,
			"SELECT cats.*, ec.editionId, ec.subCupId " +
			"	FROM cm.rel_editionCategories AS ec, cm.entityView_categories AS cats " +
			" WHERE ec.ruleTemplateId = %d AND cats.id = ec.categoryId" );


	/**
	 * Cached copy of the cupId column; setCup keeps it and the row in step.
	 */
	private int cupId;

	/**
	 * The DataSet must contain a cupId column; the base constructor reads the remaining entity
	 * columns.
	 */
	public RuleTemplateImpl( DataSet rs ) {
		super( rs );
		cupId = rs.getInt( "cupId" );
	}

	// =============================== RuleTemplate Interface ===============================================
	@Override
	public Cup getCup() {
		// Loads the cup by the cached id on each call.
		return CupImpl.SQL.getEntity( cupId );
	}

	@Override
	public void setCup( Cup cup ) {
		// The field is updated before the column write, so getCup returns the new cup straight
		// away.
		cupId = cup.getId();
		set( "cm.ruleTemplates", "cupId", cupId );
	}

	@Override
	public boolean getBronzeMatch() {
		// Boolean settings are stored as 1 or 0 and read back with isTrue.
		return getRuleSetting( Settings.bronzeMatch ).isTrue();
	}

	@Override
	public void setBronzeMatch( boolean bm ) {
		getRuleSetting( Settings.bronzeMatch ).set( bm ? 1 : 0 );
	}

	@Override
	public List<Integer> getConferenceSizes() {
		// Stored as a comma-joined list, for example [4, 4, 5] is kept as "4,4,5".
		return Util.toIntList( getRuleSetting( Settings.conferenceSizes ).get() );
	}

	@Override
	public void setConferenceSizes( List<Integer> sizes ) {
		getRuleSetting( Settings.conferenceSizes ).set( Util.join( sizes, "," ) );
	}

	@Override
	public List<ClubUtils.Conflicts> getConflicts() {
		String string = getRuleSetting( Settings.conflicts ).get();
		// The stored string is a comma-joined list of Conflicts names, parsed strictly.
		return Util.toEnumListStrict( string, ClubUtils.Conflicts.class );
	}

	@Override
	public void setConflicts( List<ClubUtils.Conflicts> conflicts ) {
		getRuleSetting( Settings.conflicts ).set( Util.join( conflicts, "," ) );
	}

	@Override
	public Dealers getDealer() {
		// Written with setEnum and read back by name with a strict parse.
		return Util.toEnumStrict( getRuleSetting( Settings.dealer ).get(), RuleTemplate.Dealers.class );
	}

	@Override
	public void setDealer( Dealers dealer ) {
		getRuleSetting( Settings.dealer ).setEnum( dealer );
	}

	@Override
	public RoundTemplates getRoundTemplate() {
		return Util.toEnumStrict( getRuleSetting( Settings.roundTemplate ).get(), RuleTemplate.RoundTemplates.class );
	}

	@Override
	public void setRoundTemplate( RoundTemplates t ) {
		// Stored by the constant's name, which is what the strict parse in getRoundTemplate
		// expects.
		getRuleSetting( Settings.roundTemplate ).set( t.name() );
	}

	@Override
	public List<SeedGroups> getSeedGroups() {
		return Util.toEnumListStrict( getRuleSetting( Settings.seedGroups ).get(), RuleTemplate.SeedGroups.class );
	}

	@Override
	public void setSeedGroups( List<SeedGroups> seedGroups ) {
		getRuleSetting( Settings.seedGroups ).set( Util.join( seedGroups, "," ) );
	}

	@Override
	public Setting getRuleSetting( final Settings setting ) {
		return new AbstractSettingImpl() {

			@Override
			protected String doGet() {
				// A missing row and a null column both give "", so doGet never returns null.
				DataSet ds = getSetting.runQuery( RuleTemplateImpl.this );
				if ( ds.next() ) {
					String value = ds.getString( setting.toString() );
					if (value == null)
						value = "";
					return value;
				} else {
					return "";
				}
			}

			@Override
			protected void doSet( String value ) {
				// Writing the value already stored does nothing, which also avoids redoing the
				// capability side effects below.
				if ( doGet() != null && doGet().equals( value ) )
					return;

				// An arena size value is a size id and is linked to the template as a capability
				// as well as stored.
				if( setting.equals( Settings.arenaSize ) ) {
					update_capabilities.runQuery( RuleTemplateImpl.this, value );
				}

				// A numeric surface value is linked as a capability id; any other value, such as
				// an empty one, unlinks the template's Surface capabilities.
				if( setting.equals( Settings.arenaSurface ) ) {
					if ( Util.isNumeric( value ) )
						update_capabilities.runQuery( RuleTemplateImpl.this, value );
					else
						remove_capabilities.runQuery( RuleTemplateImpl.this, Capability.Feature.Surface );
				}

				// Replaces the linked capabilities: first the capability of each feature in the
				// stored list is removed, then a capability is built for each new feature and
				// linked by its id; for example going from "A,B" to "B,C" removes A and B and
				// links B and C.
				if( setting.equals( Settings.capabilities ) ) {
					// doGet still returns the old list here because the column is only written at
					// the end of doSet; moving that write earlier would make this loop remove the
					// new capabilities.
					if( doGet() != null && !doGet().equals( "" ) ) {
						for( String feature : doGet().split( "," ) ) {
							Capability c = getCapability.getEntity( RuleTemplateImpl.this, feature.trim() );
							c.remove();
						}
					}
					if( !value.equals( "" ) ) {
						for( String feature : value.split( "," ) ) {
							update_capabilities.runQuery( RuleTemplateImpl.this, EntityFactory.construct( CapabilityImpl.class, feature ).getId() );
						}
					}
				}

				// An empty value clears the column rather than storing "", which is also what
				// doGet reports for a missing value.
				if ( value.equals( "" ) )
					clearSetting.runQuery( RuleTemplateImpl.this, setting.toString() );
				else
					setSetting.runQuery( RuleTemplateImpl.this, value, setting.toString(), setting.getFormat() );
			}
		};
	}

	@Override
	public SortOrders getSortOrder() {
		// Sort order is stored by constant name and parsed strictly.
		return Util.toEnumStrict( getRuleSetting( RuleTemplate.Settings.sortOrder ).get(), RuleTemplate.SortOrders.class );
	}

	@Override
	public void setSortOrder( SortOrders order ) {
		getRuleSetting( RuleTemplate.Settings.sortOrder ).set( order.name() );
	}

	@Override
	public int getVsCount() {
		// Read as an integer from the stored string.
		return getRuleSetting( RuleTemplate.Settings.vscount ).getInt();
	}

	@Override
	public void setVsCount( int v ) {
		getRuleSetting( RuleTemplate.Settings.vscount ).set( v );
	}

	@Override
	public boolean getIndividualGoals() {
		return getRuleSetting( RuleTemplate.Settings.individualGoals ).isTrue();
	}

	@Override
	public void setIndividualGoals( boolean g ) {
		getRuleSetting( RuleTemplate.Settings.individualGoals ).set( g ? 1 : 0 );
	}

	@Override
	public WinBy getWinBy() {
		// Read and written through the Setting enum helpers rather than Util's strict parse.
		return getRuleSetting( RuleTemplate.Settings.winBy ).getEnum( RuleTemplate.WinBy.class );
	}

	@Override
	public void setWinBy( WinBy winBy ) {
		getRuleSetting( RuleTemplate.Settings.winBy ).setEnum( winBy );
	}

	@Override
	public ResultPresentations getResultPresentation() {
		return getRuleSetting( RuleTemplate.Settings.resultPresentation ).getEnum( RuleTemplate.ResultPresentations.class );
	}

	@Override
	public void setResultPresentation( ResultPresentations pres ) {
		getRuleSetting( RuleTemplate.Settings.resultPresentation ).setEnum( pres );
	}

	@Override
	public int getPeriodCount() {
		return getRuleSetting( RuleTemplate.Settings.periodcount ).getInt();
	}

	@Override
	public void setPeriodCount( int c ) {
		getRuleSetting( RuleTemplate.Settings.periodcount ).set( c );
	}

	@Override
	public StageSpecificValues<Integer> getMatchLengths() {
		// The stored string holds per-stage integers; StageSpecificValues parses it and serialize
		// writes it back in the same form.
		return StageSpecificValues.makeWithInts( getRuleSetting( RuleTemplate.Settings.matchLength ).get() );
	}

	@Override
	public void setMatchLengths( StageSpecificValues<Integer> lengths ) {
		getRuleSetting( RuleTemplate.Settings.matchLength ).set( lengths.serialize() );
	}

	@Override
	public StageSpecificValues<List<Integer>> getPeriodLengths() {
		// Per-stage lists of period lengths; getMatchPeriodLength reads the same column as
		// ';'-separated stages of ','-separated lengths.
		return StageSpecificValues.makeWithIntLists( getRuleSetting( RuleTemplate.Settings.periodLengths ).get() );
	}

	@Override
	public void setPeriodLengths( StageSpecificValues<List<Integer>> lengths ) {
		getRuleSetting( RuleTemplate.Settings.periodLengths ).set( lengths.serialize() );
	}

	@Override
	public List<Referee.RefereePositions> getRefereePositions() {
		// Stored as a comma-joined list of RefereePositions names.
		String str = getRuleSetting( RuleTemplate.Settings.refereePositions ).get();

		return Util.toEnumListStrict( str, Referee.RefereePositions.class );
	}

	@Override
	public void setRefereePositions( List<Referee.RefereePositions> pos ) {
		getRuleSetting( RuleTemplate.Settings.refereePositions ).set( Util.join( pos, "," ) );
	}

	@Override
	public List<ResultOrders> getResultOrder() {
		// Stored as a comma-joined list of ResultOrders names.
		String str = getRuleSetting( RuleTemplate.Settings.resultOrder ).get();

		return Util.toEnumListStrict( str, RuleTemplate.ResultOrders.class );
	}

	@Override
	public void setResultOrder( List<ResultOrders> order ) {
		getRuleSetting( RuleTemplate.Settings.resultOrder ).set( Util.join( order, "," ) );
	}

	@Override
	public String getResultPresentationMode() {
		// "periods" whenever periodDiff appears anywhere in the result order, otherwise "goals".
		if ( getResultOrder().contains( RuleTemplate.ResultOrders.periodDiff ) )
			return "periods";
		return "goals";
	}

	@Override
	public List<PeriodTypes> getPeriodTypes() {
		// Stored as a comma-joined list of PeriodTypes names.
		return Util.toEnumListStrict( getRuleSetting( RuleTemplate.Settings.periodTypes ).get(), RuleTemplate.PeriodTypes.class );
	}

	@Override
	public void setPeriodTypes( List<PeriodTypes> periodTypes ) {
		getRuleSetting( RuleTemplate.Settings.periodTypes ).set( Util.join( periodTypes, "," ) );
	}

	@Override
	public List<PeriodGoalStrategies> getPeriodGoalStrategies() {
		// Stored as a comma-joined list of PeriodGoalStrategies names.
		return Util.toEnumListStrict( getRuleSetting( RuleTemplate.Settings.periodGoalStrategies ).get(), RuleTemplate.PeriodGoalStrategies.class );
	}

	@Override
	public void setPeriodGoalStrategies( List<PeriodGoalStrategies> periodGoalStrategies ) {
		getRuleSetting( RuleTemplate.Settings.periodGoalStrategies ).set( Util.join( periodGoalStrategies, "," ) );
	}

	@Override
	public boolean getHideTableResults() {
		return getRuleSetting( RuleTemplate.Settings.hideTableResults ).isTrue();
	}

	@Override
	public void setHideTableResults( boolean b ) {
		getRuleSetting( RuleTemplate.Settings.hideTableResults ).set( b ? 1 : 0 );
	}

	@Override
	public boolean getHideMatchResults() {
		return getRuleSetting( RuleTemplate.Settings.hideMatchResults ).isTrue();
	}

	@Override
	public void setHideMatchResults( boolean b ) {
		getRuleSetting( RuleTemplate.Settings.hideMatchResults ).set( b ? 1 : 0 );
	}

	@Override
	public String getMatchPeriodLength( Stage stage ) {
		// Describes one stage's periods as counts of equal lengths; an unset value gives null.
		Setting setting = getRuleSetting( RuleTemplate.Settings.periodLengths );
		if ( !setting.hasValue() )
			return null;

		String _setting = setting.get();

		// With ';' present the string holds one segment per stage, picked by rank minus one;
		// without ';' the whole string applies to every stage.
		if ( _setting.contains( ";" ) ) {
			// A stage rank past the last segment falls back to the first segment; for example
			// "20,20;15,15,15" with rank 3 uses "20,20".
			if ( _setting.split( ";" ).length <= stage.getRank() - 1 ) {
				String parts[] = _setting.split( ";" );
				// split drops trailing empty strings, so a string made only of ';' gives no parts
				// and becomes "".
				if ( parts.length == 0 )
					_setting = "";
				else
					_setting = parts[0];
			} else {
				_setting = _setting.split( ";" )[stage.getRank() - 1];
			}
		}

		String[] lengths = _setting.split( "," );

		// Counts each distinct length; "15,15,15" gives 15 counted 3 times.
		Map<String, Integer> counts = Util.count( lengths );

		String result = "";

		for ( String length : counts.keySet() ) {
			// Builds terms such as " + 2x20" in the count map's key order; substring(3) below
			// removes the leading " + ", so "20,20,10" yields terms like "2x20 + 1x10".
			result += " + " + counts.get( length ) + "x" + length;
		}

		if ( result.isEmpty() )
			return result;

		return result.substring( 3 );
	}

	@Override
	public int getPauseLength() {
		// Read as an integer from the stored string.
		return getRuleSetting( RuleTemplate.Settings.pauseLength ).getInt();
	}

	@Override
	public void setPauseLength( int pauseLength ) {
		getRuleSetting( RuleTemplate.Settings.pauseLength ).set( pauseLength );
	}

	@Override
	public StageSpecificValues<List<Integer>> getStageTeamRanks() {
		// Per-stage lists of team ranks, parsed and serialized by StageSpecificValues.
		return StageSpecificValues.makeWithIntLists( getRuleSetting( RuleTemplate.Settings.stageTeamRanks ).get() );
	}

	@Override
	public void setStageTeamRanks( StageSpecificValues<List<Integer>> ranks ) {
		getRuleSetting( RuleTemplate.Settings.stageTeamRanks ).set( ranks.serialize() );
	}

	@Override
	public StageTeamStrategies getStageTeamStrategy() {
		Setting setting = getRuleSetting( RuleTemplate.Settings.stageTeamStrategy );
		// getEnum is given scorePerMatch as the fallback value.
		return setting.getEnum( StageTeamStrategies.scorePerMatch );
	}

	@Override
	public void setStageTeamStrategy( StageTeamStrategies strategies ) {
		Setting setting = getRuleSetting( RuleTemplate.Settings.stageTeamStrategy );
		setting.setEnum( strategies );
	}

	@Override
	public boolean canMatchesTie() {
		// The column stores the negation: 1 means matches cannot tie, so canMatchesTie returns the
		// inverse of isTrue.
		Setting setting = getRuleSetting( RuleTemplate.Settings.matchesCannotTie );
		return !setting.isTrue();
	}

	@Override
	public void setMatchesCanTie( boolean matchesCanTie ) {
		Setting setting = getRuleSetting( RuleTemplate.Settings.matchesCannotTie );
		// setMatchesCanTie(true) stores 0 and setMatchesCanTie(false) stores 1.
		setting.set( !matchesCanTie ? 1 : 0 );
	}

	@Override
	public boolean lotOnlyFirstStage() {
		Setting setting = getRuleSetting( RuleTemplate.Settings.lotOnlyFirstStage );
		return setting.isTrue();
	}

	@Override
	public void setLotOnlyFirstStage( boolean lotOnlyFirstStage ) {
		Setting setting = getRuleSetting( RuleTemplate.Settings.lotOnlyFirstStage );
		setting.set( lotOnlyFirstStage ? 1 : 0 );
	}

	@Override
	public Size getArenaSize() {
		// The stored value is a size id, resolved to a Size entity on each call.
		int sizeId = getRuleSetting( RuleTemplate.Settings.arenaSize ).getInt();
		return SizeImpl.SQL.getEntity( sizeId );
	}

	@Override
	public void setArenaSize( Size size ) {
		// Goes through doSet, which also links the size id as a capability.
		getRuleSetting( RuleTemplate.Settings.arenaSize ).set( size.getId() );
	}

	@Override
	public Surface getArenaSurface() {
		// The stored surface value is a capability id, resolved through CapabilityImpl.
		int surfaceId = getRuleSetting( RuleTemplate.Settings.arenaSurface ).getInt();
		return CapabilityImpl.SQL.getEntity( surfaceId );
	}

	@Override
	public void setArenaSurface( Surface surface ) {
		// A null surface clears the setting instead of writing an id.
		if( surface == null )
			getRuleSetting( RuleTemplate.Settings.arenaSurface ).clear();
		else
			getRuleSetting( RuleTemplate.Settings.arenaSurface ).set( surface.getId() );
	}

	@Override
	public Set<Capability.Feature> getCapabilities() {
		String string = getRuleSetting( RuleTemplate.Settings.capabilities ).get();

		// Duplicate feature names in the stored list collapse in the returned set.
		return new HashSet<>( Util.toEnumListStrict( string, Capability.Feature.class ) );
	}

	@Override
	public void setCapabilities( Set<Capability.Feature> capabilities ) {
		// Sorting by declaration order gives one string for each set, so doSet sees an unchanged
		// set as equal and skips removing and relinking its capabilities.
		ArrayList<Capability.Feature> list = new ArrayList<>( capabilities );
		Collections.sort( list );
		getRuleSetting( RuleTemplate.Settings.capabilities ).set( Util.join( list, "," ) );
	}

	@Override
	public int getRoundCount() {
		return getRuleSetting( RuleTemplate.Settings.roundCount ).getInt();
	}

	@Override
	public void setRoundCount( int roundCount ) {
		getRuleSetting( RuleTemplate.Settings.roundCount ).set( roundCount );
	}

	@Override
	public int getPointsWin() {
		return getRuleSetting( RuleTemplate.Settings.pointsWin ).getInt();
	}

	@Override
	public void setPointsWin( int p ) {
		getRuleSetting( RuleTemplate.Settings.pointsWin ).set( p );
	}

	@Override
	public int getPointsTie() {
		return getRuleSetting( RuleTemplate.Settings.pointsTie ).getInt();
	}

	@Override
	public void setPointsTie( int p ) {
		getRuleSetting( RuleTemplate.Settings.pointsTie ).set( p );
	}

	@Override
	public int getPointsLoss() {
		return getRuleSetting( RuleTemplate.Settings.pointsLoss ).getInt();
	}

	@Override
	public void setPointsLoss( int p ) {
		getRuleSetting( RuleTemplate.Settings.pointsLoss ).set( p );
	}

	@Override
	public int getPointsSmallWin() {
		return getRuleSetting( RuleTemplate.Settings.pointsSmallWin ).getInt();
	}

	@Override
	public void setPointsSmallWin( int p ) {
		getRuleSetting( RuleTemplate.Settings.pointsSmallWin ).set( p );
	}

	@Override
	public int getPointsSmallLoss() {
		return getRuleSetting( RuleTemplate.Settings.pointsSmallLoss ).getInt();
	}

	@Override
	public void setPointsSmallLoss( int p ) {
		getRuleSetting( RuleTemplate.Settings.pointsSmallLoss ).set( p );
	}

	@Override
	public int getNightRest() {
		return getRuleSetting( RuleTemplate.Settings.nightRest ).getInt();
	}

	@Override
	public void setNightRest( int nightRest ) {
		getRuleSetting( RuleTemplate.Settings.nightRest ).set( nightRest );
	}

	@Override
	public int getGroupRest() {
		return getRuleSetting( RuleTemplate.Settings.groupRest ).getInt();
	}

	@Override
	public void setGroupRest( int groupRest ) {
		getRuleSetting( RuleTemplate.Settings.groupRest ).set( groupRest );
	}

	@Override
	public int getPlayoffRest() {
		return getRuleSetting( RuleTemplate.Settings.playoffRest ).getInt();
	}

	@Override
	public void setPlayoffRest( int r ) {
		getRuleSetting( RuleTemplate.Settings.playoffRest ).set( r );
	}

	@Override
	public int getInterStageRest() {
		return getRuleSetting( RuleTemplate.Settings.interStageRest ).getInt();
	}

	@Override
	public void setInterStageRest( int r ) {
		getRuleSetting( RuleTemplate.Settings.interStageRest ).set( r );
	}

	@Override
	public long getLatestMatchTime() {
		// Read as a long; hasAdvancedScheduleSettings treats values from 1 up to 86,400,000, one
		// day in milliseconds, as a real limit.
		return getRuleSetting( RuleTemplate.Settings.latestMatchtime ).getLong();
	}

	@Override
	public void setLatestMatchTime( long r ) {
		getRuleSetting( RuleTemplate.Settings.latestMatchtime ).set( r );
	}

	@Override
	public boolean getMinimizeRest() {
		return getRuleSetting( RuleTemplate.Settings.minimizeRest ).isTrue();
	}

	@Override
	public void setMinimizeRest( boolean g ) {
		getRuleSetting( RuleTemplate.Settings.minimizeRest ).set( g ? 1 : 0 );
	}

	@Override
	public int getPlayoffJitterSameDay() {
		return getRuleSetting( RuleTemplate.Settings.playoffJitterSameDay ).getInt();
	}

	@Override
	public void setPlayoffJitterSameDay( int r ) {
		getRuleSetting( RuleTemplate.Settings.playoffJitterSameDay ).set( r );
	}

	@Override
	public int getPlayoffJitter() {
		return getRuleSetting( RuleTemplate.Settings.playoffJitter ).getInt();
	}

	@Override
	public void setPlayoffJitter( int r ) {
		getRuleSetting( RuleTemplate.Settings.playoffJitter ).set( r );
	}

	@Override
	public int getMaxGroupRest() {
		return getRuleSetting( RuleTemplate.Settings.maxGroupRest ).getInt();
	}

	@Override
	public void setMaxGroupRest( int r ) {
		getRuleSetting( RuleTemplate.Settings.maxGroupRest ).set( r );
	}

	@Override
	public boolean getOneArenaForTeams() {
		return getRuleSetting( RuleTemplate.Settings.oneArenaForTeams ).isTrue();
	}

	@Override
	public void setOneArenaForTeams( boolean g ) {
		getRuleSetting( RuleTemplate.Settings.oneArenaForTeams ).set( g ? 1 : 0 );
	}

	@Override
	public boolean isLatestMatchTimeFixed() {
		return getRuleSetting( RuleTemplate.Settings.latestMatchTimeFixed ).isTrue();
	}

	@Override
	public void setLatestMatchTimeFixed( boolean f ) {
		getRuleSetting( RuleTemplate.Settings.latestMatchTimeFixed ).set( f ? 1 : 0 );
	}

	@Override
	public void setRegisterAssists( boolean registerAssists ) {
		getRuleSetting( RuleTemplate.Settings.registerAssists ).set( registerAssists ? 1 : 0 );
	}

	@Override
	public boolean registerAssists() {
		return getRuleSetting( RuleTemplate.Settings.registerAssists ).isTrue();
	}

	@Override
	public void setRegisterCards( boolean registerCards ) {
		getRuleSetting( RuleTemplate.Settings.registerCards ).set( registerCards ? 1 : 0 );
	}

	@Override
	public boolean registerCards() {
		return getRuleSetting( RuleTemplate.Settings.registerCards ).isTrue();
	}

	@Override
	public void setRegisterGreenCards(boolean registerCards) {
		getRuleSetting( RuleTemplate.Settings.registerGreenCards ).set( registerCards ? 1 : 0 );
	}

	@Override
	public boolean registerGreenCards() {
		return getRuleSetting( RuleTemplate.Settings.registerGreenCards ).isTrue();
	}

	@Override
	public void setPlayoffJitterEnabled( boolean enabled ) {
		getRuleSetting( RuleTemplate.Settings.playoffJitterEnabled ).set( enabled ? 1 : 0 );
	}

	@Override
	public boolean isPlayoffJitterEnabled() {
		return getRuleSetting( RuleTemplate.Settings.playoffJitterEnabled ).isTrue();
	}

	@Override
	public long getEarliestMatchTime() {
		// Stored in the earliestMatchTimes column; any value above 0 counts as an advanced
		// setting.
		return getRuleSetting( RuleTemplate.Settings.earliestMatchTimes ).getLong();
	}

	@Override
	public void setEarliestMatchTime( long r ) {
		getRuleSetting( RuleTemplate.Settings.earliestMatchTimes ).set( r );
	}

	@Override
	public int getParallellGameCount() {
		// Any count above 0 counts as an advanced schedule setting.
		return getRuleSetting( RuleTemplate.Settings.parallellGameCount ).getInt();
	}

	@Override
	public void setParallellGameCount( int count ) {
		getRuleSetting( RuleTemplate.Settings.parallellGameCount ).set( count );
	}

	@Override
	public void setFinalRoundJitterEnabled( boolean enabled ) {
		getRuleSetting( RuleTemplate.Settings.finalRoundJitterEnabled ).set( enabled ? 1 : 0 );
	}

	@Override
	public boolean isFinalRoundJitterEnabled() {
		return getRuleSetting( RuleTemplate.Settings.finalRoundJitterEnabled ).isTrue();
	}

	@Override
	public int getFinalRoundJitter() {
		return getRuleSetting( RuleTemplate.Settings.finalRoundJitter ).getInt();
	}

	@Override
	public void setFinalRoundJitter( int r ) {
		getRuleSetting( RuleTemplate.Settings.finalRoundJitter ).set( r );
	}

	@Override
	public TimeIntervals getTimeIntervals() {
		// The stored string is converted to and from TimeIntervals with its static helpers.
		return TimeIntervals.toIntervals( getRuleSetting( RuleTemplate.Settings.timeIntervals ).get() );
	}

	@Override
	public void setTimeIntervals( TimeIntervals intervals ) {
		getRuleSetting( RuleTemplate.Settings.timeIntervals ).set( TimeIntervals.toString( intervals ) );
	}

	@Override
	public int getMaxInterStageRest() {
		return getRuleSetting( RuleTemplate.Settings.maxInterStageRest ).getInt();
	}

	@Override
	public void setMaxInterStageRest( int rest ) {
		getRuleSetting( RuleTemplate.Settings.maxInterStageRest ).set( rest );
	}

	@Override
	public boolean maintainRoundOrder() {
		return getRuleSetting( RuleTemplate.Settings.maintainRoundOrder ).isTrue();
	}

	@Override
	public void setMaintainRoundOrder( boolean maintain ) {
		getRuleSetting( RuleTemplate.Settings.maintainRoundOrder ).set( maintain ? 1 : 0 );
	}

	@Override
	public boolean maintainRoundRank() {
		return getRuleSetting( RuleTemplate.Settings.maintainRoundRank ).isTrue();
	}

	@Override
	public void setMaintainRoundRank( boolean maintain ) {
		getRuleSetting( RuleTemplate.Settings.maintainRoundRank ).set( maintain ? 1 : 0 );
	}

	@Override
	public boolean getUseExtraConference() {
		return getRuleSetting( RuleTemplate.Settings.useExtraConference ).isTrue();
	}

	@Override
	public void setUseExtraConference( boolean extra ) {
		getRuleSetting( RuleTemplate.Settings.useExtraConference ).set( extra ? 1 : 0 );
	}

	@Override
	public boolean getOneDayForTeams() {
		return getRuleSetting( Settings.oneDayForTeams ).isTrue();
	}

	@Override
	public void setOneDayForTeams( boolean o ) {
		getRuleSetting( Settings.oneDayForTeams ).set( o ? 1 : 0 );
	}

	@Override
	public boolean getOneArenaForCategory() {
		return getRuleSetting( Settings.oneArenaForCategory ).isTrue();
	}

	@Override
	public void setOneArenaForCategory( boolean o ) {
		getRuleSetting( Settings.oneArenaForCategory ).set( o ? 1 : 0 );
	}

	@Override
	public boolean getSingleConference() {
		return getRuleSetting( Settings.singleConference ).isTrue();
	}

	@Override
	public void setSingleConference( boolean o ) {
		getRuleSetting( Settings.singleConference ).set( o ? 1 : 0 );
	}

	@Override
	public boolean getFillPlayoffWithBest() {
		return getRuleSetting( Settings.fillPlayoffWithBest ).isTrue();
	}

	@Override
	public void setFillPlayoffWithBest( boolean o ) {
		getRuleSetting( Settings.fillPlayoffWithBest ).set( o ? 1 : 0 );
	}

	@Override
	public int getMatchLimit() {
		return getRuleSetting( Settings.matchLimit ).getInt();
	}

	@Override
	public void setMatchLimit( int matchLimit ) {
		getRuleSetting( Settings.matchLimit ).set( matchLimit );
	}

	@Override
	public List<LocalCategory> getAllLocalCategories() {
		List<LocalCategory> locals = new ArrayList<>();

		// Each row builds the category itself from the leading columns and loads its edition and
		// subcup by the extra id columns.
		DataSet ds = getLocalCategories.runQuery( this );
		while( ds.next() ) {
			Category cat = (Category) EntityFactory.create( ds );
			Edition edition = EntityFactory.get( ds.getInt( "editionId" ), EditionImpl.class );
			SubCup subCup = EntityFactory.get( ds.getInt( "subCupId" ), SubCupImpl.class );

			// One LocalCategory per assignment row, in query result order.
			LocalCategory lc = cat.getLocal( subCup, edition );
			locals.add( lc );
		}

		return locals;
	}

	@Override
	public String getAutoLotSettings() {
		// Read through the rule setting, while setAutoLotSettings writes the column directly with
		// set, so that write has no unchanged check and no clear on an empty string.
		return getRuleSetting( Settings.autoLotSettings ).get();
	}

	@Override
	public void setAutoLotSettings( String autoLotSettings ) {
		set( "cm.ruleTemplates", "autoLotSettings", autoLotSettings );
	}

	@Override
	public int getMaxDayPlayTime() {
		return getRuleSetting( Settings.maxDayPlayTime ).getInt();
	}

	@Override
	public void setMaxDayPlayTime( int maxTime ) {
		getRuleSetting( Settings.maxDayPlayTime ).set( maxTime );
	}

	@Override
	public boolean getWinByPeriods() {
		// True only when winBy is exactly periods.
		return getWinBy() == WinBy.periods;
	}

	@Override
	public Name getName() {
		// The name has a single "field" part, taken from the arena size's name.
		CompositeName name = new CompositeName();
		name.add( "field", getArenaSize().getName() );

		return name;
	}

	@Override
	public boolean hasAdvancedScheduleSettings( LocalCategory category ) {
		// Returns true at the first schedule option that differs from plain defaults; stages come
		// from the category's edition, so match lengths that differ between stages count.
		if( !getMatchLengths().sameForAll( category.getEdition().getStages().size() ) )
			return true;

		if( getParallellGameCount() > 0 )
			return true;

		if( getOneArenaForCategory() )
			return true;

		if( getOneArenaForTeams() )
			return true;

		if( getOneDayForTeams() )
			return true;

		if( getEarliestMatchTime() > 0 )
			return true;

		// Both bounds must hold: 0 and values of a full day or more count as no latest match time.
		if( getLatestMatchTime() > 0 && getLatestMatchTime() < 24 * 3600 * 1000 )
			return true;

		if( !getTimeIntervals().getIntervals().isEmpty() )
			return true;

		if( isPlayoffJitterEnabled() )
			return true;

		if( getNightRest() > 0 )
			return true;

		// Rest values count as advanced when they differ from group rest; for example group 30,
		// playoff 30 and inter-stage 45 return true at the next check.
		if( getPlayoffRest() != getGroupRest() )
			return true;

		if( getInterStageRest() != getGroupRest() )
			return true;

		if( getMaxInterStageRest() > 0 )
			return true;

		return false;
	}

	@Override
	public boolean adjustMaxDayPlayTimeForImplicitRounds() {
		return getRuleSetting( Settings.adjustMaxDayPlayTimeForImplicitRounds ).isTrue();
	}

	@Override
	public boolean adjustMaxRestForImplicitRounds() {
		return getRuleSetting( Settings.adjustMaxRestForImplicitRounds ).isTrue();
	}

	@Override
	public void setAdjustMaxDayPlayTimeForImplicitRounds( boolean autoAdjust ) {
		getRuleSetting( Settings.adjustMaxDayPlayTimeForImplicitRounds ).set( autoAdjust ? 1 : 0 );
	}

	@Override
	public void setAdjustMaxRestForImplicitRounds( boolean autoAdjust ) {
		getRuleSetting( Settings.adjustMaxRestForImplicitRounds ).set( autoAdjust ? 1 : 0 );
	}

	@Override
	public int getExtraGroupRest() {
		return getRuleSetting( Settings.extraGroupRest ).getInt();
	}

	@Override
	public void setExtraGroupRest( int groupRest ) {
		getRuleSetting( Settings.extraGroupRest ).set( groupRest );
	}

	@Override
	public void setYellowCardPenaltyCount(int count) {
		getRuleSetting( Settings.yellowCardPenaltyCount ).set( count );
	}

	@Override
	public int getYellowCardPenaltyCount() {
		// An unset value reads as 2; otherwise the stored integer is returned.
		return getRuleSetting( Settings.yellowCardPenaltyCount ).hasValue() ?
				getRuleSetting( Settings.yellowCardPenaltyCount ).getInt() : 2;
	}
}
