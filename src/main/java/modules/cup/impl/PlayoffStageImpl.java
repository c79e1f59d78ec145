/*
 * Playoff stage type: it chooses the lot algorithm from the cup's modules and builds the stage
 * display name for one category, subcup and edition. Name choice goes in order: some cups selected
 * by name get fixed labels for certain stage ranks when the rule template hides table results,
 * then a single-playoff category takes the playoff's own name, and otherwise the stage's plain
 * name is used.
 */
package modules.cup.impl;

import algorithm.conference.LotException;
import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressListener;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.stages")
public class PlayoffStageImpl extends StageImpl implements PlayoffStage {

	public PlayoffStageImpl(DataSet rs) {
		super(rs);
	}

	public Stage.StageType getType() {
		return Stage.StageType.playoff;
	}

	public void lot(LocalCategory category, ProgressListener pl)
			throws LotException {
		
		// Cups that use the lodging schedule module get the lodging-aware lotter; all others get
		// the standard one.
		if(category.getCup().uses(Cup.Modules.lodgingSchedule)) {
			new LodgingPlayoffLotter().execute(category, pl);
		} else {
			new StandardPlayoffLotter().execute(category, pl);
		}
	}

	@Override
	public Name getName(Edition edition, SubCup subcup, Category category) {
		
		LocalCategory lc = category.getLocal(subcup,edition,this);
		
		List<Division> divisions = lc.getDivisions();
		// Cup-specific labels apply only to stage ranks 2 and 3, and only when table results are
		// hidden; other ranks fall through to the general rules below.
		if (Context.getContext().getCup().getNameString().equalsIgnoreCase("eskilscupen")
				&& category.getLocal(subcup,edition).getRuleTemplate().getHideTableResults()){
			if (getRank() == 2){
				CompositeName name = new CompositeName(getName());
				name.add("name","Mellanrunda");
				return name;
			}
			if (getRank() == 3) {
				CompositeName name = new CompositeName(getName());
				name.add("name","Finalspel");
				return name;
			}
		}

		if (Context.getContext().getCup().getNameString().equalsIgnoreCase("vintercupen") 
				&& category.getLocal(subcup,edition).getRuleTemplate().getHideTableResults()
				&& getRank() == 2){
				CompositeName name = new CompositeName(getName());
				name.add("name","Avslutningsgrupper");
				return name;
		}

		if(Context.getContext().getCup().getAlphaName().equalsIgnoreCase("gothia")
		      && category.getLocal(subcup,edition).getRuleTemplate().getHideTableResults()) {
			if(getRank() == 2) {
				CompositeName name = new CompositeName(getName());
				name.add("name","Stage 2");
				return name;
			}
			if (getRank() == 3) {
				CompositeName name = new CompositeName(getName());
				name.add("name","Stage 3");
				return name;
			}
		}

		// With exactly one playoff division, the stage shows that playoff's name part, which is
		// its custom name or this stage's name (see PlayoffImpl.getName).
		if (divisions.size() == 1 && divisions.get(0) instanceof Playoff){
			Playoff p = (Playoff)divisions.get(0);
			CompositeName name = new CompositeName(getName());
			name.add("name",p.getName().get("name"));
			return name;
		}
		
		
		return getName();
	}
	

}
