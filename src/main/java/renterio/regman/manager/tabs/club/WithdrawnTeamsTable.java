/*
 * Lists a club's withdrawn teams as rows of a six-column grid under a header. Each row shows the
 * team's name, its registration and withdrawal dates taken from its revision history, an editable
 * withdrawal fee and a link to undo the withdrawal. setPost stores the club post and viewer and
 * calls refresh, which reads post directly and so needs setPost to have run first. refresh
 * disposes the old rows, builds one row per team and then lays out the body, each step wrapped in
 * its own SyncRunnable. Saving a fee or undoing a withdrawal changes the team post and redraws the
 * viewer's banners; undo also rebuilds this table and runs every registered team listener.
 */
package renterio.regman.manager.tabs.club;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import common.T;

import modules.regman.collection.PostCollection;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.EditLabel;
import renterio.SyncRunnable;
import renterio.main.HeaderComposite;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

public class WithdrawnTeamsTable extends HeaderComposite {

    private Composite body;
    private PostViewer<?> viewer;
    private RegClubPostWrapper post;

    public WithdrawnTeamsTable(Composite parent, int style) {
        super(parent, style | 0x2000000 | 0x1000000);
        createHeader();
        body = this.createBody(Composite.class, 0);
        // The body grid has six columns, matching the six cells that refresh adds for each team
        // row.
        GridLayout layout = new GridLayout(6, false);
        body.setLayout(layout);

    }

    public void createHeader() {

        // The header row holds a narrow blank label, three bold centred captions for the two dates
        // and the fee, and a trailing blank label.
        setHeaderText(T.T("Lag som dragit sig ur"));

        this.createHeaderControl(CLabel.class, 0, false, 10);

        CLabel label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 100);
        GUI.setBold(label);
        label.setText(T.T("Anmäldes:"));

        label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 100);
        GUI.setBold(label);
        label.setText(T.T("Drog sig ur:"));

        label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 150);
        GUI.setBold(label);
        label.setText(T.T("Urdragningsavgift:"));

        this.refreshHeaderBackground();

        label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 150);

    }

    public void setPost(RegClubPostWrapper post, PostViewer<?> viewer) {

        // A null post is ignored, leaving any earlier post, viewer and rows in place.
        if (post == null)
            return;
        this.viewer = viewer;
        this.post = post;

        this.refresh();
    }

    /**
     * Only the body's children are disposed; header controls are outside body and survive.
     */
    private void clear() {
        for (Control c : body.getChildren()) {
            c.dispose();
        }
    }

    public void refresh() {
        new SyncRunnable<Object>() {
            public Object run() {
                // Old rows are disposed before new ones are built, so rebuilt rows never pile onto
                // the previous set.
                clear();
                return null;
            }
        }.start();

        // Only teams matched by where("removed", "approved") get a row; if none match, the body
        // stays empty after clearing.
        PostCollection<TeamSubPostWrapper> teams = post.getTeams().where("removed", "approved");
        for (final TeamSubPostWrapper tspw : teams) {
            new SyncRunnable<Object>() {
                public Object run() {
                    CLabel label = new CLabel(body, SWT.None);
                    label.setText(tspw.getCategory().getName().get("name") + " " + tspw.getTeamName() + " "
                            + tspw.getSuffix());
                    GridData data = new GridData(180, -1);
                    label.setLayoutData(data);

                    List<PostRevision> revisions = tspw.getPost().getRevisions();
                    // The last revision is the oldest, so its date is taken as the registration
                    // date.
                    Date creation = revisions.get(revisions.size() - 1).getCreationDate();
                    Date deletion = null;
                    // Newest revisions come first; the withdrawal date is the oldest of the leading REMOVE revisions
                    for (int i = 0; i < revisions.size(); i++) {
                        // Example: revisions REMOVE(d3), REMOVE(d2), ADD(d1) give deletion d2 and
                        // creation d1, because the loop stops at the first non-REMOVE revision.
                        if (revisions.get(i).getAction() == Action.REMOVE)
                            deletion = revisions.get(i).getCreationDate();
                        else
                            break;
                    }

                    label = new CLabel(body, SWT.None);
                    label.setText(new SimpleDateFormat("dd/MM yyyy").format(creation));
                    data = new GridData(100, -1);
                    label.setLayoutData(data);

                    label = new CLabel(body, SWT.None);
                    label.setText(new SimpleDateFormat("dd/MM yyyy").format(deletion));
                    data = new GridData(100, -1);
                    label.setLayoutData(data);

                    final EditLabel fee = new EditLabel(body, SWT.None);
                    // The fee is shown as the double's string form, so 250 appears as "250.0"; a
                    // VerifyNumberListener is attached to vet what is typed.
                    fee.setText("" + tspw.getWithdrawalFee().getDouble());
                    fee.addVerifyListener(new VerifyNumberListener());
                    fee.addSaveSelectionListener(new SelectionAdapter() {

                        public void widgetSelected(SelectionEvent e) {

                            tspw.front(Action.REMOVE);
                            tspw.getWithdrawalFee().set(fee.getText());
                            tspw.setStatus(Status.APPROVED);
                            // The TeamMoneyWrapper is built only after the new fee text is stored,
                            // so its update sees the saved fee.
                            new TeamMoneyWrapper(tspw).update();
                            viewer.refreshBanners();
                        }

                    });
                    data = new GridData(150, -1);
                    fee.setLayoutData(data);

                    Hyperlink link = new Hyperlink(body, SWT.None);
                    link.setText(T.T("Ångra urdragning"));
                    data = new GridData(100, -1);
                    GUI.makeLinky(link);
                    link.setLayoutData(data);
                    link.addHyperlinkListener(new HyperlinkAdapter() {
                        public void linkActivated(HyperlinkEvent e) {
                            // Undo puts ADD in front, approves and manifests the team, and then
                            // calls refresh, which rebuilds every row against the current filter.
                            tspw.front(Action.ADD);
                            tspw.setStatus(Status.APPROVED);
                            tspw.manifest();
                            refresh();
                            viewer.refreshBanners();

                            notifyTeamListeners();

                        }
                    });

                    // An empty label fills the sixth column, so the next team's cells start on a
                    // new grid line.
                    label = new CLabel(body, SWT.None);

                    return null;
                }
            }.start();
        }

        new SyncRunnable<Object>() {
            public Object run() {
                // Layout runs after all rows exist, so the newly added labels get sized.
                body.layout();
                fixLayout();
                return null;
            }
        }.start();

    }

    /**
     * These runnables are called after an undo, in the order they were added; a runnable added
     * twice runs twice.
     */
    private List<Runnable> teamListeners = new ArrayList<Runnable>();

    public void addTeamListener(Runnable runnable) {
        teamListeners.add(runnable);
    }

    private void notifyTeamListeners() {
        for (Runnable r : teamListeners) {
            r.run();
        }
    }

}
