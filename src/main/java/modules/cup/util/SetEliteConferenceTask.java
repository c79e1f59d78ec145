/*
 * Stores the elite flag on a conference, then brings its pseudo teams in line with the transitions
 * out of its stage. For each place, a pseudo team is moved to that place's target stage, created
 * there if missing, or removed when the place has no target. Progress is printed to standard
 * output.
 */
package modules.cup.util;

import common.cache.Taint;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoTeam;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.Transitions;

public class SetEliteConferenceTask extends Task
{
    /**
     * Finds the pseudo team standing for one place of a conference; only the first returned row is
     * used.
     */
    private static Query getPseudoTeamId = new Query(SetEliteConferenceTask .class, 1,
          "SELECT id FROM cm.pseudoTeams \n" +
          "   WHERE pseudoDivisionId = %d AND pseudoPlace=%d");
          
    @Taint
    private static Query movePseudoTeam = new Query(SetEliteConferenceTask .class, 2,
          "UPDATE cm.baseTeams SET stageId=%d WHERE id=%d");
    
    private Conference conf;
    private boolean elite;

    public SetEliteConferenceTask (Conference conf,boolean elite)
    {
        this.conf = conf;
        this.elite = elite;
    }
    
    @Override
    public TaskResult run(TaskListener pl) throws Exception
    {
        // The setting is written first, and only then are the target stages computed in
        // movePseudoTeams.
        conf.getSetting("eliteDivision").set( elite );
        movePseudoTeams( conf );
        return null;
    }
    
    private void movePseudoTeams(Conference conference)
    {
        LocalCategory lCat = conference.getLocalCategory();
        
        // Places are one-based (i+1), from 1 to conference.size(), and each place gets a freshly
        // built Transitions.
        for (int i=0;i<conference.size();i++) {
            Transitions.StageLink targetStage = new Transitions(conference.getStage()).getTarget(conference, i+1);
            System.out.println("targetStage: " + targetStage);
            DataSet ds = getPseudoTeamId.runQuery(conference, i+1);
            
            System.out.println("Letar pseudolag för " + conference.getId() + " : " + (i+1));
            System.out.println("ds.getSize() = " + ds.getSize());
            
            if ( targetStage != null ) {
                int targetStageId = targetStage.getTargetStage().getId();
                
                // An existing pseudo team keeps its row and has its stageId updated. Otherwise a
                // new one is constructed for the place and attached to the target stage.
                if ( ds.next() ) {
                    int teamId = ds.getInt();
                    System.out.println("flyttar");
                    movePseudoTeam.executeQuery( targetStageId, teamId );
                }
                else {
                    
                    System.out.println("skapar");
                    // create
                    PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, conference, i+1, lCat, lCat.getEdition(), lCat.getSubCup());
                    pteam.setStage(targetStage.getTargetStage());
                }
            }
            else {
                // Without a target, any pseudo team at this place is removed as an entity; if no
                // row exists, nothing happens.
                if ( ds.next() ) {
                    int teamId = ds.getInt();
                    System.out.println("tar bort " + teamId);
                    EntityImpl.removeEntity( teamId ); 
                }
            }
        }
        
    }

}
