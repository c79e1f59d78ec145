/*
 * Creates a sub-cup for a cup and sport and ties it to an edition. build() constructs the sub-cup,
 * relates it to the edition through a stored database function, sets up its referee base cost and
 * gets or creates its tournament. Every step after construction takes the edition set through
 * edition(), so that call comes before build().
 */
package modules.cup.util;

import common.cache.Taint;

import db.Query;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TournamentImpl;
import modules.referee.impl.RefereeCostImpl;

public class SubCupBuilder
{
    @Taint
    private final static Query smallbind = new Query(SubCupBuilder.class,1,"SELECT cm.relate_editionsubcup(0,%d,%d)\n");

    private Sport sport;
    private Cup cup;
    private Edition edition;
    
    public SubCupBuilder(Cup cup,Sport sport)
    {
        this.sport = sport;
        this.cup = cup;
    }
    
    public SubCupBuilder edition(Edition edition)
    {
        this.edition = edition;
        return this;
    }
    
    public SubCup build()
    {
        SubCup sc = EntityFactory.construct(SubCupImpl.class,cup,sport);
        
        // Runs right after construction, before the referee cost and the tournament are set up for
        // the edition and sub-cup pair.
        smallbind.runQuery(edition,sc);
        RefereeCostImpl.getBaseCost(edition, sc);
        TournamentImpl.getOrMake(edition, sc);
        
        return sc;
    }
}
