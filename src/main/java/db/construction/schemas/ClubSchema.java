/*
 * Declares the club schema's tables inside create, each built by newTable with a TablePart array.
 * nameClubs and registrationClubs start with the id column and end their column lists with eK.
 * rel_ tables connect them to each other and to locations. Two association registers key names by
 * edition or by sport. Parts refer to cm, regman and public tables by qualified name.
 */
package db.construction.schemas;

import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

public class ClubSchema extends Schema {

	public ClubSchema(SchemaManager mgr) {
		super("club", mgr);
	}

	@Override
	void create() {

		// name, nationId, editionId and subCupId are wrapped in param, while normalizedName is
		// not.
		newTable("nameClubs").cols = new TablePart[] {
				id,
				param(text("name")),
				text("normalizedName"),
				param(integer("nationId")),
				param(integer("editionId")),
				param(integer("subCupId")),
				eK("id"),
				fK("editionId", "cm.editions", "id"),
				fK("subCupId", "cm.subcups", "id"),
				fK("nationId", "public.nations", "id")
		};

		// Only registrationClubId appears in the pK list; nameClubId is a plain column given to fK
		// with club.nameClubs.
		newTable("rel_nameClubs").cols = new TablePart[] {
				integer("registrationClubId"),
				integer("nameClubId"),
				pK("registrationClubId"),
				fK("registrationClubId", "club.registrationClubs", "id"),
				fK("nameClubId", "club.nameClubs", "id")
		};

		// The three color columns get the true argument and each names public.colors in its own fK
		// part; postId is wrapped in param and given to fK with regman.posts.
		newTable("registrationClubs").cols = new TablePart[] {
				id,
				text("name"),
				text("shortName"),
				param(integer("postId")),
				integer("color1", true),
				integer("color2", true),
				integer("color3", true),
				text("shirtType", true),
				param(integer("editionId")),
				param(integer("subCupId")),
				text("contactName"),
				text("contactEmail"),
				text("contactPhone"),
				integer("nationId"),
				eK("id"),
				fK("postId", "regman.posts", "id"),
				fK("color1", "public.colors", "id"),
				fK("color2", "public.colors", "id"),
				fK("color3", "public.colors", "id"),
				fK("editionId", "cm.editions", "id"),
				fK("subCupId", "cm.subcups", "id")
				// nationId has no foreign key: it defaults to 0, and the nations table it once named was never defined.
		};

		// editionId, nationId and name make up the pK list; the next table repeats this layout
		// with sportId in place of editionId and adds street, postal and city.
		newTable("association_register").cols = new TablePart[] {
				integer("editionId"),
				integer("nationId"),
				text("name"),
				text("associationId", true),
				text("region", true),
				pK("editionId", "nationId", "name"),
				fK("editionId", "cm.editions", "id"),
				fK("nationId", "public.nations", "id")

		};

		newTable("internalAssociationRegister").cols = new TablePart[] {
				integer("sportId"),
				integer("nationId"),
				text("name"),
				text("associationId", true),
				text("region", true),
				text("street", true),
				text("postal", true),
				text("city", true),
				pK("sportId", "nationId", "name"),
				fK("nationId", "public.nations", "id"),
				fK("sportId", "cm.sports", "id")

		};
		// Both columns form the pK list and each names a different table in its own fK part.
		newTable("rel_nameClubLocations").cols = new TablePart[] {
				integer("nameClubId"),
				integer("locationId"),
				pK("nameClubId", "locationId"),
				fK("nameClubId", "club.nameClubs", "id"),
				fK("locationId", "public.locations", "id")
		};
	}
}
