/*
 * Shows and edits how many persons each team of a club registration books per lodging alternative,
 * with one child row for each extra of that alternative. internalRefresh groups the club's
 * non-removed lodging posts into one LodgingTemplate per alternative, and LodgingExtraTemplate
 * entries under it, then rebuilds the SWT rows from those templates. Spinner and checkbox
 * listeners write each edit back into the template and, for the main table, into the shared
 * PostValueManager through changeValue. AddAlternativeDialog reuses the same templates and row
 * builders without persisting anything until its save task runs. The isChanging flag is shared by
 * all of these and keeps programmatic widget updates and manager callbacks from looping back into
 * edits or refreshes.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.StringSettingImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl.LodgingExtraFields;
import modules.regman.impl.forms.team.LodgingSubFormImpl.LodgingFields;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.DropDownHyperlink;
import renterio.InputGrid;
import renterio.MultiCheckbox;
import renterio.MultiSpinner;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.HeaderComposite;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.ManifestPostTemplate;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

/**
 * Registered with the PostValueManager as a PostValueControl for the Lodging form, so the manager
 * can call refresh on it; setPost must run before any refresh, add or canAdd, because those read
 * post, sh and viewer.
 */
public class LodgingAlternativesTable extends HeaderComposite implements PostValueControl {
    
    /**
     * Column count of the body grid; every lodging row and extra row creates exactly four cells
     * (label, value stack, remove link or placeholder, description), and the separator spans all
     * four.
     */
    private static final int SPAN = 4;
    private RegClubPostWrapper post;
    private PostViewer<?> viewer;
    private SelectionHandler sh;
    private Composite body;
    /**
     * True while this class pushes values into widgets or into the manager; the modify listeners
     * and refresh check it so their own updates are not taken as user edits or trigger a rebuild
     * mid-change.
     */
    private boolean isChanging;

    /**
     * Menu action that cancels one team's existing booking of an alternative; one instance is
     * created per team that already has a lodging post.
     */
    public class RemoveLodgingAlternative extends SelectionAdapter {
        private LodgingSubPostWrapper lspw;

        public RemoveLodgingAlternative(LodgingSubPostWrapper lspw) {
            this.lspw = lspw;
        }

        /**
         * Zeroes the persons, removes the post, sets it to pending and tells the business rules
         * before rebuilding the table, so the refreshed rows no longer list it; the optional
         * callback runs last.
         */
        public void widgetSelected(SelectionEvent e) {
            lspw.setPersons(0);
            lspw.remove();
            lspw.setStatus(Status.PENDING);
            BusinessRules.lodgingPostWasRemoved(lspw);
            refresh();
            if (onRemoveListener != null)
                onRemoveListener.run();
        }
    }

    /**
     * Menu action that cancels one team's booking of a lodging extra by detaching it from its
     * parent lodging post.
     */
    public class RemoveLodgingAlternativeExtra extends SelectionAdapter {
        private LodgingExtraSubPostWrapper lespw;

        public RemoveLodgingAlternativeExtra(LodgingExtraSubPostWrapper lespw) {
            this.lespw = lespw;
        }

        /**
         * Zeroes the bookings before asking the parent lodging post to drop the extra, then
         * rebuilds the table and notifies the remove callback if one is set.
         */
        public void widgetSelected(SelectionEvent e) {
            lespw.setBookings(0);
            lespw.getParent().removeLodgingExtra(lespw);
            refresh();
            if (onRemoveListener != null)
                onRemoveListener.run();
        }
    }

    /**
     * Per-alternative model behind one lodging row: per-team person counts, per-team labels,
     * existing posts and one extra template per extra of the alternative.
     */
    private class LodgingTemplate {
        /**
         * Team to persons booked; the multi-spinner reads its values in this map's insertion
         * order, which must stay aligned with labels.
         */
        Map<TeamSubPostWrapper,Integer> lspws = new LinkedHashMap<>();
        /**
         * Team to display label, filled in the same team order as lspws so both maps' keys line up
         * index by index.
         */
        Map<TeamSubPostWrapper,String> labels = new LinkedHashMap<>();
        LodgingAlternative la;
        /**
         * One extra template per extra returned by the alternative, in that order; the table
         * renders one extra row per entry.
         */
        Map<LodgingAlternativeExtra, LodgingExtraTemplate> lets;
        /**
         * Only teams that already have a lodging post for this alternative; teams missing here get
         * a new LodgingAlternativePostTemplate when edited.
         */
        Map<TeamSubPostWrapper,LodgingSubPostWrapper> posts;

        /**
         * Every team in tspws gets an entry, not only those with a booking, so the row shows a
         * spinner for each team of the club.
         */
        public LodgingTemplate(LodgingAlternative la, Collection<TeamSubPostWrapper> tspws, SelectionHandler sh, PostValueManager pwm) {
            this.la = la;
            lets = new LinkedHashMap<>();
            posts = new LinkedHashMap<>();
            for(TeamSubPostWrapper tspw : tspws) {
                // Seeds each team's count from the manager through a not-yet-created post template
                // for this team and alternative; existing posts overwrite this later in
                // addLodgingSubpostWrapper.
                lspws.put(tspw, pwm.getSetting(PostValueKey.make(LodgingFields.Persons),new LodgingAlternativePostTemplate(tspw, la)).getInt());
                // Individual sports prefix the label with the player names, since the category
                // alone would not tell entries apart.
                if (sh.getSubCup().getSport().isIndividual())
                    labels.put(tspw, tspw.getName().format("<'playerNames'> - <*'tspw_shortcat'*>",sh.getCup().getFormats()).get());
                else
                    labels.put(tspw, tspw.getName().format("<*'tspw_shortcat'*>",sh.getCup().getFormats()).get());
            }
            for (LodgingAlternativeExtra extra : la.getExtras()) {
                lets.put(extra, new LodgingExtraTemplate(extra, tspws, sh, pwm));
            }
        }

        /**
         * Replaces the seeded count with the value stored for the real post and remembers that
         * post; the team is already a key, so the LinkedHashMap keeps its original position.
         */
        public void addLodgingSubpostWrapper(LodgingSubPostWrapper lspw, PostValueManager pwm) {
            lspws.put(lspw.getParent(), pwm.getSetting(PostValueKey.make(LodgingFields.Persons),lspw).getInt());
            posts.put(lspw.getParent(),lspw);
        }

        /**
         * Looks the extra template up by the extra the post belongs to; it returns null for an
         * extra that is not among the alternative's extras.
         */
        public LodgingExtraTemplate getExtraTemplate(LodgingExtraSubPostWrapper lespw) {
            return lets.get(lespw.getLodgingAlternativeExtra()); 
        }

        /**
         * Builds the templates for teams with a positive count only, for example counts {A=2, B=0}
         * give a single template for A.
         */
        public Collection<PostTemplate> getAddedTemplates() {
            List<PostTemplate> templates = new ArrayList<>();
            for (TeamSubPostWrapper tspw : lspws.keySet()) {
                if (lspws.get(tspw) > 0) {
                    templates.add(new LodgingAlternativePostTemplate(tspw, la));
                    // Writes the count into the manager without a GUI update, so the template
                    // saved later carries the chosen number.
                    changeValue(tspw, la, LodgingFields.Persons, lspws.get(tspw), false);
                }
            }
            for (LodgingExtraTemplate let : lets.values()) {
                templates.addAll(let.saveAndGetAddedTemplates());
            }
            return templates;
        }
    }

    /**
     * Per-extra model behind one extra row: per-team bookings of the extra, the parent lodging's
     * person counts that limit them, labels and existing extra posts.
     */
    private class LodgingExtraTemplate {
        Map<TeamSubPostWrapper,Integer> lespws = new LinkedHashMap<>();
        Map<TeamSubPostWrapper,String> labels;
        LodgingAlternativeExtra extra;
        /**
         * Team to persons booked on the parent lodging alternative; used as the limit for this
         * extra and updated when the parent row's spinner changes.
         */
        Map<TeamSubPostWrapper,Integer> bookings = new LinkedHashMap<>();
        /**
         * Existing extra posts only, keyed by team.
         */
        Map<TeamSubPostWrapper,LodgingExtraSubPostWrapper> posts;
        
        /**
         * Labels here never include player names, unlike the parent lodging row.
         */
        public LodgingExtraTemplate(LodgingAlternativeExtra extra, Collection<TeamSubPostWrapper> tspws, SelectionHandler sh, PostValueManager pwm) {
            labels = new LinkedHashMap<>();
            posts = new LinkedHashMap<>();
            this.extra = extra;
            for(TeamSubPostWrapper tspw : tspws) {
                lespws.put(tspw, pwm.getSetting(PostValueKey.make(LodgingExtraFields.Bookings),new LodgingAlternativeExtraPostTemplate(tspw, extra)).getInt());
                labels.put(tspw, tspw.getName().format("<*'tspw_shortcat'*>",sh.getCup().getFormats()).get());
                // The limit comes from the team's existing non-removed lodging post for the
                // alternative when there is one, otherwise from the manager's value for a
                // not-yet-created post.
                LodgingSubPostWrapper lspw = tspw.findLodgingNew(extra.getLodgingAlternative(), null,"!removed");
                if (lspw == null)
                    bookings.put(tspw, pwm.getSetting(PostValueKey.make(LodgingFields.Persons),new LodgingAlternativePostTemplate(tspw, extra.getLodgingAlternative())).getInt());
                else
                    bookings.put(tspw, pwm.getSetting(PostValueKey.make(LodgingFields.Persons),lspw).getInt());
            }
        }

        /**
         * Same rule as the parent: only teams with bookings above zero give a template, and each
         * value is written into the manager without a GUI update.
         */
        public Collection<PostTemplate> saveAndGetAddedTemplates() {
            List<PostTemplate> templates = new ArrayList<>();
            for (TeamSubPostWrapper tspw : lespws.keySet()) {
                if (lespws.get(tspw)>0) {
                    templates.add(new LodgingAlternativeExtraPostTemplate(tspw, extra));
                    changeValue(tspw, extra, LodgingExtraFields.Bookings, lespws.get(tspw), false);
                }
            }
            return templates;
        }

        public void addLodgingExtraSubpostWrapper(LodgingExtraSubPostWrapper lespw, SelectionHandler sh, PostValueManager pwm) {
            // The extra post's parent is the lodging post and its parent is the team, so the
            // grandparent is the key matching the team keys filled in the constructor.
            lespws.put(lespw.getParent().getParent(),pwm.getSetting(PostValueKey.make(LodgingExtraFields.Bookings),lespw).getInt());
            posts.put(lespw.getParent().getParent(),lespw);
        }
    }

    /**
     * When true, every team may edit every alternative and the add dialog lists alternatives for
     * all team types; set from the data on the first refresh and by the include checkboxes after
     * that.
     */
    private boolean includeAllAlternatives = false;
    /**
     * Read from the edition in setPost; turns on the team-type checks in the refresh and the add
     * dialog.
     */
    boolean useTeamTypes;
    /**
     * Single callback run after a removal; onRemove replaces it.
     */
    private Runnable onRemoveListener;
    /**
     * Optional external checkbox kept in step with includeAllAlternatives on each refresh.
     */
    private Button includeButton;

	/**
	 * Builds the header and a body with a SPAN-column grid; rows are added later by
	 * internalRefresh.
	 */
	public LodgingAlternativesTable(Composite parent, int style) {
		super(parent,style|0x2000000|0x1000000);
		setHeaderText(T.T("Deltagaravgifter"));
		// The header label width roughly lines up with the 174-pixel row labels, and the 140-pixel
		// header control lines up with the value column.
		setHeaderLabelWidth(170);
		createHeader();
		body = createBody(Composite.class, 0);
		GridLayout layout = new GridLayout(SPAN, false);
		body.setLayout(layout);
		refreshHeaderBackground();
	}

    /**
     * A null post is ignored and leaves the table as it was.
     */
    public void setPost(final RegClubPostWrapper post, final SelectionHandler sh, final PostViewer<?> viewer) {
        if (post == null)
            return;
        this.sh = sh;
        useTeamTypes = TeamTypeImpl.isUsed(sh.getEdition());
        this.post = post;
        this.viewer = viewer;
        // Registers this table with the manager for the Lodging form inside a SyncRunnable, the
        // same wrapper used for the widget work in internalRefresh.
        new SyncRunnable<Object>() {
            public Object run() {
                viewer.formWrapper.pwm.register(Forms.Lodging, LodgingAlternativesTable.this);
                return null;
            }
        }.start();
        // Passes false so includeAllAlternatives is recomputed from the bookings found for this
        // post.
        internalRefresh(false);
    }

    /**
     * Rebuilds the whole body: dispose all rows, regroup the bookings into templates, then
     * recreate rows, listeners and separators; update decides whether includeAllAlternatives is
     * recalculated.
     */
    private void internalRefresh(boolean update) {
        // Redraw is switched off and the old rows are disposed before the new ones are built, so
        // the grid never holds two sets of rows.
        new SyncRunnable<Object>() {
            @Override
            public Object run() {
                if (!isDisposed()) {
                    setRedraw(false);
                    clear();
                }
                return null;
            }
        }.start();
        // Removed teams are left out both as booking sources and as rows inside each template.
        PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
        // For individual sports the teams are sorted by player names, which sets the order of
        // spinners and labels in every row.
        if (sh.getSubCup().getSport().isIndividual())
            teams = teams.orderBy("<'playerNames'>");
        Map<LodgingAlternative,LodgingTemplate> lodgingTemplates = new LinkedHashMap<>(); 
        boolean hasInvalidAlternatives = false;
        for (TeamSubPostWrapper tspw : teams) {
            for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
                // Lodging posts with a booking group id are skipped, so they get neither a
                // template nor a row here.
                if (StringUtils.isBlank(lspw.getBookingGroupId())) {
                    // One template per alternative, shared by every team that booked it; the
                    // template itself covers all teams, booked or not.
                    if (!lodgingTemplates.containsKey(lspw.getLodgingAlternative())) {
                        lodgingTemplates.put(lspw.getLodgingAlternative(), 
                                new LodgingTemplate(lspw.getLodgingAlternative(),teams,sh,viewer.formWrapper.pwm));
                    }
                    // Flags any booking whose alternative is not linked to the booking team's team
                    // type; one such booking is enough.
                    if (useTeamTypes)
                        hasInvalidAlternatives |= !lspw.getLodgingAlternative().getTeamTypes().contains(tspw.getTeamType());
                    LodgingTemplate template = lodgingTemplates.get(lspw.getLodgingAlternative());
                    template.addLodgingSubpostWrapper(lspw,viewer.formWrapper.pwm);
                    for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
                        LodgingExtraTemplate extraTemplate = template.getExtraTemplate(lespw);
                        extraTemplate.addLodgingExtraSubpostWrapper(lespw,sh,viewer.formWrapper.pwm);
                    }
                }
            }
        }
        // Only the first load after setPost derives the flag from the data; refreshes triggered
        // later keep the current user choice.
        if (!update)
            includeAllAlternatives = hasInvalidAlternatives;
        // Each template gives a lodging row, then its extra rows, then a thin separator spanning
        // all columns.
        new SyncRunnable<Object>() {
            @Override
            public Object run() {
                for (LodgingTemplate template : lodgingTemplates.values()) {
                    LodgingRow row = createLodgingRow(body, false, false, useTeamTypes);
                    setLodgingRowValues(row, template, null);
                    // Cancelling is disabled while the club post's action matches REMOVE.
                    if (row.removeLink != null)
                        row.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                    attachLodgingRowListeners(row, template, true);
                    for (LodgingExtraTemplate extraTemplate : template.lets.values()) {
                        LodgingExtraRow lerow = createLodgingExtraRow(body, false, false);
                        setLodgingExtraRowValues(lerow, extraTemplate, null);
                        if (lerow.removeLink != null)
                            lerow.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                        attachLodgingExtraRowListeners(row, lerow, extraTemplate, true);
                    }
                    // A 5-pixel high empty label spanning SPAN columns separates one alternative
                    // from the next.
                    CLabel separator = new CLabel(body, 0);
                    GridData data = new GridData();
                    data.heightHint = 5;
                    data.horizontalSpan = SPAN;
                    separator.setLayoutData(data);
                    if (includeButton != null)
                        includeButton.setSelection(includeAllAlternatives);
                }
                createFooter();
                body.layout();
                fixLayout();
                setRedraw(true);
                return null;
            }
        }.start();
	}

	/**
	 * Widgets of one lodging row; the stack shows either the multi-spinner for all teams or a
	 * single spinner for one team.
	 */
	private static class LodgingRow {
	    public CLabel label;
        public Composite valueStack;
        public StackLayout layout;
        public MultiSpinner multiSpinner;
        public Spinner singleSpinner;
	    public CLabel description;
        public MultiLabelProvider labelProvider;
        public DropDownHyperlink removeLink;
	}

	/**
	 * Widgets of one extra row; the stack can show a multi-spinner, a single spinner, a checkbox
	 * table or a single checkbox depending on the extra's limitation.
	 */
	private static class LodgingExtraRow {
        public CLabel label;
        public Composite valueStack;
        public StackLayout layout;
        public MultiSpinner multiSpinner;
        public Spinner singleSpinner;
        public MultiCheckbox checkboxTable;
        public org.eclipse.swt.widgets.Button checkbox;
        public CLabel description;
        public MultiLabelProvider labelProvider;
        public DropDownHyperlink removeLink;
    }

	/**
	 * With persistant false, as in the add dialog, edits stay in the template until
	 * getAddedTemplates runs.
	 */
	private void attachLodgingRowListeners(final LodgingRow row, final LodgingTemplate template, final boolean persistant) {
	    row.multiSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Skips events raised while this class is filling the spinners itself.
                if (!isChanging) {
                    // The multi-spinner passes the team of the edited line in event.data.
                    TeamSubPostWrapper tspw = (TeamSubPostWrapper)event.data;
                    int selection = 0;
                    // The edit can come from a Spinner or from a Text whose content is converted
                    // with Util.toInt.
                    if (event.widget instanceof Spinner) {
                        Spinner spinner = (Spinner)event.widget;
                        selection = spinner.getSelection();
                    } else {
                        Text text = (Text)event.widget;
                        selection = Util.toInt(text.getText());
                    }
                    template.lspws.put(tspw, selection);
                    // Existing posts are changed through their own manifest template; other teams
                    // get a template for a post that is created only if the value is non-zero.
                    if (persistant) {
                        if (template.posts.containsKey(tspw))
                            changeValue(template.posts.get(tspw), LodgingFields.Persons, selection, true);
                        else
                            changeValue(tspw, template.la, LodgingFields.Persons, selection, true);
                    }                    
                    // The description is recomputed from the template after each edit so the count
                    // of booking teams stays current.
                    setDescription(row,template);
                }
            }
        });
	}

    /**
     * A null tspw shows the multi-spinner for all teams; a team shows only the single spinner with
     * that team's count.
     */
    private void setLodgingRowValues(LodgingRow row, LodgingTemplate template, TeamSubPostWrapper tspw) {
        // Keeps the modify listeners quiet while selections are set here.
        isChanging = true;
	    row.labelProvider.labels = template.labels;
	    // Single-team mode also honours mayBook unless all alternatives are included.
	    if (tspw != null) {
	        row.layout.topControl = row.singleSpinner;
	        row.singleSpinner.setSelection((int)template.lspws.get(tspw));
	        row.singleSpinner.setEnabled(includeAllAlternatives || tspw.mayBook(template.la));
	    } else {
            row.layout.topControl = row.multiSpinner;
            row.multiSpinner.setLabels(template.labels.keySet().toArray());
            row.multiSpinner.setMaximum(1000);
            // Values come out in the team order of lspws, which matches the label order, so each
            // count lands next to its team.
            row.multiSpinner.setSelection(template.lspws.values().toArray(new Integer[template.labels.size()]));
            // One enabled flag per team in label order: a team can edit the row if all
            // alternatives are included or it may book this alternative.
            Boolean[] enabled = new Boolean[template.labels.keySet().size()];
            int i=0;
            for (TeamSubPostWrapper team : template.labels.keySet()) {
                enabled[i] = includeAllAlternatives || team.mayBook(template.la);
                i++;
            }
            row.multiSpinner.setEnabled(enabled); 
            setDescription(row,template);
            // Rebuilds the cancel menu with one entry per team that already has a post for this
            // alternative.
            if (row.removeLink != null) {
                row.removeLink.clearMenu();
                for (Entry<TeamSubPostWrapper, String> e : template.labels.entrySet()) {
                    LodgingSubPostWrapper lspw = template.posts.get(e.getKey());
                    if (lspw != null) {
                        String teamname = e.getValue();
                        String altname = lspw.getLodgingAlternative().getCompleteNameString();
                        String menutitle = T.T("Avboka X f\u00f6r Y", altname, teamname);
                        row.removeLink.createMenuItem(SWT.PUSH,menutitle).addSelectionListener(new RemoveLodgingAlternative(lspw));
                    }
                }
            }
        }
	    row.label.setText(template.la.getCompleteNameString());
        isChanging = false;
	}

    /**
     * Lists the labels of teams with a positive count; with 3 teams of which 2 booked, the text
     * reports 2 of 3 and names both.
     */
    private void setDescription(LodgingRow row, LodgingTemplate template) {
        List<String> selected = new ArrayList<>();
        for (TeamSubPostWrapper t : template.lspws.keySet())
            if (template.lspws.get(t) > 0)
                selected.add(template.labels.get(t));
        // No booking gives the "no team" text; when every team has booked, the description text is
        // left unchanged.
        if (selected.size() == 0) {
            String laName = template.la.getCompleteNameString();
            row.description.setText(T.T("Inga lag har bokat X", laName));
        } else if (selected.size() < template.lspws.size())
            row.description.setText(T.T("Bokat av X av Y lag (Z)", selected
                    .size(), template.lspws.size(), T.and(selected)));
    }
	
	/**
	 * Links an extra row both to its parent lodging row, for the limits, and to its own controls,
	 * for the bookings.
	 */
	private void attachLodgingExtraRowListeners(final LodgingRow parent, final LodgingExtraRow row, final LodgingExtraTemplate template, final boolean persistant) {
	    // the persons booked on the parent row limit the bookings of the extra
	    parent.multiSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // A persons change on the parent updates this extra's limit for that team and
                // redraws the extra row so its maximum follows.
                if (!isChanging) {
                    TeamSubPostWrapper tspw = (TeamSubPostWrapper)event.data;
                    if (event.widget instanceof Spinner) {
                        Spinner spinner = (Spinner)event.widget;
                        template.bookings.put(tspw, spinner.getSelection());
                        setLodgingExtraRowValues(row, template, null);
                    } else {
                        Text text = (Text)event.widget;
                        template.bookings.put(tspw, Util.toInt(text.getText()));
                        setLodgingExtraRowValues(row, template, null);
                    }
                }
            }
        });
	    // Same write path as the lodging row: template first, then the manager when persistant.
	    row.multiSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                if (!isChanging) {
                    TeamSubPostWrapper tspw = (TeamSubPostWrapper)event.data;
                    int selection = 0;
                    if (event.widget instanceof Spinner) {
                        Spinner spinner = (Spinner)event.widget;
                        selection = spinner.getSelection();
                    } else {
                        Text text = (Text)event.widget;
                        selection = Util.toInt(text.getText());
                    }
                    template.lespws.put(tspw, selection);
                    if (persistant) {
                        if (template.posts.containsKey(tspw))
                            changeValue(template.posts.get(tspw), LodgingExtraFields.Bookings, selection, true);
                        else
                            changeValue(tspw, template.extra, LodgingExtraFields.Bookings, selection, true);
                    }
                }
            }
        });
        // One-per-team extras use checkboxes, stored as 1 when checked and 0 otherwise.
        row.checkboxTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (!isChanging) {
                    TeamSubPostWrapper tspw = (TeamSubPostWrapper)event.data;
                    Button spinner = (Button)event.widget;
                    template.lespws.put(tspw, spinner.getSelection()?1:0);
                    if (persistant) {
                        if (template.posts.containsKey(tspw))
                            changeValue(template.posts.get(tspw), LodgingExtraFields.Bookings, 
                                    spinner.getSelection()?1:0, true);
                        else
                            changeValue(tspw, template.extra, LodgingExtraFields.Bookings, 
                                    spinner.getSelection()?1:0, true);
                    }
                }
            }
        });
    }

	/**
	 * The extra's limitation picks the control: OnePerTeam a checkbox, Bookings a spinner capped
	 * by the parent's persons, Unlimited a spinner that is open only when the parent has persons.
	 */
	private void setLodgingExtraRowValues(LodgingExtraRow row, LodgingExtraTemplate template, TeamSubPostWrapper tspw) {
	    row.labelProvider.labels = template.labels;
	    if (tspw != null) {
	        switch (template.extra.getLimitation()) {
	        case OnePerTeam:
	            row.layout.topControl = row.checkbox;
	            row.checkbox.setSelection(template.lespws.get(tspw) > 0);
	            break;
            case Bookings:
                row.layout.topControl = row.singleSpinner;
                row.singleSpinner.setSelection(template.lespws.get(tspw));
                // With 4 persons booked on the parent lodging, the team can book at most 4 of this
                // extra.
                row.singleSpinner.setMaximum(template.bookings.get(tspw));
                break;
	        case Unlimited:
                row.layout.topControl = row.singleSpinner;
                row.singleSpinner.setSelection(template.lespws.get(tspw));
                // Any positive parent count lifts the cap to Integer.MAX_VALUE; zero persons give
                // a maximum of 0.
                row.singleSpinner.setMaximum(template.bookings.get(tspw) > 0 ? Integer.MAX_VALUE : 0);
                break;
	        default:
                break;
	        }
	    } else {
            // In multi-team mode the same rules are applied per team through arrays in label
            // order.
            switch (template.extra.getLimitation()) {
            case OnePerTeam:
                row.layout.topControl = row.checkboxTable;
                // Listeners are muted only while labels and selections are set.
                isChanging = true;
                String extraName = EntityDescriptionWrapper.laExtraName(template.extra);
                row.checkboxTable.setHeaders(T.T("Lag"), extraName+"?");
                row.checkboxTable.setLabels(template.labels.keySet().toArray());
                row.checkboxTable.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
                isChanging = false;
                // Teams with zero persons on the parent lodging get a disabled checkbox.
                row.checkboxTable.setEnabled(isAboveZero(template.bookings.values()));
                break;
            case Bookings:
                row.layout.topControl = row.multiSpinner;
                isChanging = true;
                row.multiSpinner.setLabels(template.labels.keySet().toArray());
                row.multiSpinner.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
                isChanging = false;
                // Per-team maximum equals the parent's persons for that team, in label order.
                row.multiSpinner.setMaximum(template.bookings.values().toArray(new Integer[template.labels.size()]));
                break;
            case Unlimited:
                row.layout.topControl = row.multiSpinner;
                isChanging = true;
                row.multiSpinner.setLabels(template.labels.keySet().toArray());
                row.multiSpinner.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
                isChanging = false;
                // Zero keeps a team at 0, any other value allows unlimited bookings.
                row.multiSpinner.setMaximum(zeroOrAll(template.bookings.values()));
                break;
            default:
                break;
            }
        }
	    // The bullet prefix marks the row as an extra under the lodging row above it.
	    row.label.setText("\u2022 " + EntityDescriptionWrapper.laExtraName(template.extra));
	    if (row.removeLink != null) {
            row.removeLink.clearMenu();
	        for (Entry<TeamSubPostWrapper, String> e : template.labels.entrySet()) {
	            LodgingExtraSubPostWrapper lespw = template.posts.get(e.getKey());
	            if (lespw != null) {
	                String teamname = e.getValue();
	                String altextraname = EntityDescriptionWrapper.laExtraName(lespw.getLodgingAlternativeExtra());
	                String menutitle = T.T("Avboka X f\u00f6r Y", altextraname, teamname);
	                row.removeLink.createMenuItem(SWT.PUSH,menutitle)
	                    .addSelectionListener(new RemoveLodgingAlternativeExtra(lespw));
	            }
	        }
	    }
    }

    /**
     * Maps each value to 0 if it is zero and to Integer.MAX_VALUE otherwise, in iteration order;
     * [0, 3] gives [0, MAX_VALUE].
     */
    private Integer[] zeroOrAll(Collection<Integer> integers) {
        Integer[] zeroOrAll = new Integer[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i=0 ; i<integers.size(); i++) {
            Integer value = iterator.next();
            if (value == 0)
                zeroOrAll[i] = 0;
            else
                zeroOrAll[i] =Integer.MAX_VALUE;
                
        }
        return zeroOrAll;
    }

    /**
     * Flags each value true unless it is zero, in iteration order; [0, 2] gives [false, true].
     */
    private Boolean[] isAboveZero(Collection<Integer> integers) {
        Boolean[] enabled = new Boolean[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i=0 ; i<integers.size(); i++) {
            Integer value = iterator.next();
            if (value == 0)
                enabled[i] = false;
            else
                enabled[i] = true;
                
        }
        return enabled;
    }

    /**
     * Looks team labels up in a map that is swapped in from the current template each time a row's
     * values are set.
     */
    private static class MultiLabelProvider extends StandardLabelProvider {
        public Map<TeamSubPostWrapper,String> labels;

        @Override
        public String getText(Object element) {
            // Elements not in the map get a null label.
            return labels.get(element);
        }
    }

    /**
     * fill true makes the value column grab spare width and hides the description; ephemeral true
     * leaves out the cancel link but adds a placeholder so the row still takes SPAN cells.
     */
    private static LodgingRow createLodgingRow(Composite body, boolean fill, boolean ephemeral, boolean useTeamTypes) {
        LodgingRow row = new LodgingRow();
        row.label = new CLabel(body, SWT.LEFT);
        GUI.setBold(row.label);
        GridData data = new GridData();
        data.widthHint = 174;
        row.label.setLayoutData(data);

        data = new GridData();
        if (fill)
            data.grabExcessHorizontalSpace = true;
        else
            data.widthHint = 140;
        data.horizontalAlignment = GridData.FILL;
        row.valueStack = new Composite(body, 0);
        row.valueStack.setLayoutData(data);
        row.layout = new StackLayout();
        row.valueStack.setLayout(row.layout);
        row.multiSpinner = new MultiSpinner(row.valueStack, 0);
        if (useTeamTypes)
            row.multiSpinner.setHeaders(T.T("Lag:"), T.T("Antal:"));
        else
            row.multiSpinner.setHeaders(T.T("Lag:"), T.T("Antal:"));
        row.labelProvider = new MultiLabelProvider();
        row.multiSpinner.setLabelProvider(row.labelProvider);
        row.multiSpinner.setMaximum(1000);
        row.singleSpinner = new Spinner(row.valueStack, SWT.BORDER);

        // Cancel link for rows that show stored bookings; its menu is filled in
        // setLodgingRowValues.
        if (!ephemeral) {
            row.removeLink = new DropDownHyperlink(body, 0);
            row.removeLink.getButton().setForeground(GUI.SWTColor(GUI.RGB_GRAY_DARK));
            row.removeLink.setText(T.T("Avboka..."));
            GUI.setSmall(row.removeLink);
        } else 
            new CLabel(body,0);
        row.description = new CLabel(body, 0);
        GUI.setGray(row.description);

        // With fill false the description takes the remaining width; with fill true it is given
        // zero width.
        data = new GridData();
        data.horizontalIndent = 10;
        if (!fill) {
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
        } else
            data.widthHint = 0;
        row.description.setLayoutData(data);

        return row;
    }

    /**
     * Extra rows also create four cells; the third is always a placeholder label.
     */
    private static LodgingExtraRow createLodgingExtraRow(Composite body, boolean fill, boolean ephemeral) {
        LodgingExtraRow row = new LodgingExtraRow();
        row.label = new CLabel(body, SWT.LEFT);
        GridData data = new GridData();
        data.widthHint = 150;
        data.horizontalIndent = 24;
        row.label.setLayoutData(data);

        data = new GridData();
        data = new GridData();
        if (fill)
            data.grabExcessHorizontalSpace = true;
        else
            data.widthHint = 140;
        data.horizontalAlignment = GridData.FILL;
        row.valueStack = new Composite(body, 0);
        row.valueStack.setLayoutData(data);
        row.layout = new StackLayout();
        row.valueStack.setLayout(row.layout);
        row.labelProvider = new MultiLabelProvider();
        row.multiSpinner = new MultiSpinner(row.valueStack, 0);
        row.multiSpinner.setHeaders(T.T("Lag:"), T.T("Antal:"));
        row.multiSpinner.setLabelProvider(row.labelProvider);
        row.singleSpinner = new Spinner(row.valueStack, SWT.BORDER);
        // All four value controls exist in the stack, and setLodgingExtraRowValues picks which one
        // is on top.
        row.checkboxTable = new MultiCheckbox(row.valueStack, 0);
        row.checkboxTable.setLabelProvider(row.labelProvider);
        row.checkbox = new Button(row.valueStack,0x20);
        new CLabel(body,0);
        row.description = new CLabel(body, 0);

        return row;
    }

    /**
     * Disposes every child of the body, header excluded since it is not a body child.
     */
    private void clear() {
        for (Control c : body.getChildren())
            c.dispose();
    }

    /**
     * Stands for a lodging post of one team and alternative that may not exist yet; the manager
     * can hold values for it and create the post on demand.
     */
    private static class LodgingAlternativePostTemplate implements PostTemplate {
        private static final long serialVersionUID = 2462379402833350210L;
        private TeamSubPostWrapper tspw;
        private LodgingAlternative la;
        private boolean remove;

        public LodgingAlternativePostTemplate(TeamSubPostWrapper tspw, LodgingAlternative la) {
            this.tspw = tspw;
            this.la = la;
        }
        /**
         * Creates the post through addLodging only when the template is not marked removed; a
         * removed template yields null.
         */
        @Override public PostWrapper getPost() { return remove ? null : tspw.addLodging(la, null); }
        @Override public Form getForm() { return tspw.getForm().getLodgingSubForm(); }
        @Override public boolean isRevised(PostValueKey key) { return true; }
        /**
         * Every field reads as "0" for a post that does not exist yet.
         */
        @Override public Setting getValue(PostValueKey name) { return new StringSettingImpl("0"); }
        @Override public void manifestPostChanges() {}
        /**
         * Equality and hash use only team and alternative, so templates built separately for the
         * same pair, as changeValue does on every edit, count as the same key.
         */
        @Override public int hashCode() { return tspw.hashCode() + 17 * la.hashCode(); }
        @Override public void setRemoved(boolean remove) { this.remove = remove; }
        @Override public boolean isRemoved() { return remove; }
        @Override
        public boolean equals(Object object) {
            if (object instanceof LodgingAlternativePostTemplate) {
                LodgingAlternativePostTemplate other = (LodgingAlternativePostTemplate)object;
                return other.tspw.equals(tspw) && other.la.equals(la);
            }
            return false;
        }
    }

    /**
     * Same as LodgingAlternativePostTemplate but for one extra; creating it also goes through the
     * parent lodging alternative.
     */
    private static class LodgingAlternativeExtraPostTemplate implements PostTemplate {
        private static final long serialVersionUID = 1600185566115325963L;
        private TeamSubPostWrapper tspw;
        private LodgingAlternativeExtra extra;
        private boolean remove;

        public LodgingAlternativeExtraPostTemplate(TeamSubPostWrapper tspw, LodgingAlternativeExtra extra) {
            this.tspw = tspw;
            this.extra = extra;
        }
        /**
         * Calls addLodging for the extra's alternative and then adds the extra to that lodging
         * post.
         */
        @Override public PostWrapper getPost() {
            if (!remove) {
                LodgingSubPostWrapper lspw = tspw.addLodging(extra.getLodgingAlternative(), null);
                return lspw.addLodgingExtra(extra); 
            } else
                return null;
        }
        @Override public Form getForm() { return tspw.getForm().getLodgingSubForm().getLodgingExtraSubForm(); }
        @Override public boolean isRevised(PostValueKey key) { return true; }
        @Override public Setting getValue(PostValueKey name) { return new StringSettingImpl("0"); }
        @Override public void manifestPostChanges() {}
        @Override public int hashCode() { return tspw.hashCode() + 17 * extra.hashCode(); }
        @Override public void setRemoved(boolean remove) { this.remove = remove; }
        @Override public boolean isRemoved() { return remove; }
        @Override
        public boolean equals(Object object) {
            if (object instanceof LodgingAlternativeExtraPostTemplate) {
                LodgingAlternativeExtraPostTemplate other = (LodgingAlternativeExtraPostTemplate)object;
                return other.tspw.equals(tspw) && other.extra.equals(extra);
            }
            return false;
        }
    }

    /**
     * Existing lodging post: wraps it in a ManifestPostTemplate and goes through the shared
     * changeValue.
     */
    private void changeValue(LodgingSubPostWrapper tspw, LodgingFields field, int value, boolean updateGUI) {
        changeValue(new ManifestPostTemplate(tspw),field,value,updateGUI);
    }

    /**
     * Team without a post for the alternative: a new template equal to any earlier one for the
     * same pair.
     */
    private void changeValue(TeamSubPostWrapper tspw, LodgingAlternative la, LodgingFields field, int value, boolean updateGUI) {
        LodgingAlternativePostTemplate lapt = new LodgingAlternativePostTemplate(tspw,la);
        changeValue(lapt, field, value, updateGUI);
    }

    /**
     * Attaches the template to the manager for the Lodging form, then stores the value as a
     * string; updateGUI chooses change over changeInternal.
     */
    private void changeValue(PostTemplate pt, Enum<?>field, int value, boolean updateGUI) {
        viewer.formWrapper.pwm.setPost(pt, Forms.Lodging, true);
        // Set around the manager call so any refresh reaching this table in between does nothing.
        isChanging = true;
        if (updateGUI)
            viewer.formWrapper.pwm.change(PostValueKey.make(field), pt, ""+value);
        else
            viewer.formWrapper.pwm.changeInternal(PostValueKey.make(field), pt, ""+value);
        // a value of zero means the post should not be created
        pt.setRemoved(value == 0);
        isChanging = false;
    }

    /**
     * Existing extra post: same path as existing lodging posts.
     */
    private void changeValue(LodgingExtraSubPostWrapper tspw, LodgingExtraFields field, int value, boolean updateGUI) {
        changeValue(new ManifestPostTemplate(tspw),field,value,updateGUI);
    }

    /**
     * Team without a post for the extra: a new extra template keyed by team and extra.
     */
    private void changeValue(TeamSubPostWrapper tspw, LodgingAlternativeExtra extra, LodgingExtraFields field, int value, boolean updateGUI) {
        LodgingAlternativeExtraPostTemplate laept = new LodgingAlternativeExtraPostTemplate(tspw,extra);
        changeValue(laept, field, value, updateGUI);
    }

	private void createFooter() {
	}

	/**
	 * Bold centered header label at 140 pixels, the same width as the value column of the rows.
	 */
	private void createHeader() {
		CLabel label = createHeaderControl(CLabel.class, SWT.CENTER, false, 140);
		GUI.setBold(label);
		label.setText(T.T("Antal"));
	}

	@Override public void setPost(PostTemplate post) {}
	@Override public void setManager(PostValueManager pvm) {}
    /**
     * Both overloads rebuild with update true, keeping the current include choice; the argument of
     * the second is not used.
     */
    @Override public void refresh() { if (!isChanging) internalRefresh(true); }
    @Override public void refresh(boolean updateControl) { if (!isChanging) internalRefresh(true); }

    /**
     * Returns true only when the dialog was confirmed and its save task was handed to
     * ProgressDialog.
     */
    public boolean add() {
	    AddAlternativeDialog dialog = new AddAlternativeDialog(post,sh);
        if (dialog.open() == Window.OK) {
            ProgressDialog.run(dialog.getTask());
            return true;
        }
        return false;
    }

    /**
     * True if the edition has at least one alternative that the club post has no lodging for yet.
     */
    public boolean canAdd() {
        for (LodgingAlternative alt : LodgingAlternativeImpl.get(sh.getEdition()))
            if (!post.getLodgings().containsKey(alt))
                return true;
        return false;
    }

	/**
	 * Dialog for booking a new alternative: pick one, set counts for all teams in temporary rows,
	 * and save only on confirm.
	 */
	private class AddAlternativeDialog extends ActionTitleAreaDialog {
        private RegClubPostWrapper clubPost;
        private SelectionHandler sh;
	    private ComboViewer laViewer;
	    private Composite table;
        private LodgingAlternative la;
        private LodgingTemplate template;
        private ColumnGrid grid;
        /**
         * Alternatives allowed by the teams' team types, or all alternatives of the edition when
         * team types are not used.
         */
        private Set<LodgingAlternative> availableLAs;

	    public AddAlternativeDialog(RegClubPostWrapper clubPost, SelectionHandler sh) {
	        this.clubPost = clubPost;
	        this.sh = sh;
	        // Union over all non-removed teams; teams without a team type add nothing.
	        if (useTeamTypes) {
	            availableLAs = new HashSet<>();
	            for (TeamSubPostWrapper tspw : clubPost.getTeams().without("removed")) {
                    TeamType tt = tspw.getTeamType();
                    if (tt != null)
                        availableLAs.addAll(LodgingAlternativeImpl.get(tt));
	            }
	        } else {
	            availableLAs = new HashSet<>(LodgingAlternativeImpl.get(clubPost.getForm().getEdition()));
	        }
        }

        /**
         * The combo, the optional include checkbox and a preview table of SPAN columns are built
         * into one column grid.
         */
        protected Control createDialogArea(Composite parent) {
            createTopSeparator(parent);
            grid = new ColumnGrid(parent, 0);
            grid.setLayoutData(getBodyGridData());
            InputGrid ig = grid.createControl(InputGrid.class, 0, false);
            laViewer = ig.createInputViewer(T.T("Deltagaravgift:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
            laViewer.setContentProvider(new CollectionContentProvider());
            NameableLabelProvider labelProvider = new NameableLabelProvider("<'name'>",laViewer,sh);
            // With team types and exactly one team, alternatives not linked to that team's type
            // are marked in the combo; otherwise names are shown unchanged.
            labelProvider.setDecorator(new LabelDecorator() {
                public String decorate(String original, Object object) {
                    if (useTeamTypes && clubPost.getTeams().without("removed").size() == 1) {
                        TeamSubPostWrapper tspw = clubPost.getTeams().without("removed").get(0);
                        TeamType tt = tspw.getTeamType();
                        LodgingAlternative la = (LodgingAlternative)object;
                        if (la.getTeamTypes().contains(tt))
                            return original;
                        else
                            return original+" "+T.T("(Annan lagtyp)");                            
                    } else
                        return original;
                }
            });
            laViewer.setLabelProvider(labelProvider);
            // Hides alternatives the club already has lodgings for.
            laViewer.addFilter(new ViewerFilter() {
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    return !clubPost.getLodgings().containsKey(element);
                }
            });
            // Hides alternatives outside availableLAs unless all alternatives are included.
            laViewer.addFilter(new ViewerFilter() {
                @Override
                public boolean select(Viewer viewer, Object parentElement,
                        Object element) {
                    return includeAllAlternatives || availableLAs.contains(element);
                }
            });
            // Alternatives with a getForLodging value are never offered.
            laViewer.setInput(withoutForLodging(LodgingAlternativeImpl.get(sh.getEdition())));
            // Each selection rebuilds the preview rows and then re-lays out the table and grid.
            laViewer.addSelectionChangedListener(new SelectionChangedListener<LodgingAlternative>() {
                @Override
                public void selectionChanged(LodgingAlternative object) {
                    refresh(object);
                    table.pack();
                    table.layout();
                    grid.layout();
                }
            });
            // The checkbox changes the table's shared flag, which also refreshes the main table,
            // and then refilters the combo.
            if (useTeamTypes) {
                final Button button = ig.createInputControl("",Button.class,SWT.CHECK);
                button.setSelection(includeAllAlternatives);
                button.setText(T.T("Visa ocks\u00e5 avgifter som \u00e4r kopplade till andra lagtyper"));
                button.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        setIncludeAllAlternatives(button.getSelection());
                        laViewer.refresh();
                    }
                });
            }
            // Preview area with the same column count as the main body, so the shared row builders
            // fit.
            table = grid.createControl(Composite.class,0, false, 200);
            table.setLayout(new GridLayout(SPAN,false));
            return grid;
        }

        /**
         * Keeps only alternatives whose getForLodging is null, preserving order.
         */
        private List<LodgingAlternative> withoutForLodging(List<LodgingAlternative> list) {
            List<LodgingAlternative> las = new ArrayList<>();
            for (LodgingAlternative la : list)
                if (la.getForLodging() == null)
                    las.add(la);
            return las;
        }

        /**
         * Replaces the preview with fresh rows for the chosen alternative; a null choice just
         * clears it.
         */
        public void refresh(LodgingAlternative la) {
            PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
            table.setRedraw(false);
            for (Control c : table.getChildren())
                c.dispose();
            if (la != null) {
                // The template is kept in a field because runTask saves from it.
                template = new LodgingTemplate(la,teams,sh,viewer.formWrapper.pwm);
                LodgingRow row = createLodgingRow(table, true, true, useTeamTypes);
                setLodgingRowValues(row, template, null);
                // Non-persistent listeners: counts live only in the template until save.
                attachLodgingRowListeners(row, template, false);
                if (row.removeLink != null)
                    row.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                for (LodgingExtraTemplate extraTemplate : template.lets.values()) {
                    LodgingExtraRow lerow = createLodgingExtraRow(table,true,true);
                    setLodgingExtraRowValues(lerow,extraTemplate,null);
                    if (lerow.removeLink != null)
                        lerow.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                    attachLodgingExtraRowListeners(row,lerow,extraTemplate, false);
                }
                table.setRedraw(true);
            }
        }

        /**
         * Only button id 0, the save button created below, answers true.
         */
        @Override
        protected boolean doPrepare(int i) {
            return i == 0;
        }

        @Override
        public void createButtonsForButtonBar(Composite parent) {
            createButton(parent,0,T.T("Spara"),true);
            createButton(parent, 1, T.T("Avbryt"), false);
        }

        @Override
        protected void init() {
            getShell().setText(T.T("L\u00e4gg till deltagaravgift"));
            setTitle(T.T("L\u00e4gg till deltagaravgift"));
            setMessage(T.T("L\u00e4gg till deltagaravgift"));
        }

        /**
         * Without a chosen alternative nothing is saved; otherwise the templates with positive
         * counts, extras included, are saved with progress reporting.
         */
        @Override
        protected void runTask(ProgressListener pl, int i) {
            if (template != null)
                viewer.formWrapper.pwm.save(template.getAddedTemplates(), pl);
        }
    }

    /**
     * Replaces any earlier callback; it runs after each removal from a cancel menu.
     */
    public void onRemove(Runnable runnable) {
        this.onRemoveListener = runnable;
    }

    @Override public void addControlDisposeListener(DisposeListener disposeListener) { addDisposeListener(disposeListener); }

    /**
     * Refreshes only on an actual change, so repeated calls with the same value do nothing.
     */
    public void setIncludeAllAlternatives(boolean selection) {
        if (selection != includeAllAlternatives) {
            includeAllAlternatives = selection;
            refresh();
        }
    }

    /**
     * The button drives the flag, and internalRefresh sets its selection back from the flag when
     * it rebuilds rows.
     */
    public void addIncludeButton(final Button button) {
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setIncludeAllAlternatives(button.getSelection());
            }
        });
        includeButton = button;
    }
}
