package renterio.wizard.newcup;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.SportImpl;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.holders.cup.CupAddressSettingsHolder;
import renterio.settings.dialog.holders.cup.CupGeneralSettingsHolder;
import renterio.settings.dialog.holders.cup.CupLanguageSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.Wizard;
import renterio.wizard.newform.finish.FinishChapter;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Creates a cup for an organizer. The cup is built at once, with a first edition of this year that
 * starts today, so the pages can edit it through the SuperModel: its sports (one sub-cup with a
 * registration form each), its name, address and languages, and its website. Cancelling, or a
 * crash, removes the cup again.
 */
public class CreateCupWizard extends Wizard implements WizardWithSuperModel {

	private Cup cup;
	private Edition edition;
	private SuperModel supermodel;
	private ProgressListener pl;

	public CreateCupWizard(Organizer organizer) throws CupBuilder.CupAlphaNameExistsException {
		this.cup = new CupBuilder(T.T("Ny cup X", organizer.getNameString()), organizer,
				organizer.getNation().getDefaultLanguage()).build();
		// The settings pages read the context's cup, as they do for an open cup.
		Context.getContext().setCupId(cup.getId());
		this.edition = new EditionBuilder(cup, "" + Calendar.getInstance().get(Calendar.YEAR))
				.day(Calendar.getInstance().getTime()).build();
		this.supermodel = new SuperModel(cup, edition, null, organizer);

		setChapters(
				new GeneralWizardChapter(T.T("Sporter"), new SportsPage()),
				new GeneralWizardChapter(T.T("Cup"), new GeneralWizardSettingsPage(this, supermodel,
						new CupGeneralSettingsHolder(supermodel),
						new CupAddressSettingsHolder(supermodel),
						new CupLanguageSettingsHolder(supermodel))),
				new GeneralWizardChapter(T.T("Hemsida"), new CupWizardWebPage(this)),
				new FinishChapter());
	}

	/**
	 * Chooses the sports of the first edition. Leaving it makes a sub-cup, with a registration
	 * form, for each chosen sport that has none.
	 */
	private class SportsPage implements IWizardPage {
		private List<Sport> chosen = new ArrayList<Sport>();

		@Override
		public Control createPage(Composite parent) {
			ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
			CLabel title = body.createControl(CLabel.class, SWT.NONE, false);
			title.setText(T.T("Vilka sporter har cupen?"));
			GUI.setLarge(title);
			ListViewer sports = body.createViewer(ListViewer.class, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL, true);
			sports.setContentProvider(new ListContentProvider());
			sports.setLabelProvider(new NameableLabelProvider("<'name'>", sports));
			sports.setInput(SportImpl.SQLAll.getEntities(Sport.class));
			sports.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					chosen.clear();
					for (Object o : ((IStructuredSelection) event.getSelection()).toList()) {
						chosen.add((Sport) o);
					}
					validate();
				}
			});
			return body;
		}

		private void validate() {
			setErrorMessage(chosen.isEmpty() && edition.getSubCups().isEmpty() ? T.T("Välj minst en sport") : null);
		}

		@Override
		public void init() {
			validate();
		}

		@Override
		public boolean leave() {
			return run();
		}

		/**
		 * Runs off the UI thread, with the sports that the list last reported.
		 */
		@Override
		public boolean run() {
			List<Sport> existing = new ArrayList<Sport>();
			for (SubCup sc : edition.getSubCups()) {
				existing.add(sc.getSport());
			}
			for (Sport sport : chosen) {
				if (!existing.contains(sport)) {
					SubCup sc = new SubCupBuilder(cup, sport).edition(edition).build();
					CupBuilder.createForm(edition, sc);
				}
			}
			return !edition.getSubCups().isEmpty();
		}

		@Override
		public boolean isHidden() {
			return false;
		}
	}

	public Cup getCup() {
		return cup;
	}

	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return true;
	}

	@Override
	public boolean finish() {
		try {
			supermodel.manifest(pl);
			Context.getContext().setCupId(0);
			return true;
		} catch (Exception e) {
			Context.getContext().setCupId(0);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A cancelled wizard leaves no cup behind.
	 */
	@Override
	public void cancel() {
		removeCreatedCup();
	}

	public void cleanUpAfterCrash() {
		removeCreatedCup();
	}

	private void removeCreatedCup() {
		if (cup != null) {
			cup.remove();
			cup = null;
		}
		Context.getContext().setCupId(0);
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
		return supermodel;
	}

	@Override
	public List<SubCup> getSubCups() {
		return edition.getSubCups();
	}

	@Override
	public SuperModel getSpecificSupermodel(SubCup sc) {
		return null;
	}
}
