/*
 * Declares the lodging schema's tables inside create, each through newTable and a TablePart array.
 * lodgings and restaurants pass their id column to fK with public.locations. dorms tie a lodging
 * to an edition, and rel_ tables join lodging entities with teams, dorms, edition days and meal
 * times. References within this schema appear both bare, as lodgings, and prefixed, as
 * lodging.dorms.
 */
package db.construction.schemas;

import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

public class Lodging extends Schema {

	public Lodging(SchemaManager mgr) {
		super("lodging", mgr);
	}

	@Override
	void create() {
		// Same shape as meals below: id, a name wrapped in param, and eK on id.
		newTable("lodgingTypes").cols = new TablePart[] {
			id,
			param(text("name")),
			eK("id")
		};
		
		// Unlike lodgingTypes, lodgings lists no eK part; both id and lodgingType go to fK parts.
		newTable("lodgings").cols = new TablePart[] {
			id,
			param(integer("lodgingType")),
			fK("id", "public.locations", "id"),
			fK("lodgingType", "lodging.lodgingTypes", "id")
		};
		
		// The fK target here is given as bare lodgings, while other entries such as lodging.dorms
		// carry the schema prefix.
		newTable("rel_editionLodgingsSettings").cols = new TablePart[] {
			integer("lodgingId"),
			integer("editionId"),
			integer("bookMaxTeams"),
			pK("lodgingId", "editionId"),
			fK("lodgingId", "lodgings", "id"),
			fK("editionId", "cm.editions", "id")
		};

		newTable("dorms").cols = new TablePart[] {
			id,
			integer("dorms"),
			integer("size"),
			param(integer("lodgingId")),
			text("name"),
			bool("refereeDorms"),
			param(integer("editionId")),
			eK("id"),
			fK("lodgingId", "lodgings", "id"),
			fK("editionId", "cm.editions", "id")
		};
		
		newTable("rel_dormsDays").cols = new TablePart[] {
			integer("dormsId"),
			integer("editionDayId"),
			pK("dormsId", "editionDayId"),
			fK("dormsId", "lodging.dorms", "id"),
			fK("editionDayId", "cm.editionDays", "id")
		};
		
		newTable("lodgingEntities").cols = new TablePart[] {
			id,
			param(integer("entityId")),
			param(integer("lodgingAlternativeId")),
			eK("id"),
			fK("entityId", "public.entities", "id")
		};
		
		// Lists no pK part; chosenLodgingId gets the true argument and still has its own fK part.
		newTable("rel_lodgingClubTeams").cols = new TablePart[] {
			integer("lodgingEntityId"),
			integer("teamId"),
			integer("persons"),
			integer("chosenLodgingId", true),
			fK("lodgingEntityId", "lodgingEntities", "id"),
			fK("teamId", "cm.teams", "id"),
			fK("chosenLodgingId", "lodgings", "id")
		};
		
		// No pK part and only one fK, so rows are listed by food, teamId and persons alone.
		newTable("rel_teamSpecialFoods").cols = new TablePart[] {
			text("food"),
			text("description", true),
			integer("teamId"),
			integer("persons"),
			fK("teamId", "cm.teams", "id")
		};
		
		newTable("rel_dormLodgings").cols = new TablePart[] {
			integer("dormId"),
			integer("entityId"),
			integer("dorms"),
			pK("dormId", "entityId"),
			fK("dormId", "dorms", "id"),
			fK("entityId", "lodgingEntities", "id")
		};

		// subEntityId gets the true argument yet is one of the four pK columns.
		newTable("rel_lodgingEntityDorms").cols = new TablePart[] {
			integer("entityId"),
			integer("subEntityId", true),
			integer("dormId"),
			integer("dormNbr"),
			pK("entityId", "subEntityId", "dormId", "dormNbr"),
			fK("dormId", "dorms", "id"),
			fK("subEntityId", "public.entities", "id"),
			fK("entityId", "lodgingEntities", "id")
		};
		
		newTable("restaurants").cols = new TablePart[] {
			id,
			fK("id", "public.locations", "id")
		};
		
		newTable("meals").cols = new TablePart[] {
			id,
			param(text("name")),
			param(bigintTime("dinnerTime")),
			eK("id")
		};
		
		// dinnerTime and dinnerEndTime both use bigintTime, but only dinnerTime is in the pK list.
		newTable("rel_lodgingsEat").cols = new TablePart[] {
			integer("lodgingId"),
			integer("restaurantId"),
			integer("mealId"),
			bigintTime("dinnerTime"),
			bigintTime("dinnerEndTime"),
			integer("editionId"),
			integer("dayIndex"),
			integer("lodgingAlternativeId"),
			pK("lodgingId", "restaurantId", "mealId", "dinnerTime"),
			fK("lodgingId", "lodgings", "id"),
			fK("restaurantId", "restaurants", "id"),
			fK("mealId", "meals", "id"),
			fK("editionId", "cm.editions", "id")
		};

		// Follows rel_lodgingsEat for a lodging entity instead of a lodging, without editionId or
		// lodgingAlternativeId.
		newTable("rel_lodgingEntitiesEat").cols = new TablePart[] {
			integer("entityId"),
			integer("restaurantId"),
			integer("mealId"),
			bigintTime("dinnerTime"),
			bigintTime("dinnerEndTime"),
			integer("dayIndex"),
			pK("entityId", "restaurantId", "mealId", "dinnerTime"),
			fK("entityId", "lodgingEntities", "id"),
			fK("restaurantId", "restaurants", "id"),
			fK("mealId", "meals", "id")
		};
	}

}
