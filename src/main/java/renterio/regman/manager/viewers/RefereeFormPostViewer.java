/*
 * Shows a local-referee registration post in tabs for contact, other details and messages, with a
 * split button whose drop-down approves, rejects or resets the referee. createPostButtons builds
 * the button and its approve and reject items, and selectionChanged relies on them existing. For
 * each selected post, selectionChanged relabels those items and adds or disposes a reset item to
 * match the status. Every menu action changes the selected post's status, then refreshes the
 * shared selection handler and this viewer. With no post selected, the embedded browser shows a
 * referee summary page for the current form instead.
 */
package renterio.regman.manager.viewers;

import common.T;
import common.log.Logga;
import common.tree.TreeNode;

import modules.common.iface.messages.MessageTemplate;
import modules.cup.iface.Cup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper.LocalRefereeStatus;
import modules.regman.wrap.util.RefereePostPrintWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;

import renterio.ImageButton;
import renterio.RowGrid;
import renterio.action.ApproveLocalRefereeAction;
import renterio.action.RefuseLocalRefereeAction;
import renterio.regman.manager.tabs.referee.RefereeFormContactTab;
import renterio.regman.manager.tabs.referee.RefereeFormOtherTab;
import renterio.regman.manager.tabs.referee.RefereeMessageTab;
import renterio.splitbutton.SplitButton;
import renterio.util.GUI;

public class RefereeFormPostViewer extends TabbedPostViewer<LocalRefereeForm> {

	private ImageButton imp;
	private SplitButton refereeStatusButton;
	/**
	 * Last selected post as a referee wrapper; the reset listener reads it when clicked, so it
	 * acts on whatever post is selected at that moment.
	 */
	private LocalRefereePostWrapper lrpw;
	private MenuItem approveItem;
	private MenuItem rejectItem;
	/**
	 * Together with resetItem, exists only while the selected post is Manifest or Rejected; null
	 * is the flag selectionChanged uses to create or dispose them.
	 */
	private MenuItem resetSeparator;
	private MenuItem resetItem;

	public RefereeFormPostViewer(Composite parent, int type) {
		super(parent, type);
	}


	/**
	 * Each tab is built with this viewer and initialised immediately, in the order written here.
	 */
	protected void createTabs(TabFolder tabfolder) {

		Logga.Debug("FormViewer", "RefereeFormContactTab.init()");
		new RefereeFormContactTab(this).init();
		Logga.Debug("FormViewer", "RefereeFormOtherTab.init()");
		new RefereeFormOtherTab(this).init();

		Logga.Debug("FormViewer", "RefereeMessageTab.init()");
		new RefereeMessageTab(this).init();

	}

	public void postWasModified() {
		super.postWasModified();
	}

	/**
	 * For a null post, the browser URL is built from the cup, edition, sub-cup and form ids plus
	 * four colours as hex: the widget background and the three system triade colours.
	 */
	protected void selectionChanged(PostWrapper post) {
		super.selectionChanged(post);
		if(post != null) {
			// The cast requires every post given to this viewer to wrap to a
			// LocalRefereePostWrapper; any other wrapper throws ClassCastException.
			lrpw = (LocalRefereePostWrapper) post;
			LocalRefereeStatus status = lrpw.getRefereeStatus();
			if(status == LocalRefereeStatus.Manifest) {
				refereeStatusButton.setText(T.T("Godkänd"));
				GUI.setImage(refereeStatusButton, "images/silk/accept.png");
			}
			else if(status == LocalRefereeStatus.Rejected) {
				refereeStatusButton.setText(T.T("Nekad"));
				GUI.setImage(refereeStatusButton, "images/silk/cross.png");
			}
			else {
				refereeStatusButton.setText(T.T("Godkänn/neka"));
				GUI.setImage(refereeStatusButton, "images/silk/cog.png");
			}

			// An item is disabled when it would set the status already held; a Rejected post
			// leaves approve enabled and reject disabled, and an undecided post enables both.
			approveItem.setEnabled(lrpw.getRefereeStatus() != LocalRefereeStatus.Manifest);
			rejectItem.setEnabled(lrpw.getRefereeStatus() != LocalRefereeStatus.Rejected);

			if(status == LocalRefereeStatus.Manifest || status == LocalRefereeStatus.Rejected) {
				// Created lazily, only once; selecting another decided post reuses the same item
				// and only its text changes further down.
				if(resetItem == null) {
					resetSeparator = new MenuItem(refereeStatusButton.getMenu(), SWT.SEPARATOR);
					resetItem = new MenuItem(refereeStatusButton.getMenu(), SWT.NONE);
					resetItem.setText(T.T("Återställ"));
					GUI.setImage(resetItem, "images/silk/arrow_undo.png");
					resetItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Status is read at click time: Rejected is undone by reject(false),
							// Manifest by removeManifestation, and any other status changes
							// nothing but still refreshes.
							LocalRefereeStatus status = lrpw.getRefereeStatus();
							if(status == LocalRefereeStatus.Rejected) {
								lrpw.reject(false);
							}
							else if(status == LocalRefereeStatus.Manifest) {
								lrpw.removeManifestation();
							}
							formWrapper.sh.refresh();
							RefereeFormPostViewer.this.refresh();
						}
					});
				}
			}
			else {
				// Switching to an undecided post disposes the reset entries, so the menu offers
				// reset only when there is a decision to undo.
				if(resetItem != null) {
					resetSeparator.dispose();
					resetItem.dispose();
					resetItem = null;
					resetSeparator = null;
				}
			}
			approveItem.setText(T.T("Godkänn X", post.getName().format("<'name'>")));
			rejectItem.setText(T.T("Neka X", post.getName().format("<'name'>")));
			if(resetItem != null)
				resetItem.setText(T.T("Återställ X", post.getName().format("<'name'>")));
			// Text and image width changed, so both the parent and grandparent are laid out again
			// to resize the button.
			refereeStatusButton.getParent().layout();
			refereeStatusButton.getParent().getParent().layout();
		}
		else GUI.setBrowserUrl(browser, "http://reg."+Cup.Environment.getCurrent().baseDomain()+"/"+formWrapper.sh.getCup().getId()+","+formWrapper.sh.getEdition().getId()+","+formWrapper.sh.getSubCup().getId()+",wrap=false/" +
				"stats/summary_referee/"+formWrapper.getForm().getId()+"/"+
				GUI.toHex(GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND))+","+GUI.toHex(GUI.getSystemTriade()[0])+","+GUI.toHex(GUI.getSystemTriade()[1])+","+GUI.toHex(GUI.getSystemTriade()[2]));
	}

	public MessageTemplate.MessageSituation getMessageSituation() { return MessageTemplate.MessageSituation.Referee; }

	public TreeNode createPrintData(Post post) {
		// Wraps the given post afresh rather than using lrpw, so print data does not depend on the
		// current selection.
		return new RefereePostPrintWrapper(new LocalRefereePostWrapper(post)).getPrintData();
	}

	protected void createPostButtons(RowGrid row) {
		refereeStatusButton = row.createControl(SplitButton.class, SWT.DROP_DOWN, false);
		refereeStatusButton.setText(T.T("Godkänn/neka"));
		approveItem = new MenuItem(refereeStatusButton.getMenu(), SWT.NONE); approveItem.setText(T.T("Godkänn")); GUI.setImage(approveItem, "images/silk/accept.png");
		approveItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Acts on the viewer's current post via post.getPost(), then refreshes shared
				// state before this viewer so the viewer redraws from updated data.
				ApproveLocalRefereeAction action = new ApproveLocalRefereeAction(formWrapper.sh, post.getPost());
				action.run();
				formWrapper.sh.refresh();
				RefereeFormPostViewer.this.refresh();
			}
		});
		rejectItem = new MenuItem(refereeStatusButton.getMenu(), SWT.NONE); rejectItem.setText(T.T("Neka")); GUI.setImage(rejectItem, "images/silk/cross.png");
		rejectItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RefuseLocalRefereeAction action = new RefuseLocalRefereeAction(formWrapper.sh, post.getPost());
				action.run();
				formWrapper.sh.refresh();
				RefereeFormPostViewer.this.refresh();
			}
		});
		createSaveButton(row);
		createUndoButton(row);
		createMarkAsReadButton(row);
		createEditButton(row);
	}

	protected void init() {
		super.init();
	}

	public String getExtraSearchData(Post element) {
		// The search text is name, email and referee number joined by single spaces; a null value
		// is appended by StringBuilder as the text "null".
		LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) element.wrap();
		StringBuilder sb = new StringBuilder();
		sb.append(lrpw.getNameString());
		sb.append(" ");
		sb.append(lrpw.getEmail());
		sb.append(" ");
		sb.append(lrpw.getName().get("refereeNr"));
		return sb.toString();
	}

}
