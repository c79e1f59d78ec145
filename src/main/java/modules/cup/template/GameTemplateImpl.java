/*
 * Stores a game template as one row of cm.gameTemplates and exposes it as an entity. The static
 * queries list templates for the current context's cup, user or cup organizer, or list every row.
 * The DataSet constructor copies the row's columns into fields. The JSON content is parsed into an
 * ExternalGameTemplate only when first requested, and that parse is cached. setTemplate writes the
 * JSON together with the counts derived from it, and getName builds a CompositeName for display
 * that includes a group-size summary.
 */
package modules.cup.template;

import com.google.common.base.Function;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

@EntityTable("cm.gameTemplates")
@Cached( Taints.general )
@Taint( Taints.general )
public class GameTemplateImpl extends EntityImpl implements GameTemplate {
	private static final long serialVersionUID = -1837084993624015080L;

    private static final Query byCup = new Query( GameTemplateImpl.class, 0,
        "SELECT * FROM cm.gameTemplates WHERE cupId = %d" );

    private static final Query byUser = new Query( GameTemplateImpl.class, 1,
        "SELECT * FROM cm.gameTemplates WHERE userId = %d" );

    /**
     * Joins with cm.cups, so the organizer query returns templates from every cup whose
     * organizerId matches, not just the current cup.
     */
    private static final Query byOrganizer = new Query( GameTemplateImpl.class, 2,
        "SELECT gameTemplates.* " +
        "FROM cm.gameTemplates, cm.cups WHERE cups.organizerId = %d AND cups.id = gameTemplates.cupId" );

    private static final Query all = new Query( GameTemplateImpl.class, 3,
        "SELECT * FROM cm.gameTemplates" );

    /** Static collection of all game templates in the game database */
    public static List< GameTemplate > getAll () {
        return all.getEntities( GameTemplate.class );
    }

	/** Returns the game templates set for this cup */
	public static List< GameTemplate > byCup () {
		// Requires a cup in the current Context; the cup entity is the argument that fills the %d
		// in the query.
		return byCup.getEntities( GameTemplate.class, Context.getContext().getCup() );
	}

    /** Returns the game templates set for this organizer */
    public static List< GameTemplate > byOrganizer () {
        // Goes through the context cup's organizer, so the result covers all of that organizer's
        // cups.
        return byOrganizer.getEntities( GameTemplate.class,
            Context.getContext().getCup().getOrganizer() );
    }

    /**
     * Filters by the user held in the current Context rather than by the cup.
     */
    public static List< GameTemplate > byUser () {
        return byUser.getEntities( GameTemplate.class,
            Context.getContext().getUser() );
    }

	public static GameTemplate construct () {
		// The new template is bound to both the context cup and the context user; they end up in
		// the cupId and userId columns that getCup and getCuser read back.
		return EntityFactory.construct( GameTemplateImpl.class,
            Context.getContext().getCup(), Context.getContext().getUser() );
	}

	private int userId;
	private int cupId;
	private String name;
	private String description;
    private String content;
    /**
     * Parsed form of content; it stays null until getTemplate is first called and is then reused.
     */
    private ExternalGameTemplate template;
    /**
     * These counts are kept as columns so listings and getName can show them without parsing the
     * JSON content.
     */
    private int teamCount, matchCount;
    private boolean hasResults;

	/**
	 * Standard DataSet constructor
	 * @param rs The DataSet holding data for this object
	 */
	public GameTemplateImpl ( DataSet rs ) {
		super( rs );
		cupId = rs.getInt( "cupId" );
		userId = rs.getInt( "userId" );
		name = rs.getString( "name" );
		description = rs.getString( "description" );
        content = rs.getString( "content" );
        teamCount = rs.getInt( "teamCount" );
        matchCount = rs.getInt( "matchCount" );
        hasResults = rs.isTrue( "hasResults" );
	}

    public Cup getCup () { return EntityFactory.get( cupId, CupImpl.class ); }
    public User getCuser () { return EntityFactory.get( userId, UserImpl.class ); }
	public String getNameString () { return name; }
	public void setName ( String name ) { easySet( "name", name ); }
	public String getDescription () { return description; }
    public void setDescription ( String description ) { easySet( "description", description ); }
    public int getTeamCount () { return teamCount; }
    public int getMatchCount () { return matchCount; }

    /**
     * Parses content at most once per instance; later calls return the cached object.
     */
    public ExternalGameTemplate getTemplate () {
        if ( template == null ) template = ExternalGameTemplate.fromJson( content );
        return template;
    }

    /**
     * All four columns are written from the same template object, so teamCount, matchCount and
     * hasResults stay derived from the stored JSON.
     */
    public void setTemplate ( ExternalGameTemplate template ) {
        easySet( "content", template.toJSON() );
        easySet( "teamCount", template.getTeamCount() );
        easySet( "matchCount", template.getMatchCount() );
        easySet( "hasResults", template.hasResults() );
    }

	public Name getName () {
        CompositeName name = new CompositeName();
        name.add( "name", this.name );
        name.add( "description", description );
        name.add( "teamCount", teamCount );
        name.add( "matchCount", matchCount );
        // The results key is present only when hasResults is true; when it is false the key is
        // absent rather than set to false.
        if ( hasResults ) name.add( "results", "true" );
        // Computed inside a NameValueHolder, so the JSON is parsed only if groupSizes is actually
        // read. It reads stages.get(0), which means the template needs at least one stage when
        // this value is requested.
        name.add( "groupSizes", new NameValueHolder() {
            public String get () {
                ExternalGameTemplate t = getTemplate();
                // Group sizes are taken from the first template stage
                ExternalGameTemplate.ExternalGameTemplateStage stage = t.stages.get( 0 );
                // Map each conference to a size
                return Util.join( Util.count(stage.conferences, new Function<ExternalGameTemplate.ExternalGameTemplateConference, Integer>() {
                    // Each conference contributes its team count; the results are joined with " +
                    // " between them.
                    public Integer apply ( ExternalGameTemplate.ExternalGameTemplateConference conference ) {
                        return conference.teams.size();
                    }
                }), "", " + ", " + " );
            }
		});
        // The user and cup are passed as id-plus-class holders rather than loaded entities.
        name.add( "user", NameHolder.entity( userId, UserImpl.class ) );
        name.add( "cup", NameHolder.entity( cupId, CupImpl.class ) );
		return name;
	}

    @Override
    public boolean hasResults () {
        return hasResults;
    }
}
