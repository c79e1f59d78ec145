/*
 * Runs the draw for one edition and subcup through a chain of wizard chapters. The constructor
 * picks the chapter sequence: the lodging sequence when the cup uses the lodgingSchedule module, a
 * sequence with stages when the game template holds a playoff stage, and otherwise categories,
 * conferences and finish. The pages store the chosen categories through setCategories. finish then
 * uses the progress listener given in setFinishProgressListener, so both setters must run before
 * finish.
 */
package renterio.wizard.lot;

import algorithm.Lotter;
import algorithm.conference.LodgingConferenceLotter;
import algorithm.conference.LotException;
import algorithm.conference.StandardConferenceLotter;
import algorithm.conference.areas.ConferenceAreaLotter;
import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressListener;
import common.log.Logga;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.LocalCategoryImpl;

import renterio.SelectionHandler;
import renterio.wizard.Wizard;
import renterio.wizard.lot.categories.CategoriesChapter;
import renterio.wizard.lot.conferences.ConferencesChapter;
import renterio.wizard.lot.divide.DivideChapter;
import renterio.wizard.lot.lodging.LodgingChapter;
import renterio.wizard.lot.stages.StagesChapter;
import renterio.wizard.newform.finish.FinishChapter;

public class LotWizard extends Wizard {

	private SelectionHandler sh;
	public Edition edition;
	public SubCup subcup;
	/**
	 * Created once per wizard. In lodging mode, finish passes it to LodgingConferenceLotter.
	 */
	public ConferenceAreaLotter cal;
	
	private ProgressListener pl;
	
	private List<Category> categories;

	public LotWizard(SelectionHandler sh, Edition edition, SubCup subcup) {
		this.sh = sh;
		this.edition = edition;
		this.subcup = subcup;
		
		cal = new ConferenceAreaLotter(edition, subcup);
		
		// The lodging check comes first, so a lodging cup that also has playoffs still gets the
		// lodging chapters. The playoff check reads the edition from sh, not from the edition
		// parameter.
		if(sh.getCup().uses(Cup.Modules.lodgingSchedule)) {
			setChapters(new CategoriesChapter(this), new LodgingChapter(this), new DivideChapter(this), new FinishChapter());
		} else if(sh.getEdition().getGameTemplate().contains(Stage.StageType.playoff)) {
			setChapters(new CategoriesChapter(this), new ConferencesChapter(this), new StagesChapter(this), new FinishChapter());
		} else {
			setChapters(new CategoriesChapter(this), new ConferencesChapter(this), new FinishChapter());
		}
	}
	
	
	@Override
	public String getLabel() {
		return common.T.T("Genomför lottning");
	}


	@Override
	public void cancel() { }


	@Override
	public boolean finish() {
		Lotter<ConferenceStage> lotter = null;
		Lotter<PlayoffStage> plotter = null;
		
		// Uses the same condition as the constructor, so the lotters match the chapters the user
		// went through.
		if(sh.getCup().uses(Cup.Modules.lodgingSchedule)) {
			lotter = new LodgingConferenceLotter( cal );
			plotter = new LodgingPlayoffLotter();
		} else {
			lotter = new StandardConferenceLotter( true );
			plotter = new StandardPlayoffLotter();
		}

		// The total is one unit per category plus one, and that extra unit is reported at once.
		// With 3 categories the total is 4: 1 unit here and then 1 after each category.
		pl.begin(common.T.T("Lottar turneringens klasser"), common.T.T("Lottar alla klasserna enligt de tidigare inställningarna"), categories.size()+1);
		pl.work(1);
		for(Category category : categories) {
			// The conference draw for each category runs on the edition's initial stage.
			LocalCategory lc = new LocalCategoryImpl(category, subcup, edition, edition.getInitialStage());
			try {
				lotter.execute(lc, pl);

				// Only stages reached directly through the initial stage's transition are checked,
				// and targets that are not PlayoffStage are skipped.
				for(Stage stage : edition.getInitialStage().getTransition().getAllTargets()) {
					if(stage instanceof PlayoffStage) {
						LocalCategory pc = new LocalCategoryImpl(category, subcup, edition, stage);
						// A rule template set to lotOnlyFirstStage skips the playoff draw for that
						// category's stage.
						if(pc.getRuleTemplate().lotOnlyFirstStage())
							continue;
						plotter.execute(pc, pl);
					}
				}
			} catch (LotException e) {
				Logga.Crash(e);
			}
			pl.work(1);
			Logga.Debug("LodgingConferenceLotter", category.getName().get("name") + " is finished");
		}
		pl.end(null);
		return true;
	}


	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return true;
	}
	


	@Override
	public void start() { }


	/**
	 * Called by CategoriesPage on run and on leave with a fresh list copy.
	 */
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
	
	public List<Category> getCategories() { return categories; }

}
