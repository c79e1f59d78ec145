/*
 * Wizard that configures card payments, economy and price settings for the latest edition of a
 * cup. It keeps one global SuperModel, built with a null subcup, and one SuperModel per subcup.
 * Pages reach them through the WizardWithSuperModel getters. Chapters run as card payment, economy
 * with two pages per subcup, price agreement with one page per subcup, price adjustment, then
 * finish. finish manifests the global model and then each subcup model while reporting progress,
 * syncs the edition through CopperManager and resets the context cup id to 0 on both success and
 * failure.
 */
package renterio.wizard.newcup;

import common.ProgressListener;
import common.T;
import common.context.Context;
import common.prosperworks.CopperManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.util.CupBuilder;

import org.eclipse.swt.widgets.Display;

import renterio.settings.dialog.holders.cup.CupStripeFeeSettingsHolder;
import renterio.settings.dialog.holders.cup.PaymentSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerAppPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLiveLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerPriceCommentSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerSMSPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerTransactionFeePriceSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyDueSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyOCRNumbersSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyOtherDueSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;
import renterio.wizard.newform.finish.FinishChapter;
import renterio.wizard.organizer.WizardWithSuperModel;

public class CupStripeWizard extends Wizard implements WizardWithSuperModel {

	/**
	 * Returns true only when the dialog's open call returns 0.
	 */
	public static boolean run(Cup cup) throws CupBuilder.CupAlphaNameExistsException {
		WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
		CupStripeWizard w = new CupStripeWizard(cup);
		wd.setWizard(w);
		return (wd.open() == 0);
	}

	private SuperModel globalSupermodel;
	/**
	 * Filled in the constructor with one model per subcup of the latest edition; the price
	 * adjustment page and the economy and price pages read from it.
	 */
	private Map<SubCup, SuperModel> specificSupermodels = new HashMap<SubCup, SuperModel>();
	private ProgressListener pl;
	private Cup cup;
	private Edition edition;
	private List<SubCup> subCups;
	private GeneralWizardChapter economy_chapter;
	private GeneralWizardChapter price_chapter;
	private Organizer organizer;
	private GeneralWizardChapter stripe_chapter;

	public CupStripeWizard(Cup cup) throws CupBuilder.CupAlphaNameExistsException {
		this.cup = cup;
		this.edition = cup.getLatestEdition();
		this.subCups = edition.getSubCups();
		this.organizer = cup.getOrganizer();

		// The null subcup makes this the cup-wide model that CupStripePage and the payment
		// settings page edit.
		this.globalSupermodel = new SuperModel(cup, edition, null, organizer);
		for (SubCup sc : subCups) {
			specificSupermodels.put(sc, new SuperModel(cup, edition, sc, organizer));
		}

		economy_chapter = new GeneralWizardChapter(T.T("Ekonomi"));

		price_chapter = new GeneralWizardChapter(T.T("Prisavtal"));
		for (SubCup sc : subCups) {
			SuperModel sm = specificSupermodels.get(sc);
			// Each subcup gets its own pages bound to its own model, titled with the sport name so
			// repeated pages can be told apart.
			economy_chapter.appendPages(
					new GeneralWizardSettingsPage(this, sm, new EconomyInfoSettingsHolder(sm), new EconomyOCRNumbersSettingsHolder(sm)).title(sc.getSport().getNameString()),
					new GeneralWizardSettingsPage(this, sm, new EconomyDueSettingsHolder(sm), new EconomyOtherDueSettingsHolder(sm)).title(sc.getSport().getNameString()));

			price_chapter.appendPages(new GeneralWizardSettingsPage(this, sm,
					new CustomerLicensePriceSettingsHolder(sm),
					new CustomerAppPriceSettingsHolder(sm),
					new CustomerLiveLicensePriceSettingsHolder(sm),
					new CustomerSMSPriceSettingsHolder(sm),
					new CustomerTransactionFeePriceSettingsHolder(sm),
					new CustomerPriceCommentSettingsHolder(sm))
			.title(sc.getSport().getNameString()));
		}

		stripe_chapter = new GeneralWizardChapter(T.T("Kortbetalning"));
		stripe_chapter.appendPages(
				new CupStripePage(this),
				new GeneralWizardSettingsPage(this, globalSupermodel, new PaymentSettingsHolder(globalSupermodel), new CupStripeFeeSettingsHolder(globalSupermodel)) {
					@Override
					public boolean isHidden() {
						return !CupStripeWizard.this.getSupermodel().builtModel(CupModel.class).getOnlyTemplate().modules.contains(Cup.Modules.onlinePayments);
					}
				});

		// The card payment chapter comes first so the yes or no answer is set before the payment
		// settings page needs its visibility.
		setChapters(
				stripe_chapter,
				economy_chapter,
				price_chapter,
				new GeneralWizardChapter(T.T("Priser"), new CupStripePriceAdjustmentPage(this)),
				new FinishChapter()
				);
	}

	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		// finish uses this listener without a null check, so it must be set before finish runs.
		this.pl = pl;
		return true;
	}

	@Override
	public boolean finish() {
		try {
			// One work unit for the global model plus one per subcup, e.g. three subcups give four
			// units.
			pl.begin("", "", 1 + specificSupermodels.size());

			globalSupermodel.manifest(pl);
			pl.work(1);
			for (SuperModel sm : specificSupermodels.values()) {
				sm.manifest(pl);
				pl.work(1);
			}
			pl.end(null);

			CopperManager.me().syncEdition(edition);
			// The cup id is reset on this success path and again in the catch block, so no path
			// out of finish leaves it set.
			Context.getContext().setCupId(0);
			return true;
		} catch (Exception e) {
			Context.getContext().setCupId(0);
			// Checked exceptions from manifesting or syncing are rethrown unchecked, since finish
			// declares none.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public String getLabel() {
		return T.T("Skapa ny cup");
	}

	@Override
	public void start() {

	}

	@Override
	public SuperModel getSupermodel() {
		// Pages that only know getSupermodel, such as CupStripePage, work on the global model.
		return getGlobalSupermodel();
	}

	public SuperModel getGlobalSupermodel() {
		return globalSupermodel;
	}

	@Override
	public SuperModel getSpecificSupermodel(SubCup c) {
		return specificSupermodels.get(c);
	}

	@Override
	public List<SubCup> getSubCups() {
		return subCups;
	}

	public Organizer getOrganizer() {
		return organizer;
	}

}
