/*
 * Manages the transitions that send teams from one stage to another, and keeps the derived teams
 * in step. Templates point at stage templates of the stages model and carry division size, maximum
 * team rank and transition type. build loads each link that Transitions lists from the edition's
 * initial stage. manifest rewrites a link by removing the original and adding the edited one.
 * After a non-empty manifestation, doHandleManifestationChange either rebuilds or only fills in
 * the teams for every conference rank, then drops pseudo teams without a stage. register follows
 * the stages model: removing a stage hides its transitions and adding it back restores them.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.Transitions;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class StageTransitionsModel extends ObjectTemplateModel<StageTransitionsModel.StageTransitionModelTemplate>
{
    public static class StageTransitionModelTemplate extends ObjectTemplate
    {
        /**
         * Stage templates from the stages model. clearTargets compares them by reference, and the
         * stage listeners compare them with Util.equals.
         */
        public StagesModel.StageModelTemplate from;
        public StagesModel.StageModelTemplate to;
        /**
         * compareTo treats zero as unset and sorts it after every non-zero size; maxTeamRank is
         * handled the same way.
         */
        public int divisionSize;
        public int maxTeamRank;
        public Transitions.StageLink.TransitionType type;
        /**
         * Set only when a stage removal hid this transition. The added listener restores only
         * those, never transitions the user removed.
         */
        private boolean autoRemoved = false;
        private boolean isnew;


        public StageTransitionModelTemplate(Transitions.StageLink link, SuperModel supermodel)
        {
            super();
            // Both ends are looked up as the stage templates the stages model holds, so they can
            // be matched against that model's templates.
            from = supermodel.stagesModel().getStageModel(link.getStage());
            to = supermodel.stagesModel().getStageModel(link.getTargetStage());
            divisionSize = link.getDivisionSize();
            maxTeamRank = link.getMaxTeamRank();
            type = link.getTransitionType();
            this.isnew = false;
        }

        public StageTransitionModelTemplate()
        {
            this.isnew = true;
        }

        public String toString()
        {
            return "From " + from.name + " to " + to.name + ". DivSize: " + divisionSize + " maxTeamRank:" + maxTeamRank + " type:" + type;
        }

        @Override
        public int compareTo(ObjectTemplate ot)
        {
            // Orders by type, then division size, then max team rank, with zero placed last at
            // each step. For example, sizes 4, 0 and 2 of the same type sort as 2, 4, 0: 2 minus 4
            // is negative, and 0 against any non-zero size gives 1. Other template kinds fall back
            // to the base comparison.
            if (ot instanceof StageTransitionModelTemplate)
            {
                StageTransitionModelTemplate tt = (StageTransitionModelTemplate) ot;

                int value = type.compareTo(tt.type);
                if (value == 0)
                {
                    if (divisionSize == 0 && tt.divisionSize != 0)
                    {
                        value = 1;
                    }
                    else if (divisionSize != 0 && tt.divisionSize == 0)
                    {
                        value = -1;
                    }
                    else
                    {
                        value = divisionSize - tt.divisionSize;
                    }

                    if (value == 0)
                    {
                        if (maxTeamRank == 0 && tt.maxTeamRank != 0)
                        {
                            value = 1;
                        }
                        else if (maxTeamRank != 0 && tt.maxTeamRank == 0)
                        {
                            value = -1;
                        }
                        else
                        {
                            value = maxTeamRank - tt.maxTeamRank;
                        }
                    }
                }
                return value;
            }
            return super.compareTo(ot);
        }
    }

    private Edition edition;
    /**
     * Chooses between a full team rebuild and only adding missing teams after manifestation; false
     * until shouldUpdateTransitions sets it.
     */
    private boolean shouldUpdateTransitions = false;

    public StageTransitionsModel(SuperModel superModel)
    {
        super(superModel, StageTransitionModelTemplate.class);
        this.edition = superModel.getEdition();
    }

    /**
     * Reports whether every current stage can be reached from the first one through current
     * transitions. The stage list is copied, and reached stages are removed from the copy; the
     * result is true only when nothing is left. For example, stages A, B, C with only A to B leave
     * C, giving false. An empty stage list gives false.
     */
    public boolean spansStages(StagesModel model)
    {
        List<StagesModel.StageModelTemplate> stages = new ArrayList<>(model.getCurrent(true));
        if (stages.isEmpty())
            return false;

        StagesModel.StageModelTemplate initialStage = stages.get(0);
        clearTargets(initialStage, stages);
        return stages.isEmpty();
    }

    private void clearTargets(StagesModel.StageModelTemplate stage, List<StagesModel.StageModelTemplate> stages)
    {
        // Removing the stage before recursing marks it visited. A cycle such as A to B to A
        // therefore ends, because A is no longer in the list when B's transitions are checked.
        stages.remove(stage);
        for (StageTransitionModelTemplate transitions : getCurrent(true))
        {
            // Stops early once every stage has been reached.
            if (stages.isEmpty())
                return;

            if (transitions.from == stage && stages.contains(transitions.to))
            {
                clearTargets(transitions.to, stages);
            }
        }
    }

    @Override
    public void build(SuperModel supermodel)
    {
        // Each link that Transitions lists from the edition's initial stage becomes one template.
        for (Transitions.StageLink link : new Transitions(edition.getInitialStage()).getAllLinks())
            this.add(new StageTransitionModelTemplate(link, supermodel));
    }

    @Override
    public void register(SuperModel supermodel)
    {
        // Subscribes to the stages model. The listeners change the removed flags on the current
        // templates in place instead of adding or removing templates.
        supermodel.register(this, supermodel.stagesModel(), new ModelChangeAdapter<StagesModel.StageModelTemplate>()
        {
            @Override
            @SuperModel.ForceBuild
            public void removed(StagesModel.StageModelTemplate template)
            {
                List<StageTransitionModelTemplate> transitions = StageTransitionsModel.this.current;
                for (StageTransitionModelTemplate transition : transitions)
                {
                    // Every visible transition that touches the removed stage at either end is
                    // hidden and marked autoRemoved.
                    if (!transition.removed && (Util.equals(template, transition.from) || Util.equals(template, transition.to)))
                    {
                        transition.autoRemoved = true;
                        transition.removed = true;
                    }
                }
            }

            @Override
            @SuperModel.ForceBuild
            public void added(StagesModel.StageModelTemplate template)
            {
                List<StageTransitionModelTemplate> transitions = StageTransitionsModel.this.current;
                for (StageTransitionModelTemplate transition : transitions)
                {
                    // A hidden transition comes back only if a stage removal hid it and the stage
                    // at its other end is still in the stages model. If both ends were removed, it
                    // stays hidden until the second stage is added again, and then this check or
                    // the one below restores it.
                    if (Util.equals(template, transition.from) && supermodel.stagesModel().contains(transition.to) && transition.autoRemoved)
                    {
                        transition.autoRemoved = false;
                        transition.removed = false;
                    }
                    if (Util.equals(template, transition.to) && supermodel.stagesModel().contains(transition.from) && transition.autoRemoved)
                    {
                        transition.autoRemoved = false;
                        transition.removed = false;
                    }
                }
            }
        });
    }

    @Override
    protected void manifest(StageTransitionModelTemplate template, StageTransitionModelTemplate original, ObjectProgressListener pl)
    {
        // The link is edited through a Transitions object built on the template's from stage.
        Transitions transitions = new Transitions(template.from.stage);

        // A removed template deletes the link as it was loaded, using the original's target, sizes
        // and type, because the edited values may differ.
        if (template.removed)
            transitions.removeLink(original.to.stage.getId(), original.divisionSize, original.maxTeamRank, original.type.name());
        else
        {
            if (original == null)
                transitions.addLink(template.to.stage.getId(), template.divisionSize, template.maxTeamRank, template.type.name());
            else
            {
                // An edit is applied as removing the old link and adding the new one. Links are
                // addressed by target stage id, division size, max team rank and type name.
                transitions.removeLink(original.to.stage.getId(), original.divisionSize, original.maxTeamRank, original.type.name());
                transitions.addLink(template.to.stage.getId(), template.divisionSize, template.maxTeamRank, template.type.name());
            }
        }
    }

    /**
     * Must be set before manifestation for doHandleManifestationChange to choose the full rebuild.
     */
    public void shouldUpdateTransitions(boolean state)
    {
        shouldUpdateTransitions = state;
    }

    public void doHandleManifestationChange(ProgressListener pl, Set<StageTransitionModelTemplate> manifestedTemplates)
    {
        // Runs only when at least one transition was manifested. Stage-less pseudo teams are
        // removed after either team pass.
        if (manifestedTemplates.size() > 0)
        {
            if (shouldUpdateTransitions)
            {
                forceTeamUpdate(pl);
            }
            else
            {
                addTeamsThatDoNotExist(pl);
            }
            removePseudoTeamsThatHaveNoStage();
        }
    }

    private void removePseudoTeamsThatHaveNoStage()
    {
        // Covers both pseudo team kinds across the whole edition, after the per-rank pass has
        // created or removed teams.
        PseudoTeamImpl.removePseudoTeamsWithoutStage(edition);
        PseudoStageTeamImpl.removePseudoTeamsWithoutStage(edition);
    }

    /**
     * Walks each conference of the initial stage and each rank, and makes the teams at that rank
     * match the rank's transition target. With no target, every team kind at the rank is removed.
     * A link target keeps or makes a link team; a rank listed in the rule template's stage team
     * ranks keeps or makes a pseudo stage team; any other rank keeps or makes a pseudo team. The
     * chosen team is pointed at the target stage and the other kinds are removed.
     */
    private void forceTeamUpdate(ProgressListener pl)
    {
        Stage initialStage = edition.getInitialStage();
        // Only conference and league initial stages are handled; other types leave teams
        // untouched.
        if (initialStage.getType() == Stage.StageType.conference || initialStage.getType() == Stage.StageType.league)
        {
            List<Conference> conferences = ConferenceImpl.getEditionStageDivisions.getEntities(Conference.class, edition, initialStage);

            Transitions transitions = new Transitions(initialStage);

            // With no conferences, the progress listener is never begun or ended.
            if (!conferences.isEmpty())
            {
                pl.begin("Uppdaterar övergångar", "", conferences.size());
                for (Conference c : conferences)
                {
                    LocalCategory lCat = c.getLocalCategory();
                    RuleTemplate rt = lCat.getRuleTemplate();
                    // Ranks that should become stage teams for this category's stage; a null
                    // lookup becomes an empty list, so contains reports false.
                    List<Integer> stageTeamRanks = (List) rt.getStageTeamRanks().getForStage(lCat.getStage().getRank());
                    if (stageTeamRanks == null) stageTeamRanks = new ArrayList<>();

                    // Ranks are 1-based up to the conference size, so a conference of 4 checks
                    // ranks 1 to 4.
                    for (int i = 1; i <= c.size(); i++)
                    {
                        Transitions.StageLink target = transitions.getTarget(c, i);

                        PseudoTeam pseudoTeam = PseudoTeamImpl.byConferenceAndRank(c, i);
                        PseudoStageTeam stageTeam = null;
                        if (lCat.getStage() instanceof ConferenceStage)
                        {
                            List<PseudoStageTeam> stageTeams = PseudoStageTeamImpl.byRank((ConferenceStage) lCat.getStage(), i,
                                            lCat.getEdition(), lCat.getSubCup(), lCat.getCategory());
                            // When several stage teams share the rank, the last one in the list is
                            // used.
                            if (!stageTeams.isEmpty())
                                stageTeam = stageTeams.get(stageTeams.size() - 1);
                        }

                        // Each of the three team kinds is looked up separately, because the
                        // branches below keep one kind and remove the others.
                        LinkTeam linkTeam = LinkTeamImpl.byConferenceAndRank(c, i);

                        // remove teams
                        if (target == null)
                        {
                            if (pseudoTeam != null)
                                pseudoTeam.remove();
                            if (linkTeam != null)
                                linkTeam.remove();
                            if (stageTeam != null)
                                stageTeam.remove();
                        }
                        else
                        {
                            // link
                            if (target.getTransitionType() == Transitions.StageLink.TransitionType.link)
                            {
                                if (linkTeam == null)
                                    linkTeam = EntityFactory.construct(LinkTeamImpl.class, c, i, lCat, lCat.getEdition(), lCat.getSubCup());
                                linkTeam.setStage(target.getTargetStage());

                                if (pseudoTeam != null)
                                    pseudoTeam.remove();
                                if (stageTeam != null)
                                    stageTeam.remove();
                            }
                            // du skall bli ett stageteam och en stage ranking finns
                            else if (stageTeamRanks.contains(i))
                            {
                                if (stageTeam == null)
                                    stageTeam = EntityFactory.construct(PseudoStageTeamImpl.class, lCat.getStage(), i, c.rank(), lCat, lCat.getEdition(), lCat.getSubCup());
                                stageTeam.setStage(target.getTargetStage());

                                if (pseudoTeam != null)
                                    pseudoTeam.remove();
                            }
                            else
                            {
                                if (pseudoTeam == null)
                                    pseudoTeam = EntityFactory.construct(PseudoTeamImpl.class, c, i, lCat, lCat.getEdition(), lCat.getSubCup());
                                pseudoTeam.setStage(target.getTargetStage());

                                if (stageTeam != null)
                                    stageTeam.remove();
                            }

                            // The non-link branches leave an existing link team in place, so it is
                            // removed here; the link branch keeps it.
                            if (linkTeam != null && target.getTransitionType() != Transitions.StageLink.TransitionType.link)
                                linkTeam.remove();
                        }
                    }
                    // Progress counts one unit per conference, matching the conferences.size()
                    // total given to begin.
                    pl.work(1);
                }
                pl.end(null);
            }
        }
    }

    /**
     * Makes the same walk as forceTeamUpdate but never removes or retargets a team. A rank gets a
     * new team only when it has a target and none of its pseudo, link or stage teams exists. The
     * kind is chosen in the same order: a link target first, then a stage team rank, then a pseudo
     * team.
     */
    private void addTeamsThatDoNotExist(ProgressListener pl)
    {
        Stage initialStage = edition.getInitialStage();
        if (initialStage.getType() == Stage.StageType.conference || initialStage.getType() == Stage.StageType.league)
        {
            List<Conference> conferences = ConferenceImpl.getEditionStageDivisions.getEntities(Conference.class, edition, initialStage);

            Transitions transitions = new Transitions(initialStage);

            if (!conferences.isEmpty())
            {
                pl.begin("Uppdaterar övergångar", "", conferences.size());
                for (Conference c : conferences)
                {
                    LocalCategory lCat = c.getLocalCategory();
                    RuleTemplate rt = lCat.getRuleTemplate();
                    List<Integer> stageTeamRanks = (List) rt.getStageTeamRanks().getForStage(lCat.getStage().getRank());
                    if (stageTeamRanks == null) stageTeamRanks = new ArrayList<>();

                    for (int i = 1; i <= c.size(); i++)
                    {
                        Transitions.StageLink target = transitions.getTarget(c, i);

                        PseudoTeam pseudoTeam = PseudoTeamImpl.byConferenceAndRank(c, i);
                        PseudoStageTeam stageTeam = null;
                        if (lCat.getStage() instanceof ConferenceStage)
                        {
                            List<PseudoStageTeam> stageTeams = PseudoStageTeamImpl.byRank((ConferenceStage) lCat.getStage(), i,
                                            lCat.getEdition(), lCat.getSubCup(), lCat.getCategory());
                            if (!stageTeams.isEmpty())
                                stageTeam = stageTeams.get(stageTeams.size() - 1);
                        }

                        LinkTeam linkTeam = LinkTeamImpl.byConferenceAndRank(c, i);

                        // Util.coalesce returning null means all three lookups found no team at
                        // this rank.
                        if (target != null && Util.coalesce(new BaseTeam[] { pseudoTeam, linkTeam, stageTeam }) == null)
                        {
                            if (target.getTransitionType() == Transitions.StageLink.TransitionType.link)
                            {
                                linkTeam = EntityFactory.construct(LinkTeamImpl.class, c, i, lCat, lCat.getEdition(), lCat.getSubCup());
                                linkTeam.setStage(target.getTargetStage());
                            }
                            else if (stageTeamRanks.contains(i))
                            {
                                stageTeam = EntityFactory.construct(PseudoStageTeamImpl.class, lCat.getStage(), i, c.rank(), lCat, lCat.getEdition(), lCat.getSubCup());
                                stageTeam.setStage(target.getTargetStage());
                            }
                            else
                            {
                                pseudoTeam = EntityFactory.construct(PseudoTeamImpl.class, c, i, lCat, lCat.getEdition(), lCat.getSubCup());
                                pseudoTeam.setStage(target.getTargetStage());
                            }
                        }
                    }
                    pl.work(1);
                }
                pl.end(null);
            }
        }
    }
}
