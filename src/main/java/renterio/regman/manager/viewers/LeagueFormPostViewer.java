/*
 * Shows a league registration post, which holds a single team, in tabs with an "approve team"
 * button. createTabs logs and builds overview, contact, optional rank/time, message and payments
 * tabs. selectionChanged points the shared post manager at the team and its time post, or loads a
 * league summary page into the browser when nothing is selected. init attaches the approve action
 * to the button made in createPostButtons, and postWasModified enables that button only while the
 * team is not manifested.
 */
package renterio.regman.manager.viewers;

import common.events.HappeningManager;
import common.events.payloads.TeamApprovalPayload;
import common.log.Logga;
import common.mail.util.Receiver;

import db.TransAction;

import modules.common.iface.messages.MessageTemplate;
import modules.cup.iface.Cup;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

import renterio.ImageButton;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.regman.manager.tabs.club.RegClubMessageTab;
import renterio.regman.manager.tabs.league.LeagueFormContactTab;
import renterio.regman.manager.tabs.league.LeagueFormOverviewTab;
import renterio.regman.manager.tabs.league.LeagueFormPaymentsTab;
import renterio.regman.manager.tabs.league.LeagueFormRankTimeTab;
import renterio.util.GUI;

public class LeagueFormPostViewer extends TabbedPostViewer<LeagueForm>{

	private Button approve;
	private ImageButton approveAll;
	private ImageButton imp;
	private ImageButton impPlayers;
	
	public LeagueFormPostViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void createTabs(TabFolder parent) {
		Logga.Debug("FormViewer", "LeagueFormOverviewTab.init()");
		new LeagueFormOverviewTab(this).init();
		Logga.Debug("FormViewer", "LeagueFormContactTab.init()");
		new LeagueFormContactTab(this).init();
		// The rank/time tab is built only when the form contains the time task, the time part or
		// the rank part.
		if(formWrapper.getForm().containsAny(LeagueForm.FormTasks.TimeTask, LeagueForm.FormParts.TimePart, LeagueForm.FormParts.RankPart)){
			Logga.Debug("FormViewer", "LeagueFormRankTimeTab.init()");
			new LeagueFormRankTimeTab(this).init();
		}
		
		Logga.Debug("FormViewer", "RegClubMessageTab.init()");
		new RegClubMessageTab(this).init();
		
		Logga.Debug("FormViewer", "LeagueFormPaymentsTab.init()");
		new LeagueFormPaymentsTab(this).init();
	}
	
	public MessageTemplate.MessageSituation getMessageSituation() {
		return MessageTemplate.MessageSituation.LeagueForm;
	}
	
	@Override
	protected void selectionChanged(PostWrapper post) {
		super.selectionChanged(post);
		if(post != null){
			// Registers the post's only team under Forms.Team and its time post under
			// Forms.TimeForm, after the base class has registered the post as Main.
			formWrapper.pwm.setPost(((LeaguePostWrapper)post).getOnlyTeam(), Forms.Team, true);
			formWrapper.pwm.setPost(((LeaguePostWrapper)post).getOnlyTeam().getTimePost(), Forms.TimeForm, true);
		}else{
			// The summary URL holds the environment's base domain, the cup, edition and subcup ids
			// with wrap=false, and the form id. After these come the widget background and the
			// three system triade colours in hex, so the page can match the UI colours.
			GUI.setBrowserUrl(browser,
					"http://reg." + Cup.Environment.getCurrent().baseDomain()
					+ "/" + formWrapper.sh.getCup().getId() + "," + formWrapper.sh.getEdition().getId() + "," + formWrapper.sh.getSubCup().getId() + ",wrap=false"
					+ "/stats/summary_league/" + formWrapper.getForm().getId()
					+ "/" + GUI.toHex(GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND))
					+ "," + GUI.toHex(GUI.getSystemTriade()[0])
					+ "," + GUI.toHex(GUI.getSystemTriade()[1])
					+ "," + GUI.toHex(GUI.getSystemTriade()[2]));
		}
	}
	
	@Override
	protected void createPostButtons(RowGrid row) {
		super.createPostButtons(row);
		
		approve = row.createControl(Button.class, 0, false);
		approve.setText(common.T.T("Godkänn lag"));
		approve.setImage(GUI.loadImage("images/silk/accept.png", false));
	}

	@Override
	protected void init() {
		super.init();

		// The action approves both the post and its team, manifests the team, publishes a
		// TeamApprovalPayload for it, then hands a refresh of formWrapper.sh to an ASyncRunnable.
		approve.addSelectionListener(new TransAction(formWrapper.sh){
			@Override
			protected boolean fire() {
				LeaguePostWrapper lpw = (LeaguePostWrapper) post;
				lpw.setStatus(Revision.Status.APPROVED);
				TeamSubPostWrapper tspw = lpw.getOnlyTeam();
				tspw.setStatus(Revision.Status.APPROVED);
				tspw.manifest();
				HappeningManager.me().publish(new TeamApprovalPayload(tspw));
				new ASyncRunnable(){
                    @Override
                    public void run(){
                    	formWrapper.sh.refresh();
                    }
                };
				return true;
			}
		}.getSelectionAction());

	
	}
	
	@Override
	public void postWasModified() {
		super.postWasModified();
		// With no post the button is disabled. Otherwise it stays enabled until the team is
		// manifested, which approval itself does.
		if(post == null){
			approve.setEnabled(false);
		}else{
			LeaguePostWrapper lpw = (LeaguePostWrapper) post;
			approve.setEnabled(!lpw.getOnlyTeam().isManifested());
		}
	}
	
	@Override
	public String getExtraSearchData(Post element) {
		// Same search text as the club viewer (name, then receivers' names and emails) but without
		// team access codes.
		RegClubPostWrapper rcpw = (RegClubPostWrapper) element.wrap();
		StringBuilder sb = new StringBuilder();
		sb.append(rcpw.getNameString());
		sb.append(" ");
		for(Receiver r : rcpw.getReceivers())
			sb.append(r.name + " " + r.email);
		return sb.toString();
	}
	
}
