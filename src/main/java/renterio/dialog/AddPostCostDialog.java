/*
 * Dialog that adds an approved cost post to one team under a club registration post. The team is
 * either chosen from a combo of the club post's teams or, when built from a team post, fixed and
 * locked. Listeners on the combo, the description field and the VAT-aware price field copy values
 * into fields. validate() enables OK only once a team is set. runTask then creates the cost post
 * from those fields and marks it approved.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.Price;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.VatText;
import renterio.async.ASyncRunnable;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class AddPostCostDialog extends ActionTitleAreaDialog {

	private RegClubPostWrapper rcpw;
	private VatText costSpinner;
	private Text descriptionInput;
	/**
	 * Starts at zero, so confirming without touching the price field adds a zero cost.
	 */
	private Price cost = new Price(0.0, 0.0, 0);
	/**
	 * Stays null until the description field is edited, and validate() does not require it.
	 */
	private String description;
	private ComboViewer teamCombo;
	private SelectionHandler sh;
	
	/**
	 * The chosen team. It is set by the second constructor or by the combo, and it is the only
	 * value validate() checks.
	 */
	protected TeamSubPostWrapper tspw;
	
	public AddPostCostDialog(final RegClubPostWrapper rcpw, SelectionHandler sh) {
		this.rcpw = rcpw;
		this.sh = sh;
	}
	
	public AddPostCostDialog(final TeamSubPostWrapper tspw, SelectionHandler sh) {
		this.tspw = tspw;
		// The club post is taken from the team's parent, so the combo lists that team's siblings.
		this.rcpw = tspw.getParent();
		this.sh = sh;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		final ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setLayoutData(getBodyGridData());
		
		final InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, true);
		
		teamCombo = ig.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		teamCombo.setContentProvider(new ListContentProvider());
		final NameableLabelProvider labeler = new NameableLabelProvider("<*'tspw_cat'*>", teamCombo, sh);
		teamCombo.setLabelProvider(labeler);
		
		teamCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				tspw = (TeamSubPostWrapper)object;
				validate();
			}
		});

		descriptionInput = ig.createInputControl(T.T("Beskrivning"), Text.class, SWT.BORDER);
		descriptionInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				description = descriptionInput.getText();
				validate();
			}
		});

		costSpinner = ig.createInputControl(T.T("Kostnad"), VatText.class, SWT.BORDER);
		
		// VAT handling, the no-VAT limit and the currency follow the modules and defaults of the
		// selection handler's cup.
		costSpinner.setUseVat(sh.getCup().uses(Cup.Modules.vat));
		costSpinner.setUseNoVatLimit(sh.getCup().uses(Cup.Modules.noVatLimit));
		costSpinner.setCurrency(sh.getCup().getDefaultCurrency());
		
		costSpinner.addListener(SWT.Modify, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				cost = costSpinner.getPrice();
				
				validate();
			}
		});
		// Teams marked "removed" are left out. The list is built here, before the ASyncRunnable,
		// and then handed to it.
		List<TeamSubPostWrapper> list = rcpw.getTeams().without("removed").getWrappedList();
		
		new ASyncRunnable() {
			@Override
			public void run() {
				teamCombo.setInput(list);
		
				// With a preset team the combo shows that team and is disabled, so it cannot be
				// changed. Otherwise the combo's default selection is used.
				if(tspw != null) {
					ViewerHandler.select(teamCombo, tspw);
					// The list is built and handed to the combo inside an ASyncRunnable, and
					// validation runs again there because the combo's selection is set only then.
					teamCombo.getCombo().setEnabled(false);
				} else 
					ViewerHandler.select(teamCombo);

				validate();
			}
		};
		
		return body;
	}
	
	@Override
	protected boolean doPrepare(int i) {
		return i == OK;
	}
	
	@Override
	protected void init() {
		getShell().setText(T.T("Lägg till kostnad"));
		setTitle(T.T("Lägg till kostnad"));
		setMessage(T.T("Lägg till en kostnad till ett lag"));
		
		validate();
	}
	
	protected void validate() {
		if(tspw == null) {
			setErrorMessage(T.T("Du måste välja ett lag"));
			// Button id 0 is the JFace OK button.
			getButton(0).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		// The amount and the no-VAT limit are cast to int, which drops any fraction, so 99.90
		// becomes 99. The VAT percentage is passed through as it is.
		TeamCostSubPostWrapper costpost = tspw.addCostPost(description,
				(int)(cost.amount), (int) cost.noVatLimit, 
				cost.vatPercentage);
		// The new cost post is approved right away, so no separate approval step is needed.
		costpost.setStatus(Revision.Status.APPROVED);
	}
}
