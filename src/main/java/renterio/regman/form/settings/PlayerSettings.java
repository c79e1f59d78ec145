/*
 * Builds the player settings panel of a club registration form and ties each widget to a Setting
 * of the team's player sub-form. The constructor only creates widgets and registers listeners.
 * init() must run afterwards, because it fetches the Setting objects that several of those
 * listeners write into and loads their current values into the widgets. Changes flow from widget
 * events into the Settings, and some handlers then call listener.handleEvent(null) to report the
 * change. The update button pushes overage data to the form's posts inside a progress dialog.
 */
package renterio.regman.form.settings;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;

import modules.common.iface.Setting;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl.OverageRequestRepayStrategy;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl.OverageStrategy;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.web.tools.ValidationTool;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ProgressDialog;
import renterio.providers.content.NumberContentProvider;

public class PlayerSettings extends FormPartSettings {

	private ComboViewer max;
	/**
	 * Assigned in init(). The combo listener writes into it, so it stays null until init() has
	 * run.
	 */
	private Setting maxCount;

	private Button importPlayers, importAdmin;

	/**
	 * Choice groups for the overage strategy and the repay strategy. Each is tied to its enum
	 * Setting and to listener only in init().
	 */
	private FieldSetting<OverageStrategy> fieldsGroupOverage;
	private FieldSetting<OverageRequestRepayStrategy> fieldsGroupOverageRepay;

	private Setting overageRequestCostSetting;
	private Text overageRequestCostControl;

	private Text overageEmailNotification;
	private Setting overageEmailNotificationSetting;

	public PlayerSettings(Composite parent, int style) {
		super(parent, style);

		Group g = createControl(Group.class, 0, false);
		g.setText(T.T("Antal spelare"));

		InputGrid ig = g.createBody(InputGrid.class, 0);
		max = ig.createInputViewer(T.T("Max antal spelare/lag:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		max.setContentProvider(new NumberContentProvider());
		max.setLabelProvider(new PlayerCountLabelProvider());
		max.setInput(new Object[] { 0, 30 });
		max.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
			@Override
			public void selectionChanged(Integer count) {
				// Stores the chosen count first and then notifies listener, so anything reacting
				// to the event sees the new value.
				maxCount.set(count.intValue());
				listener.handleEvent(null);
			}
		});

		fieldsGroupOverage = createControl(FieldSetting.class, 0, false);
		fieldsGroupOverage.setText("Dispenser");
		fieldsGroupOverage.addField(T.T("Godkänn alla"), OverageStrategy.Allow);
		fieldsGroupOverage.addField(T.T("Godkänn inga"), OverageStrategy.Deny);
		fieldsGroupOverage.addField(T.T("Godkänn efter granskning"), OverageStrategy.Request);

		ig = createControl(InputGrid.class, 0, true);

		overageRequestCostControl = ig.createInputControl(T.T("Dispensavgift"), Text.class, SWT.BORDER);
		overageRequestCostControl.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Non-numeric text is ignored when focus leaves. The setting keeps its previous
				// value and the text stays as typed, whereas the email and time limit fields are
				// emptied in that case.
				if (!Util.isNumeric(overageRequestCostControl.getText())) {
					return;
				}

				int cost = Util.toInt(overageRequestCostControl.getText());
				overageRequestCostSetting.set(cost);
			}
		});

		// Created through this panel's createControl rather than through ig, so it sits outside
		// the grid that holds the cost, email and time limit fields.
		fieldsGroupOverageRepay = createControl(FieldSetting.class, 0, false);
		fieldsGroupOverageRepay.setText(T.T("Återbetala dispensavgift"));
		fieldsGroupOverageRepay.addField(T.T("Aldrig"), OverageRequestRepayStrategy.Never);
		fieldsGroupOverageRepay.addField(T.T("Vid avslag"), OverageRequestRepayStrategy.OnRejection);

		overageEmailNotification = ig.createInputControl(T.T("Skicka mail till"), Text.class, SWT.BORDER);
		overageEmailNotification.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				String email = overageEmailNotification.getText();

				// Only an address that passes validation is stored. Otherwise both the setting and
				// the field are cleared, so the field never shows a value different from what is
				// stored.
				if (ValidationTool.validateEmail(email)) {
					overageEmailNotificationSetting.set(email);
				} else {
					overageEmailNotificationSetting.clear();
					overageEmailNotification.setText("");
				}
			}
		});


		Button b = createControl(Button.class, 0, false);
		b.setText(T.T("Uppdatera"));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hands every post of the form, together with the dialog's progress listener, to
				// updateAll.
				ProgressDialog.run(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						TeamPlayerSubPostWrapper.OverageWrapper.updateAll(pl, form.getForm().getFormPosts());
					}
				});
			}
		});

		// timeLimitText and timeLimitSetting are declared below the constructor, which is legal in
		// Java. The setting is assigned only in init().
		timeLimitText = ig.createInputControl(T.T("Begränsa spelarinmatning efter"), Text.class, SWT.BORDER);
		timeLimitText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				String limit = timeLimitText.getText();

				if (Util.isNumeric(limit)) {
					// The limit is stored as the numeric text itself. For example, typing 5 stores
					// "5", while typing "5d" clears the setting and empties the field.
					timeLimitSetting.set(limit);
				} else {
					timeLimitSetting.clear();
					timeLimitText.setText("");
				}
			}
		});

		g = createControl(Group.class, 0, false);
		g.setText(T.T("Importera spelare"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);

		importPlayers = cg.createControl(Button.class, SWT.CHECK, false);
		importPlayers.setText(T.T("Importera spelare från tidigare utgåvor"));
		importPlayers.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button) event.widget;

				// The Setting is looked up from the form on each event rather than cached in a
				// field.
				RegClubForm cf = (RegClubForm) form.getForm();
				Setting setting = cf.getTeamSubForm().getPlayerSubForm().getShouldImportPlayers();
				// A write happens only when the checkbox differs from the stored flag, so listener
				// is notified only on a real change.
				if (setting.isTrue() != b.getSelection()) {
					setting.set(b.getSelection());
					listener.handleEvent(null);
				}
			}
		});

		importAdmin = cg.createControl(Button.class, SWT.CHECK, false);
		importAdmin.setText(T.T("Lägg till administratör som spelare"));
		importAdmin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button) event.widget;

				RegClubForm cf = (RegClubForm) form.getForm();
				Setting setting = cf.getTeamSubForm().getPlayerSubForm().getShouldAdminPlay();
				if (setting.isTrue() != b.getSelection()) {
					setting.set(b.getSelection());
					listener.handleEvent(null);
				}
			}
		});
	}

	private Setting timeLimitSetting;
	private Text timeLimitText;

	@Override
	public void init() {
		// Fetches each Setting from the player sub-form and then pushes its value into the
		// matching widget. This has to happen before any widget event, since the constructor's
		// listeners rely on these fields.
		TeamPlayerSubFormImpl playerForm = ((RegClubForm) form.getForm()).getTeamSubForm().getPlayerSubForm();
		maxCount = playerForm.getMaxCount();
		overageRequestCostSetting = playerForm.getOverageRequestCost();
		overageEmailNotificationSetting = playerForm.emailOverageNotificationTo();
		timeLimitSetting = playerForm.getTimeLimit();

		// The stored int is autoboxed to an Integer, so the selection matches the combo element by
		// value.
		max.setSelection(new StructuredSelection(maxCount.getInt()));

		overageRequestCostControl.setText(overageRequestCostSetting.get());

		overageEmailNotification.setText(overageEmailNotificationSetting.get());

		timeLimitText.setText(timeLimitSetting.get());

		// Each group receives the enum class, its setting and listener, so its change reporting is
		// wired here rather than in the constructor.
		fieldsGroupOverage.setSettings(OverageStrategy.class, playerForm.getOverageStrategy(), listener);
		fieldsGroupOverageRepay.setSettings(OverageRequestRepayStrategy.class, playerForm.getOverageRequestRepayStrategy(), listener);

		importPlayers.setSelection(playerForm.getShouldImportPlayers().isTrue());
		importAdmin.setSelection(playerForm.getShouldAdminPlay().isTrue());
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja vilken information som måste " +
				"matas in om varje spelare. Välj en utav uppsättningarna av fält för " +
				"att använda dem.\n\n" +
				"Det är också möjligt att begränsa antalet spelare som kan matas in för " +
				"varje lag.\n ");
	}
}
