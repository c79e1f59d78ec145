/*
 * Holds the per-category settings for an automatic lot wizard, shows them in its chapters and
 * sidebar, and applies them on finish. The constructor builds one LotTemplate per lot category,
 * either from JSON saved in the category's rule template or from the rule template's own fields.
 * The chapters read these through the getters and change them through the setters, and each setter
 * refreshes the sidebar only when a value really changes. start() creates the sidebar summaries
 * that refreshSidebar() needs, and finish() uses the progress listener given earlier to run lot()
 * per selected category. lot() writes the choices back to the rule template and calls LotUtil to
 * build conferences, deal teams and create playoffs. getPseudoSlots works out which group places
 * are still free for each playoff rank.
 */
package renterio.wizard.lotnew;

import algorithm.groupcalc.GroupCalc;

import com.google.common.base.Predicate;
import com.google.gson.Gson;

import common.CountMap;
import common.LotUtil;
import common.ProgressListener;
import common.T;
import common.Util;
import common.intercom.IntercomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.Transitions;

import org.eclipse.swt.custom.CLabel;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.util.GUI;
import renterio.wizard.Wizard;
import renterio.wizard.WizardSidebarShell;
import renterio.wizard.lotnew.conference.ResultsConferenceChapter;
import renterio.wizard.lotnew.finish.LotFinishChapter;
import renterio.wizard.lotnew.noresults.NoResultsChapter;
import renterio.wizard.lotnew.playoff.ResultsPlayoffChapter;

@SuppressWarnings("restriction")
public class LotWizardNew extends Wizard {
    /**
     * Read directly by LotTemplate to resolve each category's local data, together with subcup.
     */
    public Edition edition;
    public SubCup subcup;

    /**
     * Categories the user has selected for the lot; every getter that filters categories starts
     * from this list.
     */
    private List<LocalCategory> categories;
    /**
     * One template for every lot category, including ones later left out of the selection, so
     * switching a category back on finds its settings again.
     */
    private Map<Category, LotTemplate> templates;

    private NoResultsChapter noResultsChapter;
    private ResultsConferenceChapter resultsConferenceChapter;
    private ResultsPlayoffChapter resultsPlayoffChapter;

    private WizardSidebarShell sidebarShell;
    private NoResultSummaryComposite noResultsSummary;
    private ConferenceSummaryComposite conferenceSummary;
    private List<PlayoffSummaryComposite> playoffSummaries;
    private TotalSummaryComposite totalSummary;

    /**
     * True when at least one no-results category should be split into several groups;
     * shouldCreateMultipleConferences combines it with the per-category flag.
     */
    private boolean advancedNoResults;

    /**
     * Set by setFinishProgressListener, and finish() depends on it being set first.
     */
    private ProgressListener pl;
    /**
     * Holds only the last playoff summary made in start(); the full set is kept in
     * playoffSummaries.
     */
    private PlayoffSummaryComposite playoffSummary;

    /**
     * Lot settings for one category, written as JSON into the rule template by lot() and read back
     * by the constructor, so the wizard reopens with the previous choices.
     */
    static private class LotTemplate {
        int teamCount;
        boolean noResults;
        List<Integer> playoffs;
        List<Integer> conferenceSizes;
        public int matchLimit;
        public boolean useExtraConference;
        public boolean useMultipleGroups;

        /**
         * Builds defaults from the current rule template, using the real number of teams as the
         * slot count.
         */
        public LotTemplate(Category c, LotWizardNew wizard) {
            LocalCategory lc = c.getLocal(wizard.subcup, wizard.edition);
            RuleTemplate rt = lc.getRuleTemplate();

            this.teamCount = lc.getTeams().size();
            this.noResults = rt.getHideTableResults();
            this.matchLimit = rt.getMatchLimit();
            this.playoffs = new ArrayList<Integer>();

            // A rule template that lots only the first stage starts with no playoffs; otherwise
            // playoff ranks 0 up to getInitialPlayoffCount() minus one are on, e.g. 0 and 1 for a
            // count of 2.
            if (!rt.lotOnlyFirstStage()) {
                for (int i = 0; i < wizard.getInitialPlayoffCount(); i++) {
                    playoffs.add(i);
                }
            }

            conferenceSizes = rt.getConferenceSizes();
            matchLimit = rt.getMatchLimit();
            // A stored limit of 0 becomes 3, so a new template always carries a positive match
            // limit.
            if (matchLimit == 0) {
                matchLimit = 3;
            }
            useExtraConference = rt.getUseExtraConference();
            // The rule template stores the opposite flag, so it is inverted here.
            useMultipleGroups = !rt.getSingleConference();
        }

        /**
         * After JSON loading, only noResults and conferenceSizes are taken again from the rule
         * template; teamCount, playoffs, match limit and the other flags keep their saved values.
         */
        public void update(Category c, LotWizardNew wizard) {
            LocalCategory lc = c.getLocal(wizard.subcup, wizard.edition);
            RuleTemplate rt = lc.getRuleTemplate();
            this.noResults = rt.getHideTableResults();
            this.conferenceSizes = rt.getConferenceSizes();
        }

        /**
         * Playoff settings keyed by playoff rank, created on demand by getPlayoff and saved to
         * JSON with the rest of the template.
         */
        Map<Integer, LotPlayoffTemplate> playoffTemplates = new HashMap<Integer, LotPlayoffTemplate>();
    }

    /**
     * Settings for one playoff rank: which group places go into it, whether the next place fills
     * it up, end games, and the placement count passed to LotUtil.createPlayoffs.
     */
    private class LotPlayoffTemplate {
        boolean fill;
        boolean endGames;
        List<Integer> pseudoPlaces = new ArrayList<Integer>();
        public int placements;
    }

    /**
     * Adds the chapters in page order, then loads a template for each lot category before
     * narrowing the selection.
     */
    public LotWizardNew(SelectionHandler selectionHandler, Edition edition,
            SubCup subcup) {
        this.categories = new ArrayList<LocalCategory>();
        this.templates = new HashMap<Category, LotTemplate>();
        this.edition = edition;
        this.subcup = subcup;
        playoffSummaries = new ArrayList<PlayoffSummaryComposite>();

        addChapter(new FirstChapter(this));
        noResultsChapter = new NoResultsChapter(this);
        addChapter(noResultsChapter);
        resultsConferenceChapter = new ResultsConferenceChapter(this);
        addChapter(resultsConferenceChapter);
        resultsPlayoffChapter = new ResultsPlayoffChapter(this);
        addChapter(resultsPlayoffChapter);
        addChapter(new LotFinishChapter(this, GUI
                .getSystemTriade()[0]));

        // The full lot category list, so templates are built for every category and not just the
        // ones selected.
        categories = TournamentImpl.get(edition, subcup).getLotCategories();
        for (Category c : categories) {
            RuleTemplate rt = c.getLocal(subcup, edition).getRuleTemplate();
            LotTemplate t = null;
            // An empty saved string means no earlier lot; any failure while parsing or updating
            // saved JSON falls back to fresh defaults instead of stopping the wizard.
            if (rt.getAutoLotSettings().isEmpty()) {
                t = new LotTemplate(c, this);
            } else {
                try {
                    t = new Gson().fromJson(rt.getAutoLotSettings(),
                            LotTemplate.class);
                    t.update(c, this);
                } catch (Exception e) {
                    t = new LotTemplate(c, this);
                }
            }
            templates.put(c, t);
            
            // One no-results category set to several groups is enough to turn on the advanced
            // no-results mode.
            if (t.noResults && t.useMultipleGroups) {
                advancedNoResults = true;
            }
        }
        
        // The selection starts as the categories whose AutoLot setting is true, with true as the
        // default when it is not set.
        categories = common.Util.filter(categories, new Predicate<Category>() {

            @Override
            public boolean apply(Category input) {
                return input.getSetting("AutoLot").isTrue(true);
            }
        });
        
        // Passes the mode found above to the no-results chapter.
        noResultsChapter.showAdvanced(advancedNoResults, false);
        IntercomManager.me().event("LotWizard", "Start").edition(edition).send();
    }

    public void setSidebarShell(WizardSidebarShell shell) {
        this.sidebarShell = shell;
    }

    /**
     * Relies on start() having created the summary composites. The layout runs in an ASyncRunnable
     * after all summaries have refreshed, so it sees their new contents.
     */
    public void refreshSidebar() {
        noResultsSummary.refresh(this);
        conferenceSummary.refresh(this);

        for (PlayoffSummaryComposite ps : playoffSummaries) {
            ps.refresh(this);
        }

        totalSummary.refresh(this);

        new ASyncRunnable() {
            @Override
            public void run() {
                sidebarShell.layout();
            }
        };
    }

    @Override
    public String getLabel() {
        return T.T("Lotta automatiskt");
    }

    /**
     * Leaves nothing to undo: rule templates and stages are changed only in finish().
     */
    @Override
    public void cancel() {
    }

    @Override
    public boolean finish() {
        // The progress bar has one unit per selected category, each worked after that category's
        // lot.
        List<LocalCategory> categories = getCategories();
        pl.begin(T.T("Lottar de valda klasserna"),
                T.T("Lottar de valda klasserna med inst\u00e4llningarna du valt..."),
                categories.size());

        // Lot categories that are not selected get AutoLot off, so the next wizard run leaves them
        // out of the preselection.
        List<LocalCategory> oldCategories = TournamentImpl.get(edition, subcup)
                .getLotCategories();
        oldCategories.removeAll(categories);
        for (Category c : oldCategories) {
            c.getSetting("AutoLot").set(false);
        }

        for (Category c : categories) {
            c.getSetting("AutoLot").set(true);
            lot(c, pl);
            pl.work(1);
        }

        pl.end(null);
        IntercomManager.me().event("LotWizard", "Done").edition(edition).send();
        return true;
    }

    /**
     * Categories showing results always get several conferences; no-results categories get them
     * only when advanced mode is on and the category asks for several groups.
     */
    private boolean shouldCreateMultipleConferences(Category c) {
        LotTemplate template = templates.get(c);
        return !template.noResults || (advancedNoResults && template.useMultipleGroups);
    }

    /**
     * Writes the chosen settings into the rule template, saves the template as JSON, then builds
     * the first stage and, for result categories, the playoff stages.
     */
    private void lot(Category c, ProgressListener pl) {
        LotTemplate template = templates.get(c);
        RuleTemplate rt = c.getLocal(subcup, edition).getRuleTemplate();
        // No-results categories hide all results and lot only the first stage; the sub-progress
        // has 3 steps.
        if (template.noResults) {
            pl.begin(T.T("Lottar X", c.getShortName()),
                    T.T("Lottar X som k\u00e4mpande klass", c.getShortName()), 3);
            rt.setHideMatchResults(true);
            rt.setHideTableResults(true);
            rt.setLotOnlyFirstStage(true);
            // Overwritten before the JSON is written, so the saved value is the one that was
            // applied.
            template.useMultipleGroups = shouldCreateMultipleConferences(c);
        } else {
            pl.begin(T.T("Lottar X", c.getShortName()),
                    T.T("Lottar X som t\u00e4vlande klass", c.getShortName()), 4);
            rt.setHideMatchResults(false);
            rt.setHideTableResults(false);
            // Result categories lot only the first stage when no playoff rank is selected; the
            // sub-progress has 4 steps.
            rt.setLotOnlyFirstStage(template.playoffs.isEmpty());
        }
        // Saved before building, using the template as it stands after the changes above.
        rt.setAutoLotSettings(new Gson().toJson(template));
        
        // With 0 or 1 slots nothing is built; only the rule template settings and the saved JSON
        // change.
        if (template.teamCount > 1) {
            // Rule template flags are written to match the branch taken, so the next load
            // reproduces the same choice.
            if (shouldCreateMultipleConferences(c)) {
                LotUtil.createAndRemoveConferences(c.getLocal(subcup, edition,
                        getInitialStage()), template.teamCount, template.conferenceSizes, template.useExtraConference);
                rt.setConferenceSizes(template.conferenceSizes);
                rt.setUseExtraConference(template.useExtraConference);
                rt.setSingleConference(false);
                pl.work(1);
            } else {
                LotUtil.createTheConference(c.getLocal(subcup, edition,
                        getInitialStage()), template.teamCount);
                rt.setSingleConference(true);
                pl.work(1);
            }
            // Teams are dealt after the conferences exist, so they go into the structure just
            // made.
            LotUtil.dealTeams(c.getLocal(subcup, edition, getInitialStage()));
            pl.work(1);

            // Only no-results categories get a limit on matches, and the limit is stored in the
            // rule template as well.
            if (template.noResults) {
                LotUtil.imposeMatchLimit(c.getLocal(subcup, edition,
                        getInitialStage()), template.matchLimit, pl);
                rt.setMatchLimit(template.matchLimit);
                pl.work(1);
            }

            if (!template.noResults) {
                for (int playoffRank : template.playoffs) {
                    // Each selected playoff rank is built from its own settings and from the
                    // places left free by lower ranks, as computed by getPseudoSlots.
                    LotPlayoffTemplate ptemplate = template.playoffTemplates
                            .get(playoffRank);

                    LotUtil.createPlayoffs(
                            c.getLocal(subcup, edition,
                                    getPlayoffStage(playoffRank)),
                            getPseudoSlots(c, playoffRank, template.teamCount),
                            ptemplate.pseudoPlaces, ptemplate.placements,
                            ptemplate.fill, ptemplate.endGames);

                    // Only the first playoff's fill choice is kept in the rule template, where
                    // getPlayoff reads it as the default for rank 0.
                    if (playoffRank == 0) {
                        rt.setFillPlayoffWithBest(ptemplate.fill);
                    }
                    pl.work(1);
                }
            }
        }

        pl.end(null);
    }

    /**
     * Returns the first-stage transition target at index playoffRank, creating any missing targets
     * first.
     */
    private PlayoffStage getPlayoffStage(int playoffRank) {
        List<Stage> targets = edition.getInitialStage().getTransition()
                .getTargets();
        // Adds stages until there are enough targets, each ranked its index + 2. The name is
        // looked up before the stage is added, so it gets the default letter name.
        while (targets.size() <= playoffRank) {
            int newRank = targets.size();
            Stage stage = Stage.StageType.playoff.construct(edition.getCup());

            stage.setName(getPlayoffStageName(newRank));
            stage.setRank(newRank+2);
            
            // The first new playoff is linked with 2 where later ones are linked with 0; the other
            // link arguments are the same.
            if (newRank == 0) {
                edition.getInitialStage().getTransition()
                        .addLink(stage.getId(), 0, 2, "" + Transitions.StageLink.TransitionType.ordinary);
            } else {
                edition.getInitialStage().getTransition()
                        .addLink(stage.getId(), 0, 0, "" + Transitions.StageLink.TransitionType.ordinary);
            }

            // The last stage created decides the game template, e.g. creating ranks 0 and 1 in one
            // call ends with conferencePlayoff2.
            if (newRank == 0) {
                edition.setGameTemplate(Edition.GameTemplates.conferencePlayoff);
            } else {
                edition.setGameTemplate(Edition.GameTemplates.conferencePlayoff2);
            }

            targets.add(stage);
        }

        // Assumes every transition target at this index is a playoff stage.
        return (PlayoffStage) targets.get(playoffRank);
    }

    /**
     * The lot always builds on the edition's initial stage, which this cast treats as a conference
     * stage.
     */
    private ConferenceStage getInitialStage() {
        return (ConferenceStage) edition.getInitialStage();
    }

    /**
     * Sets up the sidebar in display order: no-results summary, conference summary, one playoff
     * summary per initial playoff rank, a separator label and the total, then refreshes them and
     * shows only the chapters that have categories.
     */
    @Override
    public void start() {
        sidebarShell.setTitle(T.T("Sammanfattning"));
        noResultsSummary = sidebarShell.createSidebarControl(
                NoResultSummaryComposite.class, 0, false);
        conferenceSummary = sidebarShell.createSidebarControl(
                ConferenceSummaryComposite.class, 0, false);
        // Each playoff summary is told its rank so it reports that playoff stage.
        for (int i = 0; i < getInitialPlayoffCount(); i++) {
            playoffSummary = sidebarShell.createSidebarControl(
                    PlayoffSummaryComposite.class, 0, false);
            playoffSummary.setPlayoffRank(this, i);
            playoffSummaries.add(playoffSummary);
        }
        // Created only to separate the playoff summaries from the total.
        @SuppressWarnings("unused")
        CLabel sep = sidebarShell.createSidebarControl(CLabel.class, 0, false);

        totalSummary = sidebarShell.createSidebarControl(
                TotalSummaryComposite.class, 0, false);
        refreshSidebar();

        if (getNoResultsCategories().isEmpty()) {
            noResultsChapter.hidePage();
        } else {
            noResultsChapter.showPage();
        }

        if (getResultsCategories().isEmpty()) {
            resultsConferenceChapter.hidePage();
        } else {
            resultsConferenceChapter.showPage();
        }
    }

    /**
     * Called with the new selection; the list is converted without checks, so every element is
     * used as a LocalCategory.
     */
    public void setCategories(List<Object> categories) {
        // Replacing the selection can empty or fill either chapter, so page visibility is worked
        // out again before the sidebar refresh.
        this.categories = common.Util.convertList(categories);

        if (getNoResultsCategories().isEmpty()) {
            noResultsChapter.hidePage();
        } else {
            noResultsChapter.showPage();
            noResultsChapter.refreshPages();
        }

        if (getResultsCategories().isEmpty()) {
            resultsConferenceChapter.hidePage();
        } else {
            resultsConferenceChapter.showPage();
        }

        resultsPlayoffChapter.refreshPages();

        refreshSidebar();
    }

    public List<LocalCategory> getCategories() {
        return categories;
    }

    /**
     * Selected categories hiding results with at least 2 slots; categories with 0 or 1 slot appear
     * in none of these filtered lists.
     */
    public List<LocalCategory> getNoResultsCategories() {
        return common.Util.filter(categories,
                new Predicate<Category>() {
                    @Override
                    public boolean apply(Category input) {
                        return templates.get(input).noResults
                                && templates.get(input).teamCount > 1;
                    }
                });
    }

    /**
     * Selected categories showing results with at least 2 slots.
     */
    public List<LocalCategory> getResultsCategories() {
        return common.Util.filter(categories,
                new Predicate<Category>() {
                    @Override
                    public boolean apply(Category input) {
                        return !templates.get(input).noResults
                                && templates.get(input).teamCount > 1;
                    }
                });
    }

    /**
     * Result categories with at least 2 slots and at least one playoff rank selected.
     */
    public List<LocalCategory> getPlayoffCategories() {
        return common.Util.filter(categories,
                new Predicate<Category>() {
                    @Override
                    public boolean apply(Category input) {
                        return !templates.get(input).noResults
                                && !templates.get(input).playoffs.isEmpty()
                                && templates.get(input).teamCount > 1;
                    }
                });
    }

    /**
     * Like the list above but for one rank, and only if that rank still gets at least one team
     * from the remaining group places.
     */
    public List<LocalCategory> getPlayoffCategories(final int playoffStageRank) {
        return common.Util.filter(categories,
                new Predicate<Category>() {
                    @Override
                    public boolean apply(Category input) {
                        return !templates.get(input).noResults
                                && templates.get(input).playoffs
                                        .contains(playoffStageRank)
                                && getPlayoffTeamCount(input, playoffStageRank,
                                        templates.get(input).teamCount) > 0
                                        && templates.get(input).teamCount > 1;
                    }
                });
    }

    /**
     * Unlike getPlayoffCategories(int), this keeps categories even when no team is left for the
     * rank.
     */
    public List<LocalCategory> getActivePlayoffCategories(
            final int playoffStageRank) {
        return common.Util.filter(categories,
                new Predicate<Category>() {
                    @Override
                    public boolean apply(Category input) {
                        return !templates.get(input).noResults
                                && templates.get(input).playoffs
                                        .contains(playoffStageRank)
                                && templates.get(input).teamCount > 1;
                    }
                });
    }

    /**
     * Changes only the slot count used for the lot; the real team list is untouched, and
     * getRealTeamCount still reads it.
     */
    public void setNumberOfSlots(LocalCategory category, int teamCount) {
        if (templates.get(category).teamCount != teamCount) {
            templates.get(category).teamCount = teamCount;
            refreshSidebar();
        }
    }

    /**
     * Reads the real teams each time, unlike getTeamCount which returns the slot count stored in
     * the template.
     */
    public int getRealTeamCount(Category category) {
        return category.getLocal(subcup, edition).getTeams().size();
    }
    
    public int getTeamCount(Category category) {
        return templates.get(category).teamCount;
    }
    
    public boolean getNoResults(Category category) {
        return templates.get(category).noResults;
    }

    /**
     * The list is copied, so later changes by the caller do not reach the template. The playoff
     * pages are refreshed even when the list is unchanged.
     */
    public void setPlayoffs(LocalCategory category, List<Integer> playoffs) {
        if (!templates.get(category).playoffs.equals(playoffs)) {
            templates.get(category).playoffs = new ArrayList<Integer>(playoffs);
            refreshSidebar();
        }

        resultsPlayoffChapter.refreshPages();
    }

    public List<Integer> getPlayoffs(Category category) {
        return templates.get(category).playoffs;
    }

    /**
     * Switching a category between modes can empty either chapter, so both are shown or hidden
     * again.
     */
    public void setNoResults(LocalCategory category, boolean noResults) {
        if (templates.get(category).noResults != noResults) {
            templates.get(category).noResults = noResults;

            if (getNoResultsCategories().isEmpty()) {
                noResultsChapter.hidePage();
            } else {
                noResultsChapter.showPage();
            }

            if (getResultsCategories().isEmpty()) {
                resultsConferenceChapter.hidePage();
            } else {
                resultsConferenceChapter.showPage();
            }
            
            // Playoff pages are refreshed only when no playoff category is left.
            if (getPlayoffCategories().isEmpty()) {
                resultsPlayoffChapter.refreshPages();
            }

            refreshSidebar();
        }
    }

    public List<Integer> getConferenceSizes(Category category) {
        return templates.get(category).conferenceSizes;
    }
    
    public int getMatchLimit(Category category) {
        return templates.get(category).matchLimit;
    }
    
    public boolean getUseExtraConference(Category category) {
        return templates.get(category).useExtraConference;
    }
    
    public boolean getUseMultipleGroups(Category category) {
        return templates.get(category).useMultipleGroups;
    }

    public void setConferenceSizes(LocalCategory category, List<Integer> sizes) {
        if (!templates.get(category).conferenceSizes.equals(sizes)) {
            templates.get(category).conferenceSizes = sizes;
            refreshSidebar();
        }
    }
    
    public void setUseExtraConference(LocalCategory category, boolean extra) {
        if (templates.get(category).useExtraConference != extra) {
            templates.get(category).useExtraConference = extra;
            refreshSidebar();
        }
    }
    
    public void setMatchLimit(LocalCategory category, int matchLimit) {
        if (templates.get(category).matchLimit != matchLimit) {
            templates.get(category).matchLimit = matchLimit;
            refreshSidebar();
        }
    }
    
    public void setUseMultipleGroups(LocalCategory category, boolean multipleGroups) {
        if (templates.get(category).useMultipleGroups != multipleGroups) {
            templates.get(category).useMultipleGroups = multipleGroups;
            refreshSidebar();
        }
    }

    /**
     * Creates the rank's settings on first access, so getters and setters for a new rank always
     * find a template.
     */
    private LotPlayoffTemplate getPlayoff(Category category, int playoffRank) {
        if (!templates.get(category).playoffTemplates.containsKey(playoffRank)) {
            LotPlayoffTemplate template = new LotPlayoffTemplate();
            template.pseudoPlaces = new ArrayList<Integer>();
            // The first playoff takes places 1 and 2 by default and inherits the fill flag from
            // the rule template; later playoffs start with the places from Util.toRange("1-10").
            if (playoffRank == 0) {
                template.pseudoPlaces.add(1);
                template.pseudoPlaces.add(2);
                template.fill = category.getLocal(subcup, edition)
                        .getRuleTemplate().getFillPlayoffWithBest();
            } else {
                template.pseudoPlaces.addAll(Util.toRange("1-10"));
            }
            templates.get(category).playoffTemplates.put(playoffRank, template);
        }
        return templates.get(category).playoffTemplates.get(playoffRank);
    }

    /**
     * Team count for the first playoff stage, given by GroupCalc, rounding up when an extra
     * conference is allowed and down otherwise.
     */
    private int getConferencePseudoTeamCount(Category category, int teams) {
        LotTemplate template = templates.get(category);
        GroupCalc groupCalc = new GroupCalc();
        if (template.useExtraConference) {
            return groupCalc.forceCalculateUp(teams, template.conferenceSizes);
        } else {
            return groupCalc.forceCalculateDown(teams,
                    template.conferenceSizes);
        }
    }
    
    /**
     * Runs the same GroupCalc call only for its effect on groupCalc, then returns the group sizes
     * it worked out.
     */
    private List<Integer> getConferencePseudoConferenceSizes(Category category, int teams) {
        LotTemplate template = templates.get(category);
        GroupCalc groupCalc = new GroupCalc();
        if (template.useExtraConference) {
            groupCalc.forceCalculateUp(teams, template.conferenceSizes);
        } else {
            groupCalc
                    .forceCalculateDown(teams, template.conferenceSizes);
        }
        return groupCalc.getGroupCounts();
    }

    /**
     * For rank 0 the count is the GroupCalc result; for later ranks it is the sum of free slots
     * after lower ranks took their places.
     */
    public int getPlayoffTeamCount(Category category, int playoffRank,
            int teams) {
        if (playoffRank == 0) {
            return getConferencePseudoTeamCount(category, teams);
        }

        // E.g. free slots of 1 team at place 3 and 2 teams at place 4 give a count of 3.
        Map<Integer, LotUtil.PseudoSlot> slots = getPseudoSlots(category, playoffRank,
                teams);
        int count = 0;
        for (LotUtil.PseudoSlot slot : slots.values()) {
            count += slot.availiable;
        }
        return count;
    }

    /**
     * Only selected ranks above 1 count, and the result is the highest such rank plus one, e.g.
     * ranks 0, 1 and 3 give 4, while only 0 and 1 give 0.
     */
    public int getPlayoffCount() {
        int count = 0;
        for (Category c : getCategories()) {
            LotTemplate template = templates.get(c);
            if (!template.noResults) {
                for (int i : template.playoffs) {
                    if (i > 1) {
                        count = Math.max(count, i + 1);
                    }
                }
            }
        }
        return count;
    }

    public boolean getFillPlayoff(Category category, int playoffRank) {
        return getPlayoff(category, playoffRank).fill;
    }

    public boolean getUseEndgames(Category category, int playoffRank) {
        return getPlayoff(category, playoffRank).endGames;
    }

    public int getPlacements(Category category, int playoffRank) {
        return getPlayoff(category, playoffRank).placements;
    }

    /**
     * Builds a fresh map on each call, so the changes made below never persist between calls.
     */
    public Map<Integer, LotUtil.PseudoSlot> getPseudoSlots(Category category,
            int playoffRank, int teams) {
        Map<Integer, LotUtil.PseudoSlot> slots = new LinkedHashMap<Integer, LotUtil.PseudoSlot>();
        CountMap<Integer> counts = new CountMap<Integer>();
        // Counts how many groups have each place, e.g. group sizes 4, 4 and 3 give 3 teams at
        // places 1 to 3 and 2 at place 4.
        for (int size : new ArrayList<Integer>(getConferencePseudoConferenceSizes(category, teams))) {
            for (int i = 0; i < size; i++) {
                counts.add(i + 1, 1);
            }
            // Rebuilt after each group, so the slots left at the end hold the final counts; the
            // LinkedHashMap keeps the order in which places were first added.
            for (int place : counts.keySet()) {
                slots.put(place,
                        new LotUtil.PseudoSlot(place, counts.get(place), false));
            }
        }
        LotTemplate lt = templates.get(category);
        
        // The first playoff sees all places.
        if (playoffRank == 0) {
            return slots;
        }
        
        // Each lower selected rank removes the places it takes, in order, before this rank sees
        // what is left.
        for (int i = 0; i < playoffRank; i++) {
            if (lt.playoffs.contains(i)) {
                LotPlayoffTemplate pt = getPlayoff(category, i);
                int count = 0;
                int lastPlace = 0;
                // Places already removed by an earlier rank are skipped, and lastPlace ends as the
                // last place in the list that was still present.
                for (int place : pt.pseudoPlaces) {
                    LotUtil.PseudoSlot slot = slots.remove(place);
                    if (slot != null) {
                        lastPlace = place;
                        count += slot.availiable;
                    }
                }

                // With fill on, the place right after the last one taken can lend teams to the
                // lower rank, when LotUtil.useBest allows it.
                if (pt.fill) {
                    LotUtil.PseudoSlot slot = slots.get(lastPlace + 1);
                    if (slot != null && LotUtil.useBest(count, slot.availiable)) {
                        // Teams taken from the next place to fill up to the next power of two
                        int needed = (int) Math.pow(2, (int) Util.log2(count) + 1) - count;
                        // E.g. places 1 and 2 over groups 4, 4 and 3 take 6 teams; log2 of 6
                        // truncates to 2, so 8 minus 6 gives 2, and place 3 keeps 1 team, marked
                        // best.
                        slot.availiable -= needed;
                        slot.best = true;
                    }
                }
            }
        }
        
        return slots;
    }

    /**
     * The rank's chosen places with any already taken by a lower rank filtered out.
     */
    public List<Integer> getPseudoPlaces(Category category, int playoffRank,
            int teams) {
        final Map<Integer, LotUtil.PseudoSlot> slots = getPseudoSlots(category,
                playoffRank, teams);
        return common.Util.filter(getPlayoff(category, playoffRank).pseudoPlaces,
                new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer input) {
                        return slots.containsKey(input);
                    }
                });
    }

    /**
     * The places still free for this rank, in the map's order.
     */
    public List<Integer> getPseudoSlotPlaces(Category category, int playoffRank,
            int teams) {
        LotTemplate template = templates.get(category);
        return common.Util.convertList(getPseudoSlots(category, playoffRank,
                teams).values(), new Util.Converter<LotUtil.PseudoSlot, Integer>() {
            @Override
            public Integer convert(LotUtil.PseudoSlot slot) {
                return slot.rank;
            }
        });
    }

    /**
     * Setting this on a new rank first creates its default settings through getPlayoff.
     */
    public void setFillPlayoff(LocalCategory category, int playoffRank,
            boolean fill) {
        if (getPlayoff(category, playoffRank).fill != fill) {
            getPlayoff(category, playoffRank).fill = fill;
            refreshSidebar();
        }
    }

    public void setUseEndgames(LocalCategory category, int playoffRank,
            boolean endgames) {
        if (getPlayoff(category, playoffRank).endGames != endgames) {
            getPlayoff(category, playoffRank).endGames = endgames;
            refreshSidebar();
        }
    }

    public void setPlacements(LocalCategory category, int playoffRank,
            int placements) {
        if (getPlayoff(category, playoffRank).placements != placements) {
            getPlayoff(category, playoffRank).placements = placements;
            refreshSidebar();
        }
    }

    /**
     * The list is copied so the caller can change its own list afterwards.
     */
    public void setPseudoPlaces(LocalCategory category, int playoffRank,
            List<Integer> pseudoPlaces) {
        if (!getPlayoff(category, playoffRank).pseudoPlaces
                .equals(pseudoPlaces)) {
            getPlayoff(category, playoffRank).pseudoPlaces = new ArrayList<Integer>(
                    pseudoPlaces);
            refreshSidebar();
        }
    }

    /**
     * Uses the existing stage's name when the first-stage target at that index exists; otherwise
     * ranks 0 to 3 get letters A to D and higher ranks an ellipsis.
     */
    public String getPlayoffStageName(int rank) {
        List<Stage> stages = edition.getInitialStage().getTransition()
                .getTargets();
        if (rank == 0) {
            if (stages.size() > 0) {
                return stages.get(0).getNameString();
            }
            return T.T("Slutspel") + " A";
        } else if (rank == 1) {
            if (stages.size() > 1) {
                return stages.get(1).getNameString();
            }
            return T.T("Slutspel") + " B";
        } else if (rank == 2) {
            if (stages.size() > 2) {
                return stages.get(2).getNameString();
            }
            return T.T("Slutspel") + " C";
        } else if (rank == 3) {
            if (stages.size() > 3) {
                return stages.get(3).getNameString();
            }
            return T.T("Slutspel") + " D";
        } else {
            if (stages.size() > rank) {
                return stages.get(rank).getNameString();
            } else {
                return T.T("Slutspel") + "...";
            }
        }
    }

    /**
     * Only the sidebar refreshes; shouldCreateMultipleConferences reads the new value when
     * finish() runs.
     */
    public void setAdvancedNoResults(boolean advanced) {
        if (this.advancedNoResults != advanced) {
            this.advancedNoResults = advanced;
            refreshSidebar();
        }
    }

    public boolean getAdvancedNoResults() {
        return advancedNoResults;
    }

    /**
     * Stores the listener that finish() uses, and returns true unconditionally.
     */
    @Override
    public boolean setFinishProgressListener(ProgressListener pl) {
        this.pl = pl;
        return true;
    }

    /**
     * Never below 2; for example 4 transition targets give 3 and 2 targets still give 2.
     */
    public int getInitialPlayoffCount() {
        return Math.max(2, edition.getInitialStage().getTransition()
                .getAllTargets().size() - 1);
    }
}
