/*
 * Builds the overview tab of a referee registration form. It lays out expandable groups whose
 * input controls are bound to referee form fields: each control is registered with the viewer's
 * post value manager under the main form and given its field key. Cup modules and form flags, read
 * once while the controls are built, decide which groups and fields exist. Two inline
 * PostValueControl objects recompute derived display (check-in/out labels, which bank fields are
 * editable) whenever the manager hands them a post. doRefresh fills the schedule address and
 * restarts a background status task, and one button sends the confirmation mail through a web
 * service call.
 */
package renterio.regman.manager.tabs.referee;

import common.ProgressAdapter;
import common.T;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.privileges.HierarchyGuard.Ranks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.usercup.UserCupManager;
import modules.lodging.impl.DormsImpl;
import modules.referee.iface.Referee.RefereeShirtSizes;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeForm.BirthDateInfo;
import modules.regman.iface.LocalRefereeForm.LocalRefereeFields;
import modules.regman.iface.LocalRefereeForm.RefereeFormTasks;
import modules.regman.iface.LocalRefereeForm.RefereeRole;
import modules.regman.iface.StandardForm.StandardFields;
import modules.regman.impl.ArrivalMethod;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebServiceCaller;
import modules.web.service.SendRefereeRegMailService;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.MessageDialog;
import renterio.dialog.SetPasswordDialog;
import renterio.main.status.Status;
import renterio.main.status.StatusControl;
import renterio.main.status.StatusFactory;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.posts.PostValueButton;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueDormsCombo;
import renterio.providers.content.posts.PostValueEntityCombo;
import renterio.providers.content.posts.PostValueEnumCombo;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.content.posts.PostValueTimeCombo;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.RefereeFormPostViewer;
import renterio.util.GUI;

public class RefereeFormContactTab extends PostViewerTab {

	/**
	 * Kept typed as RefereeFormPostViewer because its formWrapper supplies the pwm manager, the sh
	 * object and the form flags used throughout createControl, doRefresh and sendConfirmation.
	 */
	private RefereeFormPostViewer viewer;

	private PostValueEntityCombo nationCombo;

	/**
	 * Background task that loads the current registration statuses. runTask fills statuses from
	 * the tab's post, which must be a LocalRefereePostWrapper, and updateGUI then rebuilds
	 * statusGrid from that list.
	 */
	private class StatusTask extends AsyncTask {

		private List<Status> statuses;

		@Override
		protected void runTask() {
			this.statuses = StatusFactory.getCurrentStatus((LocalRefereePostWrapper) post);
		}

		@Override
		protected void updateGUI() {
			// Clearing first keeps repeated refreshes from stacking duplicate status rows.
			statusGrid.clear();
			for (Status s : statuses) {
					StatusControl sc = statusGrid.createControl(StatusControl.class, 0, false);
					sc.setStatus(s);
			}
			// Laying out the parent lets the enclosing group resize to the new number of status
			// controls.
			statusGrid.getParent().layout();
		}
	}

	/**
	 * One instance is started again by every doRefresh call, and each run overwrites statuses.
	 */
	private StatusTask statusTask = new StatusTask();
	/**
	 * Stays null until createControl reaches the status group near its end; the runnables in
	 * doRefresh test it to skip work before the controls exist.
	 */
	private renterio.ColumnGrid statusGrid;

	private PostValueText notes;
	private PostValueEnumCombo shirtSizeCombo;
	private PostValueEnumCombo arrivalMethodCombo;
	private PostValueTimeCombo arrivalDayCombo;
	private PostValueTimeCombo arrivalHourCombo;
	private PostValueEnumCombo departureMethodCombo;
	private PostValueTimeCombo departureDayCombo;
	private PostValueTimeCombo departureHourCombo;
	private Text matchTableAdress;
	private PostValueButton parentConfirmedButton;
	private PostValueDormsCombo dormsCombo;
	private CLabel checkinDateLabel;
	private CLabel checkoutDateLabel;

	public RefereeFormContactTab(RefereeFormPostViewer viewer) {
		super(viewer, SWT.NONE);
		this.viewer = viewer;
		// The tab title and every label below pass through T.T for translation.
		setText (T.T("Översikt"));
	}

	@Override
	protected Control createControl(Composite parent) {

		// Root of the tab and the value returned by createControl; every group is added to it,
		// directly or through a RowGrid.
		final ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setMargin(24);
		cg.setSpacing(24);

		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);

		ExpandableGroup group = rg.createControl(ExpandableGroup.class, SWT.NONE, true);
		group.setText (T.T("Kontaktinformation"));

		InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);
		ig.setSpacing(1);

		PostValueText text;

		// With the referee register module the name is split into first and last name fields;
		// otherwise a single Name field is bound.
		if (! Context.getContext().getCup().uses(Cup.Modules.refereeRegister)) {
			PostValueText nameText = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
			// Registering with pwm and then setting the key is the pattern every bound control
			// follows; a control never registered, like personNrSuffixText outside the PersonNr
			// case, is not tied to any field.
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, nameText);
			nameText.setKey(LocalRefereeFields.Name);
		} else {
			text = ig.createInputControl(T.T("Förnamn:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LocalRefereeFields.FirstName);
			text = ig.createInputControl(T.T("Efternamn:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LocalRefereeFields.LastName);
		}
		final PostValueText personNrSuffixText;
		final PostValueText birthDateText = ig.createInputControl(T.T("Födelseår:"), PostValueText.class, SWT.BORDER);
		birthDateText.setKey(LocalRefereeFields.BirthDate);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, birthDateText);
		// Created unconditionally but not registered yet; the async task below either disposes it
		// or binds it once the form's birth date format is known.
		personNrSuffixText = ig.createInputControl(T.T("Sista fyra siffrorna:"), PostValueText.class, SWT.BORDER);
		final InputGrid birthGrid = ig;
		// runTask reads the form's birthDateInfo off the GUI path and updateGUI adjusts the
		// fields: BirthYear keeps the year label and drops the suffix field, BirthDate relabels to
		// a full date and drops it, PersonNr relabels and binds the suffix to PersonNrSuffix. Any
		// other value leaves the suffix field visible but unbound.
		new AsyncTask() {

			BirthDateInfo birthDateInfo;
			@Override
			protected void updateGUI() {
				if (this.birthDateInfo == BirthDateInfo.BirthYear) {
					personNrSuffixText.dispose();
				}
				else if (this.birthDateInfo == BirthDateInfo.BirthDate) {
					birthGrid.setLabel(birthDateText, T.T("Födelsedatum:"));
					personNrSuffixText.dispose();
				}
				else if (this.birthDateInfo == BirthDateInfo.PersonNr) {
					birthGrid.setLabel(birthDateText, T.T("Födelsedatum:"));
					viewer.formWrapper.pwm.register(PostViewer.Forms.Main, personNrSuffixText);
					personNrSuffixText.setKey(LocalRefereeFields.PersonNrSuffix);

				}
			}

			@Override
			protected void runTask() {
				this.birthDateInfo = viewer.formWrapper.getForm().birthDateInfo().getEnum();
			}
		}.start();
		// The label cell is empty because the checkbox shows its own text.
		this.parentConfirmedButton = ig.createInputControl("", PostValueButton.class, SWT.CHECK);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.parentConfirmedButton);
		this.parentConfirmedButton.setKey(LocalRefereeFields.ParentConfirmed);
		this.parentConfirmedButton.setText(T.T("Målsman bekräftad"));

		this.shirtSizeCombo = ig.createInputControl(T.T("Tröjstorlek:"), PostValueEnumCombo.class, SWT.BORDER | SWT.READ_ONLY);
		this.shirtSizeCombo.getCombo().setContentProvider(new ArrayContentProvider());
		this.shirtSizeCombo.getCombo().setLabelProvider(new EnumLabelProvider(T.T("Okänt"), "XX-Large", "X-Large", "Large", "Medium", "Small"));
		this.shirtSizeCombo.getCombo().setInput(RefereeShirtSizes.values());
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.shirtSizeCombo);
		this.shirtSizeCombo.setKey(LocalRefereeFields.ShirtSize);
		// RefereeShirtSizes.Unknown is set as the combo's default value.
		this.shirtSizeCombo.setDefault(RefereeShirtSizes.Unknown, false);

		// The role field appears only when the form asks for it; its entries are labelled by
		// RefereeRole.human().
		if (viewer.formWrapper.getForm().shouldAskForRefereeRole().isTrue()) {
			PostValueEnumCombo roleCombo = ig.createInputControl(T.T("Roll:"), PostValueEnumCombo.class, SWT.BORDER | SWT.READ_ONLY);
			roleCombo.getCombo().setContentProvider(new ArrayContentProvider());
			roleCombo.getCombo().setLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object value) {
					RefereeRole role = (RefereeRole) value;
					return role.human();
				}
			});
			roleCombo.getCombo().setInput(RefereeRole.values());
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, roleCombo);
			roleCombo.setKey(LocalRefereeFields.RefereeRole);
			roleCombo.setDefault(RefereeRole.Unknown, false);
		}

		// The email field is created here but registered and keyed only after its button row, so
		// the buttons land on the row below it.
		text = ig.createInputControl(T.T("E-post:"), PostValueText.class, SWT.BORDER);
		RowGrid email_rg =ig.createInputControl("", RowGrid.class, SWT.NONE);
		Button b = email_rg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T( "Ställ in nytt lösenord... "));
		registerButton(b);
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Resolves the account behind the post's email, creating a user when none exists,
				// then checks ranks. A target ranked god or king counts as an administrator, and
				// only a god may change that password: a king target with a non-god current user
				// gets a refusal message and no dialog.
				LocalRefereePostWrapper rcpw = (LocalRefereePostWrapper) post;

				String email = rcpw.getEmail();
				User user = UserImpl.getUser(email);
				if (user == null) {
					user = UserCupManager.me().createUser(email);
				}
				Ranks rank = HierarchyGuard.getRank(user);
				boolean isAdmin = (rank == Ranks.god || rank == Ranks.king);
				boolean iAmGod = HierarchyGuard.isGod(Context.getContext().getUserId());

				if (isAdmin && !iAmGod) {
					MessageDialog.openMessage(T.T("Ej tillåten"),
											  T.T("X är administratör i en annan turnering, så vi kan inte låta dig byta lösenordet.", rcpw.getEmail()));
				}
				else {
					SetPasswordDialog dialog = new SetPasswordDialog(user);
					if (dialog.open() == Window.OK) {
						// The dialog's password task runs with a plain ProgressAdapter and only
						// after the dialog closes with OK.
						dialog.getTask().run(new ProgressAdapter());
					}
				}
			}
		});

		Button sendRegMail = email_rg.createControl(Button.class, SWT.NONE, false);
		sendRegMail.setText(T.T("Skicka bekräftelsemail"));
		GUI.setImage(sendRegMail, "images/silk/accept.png");

		sendRegMail.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The mail is sent on the click's thread before the message appears; refreshing sh
				// and then this tab reloads the statuses so the grid reflects the sent mail.
				sendConfirmation();
				MessageDialog.openMessage(T.T("Bekräftelsemail"), T.T("Bekräftelsemail skickat!"));
				viewer.formWrapper.sh.refresh();
				doRefresh();
			}
		});

		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
		text.setKey(LocalRefereeFields.Email);

		// The extra email field exists only when the form asks for extra addresses.
		if (viewer.formWrapper.getForm().shouldAskForExtraEmails().isTrue()) {
			text = ig.createInputControl(T.T("Extra emailadresser:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LocalRefereeFields.ExtraEmails);
		}

		text = ig.createInputControl(T.T("Telefonnr:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
		text.setKey(LocalRefereeFields.Phone);

		final PostValueEntityCombo personLangCombo = ig.createInputControl(T.T("Språk:"), PostValueEntityCombo.class, SWT.BORDER | SWT.READ_ONLY);
		// Languages come through an AsyncContentProvider wrapping an EntityProvider, and the
		// setInput call after the key is set starts loading the list.
		personLangCombo.getCombo().setContentProvider(new AsyncContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll, viewer.formWrapper.sh)));
		// Each entry shows the entity's name followed by its code in parentheses.
		personLangCombo.getCombo().setLabelProvider(new NameableLabelProvider("<'name'> (<'code'>)", personLangCombo.getCombo()));
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, personLangCombo);
		personLangCombo.setKey(LocalRefereeFields.ChosenLanguageId);
		personLangCombo.getCombo().getCombo().setVisibleItemCount(10);
		personLangCombo.getCombo().setInput(new Object());

		// Plain read-only text, not registered with pwm; doRefresh writes the referee's schedule
		// URL into it.
		this.matchTableAdress = ig.createInputControl(T.T("Adress till matchlista:"), Text.class, SWT.READ_ONLY);


		group = rg.createControl(ExpandableGroup.class, SWT.NONE, true);
		group.setText (T.T("Adress"));

		ig = group.createBody(InputGrid.class, SWT.NONE);
		ig.setSpacing(1);

		text = ig.createInputControl(T.T("Gatuadress:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
		text.setKey(LocalRefereeFields.Street);

		text = ig.createInputControl(T.T("Postnr:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
		text.setKey(LocalRefereeFields.Postal);

		text = ig.createInputControl(T.T("Stad:"), PostValueText.class, SWT.BORDER);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
		text.setKey(LocalRefereeFields.City);

		nationCombo = ig.createInputControl(T.T("Land:"), PostValueEntityCombo.class, SWT.BORDER | SWT.READ_ONLY);
		// Unlike the language list, nations use the EntityProvider directly, without the async
		// wrapper.
		nationCombo.getCombo().setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll, viewer.formWrapper.sh));
		nationCombo.getCombo().setLabelProvider(new NameableLabelProvider("<'name'> (<'code'>)", nationCombo.getCombo()));
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, nationCombo);
		nationCombo.setKey(LocalRefereeFields.NationId);
		nationCombo.getCombo().getCombo().setVisibleItemCount(10);
		nationCombo.getCombo().setInput(new Object());

		// The lodging group exists only when the cup uses the referee check-in module.
		if (viewer.formWrapper.sh.getCup().uses(Cup.Modules.refereeCheckin)) {

			ExpandableGroup g = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
			g.setText(T.T("Boende"));

			rg = g.createBody(RowGrid.class, SWT.NONE);
			rg.removeMargins();

			ig = rg.createControl(InputGrid.class, SWT.NONE, true, 50000);
			ig.setSpacing(1);

			this.dormsCombo = ig.createInputControl(T.T("Boende/Rum:"), PostValueDormsCombo.class, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN );
			this.dormsCombo.setDorms (DormsImpl.getRefereeDorms(viewer.formWrapper.sh.getEdition()));
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.dormsCombo);
			// The dorms combo writes two fields, the dorm id and the index within that dorm.
			this.dormsCombo.setKey(LocalRefereeFields.DormId, LocalRefereeFields.DormIndex);

			// These labels are not bound themselves; the control registered next fills them from
			// the post's settings.
			this.checkinDateLabel = ig.createInputControl(T.T("Checkin date"), CLabel.class, SWT.NONE);
			this.checkoutDateLabel = ig.createInputControl(T.T("Checkout date"), CLabel.class, SWT.NONE);
			// Display-only binding: setPost stores the post and refreshes, while the manager and
			// dispose-listener hooks do nothing. refresh reads CheckinDate and CheckoutDate
			// through pwm and formats each as day, short month and time, for example 05 Jul 14:30
			// in an English locale, or clears the label when the date is null.
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, new PostValueControl(){

				private PostTemplate post;

				@Override
				public void setManager(PostValueManager pvm) {
				}

				@Override
				public void addControlDisposeListener(DisposeListener disposeListener) {
				}

				@Override
				public void setPost(PostTemplate post) {
					this.post = post;
					refresh();
				}

				@Override
				public void refresh(boolean updateControl) {
					refresh();
				}

				@Override
				public void refresh() {
					// A refresh that comes before the first setPost has nothing to read and
					// returns.
					if (post == null)
						return;

					Setting checkinDateSetting = viewer.formWrapper.pwm.getSetting(PostValueKey.make(LocalRefereeFields.CheckinDate), post);
					Date checkindate = checkinDateSetting.getDate();

					if (checkindate != null)
						checkinDateLabel.setText(new SimpleDateFormat("dd MMM HH:mm").format(checkindate));
					else
						checkinDateLabel.setText("");

					Setting checkoutDateSetting = viewer.formWrapper.pwm.getSetting(PostValueKey.make(LocalRefereeFields.CheckoutDate), post);
					Date checkoutdate = checkoutDateSetting.getDate();

					if (checkoutdate != null)
						checkoutDateLabel.setText(new SimpleDateFormat("dd MMM HH:mm").format(checkoutdate));
					else
						checkoutDateLabel.setText("");

				}
			});
		}

		// Arrival details are shown only when the form's task list includes ArrivalTask.
		if (viewer.formWrapper.getForm().getFormTasks().contains(RefereeFormTasks.ArrivalTask)) {

			ExpandableGroup g = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
			g.setText(T.T("Ankomstinformation"));

			rg = g.createBody(RowGrid.class, SWT.NONE);
			rg.removeMargins();

			ig = rg.createControl(InputGrid.class, SWT.NONE, true, 50000);
			ig.setSpacing(1);

			this.arrivalMethodCombo = ig.createInputControl(T.T("Färdsätt:"), PostValueEnumCombo.class, SWT.READ_ONLY);
			this.arrivalMethodCombo.getCombo().setContentProvider(new ArrayContentProvider());
			// The labels are paired with the ArrivalMethod values given as input, with
			// ArrivalMethod.None as the default.
			this.arrivalMethodCombo.getCombo().setLabelProvider(new EnumLabelProvider(T.T("Okänt"), T.T("Bil"), T.T("Buss"), T.T("Båt"), T.T("Tåg"), T.T("Flyg")));
			this.arrivalMethodCombo.getCombo().setInput(ArrivalMethod.values());
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.arrivalMethodCombo);
			this.arrivalMethodCombo.setKey(LocalRefereeFields.ArrivalMethod);
			this.arrivalMethodCombo.setDefault(ArrivalMethod.None, false);

			// Read once and reused by the departure group so both pick days from the same edition
			// range.
			List<EditionDay> days = viewer.formWrapper.sh.getEdition().getEditionDays();
			// With no edition days the day and hour combos are never created and their fields stay
			// null; only the method and notes remain.
			if (days.size() > 0) {

				// Day and hour combos share the ArrivalTime key, so they edit the same stored
				// value: the day combo spans the first to last edition day and the hour combo
				// hours 0 to 23.
				this.arrivalDayCombo = ig.createInputControl(T.T("Dag:"), PostValueTimeCombo.class, 10);
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.arrivalDayCombo);
				this.arrivalDayCombo.setKey(LocalRefereeFields.ArrivalTime);
				this.arrivalDayCombo.setDays(days.get(0), days.get(days.size() - 1));

				this.arrivalHourCombo = ig.createInputControl(T.T("Timme:"), PostValueTimeCombo.class, 9);
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.arrivalHourCombo);
				this.arrivalHourCombo.setKey(LocalRefereeFields.ArrivalTime);
				this.arrivalHourCombo.setSpan(0, 23);
			}

			ColumnGrid ankomst_cg = rg.createControl(ColumnGrid.class, SWT.NONE, true, 50000);
			ankomst_cg.setSpacing(1);

			// Free-text arrival notes bound to ArrivalInformation.
			PostValueText notes = ankomst_cg.createControl(PostValueText.class, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL, true);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, notes);
			notes.setKey(LocalRefereeFields.ArrivalInformation);

			// Nested inside the arrival block, so the departure group needs both ArrivalTask and
			// the departure flag.
			if ( viewer.formWrapper.getForm().shouldAskForDepartureInformation().isTrue() ) {
				g = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
				g.setText(T.T("Avresa"));

				rg = g.createBody(RowGrid.class, SWT.NONE);
				rg.removeMargins();

				ig = rg.createControl(InputGrid.class, SWT.NONE, true, 50000);
				ig.setSpacing(1);

				this.departureMethodCombo = ig.createInputControl(T.T("Färdsätt:"), PostValueEnumCombo.class, SWT.READ_ONLY);
				this.departureMethodCombo.getCombo().setContentProvider(new ArrayContentProvider());
				this.departureMethodCombo.getCombo().setLabelProvider(new EnumLabelProvider(T.T("Okänt"), T.T("Bil"), T.T("Buss"), T.T("Båt"), T.T("Tåg"), T.T("Flyg")));
				this.departureMethodCombo.getCombo().setInput(ArrivalMethod.values());
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.departureMethodCombo);
				this.departureMethodCombo.setKey(LocalRefereeFields.DepartureMethod);
				this.departureMethodCombo.setDefault(ArrivalMethod.None, false);

				// Same rule as for arrival: without edition days no departure day or hour combo is
				// made.
				if (days.size() > 0) {

					this.departureDayCombo = ig.createInputControl(T.T("Dag:"), PostValueTimeCombo.class, 10);
					viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.departureDayCombo);
					this.departureDayCombo.setKey(LocalRefereeFields.DepartureTime);
					this.departureDayCombo.setDays(days.get(0), days.get(days.size() - 1));

					this.departureHourCombo = ig.createInputControl(T.T("Timme:"), PostValueTimeCombo.class, 9);
					viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.departureHourCombo);
					this.departureHourCombo.setKey(LocalRefereeFields.DepartureTime);
					this.departureHourCombo.setSpan(0, 23);
				}

				ColumnGrid avresa_cg = rg.createControl(ColumnGrid.class, SWT.NONE, true, 50000);
				avresa_cg.setSpacing(1);

				PostValueText avresa_notes = avresa_cg.createControl(PostValueText.class, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL, true);
				viewer.formWrapper.pwm.register(PostViewer.Forms.Main, avresa_notes);
				avresa_notes.setKey(LocalRefereeFields.DepartureInformation);
			}
		}
		// The banking group is built only when the form asks for banking details.
		if (viewer.formWrapper.getForm().shouldEnterBankingInfo().isTrue()) {
			group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
			group.setText (T.T("Kontouppgifter:"));

			ig = group.createBody(InputGrid.class, SWT.NONE);
			ig.setSpacing(1);

			final PostValueText bankText = ig.createInputControl(T.T("Bank:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, bankText);
			bankText.setKey(LocalRefereeFields.Bank);

			final PostValueText bankClearingText = ig.createInputControl(T.T("Clearingnr:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, bankClearingText);
			bankClearingText.setKey(LocalRefereeFields.BankClearing);

			final PostValueText bankAccountText = ig.createInputControl(T.T("Kontonr:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, bankAccountText);
			bankAccountText.setKey(LocalRefereeFields.BankAccount);

			final PostValueText bankBICText = ig.createInputControl(T.T("BIC:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, bankBICText);
			bankBICText.setKey(LocalRefereeFields.BankBIC);

			final PostValueText bankIBANText = ig.createInputControl(T.T("IBAN:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, bankIBANText);
			bankIBANText.setKey(LocalRefereeFields.BankIBAN);


			// Switches which bank fields accept input by comparing the post's NationId setting
			// with the nation of the cup's address. For example, equal ids make clearing and
			// account editable and BIC and IBAN read-only; different ids do the reverse.
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, new PostValueControl(){

				private PostTemplate post;

				@Override
				public void setPost(PostTemplate post) {
					this.post = post;
					refresh();
				}

				@Override
				public void setManager(PostValueManager pvm) {
				}

				@Override
				public void refresh() {
					// Nothing is compared until a post has been set.
					if (post == null)
						return;

					Setting nationIdSetting = viewer.formWrapper.pwm.getSetting(PostValueKey.make(LocalRefereeFields.NationId), post);
					int nationId = nationIdSetting.getInt();

					Cup cup = Context.getContext().getCup();
					EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
					int cupNationId = eaw.getNationId();
					boolean cupNation = (cupNationId == nationId);

					// Same nation as the cup: clearing/account number; otherwise BIC/IBAN
					bankText.setEditable(true);
					bankClearingText.setEditable(cupNation);
					bankAccountText.setEditable(cupNation);
					bankBICText.setEditable(!cupNation);
					bankIBANText.setEditable(!cupNation);
				}

				@Override
				public void refresh(boolean updateControl) {
					refresh();
				}

				@Override
				public void addControlDisposeListener(DisposeListener disposeListener) {
				}
			});
		}
		// The bottom row holds the status list and the notes, each group given 200 as its last
		// layout argument.
		rg = cg.createControl(RowGrid.class, SWT.NONE, true);
		rg.removeMargins();

		ExpandableGroup g = rg.createControl(ExpandableGroup.class, SWT.NONE, true, 200);
		g.setText(T.T("Status för anmälan"));
		// statusGrid is assigned only here, which is why StatusTask and doRefresh depend on
		// createControl having run.
		statusGrid = g.createBody(ColumnGrid.class, SWT.NONE);
		statusGrid.removeMargins();

		g = rg.createControl(ExpandableGroup.class, SWT.NONE, true, 200);
		g.setText(T.T("Anteckningar (hemliga)"));
		this.notes = g.createBody(PostValueText.class, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, this.notes);
		// The notes use the shared StandardFields.Notes key rather than a referee-specific field.
		this.notes.setKey(StandardFields.Notes);

		return cg;
	}

	@Override
	protected void doRefresh() {

		final LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post;

		if (lrpw.getReferee() != null) {
			final String matchesUrl = lrpw.getReferee().getRefereeScheduleURL();

			new SyncRunnable<Object>(){

				@Override
				public Object run() {
					// Returns early when the controls have not been built yet.
					if (statusGrid == null)
						return null;
					matchTableAdress.setText(matchesUrl);
					statusGrid.clear();
					return null;
				}
			}.start();

			statusTask.start();
		} else {
			new SyncRunnable<Object>(){

				@Override
				public Object run() {
					if (statusGrid == null)
						return null;
					statusGrid.clear();
					return null;
				}
			}.start();

			statusTask.start();

		}
	}

	/**
	 * Calls SendRefereeRegMailService for this post, passing send as true and the post's id turned
	 * into a string, together with the edition, sub-cup and the referee's own language. The call
	 * blocks until the service answers, and its reply is only written to the debug log.
	 */
	protected void sendConfirmation() {
		WebServiceCaller caller = new WebServiceCaller(SendRefereeRegMailService.class, "supersecret", "<SERVICE_SECRET>", "send", "true", "localRefereePostId", ""+ post.getPost().getId());
		caller.setEdition(viewer.formWrapper.sh.getEdition());
		caller.setSubCup(viewer.formWrapper.sh.getSubCup());
		caller.setLanguage( ((LocalRefereePostWrapper)post).getLanguage() );
		String s = caller.call();
		Logga.Debug("Call:SendRefereeRegMailService", s);
	}

}
