/*
 * Builds the overview tab of a club registration form, with name and ID fields, an optional
 * association-register section, kit colours, a status list and private notes. createControl builds
 * the widgets once, and most inputs are registered with the form wrapper's pwm under a field key
 * so it can bind them to the current post. doRefresh fills the read-only texts inside a
 * SyncRunnable, rebuilds the association section when the cup uses that module and clears the
 * status grid. It then starts StatusTask, which loads statuses in runTask and fills the grid in
 * updateGUI. ocrText, couponCodeText, shirtType and shirtColor3 stay null when their section is
 * not built, so code that uses them must check first.
 */
package renterio.regman.manager.tabs.club;

import common.Coupons;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.translation.TranslationManager;

import java.util.List;
import java.util.regex.Pattern;

import modules.common.AssociationRegister;
import modules.common.impl.ColorImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.ClubUtils;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.QuestionDialog;
import renterio.main.status.Status;
import renterio.main.status.StatusControl;
import renterio.main.status.StatusFactory;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.posts.PostValueEntityCombo;
import renterio.providers.content.posts.PostValueEnumCombo;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

/**
 * The post being shown comes from PostViewerTab and is cast to the club or standard post wrappers
 * wherever it is used.
 */
public class ClubFormOverviewTab extends PostViewerTab {
	private ColumnGrid grid;
	// widgets
	private ClubFormPostViewer viewer;
	private ColumnGrid statusGrid;

	/**
	 * Loads the post's statuses in runTask and turns each one into a StatusControl in updateGUI.
	 * One instance is reused for every refresh.
	 */
	private class StatusTask extends AsyncTask {
		private List<Status> statuses;

		@Override
		protected void runTask() {
			// The cast assumes the tab only ever shows posts that are StandardPostWrapper
			// instances.
			statuses = StatusFactory.getCurrentStatus((StandardPostWrapper) ClubFormOverviewTab.this.post);
		}

		@Override
		protected void updateGUI() {
			// The tab can be disposed before the task finishes, and touching a disposed grid would
			// fail.
			if (statusGrid.isDisposed())
				return;

			// Clearing first keeps repeated refreshes from adding controls on top of the previous
			// ones.
			statusGrid.clear();
			for (Status s : statuses) {
				// skip statuses without text
				if (s.getMessage() != null) {
					// push to create a status control with the given status
					StatusControl sc = statusGrid.createControl(StatusControl.class, 0, false);
					sc.setStatus(s);
				}
			}

			// The grid's height changes with the number of statuses. The group two levels up is
			// repacked, its parent and the scroll area are laid out again, and painting is
			// suspended while these layout passes run.
			scroll.setRedraw(false);

			statusGrid.getParent().getParent().pack();
			statusGrid.getParent().getParent().getParent().layout();
			scroll.layout();
			scroll.setRedraw(true);
		}

	}

	private StatusTask statusTask = new StatusTask();
	
	// persisted widget controls
	private PostValueText notes;
	private PostValueEntityCombo shirtColor1;
	private PostValueEntityCombo shirtColor2;
	private PostValueEntityCombo shirtColor3;
	private PostValueEnumCombo shirtType;

	/**
	 * Both colours are fetched in the constructor and handed to GUI.disposer together with the
	 * viewer's folder.
	 */
	private Color gray, black;

	private Text idText;
	private Text ocrText;
	private Text couponCodeText;
	private Text associationRegister_claim;
	/**
	 * The first element holds the confirmation text and the second the verify button. Both are
	 * used again by rebuildAssociationRegisterInfo.
	 */
	private Tuple<Text, Button> associationRegister_confirmedRowGrid;

	public ClubFormOverviewTab(ClubFormPostViewer viewer) {
		super(viewer, SWT.NONE);
		this.viewer = viewer;
		gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
		black = GUI.SWTColor(SWT.COLOR_BLACK);
		setText(T.T("Översikt"));
		GUI.disposer(viewer.getFolder(), gray, black);
	}

	@Override
	protected Control createControl(Composite parent) {
		this.grid = new ColumnGrid(parent, SWT.NONE);
		grid.setMargin(24);
		grid.setSpacing(24);

		ExpandableGroup g = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		g.setText(T.T("Klubbens namn och anmälningsid"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);
		cg.removeSpacing();
		cg.removeMargins();

		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		ig.setSpacing(1);
		PostValueText t = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, t);
		t.setKey(RegClubFormImpl.RegClubFields.Name);
		// The anonymous menu listener needs an effectively final reference, because t is
		// reassigned for later fields.
		final PostValueText nameText = t;

		// name menu
		final Menu menu = new Menu(t);
		t.setMenu(menu);
		// The menu is rebuilt each time it opens, so its single item reflects the text selected at
		// that moment.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Old items are disposed first, otherwise items from earlier openings would pile
				// up.
				for (MenuItem mi : menu.getItems())
					mi.dispose();

				// only reasonable to break out team name if club has only one team, and
				// that isn't 'removed'
				if (!Util.isNullOrEmpty(nameText.getSelectedText()) && ((RegClubPostWrapper) post).getTeams().without("removed").size() == 1) {
					final String teamName = nameText.getSelectedText().trim();
					MenuItem mi = new MenuItem(menu, SWT.NONE);
					mi.setText(T.T("Bryt ut X som lagnamn", teamName));
					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							RegClubPostWrapper rcpw = (RegClubPostWrapper) post;

							// update club name by removing team name and cleaning up
							String clubName = rcpw.getName().get("name").replaceAll("\\s*" + Pattern.quote(teamName) + "\\s*", " ");
							clubName = clubName.trim();
							rcpw.setName(clubName);
							// The club and the team are both marked APPROVED after the edit.
							rcpw.setStatus(Revision.Status.APPROVED);
							// update team name and set and refresh status
							TeamSubPostWrapper tspw = rcpw.getTeams().without("removed").get(0);
							tspw.setTeamName(teamName);
							// The suffix is recalculated after the team name changes and before
							// the status is set.
							RegClubTeamsWrapper.calcAndSetSuffix(tspw);
							tspw.setStatus(Revision.Status.APPROVED);

							// Refreshing the manager pushes the changed club and team values back
							// into the registered widgets.
							viewer.formWrapper.pwm.refresh();
						}
					});
				}
			}
		});

		t = ig.createInputControl(T.T("Förkortning:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, t);
		t.setKey(RegClubFormImpl.RegClubFields.ShortName);

		// The last-year name field exists only when the form asks for it.
		if (viewer.formWrapper.getForm().shouldAskForLastYearsName().isTrue()) {
			t = ig.createInputControl(T.T("Namn tidigare år:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, t);
			t.setKey(RegClubFormImpl.RegClubFields.LastYearName);
		}

		ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		idText = ig.createInputControl(T.T("Anmälnings-ID:"), Text.class, SWT.READ_ONLY | SWT.BORDER);

		// The OCR field is built only when the form enables OCR and the current cup does not use
		// the invoices module. Otherwise ocrText stays null.
		if (viewer.formWrapper.getForm().isOCREnabled().isTrue() && !Context.getContext().getCup().uses(Cup.Modules.invoices))
			ocrText = ig.createInputControl(T.T("OCR-nummer:"), Text.class, SWT.READ_ONLY | SWT.BORDER);

		// The coupon field is shown when the form has coupon discounts, or when the edition's
		// payment settings have a non-empty allowed invoice coupon code. If there are no payment
		// settings, only the first check counts.
		boolean hasCouponCodeDiscounts = CouponDiscountFactory.hasCouponDiscounts(viewer.formWrapper.getForm());
		PaymentSettings ps = PaymentSettingsImpl.byEdition(viewer.formWrapper.getForm().getEdition());
		if (ps != null && !Util.isNullOrEmpty(ps.getAllowInvoiceCouponCode()))
			hasCouponCodeDiscounts = true;
		if (hasCouponCodeDiscounts)
			couponCodeText = ig.createInputControl(T.T("Coupon code:"), Text.class, SWT.READ_ONLY | SWT.BORDER);

		// Here the cup comes from the form's edition, while doRefresh reads it through sh.
		Cup cup = viewer.formWrapper.getForm().getEdition().getCup();

		if (cup.uses(Cup.Modules.associationRegister)) {
			g = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
			g.setText(T.T("Föreningsregister"));
			ig = g.createBody(InputGrid.class, SWT.NONE);
			ig.setSpacing(1);
			
			associationRegister_claim = ig.createInputControl(T.T("Anmält som:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
			associationRegister_confirmedRowGrid = ig.createButtonInputControl(T.T("Status:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
			Button btn = associationRegister_confirmedRowGrid.getSecond();
			btn.setText(T.T("Verifiera"));
			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
					
					// The button toggles the confirmation flag. Before flipping it, the user is
					// asked whether to also remove the association from the register, or add it.
					// Answer 0 is the first button, "Ja".
					if (rcpw.isConfirmedAssociation()) {
						int answer = QuestionDialog.openQuestion(T.T("Verifiera förening"), T.T("Vill du också ta bort föreningen från föreningsregistret?"), T.T("Ja"), T.T("Nej, av-verifiera bara"));
						if (answer == 0)
							AssociationRegister.delete(viewer.formWrapper.sh.getEdition(),rcpw.getNation(),rcpw.getNameString());
						rcpw.setIsConfirmedAssociation(false);						
					} else {
						int answer = QuestionDialog.openQuestion(T.T("Verifiera förening"), T.T("Vill du också lägga in föreningen i föreningsregistret?"), T.T("Ja"), T.T("Nej, verifiera bara"));
						if (answer == 0)
							AssociationRegister.insert(viewer.formWrapper.sh.getEdition(), rcpw.getNation(), rcpw.getNameString(), "", "");
						rcpw.setIsConfirmedAssociation(true);
					}
					
					// Both refreshes are needed: the manager updates the bound widgets, and this
					// tab updates the status text and the button label.
					viewer.formWrapper.pwm.refresh();
					ClubFormOverviewTab.this.refresh();
				}
			});
		}
		
		// KIT
		if (viewer.formWrapper.getForm().containsAny(StandardForm.FormParts.ShirtColorPart)) {
			g = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
			g.setText(T.T("Tröjfärger"));
			ig = g.createBody(InputGrid.class, SWT.NONE);
			ig.setSpacing(1);

			// SHIRT TYPE
			if (cup.getAlphaName().equals("gothia") || cup.getAlphaName().equals("gothiaib") || cup.getAlphaName().equals("partille")
					|| cup.getAlphaName().equals("gothiacupchina")) {
				shirtType = ig.createInputControl(T.T("Tröjtyp:"), PostValueEnumCombo.class, SWT.READ_ONLY | SWT.BORDER);
				shirtType.setDefault(ClubUtils.ShirtTypes.unknown, true);
				shirtType.getCombo().setContentProvider(new ArrayContentProvider());
				shirtType.getCombo().setLabelProvider(new StandardLabelProvider() {
					@Override
					public String getText(Object object) {
						ClubUtils.ShirtTypes color = (ClubUtils.ShirtTypes) object;
						switch (color) {
						case full:
							return T.T("Enfärgad");
						case horizontal:
							return T.T("Randig (vågrät)");
						case vertical:
							return T.T("Randig (lodrät)");
						default:
							return T.T("Okänt");
						}
					}
				});

				shirtType.getCombo().getCombo().setVisibleItemCount(10);
				shirtType.getCombo().setInput(ClubUtils.ShirtTypes.values());
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, shirtType);
				shirtType.setKey(RegClubFormImpl.RegClubFields.ShirtType);
			}

			// The lowercased language code goes into the label format so that colour names are
			// translated to the current UI language.
			String langCode = TranslationManager.getLanguage().getCode().toLowerCase();

			// HUVUDTRÖJFÄRG
			shirtColor1 = ig.createInputControl(T.T("Huvudtröjfärg:"), PostValueEntityCombo.class, SWT.READ_ONLY | SWT.BORDER);
			// Only the main colour combo wraps its EntityProvider in an AsyncContentProvider. The
			// reserve and trouser combos use the EntityProvider directly.
			shirtColor1.getCombo().setContentProvider(
					new AsyncContentProvider(new EntityProvider(modules.common.iface.Color.class, ColorImpl.getAll, viewer.formWrapper.sh)));
			shirtColor1.getCombo().setLabelProvider(
					new NameableLabelProvider("<'name' format='translate(" + langCode + ")'>",
							shirtColor1.getCombo()));
			shirtColor1.getCombo().getCombo().setVisibleItemCount(10);
			shirtColor1.getCombo().setInput(new Object());
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, shirtColor1);
			shirtColor1.setKey(RegClubFormImpl.RegClubFields.ShirtColor1);

			// RESERVTRÖJFÄRG
			shirtColor2 = ig.createInputControl(T.T("Reservtröjfärg:"), PostValueEntityCombo.class, SWT.READ_ONLY | SWT.BORDER);
			shirtColor2.getCombo().setContentProvider(
					new EntityProvider<>(modules.common.iface.Color.class, ColorImpl.getAll, viewer.formWrapper.sh));
			shirtColor2.getCombo().setLabelProvider(
					new NameableLabelProvider("<'name' format='translate(" + langCode + ")'>",
							shirtColor2.getCombo()));
			shirtColor2.getCombo().getCombo().setVisibleItemCount(10);
			shirtColor2.getCombo().setInput(new Object());
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, shirtColor2);
			shirtColor2.setKey(RegClubFormImpl.RegClubFields.ShirtColor2);

			// BYXFÄRG?
			if (cup.getAlphaName().equals("gothia") || cup.getAlphaName().equals("gothiaib") || cup.getAlphaName().equals("partille")
					|| cup.getAlphaName().equals("gothiacupchina")) {
				shirtColor3 = ig.createInputControl(T.T("Byxfärg:"), PostValueEntityCombo.class, SWT.READ_ONLY | SWT.BORDER);
				shirtColor3.getCombo().setContentProvider(
						new EntityProvider<>(modules.common.iface.Color.class, ColorImpl.getAll, viewer.formWrapper.sh));
				shirtColor3.getCombo().setLabelProvider(
						new NameableLabelProvider("<'name' format='translate(" + langCode + ")'>",
								shirtColor3.getCombo()));
				shirtColor3.getCombo().getCombo().setVisibleItemCount(10);
				shirtColor3.getCombo().setInput(new Object());
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, shirtColor3);
				shirtColor3.setKey(RegClubFormImpl.RegClubFields.ShirtColor3);
			}
		}

		// Status and notes share one row below the other groups.
		RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE, true);
		rg.removeMargins();

		g = rg.createControl(ExpandableGroup.class, SWT.NONE, true, 200);
		g.setText(T.T("Status för anmälan"));
		statusGrid = g.createBody(ColumnGrid.class, SWT.NONE);
		statusGrid.removeMargins();

		g = rg.createControl(ExpandableGroup.class, SWT.NONE, true, 200);
		g.setText(T.T("Anteckningar (hemliga)"));
		notes = g.createBody(PostValueText.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, notes);
		notes.setKey(StandardForm.StandardFields.Notes);

		return grid;
	}

	@Override
	public void doRefresh() {
		// Without a post there is nothing to show, and the casts below would fail.
		if (post == null)
			return;

		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				// The fields below cast post to RegClubPostWrapper, so the tab assumes club posts.
				idText.setText(((RegClubPostWrapper) post).getRegistrationNumber());

				if (ocrText != null)
					ocrText.setText(((RegClubPostWrapper) post).getOCRNumber());

				if (couponCodeText != null) {
					couponCodeText.setText(Coupons.getCouponCode((RegClubPostWrapper) post));
				}
				
				Cup cup = viewer.formWrapper.sh.getCup();
				if (cup.uses(Cup.Modules.associationRegister))
					rebuildAssociationRegisterInfo();

				// The grid is cleared inside the runnable, and the status task started afterwards
				// fills it again.
				statusGrid.clear();

				return null;
			}
		}.start();

		statusTask.start();
	}

	/**
	 * Requires the association widgets from createControl, which are built only when the cup uses
	 * the associationRegister module. doRefresh calls this method under that same condition.
	 */
	protected void rebuildAssociationRegisterInfo() {
		RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
		Button verifyButton =  associationRegister_confirmedRowGrid.getSecond();
		
		// The claim text grows from flags. A new association gives "Förening (Ny förening)", and
		// if the combination flag is also set, both suffixes are appended. A club that does not
		// claim to be an association shows "Motionslag" and cannot be verified.
		if (rcpw.getClaimsAssociation()) {
			String s = T.T("Förening");
			if (rcpw.getClaimsNewAssociation())
				s += " (" + T.T("Ny förening") + ")";
			if (rcpw.getClaimsComboAssociation())
				s += " (" + T.T("Kombinationsförening") + ")";
			associationRegister_claim.setText(s);
			verifyButton.setEnabled(true);
		} else {
			associationRegister_claim.setText(T.T("Motionslag"));
			verifyButton.setEnabled(false);
		}

		// The status text and button label change together, so the button always offers the
		// opposite of the current state.
		if (rcpw.isConfirmedAssociation()) {
			associationRegister_confirmedRowGrid.getFirst().setText(T.T("Veriferad förening"));
			verifyButton.setText(T.T("Av-verifiera"));
		} else {
			associationRegister_confirmedRowGrid.getFirst().setText(T.T("Ej veriferad förening"));
			verifyButton.setText(T.T("Verifiera"));
		}
		
		// The label length differs between "Verifiera" and "Av-verifiera", so the button is
		// resized and its parent laid out again.
		verifyButton.pack();
		verifyButton.getParent().layout();
	}

}
