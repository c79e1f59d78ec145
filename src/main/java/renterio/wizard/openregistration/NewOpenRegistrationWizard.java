/*
 * Opens registration for one tournament's sub-cup, either in test mode or for real. The
 * constructor builds the chapters, and their pages share the testMode and clearTestRegistrations
 * flags and one lazily built SuperModel. On finish the settings are manifested first. When going
 * live, test registrations are then removed or promoted, and test payments, orders and invoices
 * are removed. Finally the edition status tags and the form's test mode are updated. The four
 * cached queries select rows that belong to the current form's posts.
 */
package renterio.wizard.openregistration;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.prosperworks.CopperManager;
import common.stripe.StripeMode;

import db.Query;

import java.util.Collections;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.tools.EconomyTool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.settings.dialog.holders.regman.CategoriesSettingsHolder;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.ProductsModel;
import renterio.settings.dialog.models.regman.TransportAlternativesModel;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.newcup.GeneralWizardChapter;
import renterio.wizard.newcup.GeneralWizardSettingsPage;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Has only one sub-cup, so the global and the sub-cup-specific supermodel are the same object.
 */
public class NewOpenRegistrationWizard extends Wizard implements WizardWithSuperModel {
	
	/**
	 * The tournament must be assigned before setChapters. Several pages built in its arguments
	 * call getSupermodel, which reads the tournament.
	 */
	public NewOpenRegistrationWizard(Tournament t) {
		this.tournament = t;
	
		setChapters(
			new GeneralWizardChapter(T.T("Öppna anmälan"), new TestOrRealPage(this), new ClearRegistrationsPage(this), new TOSPage(this)) {
				@Override
				public Control createSummary(ColumnGrid cg) {
					// The mode label is always added, and a second label only when clearing was
					// chosen. The last label created is returned.
					CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
					GUI.setMedium(label);
					if (isTestMode()) label.setText(T.T("Öppna anmälan i TESTLÄGE")); else label.setText(T.T("Öppna anmälan i PÅ RIKTIGT"));
					
					if (clearTestRegistrations) {
						label = cg.createControl(CLabel.class, SWT.CENTER, false);
						label.setText(T.T("Alla befintliga testanmälningar kommer rensas"));
					}
					return label;
				}
				
				@Override
				public boolean hasSummary() { return true; }
			},
			
			new GeneralWizardChapter(T.T("Ekonomi"), new AssociationDiscountPage(this), new StripeAccountPage(this), new VerifyStripePage(this), new PaymentMethodPage(this), new BankPaymentPage(this), new DueDatePage(this)),
			new GeneralWizardChapter(T.T("Bekräfta"), new GeneralWizardSettingsPage(this, getSupermodel(), T.T("Se över turneringens klasser"), new CategoriesSettingsHolder(getSupermodel())), new GeneralWizardSettingsPage(this, getSupermodel(), T.T("Se över turneringens speldagar"), new EditionDaySettingsHolder(getSupermodel())) {
				// The edition-days review is hidden in test mode and for the cup whose id is 515.
				@Override
				public boolean isHidden() { return isTestMode() || Context.getContext().getCup().getId() == 515; }
			}),
			new GeneralWizardChapter(T.T("Stängning"), new CloseRegistrationDatePage(this)),
			new FinishChapter(this, GUI.getSystemTriade()[1])
		);
	}
	
	/**
	 * Nothing here needs undoing, since finish is the only method in this class that writes data.
	 */
	@Override
	public void cancel() { }

	/**
	 * finish calls pl.begin without a null check, so this must be called before finish.
	 */
	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return true;
	}

	@Override
	public boolean finish() {
		pl.begin("", "", 0);
		// save settings
		if (globalSupermodel != null) globalSupermodel.manifest(pl);
		
		// clear test registrations?
		if (!testMode) {
			// When going live, each non-removed test registration is handled one of two ways, and
			// both set APPROVED. It is either removed and its manifestation dropped, or kept as a
			// real entry by clearing its test flag.
			for (RegClubPostWrapper rcpw : getTestRegistrations().without("removed")) {
				if (clearTestRegistrations) {
					rcpw.remove();
					rcpw.setStatus(Revision.Status.APPROVED);
					rcpw.removeManifestation();
				} else {
					rcpw.setTestMode(false);
					rcpw.setStatus(Revision.Status.APPROVED);
				}
			}
			// Payments, orders and invoices are removed whichever branch ran above. Only
			// registrations can survive the switch to live.
			for (Payment p : getTestPayments()) p.remove();
			for (Order o : getTestOrders()) o.remove();
			for (Invoice i : getTestInvoices()) i.remove();
		}

		// remove edition status ToStandby / Stop
		tournament.getEdition().untagEditionStatus(tournament.getSubCup(), Edition.EditionStatusTags.Application_Stop);
		// Both tags are cleared in test and live mode alike. Only a live opening adds
		// Application_Opened afterwards.
		tournament.getEdition().untagEditionStatus(tournament.getSubCup(), Edition.EditionStatusTags.Application_ToStandby);
		
		// set test mode
		RegClubFormImpl.getForm(tournament.getEdition(), tournament.getSubCup()).setTestMode(testMode);
		
		// set application opened edition status 
		if (!testMode) tournament.getEdition().tagEditionStatus(tournament.getSubCup(), Edition.EditionStatusTags.Application_Opened);
		
		pl.end(null);
		
		// Runs after every edition status change above, so the sync sees the final tags.
		CopperManager.me().syncEdition(tournament.getEdition());
		
		return true;
	}

	@Override
	public String getLabel() {
		return T.T("Open registration");
	}
	
	@Override
	public void start() { }
	
	/**
	 * Set once in the constructor. The cup, edition, sub-cup and form used everywhere else all
	 * come from it.
	 */
	private Tournament tournament;
	
	/* *************************************************************************
	 * Supermodel
	 * *************************************************************************/
	private SuperModel globalSupermodel;
	
	@Override
	public SuperModel getSupermodel() {
		return getGlobalSupermodel();
	}
	
	/**
	 * Builds the SuperModel on first use from the tournament's cup, edition, sub-cup and the cup's
	 * organizer, then returns the same instance. Every page therefore edits one shared model. The
	 * constructor already calls this, so globalSupermodel is non-null when finish runs.
	 */
	public SuperModel getGlobalSupermodel() {
		if (globalSupermodel == null) {
			Cup cup = tournament.getCup();
			Edition edition = tournament.getEdition();
			SubCup subcup = tournament.getSubCup();
			this.globalSupermodel = new SuperModel(cup, edition, subcup, cup.getOrganizer());
		}
		return globalSupermodel;
	}
	
	/**
	 * sc is ignored, because this wizard has a single sub-cup.
	 */
	@Override
	public SuperModel getSpecificSupermodel(SubCup sc) {
		return getGlobalSupermodel();
	}
	
	@Override
	public List<SubCup> getSubCups() {
		return Collections.singletonList(tournament.getSubCup());
	}
	
	////////////
	// Getters
	////////////
	
	public CupForm<?> getForm() {
		// This form is what all four queries are run against.
		return StandardFormImpl.getForm(getEdition(), tournament.getSubCup());
	}
	
	public Cup getCup() {
		return tournament.getCup();
	}
	
	public Edition getEdition() {
		return tournament.getEdition();
	}
	
	/**
	 * Set by the opening pages and read by the summary, the isHidden checks and finish.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	public void setClearTestRegistrations(boolean clearTestRegistrations) {
		this.clearTestRegistrations = clearTestRegistrations;
	}

	public boolean isTestMode() {
		return testMode;
	}
	
	/**
	 * Re-runs the registrations query on each call.
	 */
	public boolean formHasTestRegistrations() {
		return getTestRegistrations().size() > 0;
	}
	
	public PostCollection<RegClubPostWrapper> getTestRegistrations() {
		// Posts whose lastValues mark TestMode true, minus those tagged removed.
		return new PostCollection<RegClubPostWrapper>(getTestRegistrations.getEntities(Post.class, getForm())).without("removed");
	}
	
	public List<Payment> getTestPayments() {
		return getTestPayments.getEntities(Payment.class, getForm());
	}
	
	private List<Invoice> getTestInvoices() {
		return getTestInvoices.getEntities(Invoice.class, getForm());
	}
	
	public List<Order> getTestOrders() {
		return getTestOrders.getEntities(Order.class, getForm());
	}
	
	////////////
	// Pagedata
	////////////
	private ProgressListener pl;
	/**
	 * Defaults to false, so finish opens for real unless a page sets test mode.
	 */
	private boolean testMode;
	/**
	 * Defaults to false, so a live opening keeps test registrations as real ones unless a page
	 * asks to clear them.
	 */
	private boolean clearTestRegistrations;
	
	/**
	 * Adds up amount() over the test payments, and returns 0 when there are none. For example,
	 * payments of 100 and 250 give 350.
	 */
	public double getTestPaymentAmount() {
		double sum = 0;
		for (Payment p : getTestPayments()) sum += p.amount();
		return sum;
	}
	
	/**
	 * True when the cup uses the onlinePayments module.
	 */
	public boolean hasStripe() {
		return tournament.getCup().uses(Cup.Modules.onlinePayments);
	}
	
	/**
	 * True only when the organizer has live Stripe settings and they are external. Missing
	 * settings give false.
	 */
	public boolean hasExternalStripe() {
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(tournament.getCup().getOrganizer(), StripeMode.live);
		return oss != null && oss.isExternal();
	}
	
	/**
	 * True when some cost that can occur does not require a card. Only the first payment settings
	 * template is checked. For example, registration set to Optional returns true at once. With
	 * everything Required and no coupon code, it falls through to false.
	 */
	public boolean hasBank() {
		if (!hasStripe()) return true; // No stripe account has allways bank
		
		SuperModel sm = getSupermodel();
		PaymentSettingsModel.PaymentSettingsTemplate pst = sm.builtModel(PaymentSettingsModel.class).getCurrent().get(0);
		
		// A non-empty invoice coupon code is enough on its own.
		if (!Util.isNullOrEmpty(pst.allowInvoiceCouponCode)) return true;
		
		if (pst.payRegistrationCostsWithCard != EconomyTool.CardOptions.Required) return true;
		// Other costs only count when products, lodging or transport alternatives exist.
		if (pst.payOtherCostsWithCard != EconomyTool.CardOptions.Required && 
				(!sm.builtModel(ProductsModel.class).getCurrent(true).isEmpty() ||
			  !sm.builtModel(LodgingAlternativesModel.class).getCurrent(true).isEmpty() || 
				!sm.builtModel(TransportAlternativesModel.class).getCurrent(true).isEmpty())) return true;
		
		// The international rules apply only when the template is international.
		if (pst.international && pst.payInternationalRegistrationCostsWithCard != EconomyTool.CardOptions.Required) return true;
		
		if (pst.international && pst.payInternationalOtherCostsWithCard != EconomyTool.CardOptions.Required && 
				(!sm.builtModel(ProductsModel.class).getCurrent(true).isEmpty() ||
				!sm.builtModel(LodgingAlternativesModel.class).getCurrent(true).isEmpty() || 
				!sm.builtModel(TransportAlternativesModel.class).getCurrent(true).isEmpty())) return true;
		
		return false;
	}
	
	
	/* *************************************************************************
	 * Queries
	 * *************************************************************************/
    @Cached(Taints.payment)
	private static final Query getTestPayments = new Query(NewOpenRegistrationWizard.class, 0, "SELECT payments.* FROM regman.payments, regman.posts WHERE testMode = 1 AND payments.postId = posts.id AND posts.formId = %d");
    /**
     * Test orders are marked by livemode = 'test' rather than by a testMode flag. Each query is
     * run with the form, and its results are cached under the named taint.
     */
    @Cached(Taints.order)
	private static final Query getTestOrders = new Query(NewOpenRegistrationWizard.class, 1, "SELECT orders.* FROM regman.orders, regman.posts WHERE livemode = 'test' AND  orders.postId = posts.id AND posts.formId = %d");
    /**
     * Invoices join on rootPostId, not postId.
     */
    @Cached(Taints.invoice)
	private static final Query getTestInvoices = new Query(NewOpenRegistrationWizard.class, 2, "SELECT invoices.* FROM regman.invoices, regman.posts WHERE testMode = 1 AND invoices.rootPostId = posts.id AND posts.formId = %d");
    /**
     * Matches the TestMode entry of lastValues against the string 'true'.
     */
    @Cached(Taints.regman)
	private static final Query getTestRegistrations = new Query(NewOpenRegistrationWizard.class, 3, "SELECT posts.* FROM regman.posts WHERE (lastValues->'TestMode') = 'true' AND posts.formId = %d");
}
