/*
 * Abstract base for one stage of a cup, built from a cm.stages row whose name, cup id and rank are
 * cached in fields. Setters update the field and the cm.stages column together. The rank picks a
 * stage's display label in getName(Edition, SubCup, Category), and SportImpl.getMatchPeriodLength
 * reads it to choose per-stage settings. getDivisions finds the divisions of this stage that a
 * team has matches in and sorts them, so that getDivision can take the first.
 */
package modules.cup.impl;

import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

/**
 * A stage is one part of a Cup.
 *
 * It consists of divisions, and stages are interconnected with transition rules.
 *
 */
@EntityTable("cm.stages")
public abstract class StageImpl
    extends EntityImpl
    implements Stage
    {

    private static final long serialVersionUID = 653327555425157694L;

    public static final Query SQL =
                         new Query(StageImpl.class, 0,
                                   "SELECT * FROM cm.entityView_stages WHERE id = %d");

    private static final Query query_getTeamDivisionInStage =  new Query(StageImpl.class, 2,
    "SELECT DISTINCT div.*, COALESCE(div.rank,1000) AS rank2 FROM cash.matches, cm.view_divisions AS div "
    + "WHERE %d IN (matches.homeId,matches.awayId)"
    + "AND div.id = matches.divisionId "
    + "AND div.stageId = %d ORDER BY COALESCE(div.rank,1000) DESC");

    /**
     * Takes the team twice, for home and away, then the stage, and returns the distinct division
     * ids of that team's matches in this stage.
     */
    private static final Query query_getTeamDivisionInStage_Ids =  new Query(StageImpl.class, 29999,
    "SELECT DISTINCT matches.divisionId "
    + "\tFROM cash.matches "
    + "\tWHERE (%d = matches.homeId OR %d = matches.awayId) AND matches.stageId = %d");


    public static final Query byCup = new Query(StageImpl.class, 3,
    "SELECT * FROM cm.entityView_stages WHERE cupId = %d ORDER BY id");

    private String name;
    private int cupId;
    private int rank;

    public StageImpl(DataSet rs)
        {
        super(rs);

        this.name = rs.getString("name");
        this.cupId = rs.getInt("cupId");
        this.rank = rs.getInt("rank");
        }

    public Cup getCup()
    {
        // The cup is loaded by id on each call rather than held in a field.
        return (Cup)CupImpl.SQL.getEntity(cupId);
    }


    public String getNameString()
        {
        return name;
        }

    public Name getName()
        {
        CompositeName name =
            new CompositeName();

        name.add("name", this.name);
        name.add("id", getId());
        name.add("sponsors", new SponsoredEntityWrapper(this).getNameHolder());
        name.add("type", getType());
        name.add("rank", getRank());

        // Lägg till andra attribut här efterhand som de behövs.

        return name;
        }

    public Name getName(Edition e, SubCup sc, Category c)
        {
        // Three cups, matched by name in any case, relabel later stages when the category's local
        // rule template hides table results; in 'eskilscupen' a rank 3 stage is shown as
        // 'Finalspel'. The local template is fetched only once a cup name matches.
        if (Context.getContext().getCup().getNameString().equalsIgnoreCase("eskilscupen")) {
        if (c.getLocal(sc, e).getRuleTemplate().getHideTableResults()) {
        if (this.getRank() ==2) {
            // A copy of the standard name gets a new 'name' entry, keeping its id, sponsors, type
            // and rank entries.
            CompositeName name =
            new CompositeName(getName());

            name.add("name", "Mellanrunda");

            return name;
            }

        if (this.getRank() ==3) {
            CompositeName name =
            new CompositeName(getName());

            name.add("name", "Finalspel");

            return name;
            }

        }
        }

    if (Context.getContext().getCup().getNameString().equalsIgnoreCase("vintercupen")) {
    if (c.getLocal(sc, e).getRuleTemplate().getHideTableResults()) {
        if (this.getRank() == 2) {
        CompositeName name =
        new CompositeName(getName());

        name.add("name", "Avslutningsgrupper");

        return name;
                    }

        }
        }

    if (Context.getContext().getCup().getNameString().equalsIgnoreCase("gothia")) {
    if (c.getLocal(sc, e).getRuleTemplate().getHideTableResults()) {
        if (this.getRank() == 2) {
        CompositeName name =
        new CompositeName(getName());

        name.add("name", "Stage 2");

        return name;
                    }


        if (this.getRank() == 3) {
        CompositeName name =
        new CompositeName(getName());

        name.add("name", "Stage 3");

        return name;
                    }

        }
        }


        // Any other cup or rank, or a category whose tables are shown, gets the standard name.
        return this.getName();
        }
    public void setName(String name)
        {
        this.name = name;

        set("cm.stages", "name", name);
        }

    public void setRank(int rank)
        {
        this.rank = rank;

        set("cm.stages", "rank", rank);
        }
    public int getRank()
        {
        return rank;
        }

    public Transitions getTransition()
    {
        // A new Transitions object is built on each call.
        return new Transitions(this);
    }

    public Division getDivision(Team team)
        {

        List<Division> divisions = getDivisions(team);

        // Takes the first division after getDivisions' sort, so a playoff is chosen over
        // conferences when the team has both in this stage.
        return Util.first(divisions);
        }

    public List<Division> getDivisions(Team team)
    {
    // The team fills both the home and the away placeholder.
    DataSet ds = query_getTeamDivisionInStage_Ids.runQuery(team,team,this);
    List<Division> divisions = new ArrayList<Division>();
    while(ds.next())
    {
        // Each id is loaded separately through DivisionImpl.byId.
        divisions.add(DivisionImpl.byId(ds.getInt()));
    }

    // When every division is a Conference or a Playoff, the sort puts playoffs before conferences,
    // with conferences by ascending rank: conferences ranked 2 and 1 plus a playoff come out as
    // playoff, rank 1, rank 2.
    Collections.sort(divisions, new Comparator<Division>()
    {
        public int compare(Division d1, Division d2)
        {
            if (d1 instanceof Conference)
            {
                if (d2 instanceof Playoff)
                {
                    return 1;
                }
                return ((Conference)d1).rank() - ((Conference)d2).rank();
        }
            else if (d2 instanceof Playoff){
                return 0;
            }
            else
            {
                return -1;
            }
        }
    });
    return divisions;
    }
    }
