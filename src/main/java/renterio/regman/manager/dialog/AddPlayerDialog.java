/*
 * A dialog that adds a player to the selected team. It creates only the inputs whose
 * TeamPlayerFields appear in playerFields. Each input stores its value in a field and re-runs
 * validate, and fields for hidden inputs keep their defaults (empty strings, 0). runTask creates
 * the player from those fields, approves it, updates its overage wrapper, and manifests it only
 * when the team is already manifested.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.List;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyNumberListener;

public class AddPlayerDialog extends ActionTitleAreaDialog {

	private TeamSubPostWrapper selectedTeam;
	private SelectionHandler sh;

	private String name = "";
	private String birthDate = "";
	/**
	 * Stays 0 when the shirt number input is not shown or has not been edited. The same holds for
	 * height.
	 */
	private int shirtNbr = 0;
	private int height = 0;

	/**
	 * Decides both which inputs createDialogArea builds and which checks validate applies.
	 */
	private List<TeamPlayerFields> playerFields; 
	
	public AddPlayerDialog(SelectionHandler sh, List<TeamPlayerFields> playerFields, TeamSubPostWrapper selectedTeam) {
		this.selectedTeam = selectedTeam;
		this.sh = sh;
		this.playerFields = playerFields;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, 0, false);

		if (playerFields.contains(TeamPlayerFields.Name)) {
			final Text nameText = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
			nameText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					name = nameText.getText();
					validate();
				}
			});
		}
		
		if (playerFields.contains(TeamPlayerFields.BirthDate)) {
			final Text birthText = ig.createInputControl(T.T("Födelsedatum:"), Text.class, SWT.BORDER);
			// The mask has eight digit slots, which matches the eight-digit check in validate.
			birthText.addVerifyListener(new VerifyMaskListener("%d%d%d%d%d%d%d%d", "YYYYMMDD"));
			birthText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					birthDate = birthText.getText();
					validate();
				}
			});
		}

		if (playerFields.contains(TeamPlayerFields.ShirtNr)) {
			final Text shirtText = ig.createInputControl(T.T("Tröjnummer:"), Text.class, SWT.BORDER);
			// The number verifier is attached before the modify listener that turns the text into
			// an int with Util.toInt.
			shirtText.addVerifyListener(new VerifyNumberListener());
			shirtText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					shirtNbr = Util.toInt(shirtText.getText());
					validate();
				}
			});
		}
		
		if (playerFields.contains(TeamPlayerFields.Height)) {
			final Text heightText = ig.createInputControl(T.T("Längd:"), Text.class, SWT.BORDER);
			heightText.addVerifyListener(new VerifyNumberListener());
			heightText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					height = Util.toInt(heightText.getText());
					validate();
				}
			});
		}

		return grid;
	}
	
	@Override
	protected boolean doPrepare(int buttonIndex) {
		return buttonIndex == 0;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Lägg till en spelare"));
		setTitle(T.T("Lägg till en spelare"));
		setMessage(T.T("Lägg till en spelare till det valda laget"));
		
		getButton(0).setEnabled(false);

		validate();
	}
	
	protected void validate() {

		// The checks run in order and only the first failure is reported. A missing name wins over
		// a bad date. A birth date such as "20100315" passes, while "2010-03-15" fails the
		// eight-digit match. A check is skipped when its input is not in playerFields.
		if (playerFields.contains(TeamPlayerFields.Name) && name.isEmpty()) {
			setErrorMessage(T.T("Du måste ha ett namn på spelaren"));
			getButton(0).setEnabled(false);		
		} else if (playerFields.contains(TeamPlayerFields.BirthDate) && !birthDate.matches("\\d{8}")) {
			setErrorMessage(T.T("Fyll i födelsedatum enligt YYYYMMDD"));
			getButton(0).setEnabled(false);					
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}

	}

	@Override
	protected void runTask(ProgressListener progressListener, int action) {

		// Every setter runs even for hidden inputs, so a hidden birth date is written as "" and a
		// hidden height or shirt number as 0.
		TeamPlayerSubPostWrapper player = selectedTeam.addPlayer(name);
		player.setBirthDate(birthDate);
		player.setHeight(height);
		player.setShirtNr(shirtNbr);
		player.setStatus(Revision.Status.APPROVED);
		
		player.getOverageWrapper().update();
		
		// Setting APPROVED again after the overage update means the final status is APPROVED
		// whatever update did.
		player.setStatus(Revision.Status.APPROVED);
		
		// If the team is not manifested, the new player is left unmanifested.
		if (selectedTeam.isManifested()) {
			player.manifest();
		}
		
	}

}
