/*
 * Describes a planned stage; realize builds it in a cup and keeps it in realization so transitions
 * can link it.
 */
package renterio.wizard.beginlot;

import modules.cup.iface.Cup;
import modules.cup.iface.Stage;

public class StageTemplate {
	public Stage realization;
	public Stage.StageType stage;
	public String name;
	
	public int rank;
	
	public Stage realize(Cup cup) {
		realization = stage.construct(cup);
		realization.setName(name);
		realization.setRank(rank);
		return realization;
	}
	
}
