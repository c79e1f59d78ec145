/*
 * Stores and reads directed links from one stage to the stages its divisions move on to, using SQL
 * on the stage transition table. getLinks sorts the direct links so that getTarget can return the
 * first one whose accept test passes for a division and rank. getAllLinks and getAllTargets follow
 * links recursively through target stages. Building a StageLink from values inserts a row, while
 * building one from a DataSet only reads, so addLink and the two remove paths are the writing
 * entry points.
 */
package modules.cup.impl;

import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Stage;

/**
 * Hanterar övergångar mellan stadier.
 *
 */
public class Transitions {


    /**
     * Direct outgoing link rows of the given stage; the join keeps only links whose target stage
     * row exists.
     */
    private static final Query query01 = new Query(Transitions.class, 1, "SELECT cm.rel_stageTransitions.* FROM cm.stages, cm.rel_stageTransitions WHERE cm.stages.id = cm.rel_stageTransitions.targetStageId AND cm.rel_stageTransitions.stageId=%d" + " ORDER BY rank");

    /**
     * Distinct target stage entities, ordered by the target stages' rank rather than by link rank.
     */
    private static final Query query02 = new Query(Transitions.class, 2, "SELECT DISTINCT cm.stages.*, public.entities.* \n" +
            "\tFROM public.entities, cm.stages, cm.rel_stageTransitions \n" +
            "\tWHERE public.entities.id = cm.stages.id \n" +
            "\t\tAND cm.stages.id = cm.rel_stageTransitions.targetStageId\n" +
            "\t\t AND cm.rel_stageTransitions.stageId=%d\n" +
            "\tORDER BY stages.rank");

    @Taint
    private static final Query query03 = new Query(Transitions.class, 3, "SELECT cm.insert_stageTransitions(0,%d,%d,%d,%d,'%s')");

    @Taint
    private static final Query query04 = new Query(Transitions.class, 4, "SELECT cm.delete_stageTransitions(0,%d,%d,%d,%d,'%s');\n");

    /**
     * Stadiet det gäller.
     */
    private Stage stage;

    public static class StageLink implements Comparable<StageLink> {

        private int stageId;
        private int targetStageId;
        private int divisionSize;
        /**
         * Highest rank a team may hold to take this link; zero means no limit.
         */
        private int maxTeamRank;
        private String transitionType;

        /**
         * Declaration order matters: compareTo sorts by ordinal, so elite links come before
         * ordinary, link and manual ones.
         */
        public enum TransitionType {
            elite, ordinary, link, manual
        }

        public StageLink(DataSet ds) {
            this.stageId = ds.getInt("stageId");
            this.targetStageId = ds.getInt("targetStageId");
            this.divisionSize = ds.getInt("divisionSize");
            this.maxTeamRank = ds.getInt("maxTeamRank");
            this.transitionType = ds.getString("transitionType");
        }

        /**
         * Persists the link as a side effect. valueOf checks the type string while the arguments
         * are built, so an unknown type throws IllegalArgumentException before the insert runs.
         */
        public StageLink(int stageId, int targetStageId, int divisionSize, int maxTeamRank, String transitionType) {
            this.stageId = stageId;
            this.targetStageId = targetStageId;
            this.divisionSize = divisionSize;
            this.maxTeamRank = maxTeamRank;
            this.transitionType = transitionType;

            query03.runQuery(stageId, targetStageId, divisionSize, maxTeamRank, TransitionType.valueOf(transitionType).name());

        }

        public int getDivisionSize() {
            return divisionSize;
        }

        public int getMaxTeamRank() {
            return maxTeamRank;
        }

        public Stage getStage() {
            return (Stage) StageImpl.SQL.getEntity(stageId);
        }

        public Stage getTargetStage() {
            return (Stage) StageImpl.SQL.getEntity(targetStageId);
        }

        public TransitionType getTransitionType() {
            return TransitionType.valueOf(transitionType);
        }

        public void remove() {
            query04.runQuery(stageId, targetStageId, divisionSize, maxTeamRank, TransitionType.valueOf(transitionType).name());
        }

        /**
         * For a conference stage, the conference size must equal divisionSize and rank must be at
         * most maxTeamRank, each check skipped when its limit is zero. Elite links also need the
         * eliteDivision setting, and link or manual types never pass. For example, a rank-3 team
         * passes a limit of 4 but fails a limit of 2. League stages accept every link; other stage
         * types accept none.
         */
        public boolean accept(Division division, int rank) {
            if (division.getStage().getType() == Stage.StageType.conference) {
                return (((Conference) division).size() == divisionSize || divisionSize == 0) && (maxTeamRank >= rank || maxTeamRank == 0) && ((transitionType.equals(TransitionType.elite.name()) && division.getSetting("eliteDivision").isTrue()) || transitionType.equals(TransitionType.ordinary.name()));
            } else if (division.getStage().getType() == Stage.StageType.league) {
                return true;
            }
            return false;
        }

        /**
         * Orders by type, then maxTeamRank, then divisionSize, with zero placed after every
         * non-zero value. Limits 2, 0 and 5 sort as 2, 5, 0, so getTarget tries the narrowest
         * links first.
         */
        public int compareTo(StageLink link) {
            int value = getTransitionType().compareTo(link.getTransitionType());
            if (value == 0) {
                if (maxTeamRank == 0 && link.maxTeamRank != 0)
                    value = 1;
                else if (maxTeamRank != 0 && link.maxTeamRank == 0)
                    value = -1;
                else
                    value = maxTeamRank - link.maxTeamRank;
                if (value == 0) {
                    if (divisionSize == 0 && link.divisionSize != 0)
                        value = 1;
                    else if (divisionSize != 0 && link.divisionSize == 0)
                        value = -1;
                    else
                        value = divisionSize - link.divisionSize;
                }
            }
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StageLink) {
                StageLink l = (StageLink) o;
                return getDivisionSize() == l.getDivisionSize() && getMaxTeamRank() == l.getMaxTeamRank() && getStage().equals(l.getStage()) && getTargetStage().equals(l.getTargetStage()) && getTransitionType().equals(l.getTransitionType());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses only fields that equals also compares, so equal links always share a hash.
            return (divisionSize * 31 + maxTeamRank) * 31 + getTransitionType().ordinal();
        }
    }

    public Transitions(Stage stage) {
        this.stage = stage;
    }

    public void addLink(int targetStageId, int divisionSize, int maxTeamRank, String transitionType) {
        new StageLink(stage.getId(), targetStageId, divisionSize, maxTeamRank, transitionType);
    }

    public void removeLink(int targetId, int divisionSize, int maxTeamRank, String type) {
        query04.runQuery(stage.getId(), targetId, divisionSize, maxTeamRank, StageLink.TransitionType.valueOf(type).name());
    }

    public List<StageLink> getLinks() {
        if (stage == null)
            return new ArrayList<StageLink>();
        DataSet ds = query01.runQuery(stage);
        List<StageLink> links = new ArrayList<StageLink>();
        while (ds.next()) {
            links.add(new StageLink(ds));
        }
        // This order decides which link getTarget returns first.
        Collections.sort(links);
        return links;
    }

    /**
     * Collects this stage's links and, depth first, those of every target reached; the set drops
     * links that are equal by equals, keeps discovery order and is not sorted.
     */
    public List<StageLink> getAllLinks() {
        if (stage == null)
            return new ArrayList<StageLink>();
        DataSet ds = query01.runQuery(stage);
        LinkedHashSet<StageLink> links = new LinkedHashSet<StageLink>();
        while (ds.next()) {
            StageLink sl = new StageLink(ds);
            links.add(sl);
            links.addAll(new Transitions(sl.getTargetStage())
                    .getAllLinks());
        }
        return new ArrayList<StageLink>(links);
    }

    public List<Stage> getTargets() {
        if (stage == null)
            return new ArrayList<Stage>();
        return query02.getEntities(Stage.class, stage);
    }

    /**
     * Holds this stage itself, then every stage reachable through targets, each once.
     */
    public Set<Stage> getAllTargets() {
        if (stage == null)
            return new LinkedHashSet<Stage>();
        Set<Stage> set = new LinkedHashSet<Stage>();
        set.add(stage);
        for (Stage s : getTargets()) {
            set.addAll(new Transitions(s).getAllTargets());
        }
        return set;
    }

    /**
     * Returns the first sorted link that accepts the division at this rank, or null when none
     * does.
     */
    public StageLink getTarget(Division division, int rank) {
        for (StageLink link : getLinks()) {
            if (link.accept(division, rank))
                return link;
        }
        return null;
    }

}
