package common.name.composite;

import common.name.Name;
import common.name.Nameable;

import db.Filter;
import db.Query;

import modules.common.impl.EntityImpl;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;

/**
 * When retrieving the name of a Team,<br/>
 * 		a) The team's name might be different for each category</br>
 * 		b) The Team-object for the given category might not exist!</br>
 * This special EntityNameHolder fetches the name of a Team/Category combination from the entityView.
 */
class TeamNameHolder extends EntityNameHolder {
	
	@Filter("id=%d")
	private static final Query getTeamsInCategory = 
			new Query(TeamNameHolder.class, 0, "SELECT * FROM cm.entityView_teams WHERE categoryId = %d");
	
	private int categoryId;

	public TeamNameHolder(int entityId,int categoryId,Class<? extends EntityImpl> clazz) {
		super(entityId, clazz);
		this.categoryId = categoryId;
	}
	
	@Override
	public Name get() {
		// This is exact class equality, so subclasses of TeamImpl take the plain entity path.
		if(clazz==TeamImpl.class) {
			// Go through the Category-association; to temporarily do a name-override
			Team team = (Team)getTeamsInCategory.getEntity(entityId,categoryId);
			
			// The team wasn't found within the category
			if(team==null) {
				// Return the standard name
				team = (Team)TeamImpl.SQL.getEntity(entityId);
			} 

			// If neither lookup finds the team, Nameable receives null.
			return new Nameable(team).getName();
		} else {
			return super.get();
		}
	}
}
