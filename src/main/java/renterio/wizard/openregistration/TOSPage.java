/*
 * Shows whether the organizer has accepted the platform terms, its data processing agreement and,
 * when online payments are used, Stripe's terms. It also gives a link to the page where they are
 * accepted. The three radio buttons only display status: init disables them, and refreshState sets
 * their selection from the organizer's status. A cache listener re-runs refreshState whenever an
 * organizer taint arrives, and is unregistered once the page's widgets are disposed. leave reads
 * the status afresh rather than trusting the buttons.
 */
package renterio.wizard.openregistration;

import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import modules.cup.iface.Cup;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.async.ASyncRunnable;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class TOSPage implements IWizardPage {
	/**
	 * These display-only buttons never decide leave.
	 */
	private Button tosButton;
	private Button dpaButton;
	private Button stripeTOSButton;
	private Hyperlink link;
	private NewOpenRegistrationWizard wizard;
	
	public TOSPage(NewOpenRegistrationWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Control createPage(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);
		label.setText(T.T("Användarvillkor och databehandlingsavtal"));
		
		CLabel status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		GUI.setMedium(status);
		status.setText(T.T("För att öppna anmälan och ta emot anmälningar på riktigt måste du\n" +
												 "acceptera våra anvädsavillkor och vårt databehandlingsavtal".replace("anvädsavillkor", "användsavillkor")));
		
		ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, SWT.NONE, false);
		buttonColumn.setMargin(50);
		buttonColumn.setHorizontalMargin(120);
		
		tosButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
		tosButton.setText(T.T("Accepterat Invite AS Terms of Service (TOS)"));
		GUI.setLarge(tosButton);
		
		dpaButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
		dpaButton.setText(T.T("Accepterat Invite AS Databehandlingsavtal (DPA)"));
		GUI.setLarge(dpaButton);
		
		stripeTOSButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
		stripeTOSButton.setText(T.T("Accepterat Stripes (kortbetalning) terms of Service (TOS)"));
		GUI.setLarge(stripeTOSButton);
		
		ColumnGrid infoGrid = cg.createControl(ColumnGrid.class, SWT.NONE, false);
		infoGrid.setMargin(20);
		infoGrid.setHorizontalMargin(120);
		
		InputGrid ig = infoGrid.createControl(InputGrid.class, SWT.NONE, false);
		Label l = ig.createInputControl("NO LABEL", Label.class, SWT.WRAP);
		l.setText(T.T("Du kan läsa och godkänna alla avtal på den här hemsidan:"));
		link = ig.createInputControl(T.T("Länk till sida"), Hyperlink.class, SWT.NONE);
		GUI.makeLinky(link);
		
		GUI.setMedium(infoGrid);

		return cg;
	}

	@Override
	public void init() {
		// The URL is built from the context's cup and its default language, not from the wizard's
		// cup.
		String url = StripeManager.me().generateTosUrl(Context.getContext().getCup(), Context.getContext().getCup().getDefaultLanguage());
		link.setText(url);
		// Opening the link only clears the error. The buttons change later, when an organizer
		// cache change triggers refreshState.
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				Program.launch(url);
				wizard.setErrorMessage(null);
			}
		});
		
		// The status is filled in before the buttons are disabled, so they show the current state
		// but cannot be changed by the user.
		refreshState();
		tosButton.setEnabled(false);
		stripeTOSButton.setEnabled(false);
		dpaButton.setEnabled(false);
		
		final CacheManagerListener cacheListener = new CacheManagerListener() {
			@Override
			public void reset() { }
			@Override
			public void handle(CacheKey key) {
				// Only organizer taints matter. If the page is already gone, the listener removes
				// itself instead of touching disposed widgets.
				if (key.taint == Taints.organizer) {
					if (dpaButton.isDisposed()) CacheManager.me().unregister(this);
					else new ASyncRunnable() {
						@Override
						public void run() {
							refreshState();
						}
					};
				}
			}
		};
		
		// Disposal of dpaButton stands for disposal of the page. Either this hook or the check in
		// handle removes the listener.
		dpaButton.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				CacheManager.me().unregister(cacheListener);
			}
		});
		
		// Registered only after the dispose hook is in place.
		CacheManager.me().register(cacheListener, CacheManager.CacheListenerPriorities.external);
	}

	private void refreshState() {
		Util.OrganizerTosStatus tosStatus = Util.getTosStatus(Context.getContext().getCup().getOrganizer(), false);
		boolean inviteTosAccepted = tosStatus.inviteTosAccepted;
		boolean stripeTosAccepted = tosStatus.stripeTosAccepted;
	
		// Platform acceptance drives both the TOS and DPA buttons. The Stripe button is visible
		// only when online payments are used.
		tosButton.setSelection(inviteTosAccepted);
		stripeTOSButton.setVisible(wizard.getCup().uses(Cup.Modules.onlinePayments));
		stripeTOSButton.setSelection(stripeTosAccepted);
		dpaButton.setSelection(inviteTosAccepted);
		// Each refresh clears the wizard's error message.
		wizard.setErrorMessage(null);
	}
	
	@Override
	public boolean leave() {
		Util.OrganizerTosStatus tosStatus = Util.getTosStatus(Context.getContext().getCup().getOrganizer(), false);
		boolean inviteTosAccepted = tosStatus.inviteTosAccepted;
		boolean stripeTosAccepted = tosStatus.stripeTosAccepted;
	
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(Context.getContext().getCup().getOrganizer(), StripeMode.live);
		// Passes in three cases. The first is when platform terms are accepted and, with online
		// payments, Stripe's terms too. The second is when the organizer's live Stripe settings
		// are external. The third is when HierarchyGuard.isGod is true. For example, accepted
		// platform terms with payments off pass without Stripe acceptance.
		return (inviteTosAccepted && (stripeTosAccepted || !wizard.getCup().uses(Cup.Modules.onlinePayments))) ||
				(oss != null && oss.isExternal()) ||
				HierarchyGuard.isGod();
	}
	
	@Override
	public boolean run() {
		return leave();
	}

	@Override
	public boolean isHidden() {
		// Skipped in test mode and for external live Stripe settings. leave already lets that
		// external case through.
		return wizard.isTestMode() || wizard.hasExternalStripe();
	}
}
