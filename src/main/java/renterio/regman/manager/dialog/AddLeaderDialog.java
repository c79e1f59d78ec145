/*
 * A dialog that collects a name, email, phone and role for a new team leader and adds that leader
 * to the selected team. Each input's listener copies its value into a field and re-runs validate,
 * which enables button 0 only while a name is present. runTask then builds the leader from those
 * fields, marks it PENDING, manifests it and publishes a TeamleaderAssignedPayload. doPrepare
 * accepts only button index 0.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.events.HappeningManager;
import common.events.payloads.TeamleaderAssignedPayload;

import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl.TeamLeaderRoles;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class AddLeaderDialog extends ActionTitleAreaDialog {

	private TeamSubPostWrapper selectedTeam;
	private SelectionHandler sh;

	/**
	 * The strings start empty rather than null so that validate can call isEmpty before the user
	 * has typed anything.
	 */
	private String name = "";
	private String email = "";
	private String phone = "";
	/**
	 * Stays null until the role combo reports a selection, and is written to the leader as is.
	 */
	private TeamLeaderRoles role;
	
	private ComboViewer roleViewer;
	
	public AddLeaderDialog(SelectionHandler sh, TeamSubPostWrapper selectedTeam) {
		this.selectedTeam = selectedTeam;
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, 0, false);

		final Text nameText = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				name = nameText.getText();
				validate();
			}
		});
		
		final Text emailText = ig.createInputControl(T.T("Epost:"), Text.class, SWT.BORDER);
		emailText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				email = emailText.getText();
				validate();
			}
		});

		final Text phoneText = ig.createInputControl(T.T("Telefonnr:"), Text.class, SWT.BORDER);
		phoneText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				phone = phoneText.getText();
				validate();
			}
		});

		// READ_ONLY limits the choice to the roles supplied by setInput below.
		roleViewer = ig.createInputViewer(T.T("Ledarroll:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		roleViewer.addSelectionChangedListener(new SelectionChangedListener<TeamLeaderRoles>() {
			@Override
			public void selectionChanged(TeamLeaderRoles object) {
				role = object;
				validate();
			}
		});
		roleViewer.setContentProvider(new ArrayContentProvider());
		roleViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				// Any value other than the three listed roles gets the fallback label "Annan",
				// although setInput supplies only those three.
				if (object == TeamLeaderRoles.Leader) {
					return T.T("Ledare");
				} else if (object == TeamLeaderRoles.Parent) {
					return T.T("Förälder");
				} else if (object == TeamLeaderRoles.Companion) {
					return T.T("Medföljare");
				}
				return T.T("Annan");
			}
		});
		roleViewer.setInput(new Object[]{TeamLeaderRoles.Leader, TeamLeaderRoles.Parent, TeamLeaderRoles.Companion});

		return grid;
	}
	
	@Override
	protected boolean doPrepare(int buttonIndex) {
		return buttonIndex == 0;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Lägg till en ledare"));
		setTitle(T.T("Lägg till en ledare"));
		setMessage(T.T("Lägg till en ledare till det valda laget"));
		
		// The button starts disabled. validate then keeps it disabled because name is still empty
		// at this point.
		getButton(0).setEnabled(false);
		
		ViewerHandler.select(roleViewer);

		validate();
	}
	
	protected void validate() {

		// Only the name is required. Email and phone may stay empty, and role may stay null.
		if (name.isEmpty()) {
			setErrorMessage(T.T("Du måste ha ett namn på ledaren"));
			getButton(0).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}

	}

	@Override
	protected void runTask(ProgressListener progressListener, int action) {
		
		TeamTeamleaderSubPostWrapper ttspw = null; 

		// The leader is created from the name first. The other fields are set on the returned
		// wrapper, then it is manifested, and the event is published last.
		ttspw = selectedTeam.addTeamleader(name);
		ttspw.setPhone(phone);
		ttspw.changeEmail(email);
		ttspw.getRoleValue().set(role);
		// Leaders added here are PENDING, whereas AddPlayerDialog marks new players APPROVED.
		ttspw.setStatus(Revision.Status.PENDING);
		ttspw.manifest();

		HappeningManager.me().publish(new TeamleaderAssignedPayload(ttspw));

	}

}
