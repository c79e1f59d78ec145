/*
 * Supplies a JFace tree of leagues grouped under local categories. For a sub-cup and edition,
 * getElements builds one LocalCategory per category of that pair and per league-type stage
 * reachable from the edition's initial stage. Expanding a local category runs query01 for its
 * leagues, ordered by conference rank, and getParent walks back from a league to its local
 * category.
 */
package renterio.providers.content;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LeagueProvider implements ITreeContentProvider {
	
	/**
	 * The four placeholders come in the order stage, category, edition, sub-cup, which matches the
	 * argument order at both call sites.
	 */
	private static final Query query01 = new Query(LeagueProvider.class,1,""+
			"SELECT * \n" +
			"	FROM public.entities AS e, \n" +
			"		cm.divisions AS d, \n" +
			"		cm.conferences AS c, \n" +
			"		cm.leagues AS l \n" +
			"	WHERE d.id = c.id \n" +
			"		AND d.stageId = %d \n" +
			"		AND e.id = d.id  \n" +
			"		AND l.id = e.id  \n" +
			"		AND d.categoryId = %d \n" +
			"		AND d.editionId  = %d \n" +
			"		AND d.subCupId   = %d \n" +
			"	ORDER BY c.rank\n"+
			"");

	/**
	 * Placeholders are sub-cup then edition, the same order as the call in getElements.
	 */
	private static final Query query02 = new Query(LeagueProvider.class,2,""+
			"SELECT * FROM public.entities AS e, \n" +
			"			  cm.categories AS c, \n" +
			"			  cm.rel_editionCategories AS ec \n" +
			"	WHERE e.id = c.id \n" +
			"		AND e.id = ec.categoryId \n" +
			"		AND ec.subCupId = %d \n" +
			"		AND ec.editionId = %d\n"+
			"");
	
	public LeagueProvider() {
		
	}
	
	@Override
	public Object[] getChildren(Object cat) {
		if (cat instanceof LocalCategory) {
			LocalCategory category = (LocalCategory)cat;
			return query01.getEntities(League.class, category.getStage(), category, category.getEdition(), category.getSubCup()).toArray();
		}
		return new Object[0];
		
	}

	@Override
	public Object getParent(Object arg0) {
		if (arg0 instanceof League) {
			League league = (League)arg0;
			return league.getLocalCategory();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object arg0) {
		// Every local category is reported as expandable without querying, so one with no leagues
		// shows an expander that opens empty.
		return arg0 instanceof LocalCategory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] getElements(Object input) {
		if (input instanceof LocalCategory) {
			LocalCategory category = (LocalCategory)input;
			return query01.getEntities(League.class, category.getStage(), category, category.getEdition(), category.getSubCup()).toArray();	
		}
		// Any input other than a LocalCategory must be a two-element array holding a SubCup and
		// then an Edition, or these casts throw.
		SubCup sc = (SubCup)((Object[])input)[0];
		Edition ed = (Edition)((Object[])input)[1];
		List<Category> cats = query02.getEntities(Category.class, sc, ed);
		List<Stage> stages = new ArrayList<Stage>();
		stages.addAll(new Transitions(ed.getInitialStage()).getAllTargets());
		List<LocalCategory> list = new ArrayList<LocalCategory>();
		// Categories form the outer loop, so entries group by category: two categories and stages
		// A (league), B (other), C (league) give cat1/A, cat1/C, cat2/A, cat2/C.
		for (Category cat:cats) {
			for (Stage stage:stages) {
				if (stage.getType() == Stage.StageType.league) {
					list.add(cat.getLocal(sc, ed, stage));
				}
			}
		}
		return list.toArray();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
	}

}
