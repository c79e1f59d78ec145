/*
 * Changes the number of team places in one conference from oldSize to newSize; when the two are
 * equal, nothing is done. Growing adds a team slot per new place and, when updateTransitions is
 * set, a placeholder team in the next stage for that finishing position. Shrinking removes slots
 * one by one and then deletes, through SQL, surplus slot rows, link teams, stage teams and pseudo
 * teams. All of this runs in setSize(), called from run().
 */
package modules.cup.util;

import common.cache.Taint;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.TeamSlotImpl;
import modules.cup.impl.Transitions;

@LocalWhenDeveloping
public class SetConferenceSizeTask extends Task
{
    private static final long serialVersionUID = -918351667374178l;
    
    @Taint
    private static Query removeTeamSlots  = new Query(SetConferenceSizeTask.class, 1, "DELETE FROM cm.rel_conferenceTeams WHERE conferenceId=%d AND conferenceRank >= %d");

    @Taint
    private static Query removePseudoTeams = new Query(SetConferenceSizeTask.class, 2, "DELETE FROM public.entities WHERE public.entities.id IN (SELECT id FROM cm.pseudoTeams  WHERE pseudoDivisionId=%d AND pseudoPlace > %d )");

    @Taint
    private static Query removeLinkTeams = new Query(SetConferenceSizeTask.class, 3, "DELETE FROM public.entities WHERE public.entities.id IN (SELECT id FROM cm.linkTeams  WHERE linkDivisionId=%d AND linkPosition > %d )");
    
    @Taint
    private static Query removeRounds = new Query(SetConferenceSizeTask.class, 4, "DELETE FROM public.entities WHERE public.entities.id IN (SELECT id FROM cm.rounds WHERE divisionId = %d)");
    
    /**
     * Deletes at most one entity per call: the pseudo stage team with the highest resultRank for
     * the given stage, rank and category.
     */
    @Taint
    private static Query removeStageTeams = new Query(SetConferenceSizeTask.class, 5, "DELETE FROM public.entities WHERE public.entities.id = (SELECT id FROM cm.entityview_pseudoStageTeams  WHERE conferenceStageId=%d AND conferenceRank = %d AND categoryId = %d ORDER BY resultRank DESC LIMIT 1 )");
    
    /**
     * Calls the stored function remove_teamSlot for a conference and a rank; it is run once per
     * removed place.
     */
    @Taint
    private static Query removeTeamSlot = new Query(SetConferenceSizeTask.class, 6, "SELECT cm.remove_teamSlot(0,%d,%d)");
    
    private Conference conf;
    private int newSize;
    private int oldSize;
    private boolean updateTransitions;
    
    public SetConferenceSizeTask(Conference conf,int newSize,int oldSize,boolean updateTransitions)
    {
        this.conf = conf;
        this.newSize = newSize;
        this.oldSize = oldSize;
        this.updateTransitions = updateTransitions;
    }
    
    /**
     * Defaults updateTransitions to true, so next-stage placeholders are created when the
     * conference grows.
     */
    public SetConferenceSizeTask(Conference conf,int newSize,int oldSize)
    {
        this(conf,newSize,oldSize,true);
    }
    
    @Override
    public String toString()
    {
        return String.format(
            "SetConferenceSizeTask(conference: %d, size: %d -> %d)",
            conf.getId(), oldSize, newSize
        );
    }
    
    @Override
    public TaskResult run(TaskListener pl) throws Exception
    {
        setSize();
        return null;
    }
    
    private void setSize() {
        // apply on structures
        if (newSize != oldSize) {
            LocalCategory lCat = conf.getLocalCategory();

            RuleTemplate rt = lCat.getRuleTemplate();
            // Holds the positions the rule template lists for this stage's rank, used below to
            // choose a PseudoStageTeam. A null result becomes an empty list so the contains check
            // still works.
            List<Integer> stageTeamRanks = (List)rt.getStageTeamRanks().getForStage(conf.getStage().getRank());
            
            if (stageTeamRanks == null) 
                stageTeamRanks = new ArrayList<Integer>();
            
            // check if we should remove stages/teams or create new ones
            if (newSize > oldSize) {
                // Slots are created at indexes oldSize to newSize-1, while transitions use
                // one-based positions i+1. For example, growing from 4 to 6 makes slots 4 and 5
                // for positions 5 and 6.
                for (int i = oldSize; i < newSize; i++) {

                    new TeamSlotImpl(conf.getId(), i);

                    if ( updateTransitions ) {
                        // fill in the next stage
                        Transitions.StageLink targetStage = new Transitions(conf.getStage()).getTarget(conf, i+1);
    
                        if (targetStage != null) {
                            // A link transition gets a LinkTeam. Otherwise a position in
                            // stageTeamRanks gets a PseudoStageTeam, and any other position gets a
                            // PseudoTeam for this conference. Each one is attached to the target
                            // stage.
                            if (targetStage.getTransitionType() == Transitions.StageLink.TransitionType.link) {
                                LinkTeam lTeam = EntityFactory.construct(LinkTeamImpl.class, conf, i+1, lCat, lCat.getEdition(), lCat.getSubCup());
                                lTeam.setStage(targetStage.getTargetStage());
                            } else if (stageTeamRanks.contains(i+1)) {
                                List<PseudoStageTeam> pteams = PseudoStageTeamImpl.byRank((ConferenceStage)lCat.getStage(), i+1, lCat.getEdition(), lCat.getSubCup(), lCat);
                                // The new stage team takes the next rank after the ones already at
                                // this position; for example, two existing teams give rank 3.
                                int nextRank = pteams.size() + 1;
                                PseudoStageTeam pst = EntityFactory.construct(PseudoStageTeamImpl.class, lCat.getStage(), i+1, nextRank, lCat.getCategory(), lCat.getEdition(), lCat.getSubCup());
                                pst.setStage(targetStage.getTargetStage());
                            } else {
                                PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, conf, i+1, lCat, lCat.getEdition(), lCat.getSubCup());
                                pteam.setStage(targetStage.getTargetStage());
                            }
                        }
                    }
                }
            } else {
                // Runs once per removed place. Each pass re-reads the slots and removes the first
                // slot without a team, or the last slot if all are filled, so empty places go
                // before occupied ones.
                for (int i = newSize; i < oldSize; i++) {

                    List<TeamSlot> slots = conf.getSlots();
                    for ( TeamSlot slot : slots )
                        if ( slot.getTeam() == null || slot == slots.get(slots.size()-1) ) {
                            removeTeamSlot.runQuery(conf, slot.getConferenceRank());
                            break;
                        }
                }
                // After that, bulk deletes clear any remaining slot rows with rank newSize or
                // higher, and link teams beyond position newSize.
                removeTeamSlots.executeQuery(conf, newSize);
                removeLinkTeams.executeQuery(conf, newSize);
                // Walks the removed positions from the top. For example, shrinking from 6 to 4
                // runs for 6 and then 5, each time deleting one stage team at that rank and the
                // pseudo teams placed above i-1, that is at i or higher.
                for (int i = oldSize; i > newSize; i--) {
                    removeStageTeams.executeQuery(lCat.getStage(), i, lCat);
                    removePseudoTeams.executeQuery(conf, i-1);
                }
            }
        }
    }
}
