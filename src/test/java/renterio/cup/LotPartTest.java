package renterio.cup;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.ProgressAdapter;
import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.SportImpl;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import renterio.cup.overview.CategoryLotOverviewControl;
import renterio.cup.playoff.PlayoffComposite;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.wizard.WizardDialog;

/**
 * The draw from the "Lotta" part: "Lotta alla klasser automatiskt" and its wizard with the
 * proposed settings.
 */
public class LotPartTest {

	/**
	 * Six teams in groups of four or three: two groups holding every team once, and a playoff
	 * ladder for the group winners and runners-up, all saved.
	 */
	@Test
	public void lottingAllClassesDrawsAndSavesTheGroupsAndThePlayoff() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		LotPart part = openPart(s.edition, LotPart.class);
		lotAllClasses(part, null);

		assertEquals(2, s.category.getDivisions().size());
		Set<Team> drawn = new HashSet<Team>();
		for (Division d : s.category.getDivisions())
			for (BaseTeam t : ((Conference) d).getTeams())
				drawn.add((Team) t);
		assertEquals(new HashSet<Team>(s.teams), drawn);
		Playoff playoff = (Playoff) s.stage(2).getDivisions().get(0);
		// two semi-finals and the final
		assertEquals(3, playoff.getCompleteLadder().size());

		// The draw added the stage of a second playoff: its column in the overview opens its tab.
		Playoff added = (Playoff) s.stage(3).getDivisions().get(0);
		List<Stage> stages = new ArrayList<Stage>(s.edition.getStages());
		// the row's name column and free teams, then a column a stage
		Composite column = (Composite) find(part.getContent(), CategoryLotOverviewControl.class).get(0).getColumns().get(2 + stages.indexOf(added.getStage()));
		column.getChildren()[0].notifyListeners(SWT.MouseUp, new Event());
		pump(1000);
		Playoff shown = null;
		for (PlayoffComposite pc : find(part.getContent(), PlayoffComposite.class))
			if (pc.isVisible())
				shown = pc.getPlayoff();
		assertEquals(added, shown);
	}

	/**
	 * A cup made as "Skapa ny cup" makes it, with a seeded sport and no stage: the teams registered
	 * before "Börja lotta" are drawn into a group by "Lotta alla klasser automatiskt", with
	 * the group's matches.
	 */
	@Test
	public void teamsRegisteredBeforeTheDrawIsStartedAreDrawnWithTheirMatches() throws Exception {
		loginAsGod();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		Cup cup = new CupBuilder("Nya cupen", null, sweden.getDefaultLanguage()).address("Storgatan 1", "411 05", "Göteborg", sweden).build();
		Context.getContext().setCupId(cup.getId());
		Edition edition = new EditionBuilder(cup, "2031").day(Calendar.getInstance().getTime()).build();
		SubCup subCup = new SubCupBuilder(cup, SportImpl.byAlphaName("Utefotboll")).edition(edition).build();
		StandardFormImpl form = CupBuilder.createForm(edition, subCup);
		// a class, as the settings dialog saves it, and three teams registered in it
		SuperModel supermodel = new SuperModel(edition, subCup);
		CategoriesModel categories = supermodel.categoriesModel();
		supermodel.buildModel(categories);
		supermodel.buildModel(supermodel.ruleTemplateModel());
		CategoriesModel.CategoryModelTemplate c = categories.create();
		c.name = "Pojkar 12";
		c.shortName = "P12";
		c.age = 12;
		c.gender = Category.Gender.men;
		supermodel.manifest(new ProgressAdapter());
		Set<Team> teams = new HashSet<Team>();
		for (int i = 1; i <= 3; i++) {
			RegClubPostWrapper rcpw = form.createPost();
			rcpw.setName("Klubb " + i);
			rcpw.setNationId(sweden.getId());
			rcpw.setStatus(Revision.Status.PENDING);
			rcpw.manifest();
			TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(c.category.getCategory(), PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setStatus(Revision.Status.APPROVED);
			teams.add((Team) tspw.manifest());
			rcpw.setStatus(Revision.Status.APPROVED);
		}

		// the part's "Börja lotta" with its proposed template, then the draw in groups of three
		display().timerExec(200, new Runnable() {
			public void run() {
				Shell wizard = activeShell();
				if (wizard == null || !(wizard.getData() instanceof WizardDialog)) {
					display().timerExec(200, this);
					return;
				}
				while (!wizard.isDisposed()) {
					next(wizard);
					pump(300);
				}
			}
		});
		LotPart part = openPart(edition, LotPart.class);
		lotAllClasses(part, "3");

		edition = EditionImpl.SQL.getEntity(edition.getId());
		List<Division> groups = new LocalCategoryImpl(c.category.getCategory(), subCup, edition, edition.getInitialStage()).getDivisions();
		assertEquals(1, groups.size());
		Conference group = (Conference) groups.get(0);
		assertEquals(teams, new HashSet<BaseTeam>(group.getTeams()));
		assertEquals(3, group.getMatches().size());
	}

	/**
	 * "Lotta alla klasser automatiskt" of the part, its wizard taken through with the proposed
	 * settings, or with the given group sizes where not null.
	 */
	private static void lotAllClasses(LotPart part, final String groupSizes) {
		later(new Runnable() {
			public void run() {
				Shell wizard = activeShell();
				while (!wizard.isDisposed()) {
					if (groupSizes != null)
						for (CLabel l : find(wizard, CLabel.class))
							if (l.isVisible() && "Gruppspel - Tävlande klasser".equals(l.getText()))
								for (Text sizes : find(l.getParent(), Text.class))
									sizes.setText(groupSizes);
					next(wizard);
					pump(300);
				}
			}
		});
		for (Hyperlink h : find(part.getContent(), Hyperlink.class))
			if (h.getText().equals(T.T("Lotta alla klasser automatiskt")) && h.isVisible())
				h.notifyListeners(SWT.MouseUp, new Event());
		pump(1000);
	}
}
