/*
 * Collects a registration category, an optional team name, an optional team type and a person
 * count, then creates a team under the club registration post given to the constructor. The
 * listeners built in createDialogArea copy each choice into fields. validate keeps the add button
 * disabled while an auto-booking team type has no persons. Because the buttons are created after
 * the dialog area, createButtonsForButtonBar runs validate again once the OK button exists.
 * runTask receives the pressed button id; it builds the team, may book its primary lodging,
 * approves and manifests it, and publishes an approval event only for OK.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.TeamApprovalPayload;

import java.text.SimpleDateFormat;
import java.util.Date;

import modules.cup.iface.Category;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.impl.PostImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.wizard.TipControl;

public class AddTeamDialog extends ActionTitleAreaDialog
{
	private RegClubPostWrapper parent;
	private Category category = null;
	/**
	 * Stays the empty string for individual sports, because no name field is created then; that
	 * empty name still goes to addTeam and setTeamName.
	 */
	private String name = "";
	private TeamType teamtype;
	/**
	 * Stays 0 until the spinner fires a selection event; validate and runTask both treat 0 as no
	 * persons given.
	 */
	private int personCount;
	private SelectionHandler sh;
	private TipControl tip;
	/**
	 * Set only by the id-14 button in doPrepare and read by callers through
	 * shouldChangeMessageSettings.
	 */
	private boolean changeSettings;

	public AddTeamDialog(RegClubPostWrapper parent, SelectionHandler sh)
	{
		this.parent = parent;
		this.sh = sh;
	}

	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);

		ComboViewer categoryCombo = ig.createInputViewer(T.T("Klass:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		categoryCombo.setContentProvider(new CollectionContentProvider());
		categoryCombo.setLabelProvider(new NameableLabelProvider("<'name'>", categoryCombo));
		// The category list comes from the tournament of the selection handler's edition and
		// sub-cup.
		categoryCombo.setInput(TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getRegistrationCategories());
		categoryCombo.addSelectionChangedListener(new SelectionChangedListener<Category>()
		{
			public void selectionChanged(Category object)
			{
				AddTeamDialog.this.category = object;
			}
		});
		// Called after the listener is attached, so any initial selection it makes also reaches
		// the category field.
		ViewerHandler.select(categoryCombo);

		// A name field is offered only for team sports; individual sports keep name as "".
		if (!sh.getSubCup().getSport().isIndividual())
		{
			final Text nameText = ig.createInputControl(T.T("Namn (t.ex. Blå):"), Text.class, SWT.BORDER);
			nameText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent event)
				{
					AddTeamDialog.this.name = nameText.getText();
				}
			});
		}

		// When the edition does not use team types, teamtype stays null and runTask skips the
		// type, the person count and the lodging.
		if (TeamTypeImpl.isUsed(sh.getEdition()))
		{
			ComboViewer teamTypeCombo = ig.createInputViewer(T.T("Lagtyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			teamTypeCombo.setContentProvider(new ListContentProvider());
			teamTypeCombo.setLabelProvider(new NameableLabelProvider("<'name'>", teamTypeCombo));
			teamTypeCombo.setInput(TeamTypeImpl.getAll(sh.getEdition()));

			// This indented grid holds only the person spinner, shown just for a team type that
			// auto-books.
			final InputGrid ig2 = ig.createIndentedInputGrid();

			teamTypeCombo.addSelectionChangedListener(new SelectionChangedListener<TeamType>()
			{
				public void selectionChanged(TeamType object)
				{
					AddTeamDialog.this.teamtype = object;
					ig2.setVisible(object.shouldAutoBook());
					// Re-checking on each type change lets a switch to a non-booking type
					// re-enable OK even when the count is 0.
					AddTeamDialog.this.validate();
				}
			});
			ViewerHandler.select(teamTypeCombo);

			// Repeats the visibility rule for the case where no selection event has set teamtype
			// yet; a null type keeps the spinner hidden.
			ig2.setVisible(teamtype != null && teamtype.shouldAutoBook());
			final Spinner personCountText = ig2.createInputControl(T.T("Personer:"), Spinner.class, SWT.BORDER);
			// The count starts at 0 within 0..50, so an auto-booking type blocks OK until a
			// positive count is chosen.
			personCountText.setSelection(0);
			personCountText.setMinimum(0);
			personCountText.setMaximum(50);
			personCountText.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e) 
				{
					AddTeamDialog.this.personCount = Util.toInt(personCountText.getText());
					AddTeamDialog.this.validate();
				}
			});
		}

		tip = grid.createControl(TipControl.class, SWT.BORDER, false);

		return grid;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, T.T("Add team"), true);

		// The form setting decides the second button: id 10 adds without mail when mail would be
		// sent, and id 14 asks for message settings otherwise.
		boolean sendApproval = this.parent.getForm().getTeamSubForm().shouldSendApprovalConfirmation().isTrue();

		if (sendApproval)
			createButton(parent, 10, T.T("Add team without sending mail"), false);
		else
			createButton(parent, 14, T.T("Change message settings..."), false);

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// The type listener may have run before OK existed, which makes validate return early.
		// validate dereferences teamtype, so it runs here only once a type is set.
		if (teamtype != null)
			validate();
	}

	/**
	 * Id 14 only records the request and returns false. Only OK and id 10 return true, and runTask
	 * later tells these two apart.
	 */
	protected boolean doPrepare(int i)
	{
		if (i == 14) //doSettings
			changeSettings = true;

		return i == IDialogConstants.OK_ID || i == 10;
	}

	public boolean shouldChangeMessageSettings()
	{
		return changeSettings;
	}

	/**
	 * Returns early while the OK button does not exist yet. Example: an auto-booking type with
	 * count 0 shows the error and disables OK, while count 3 clears the error and enables OK.
	 */
	protected void validate()
	{
		Button ok = this.getButton(IDialogConstants.OK_ID);

		if (ok == null)
			return;

		if (this.teamtype.shouldAutoBook() && personCount <= 0)
		{
			setErrorMessage(T.T("Du måste ange antalet personer i laget"));
			ok.setEnabled(false);
		}
		else
		{
			setErrorMessage(null);
			ok.setEnabled(true);
		}
	}

	protected void init()
	{
		// The header message and the tip both reflect the same approval-confirmation setting of
		// the team sub-form.
		boolean sendApproval = this.parent.getForm().getTeamSubForm().shouldSendApprovalConfirmation().isTrue();

		getShell().setText(T.T("Lägg till ett lag"));
		setTitle(T.T("Lägg till ett lag"));
		setMessage(T.T("Lägg till ett lag till anmälan.") + "\n" + (sendApproval ? T.T("A message will automatically be sent to the team leaders") : T.T("NO message will be sent to the team leaders automatically")));
		tip.setText(sendApproval ? T.T("A message will automatically be sent to the team leaders") : T.T("NO message will be sent to the team leaders automatically"));
	}

	protected void runTask(ProgressListener pl, int i)
	{
		// Four work units, matching the four pl.work(1) calls below.
		pl.begin(T.T("Lägg till lag"), T.T("Lägger till ett lag i X för Y", category.getNameString(), this.parent.getName().<String>get("name")), 4);
		RegClubTeamsWrapper rctw = new RegClubTeamsWrapper(this.parent);
		TeamSubPostWrapper tspw = rctw.addTeam(category, this.name);
		pl.work(1);
		tspw.setTeamName(this.name);
		if (this.teamtype != null)
		{
			tspw.setTeamType(this.teamtype);
			
			// Example: an auto-booking type with 6 persons on a form that is not fully booked,
			// whose primary alternative has room for 6, gets a lodging of 6 persons with PENDING
			// status; otherwise only the count is stored.
			if (this.teamtype.shouldAutoBook() && personCount > 0)
			{
				tspw.setPersonCount(personCount);
				
				if (!teamtype.isFullyBooked(this.parent.getForm()))
				{
					LodgingAlternative prim_la = this.teamtype.getPrimaryLodgingAlternative();
					if (prim_la != null && prim_la.available(personCount))
					{
						LodgingSubPostWrapper lspw = tspw.addLodging(prim_la, null);
						lspw.setPersons(personCount);
						lspw.setStatus(Revision.Status.PENDING);
					}
				}
			}
		} 
		pl.work(1);
		tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
		RegClubTeamsWrapper.calcAndSetSuffix(tspw);
		pl.work(1);
		// Stamps the current local time as yyyy/MM/dd HH:mm in the post's ManifestDate value.
		tspw.getPost().getValue("ManifestDate").set(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
		// The team is set to PENDING, then to APPROVED, and only then manifested.
		tspw.setStatus(Revision.Status.PENDING);
		tspw.setStatus(Revision.Status.APPROVED);
		tspw.manifest();
		
		// Only the OK button publishes the approval payload; id 10 reaches here without publishing
		// it.
		if (i == IDialogConstants.OK_ID) //SEND
			HappeningManager.me().publish(new TeamApprovalPayload(tspw));

		pl.work(1);
		pl.end(null);
	}
}
