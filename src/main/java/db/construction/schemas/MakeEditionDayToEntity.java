package db.construction.schemas;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.cache.Taint;
import common.context.Context;
import common.context.DeveloperClientContext;

import db.Database;
import db.DatabaseException;
import db.Query;

import modules.common.impl.GhostEntity;
import modules.cup.impl.EditionDayImpl;
import modules.regman.collection.PostCollection;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

import org.eclipse.swt.widgets.Display;

import renterio.main.dialog.LoginDialog;

public class MakeEditionDayToEntity {
	/**
	 * The three foreign keys that point at editiondays are dropped before its unique and primary
	 * constraints, because PostgreSQL will not drop a key that another constraint still depends
	 * on.
	 */
	public static Query DROP_FK1 = new Query(MakeEditionDayToEntity.class, 0,
			"ALTER TABLE cm.rel_refereetimes DROP CONSTRAINT rel_refereetimes_editionid_fkey1");
	public static Query DROP_FK2 = new Query(MakeEditionDayToEntity.class, 1,
			"ALTER TABLE regman.lodgingalternatives DROP CONSTRAINT fek_la_eeday");
	public static Query DROP_FK3 = new Query(MakeEditionDayToEntity.class, 2,
			"ALTER TABLE regman.lodgingalternatives DROP CONSTRAINT fkey_la_seday");
	public static Query DROP_UNIQUE = new Query(MakeEditionDayToEntity.class, 3,
			"ALTER TABLE cm.editiondays DROP CONSTRAINT editiondays_unique_idindex");
	public static Query DROP_PRIMARY = new Query(MakeEditionDayToEntity.class, 4,
			"ALTER TABLE cm.editiondays DROP CONSTRAINT editiondays_pkey");

	/**
	 * Existing rows all get id 0 here, so id only becomes unique once UPDATE_ID has run for each
	 * day.
	 */
	public static Query ADD_ID = new Query(MakeEditionDayToEntity.class, 5,
			"ALTER TABLE cm.editiondays ADD COLUMN id integer NOT NULL DEFAULT 0");
	public static Query ADD_CLASS = new Query(MakeEditionDayToEntity.class, 6,
			"ALTER TABLE cm.editiondays ADD COLUMN class integer NOT NULL DEFAULT 0");

	public static Query ADD_PRIMARY = new Query(MakeEditionDayToEntity.class, 7,
			"ALTER TABLE cm.editiondays ADD CONSTRAINT editiondays_pkey PRIMARY KEY(id)");

	/**
	 * This statement has no WHERE clause, so every row in editionDays gets the same class.
	 */
	public static Query UPDATE_CLASS = new Query(MakeEditionDayToEntity.class, 8,
			"UPDATE cm.editionDays SET class = %d");
	@Taint
	public static Query NEW_ENTITY = new Query(MakeEditionDayToEntity.class, 9,
			"SELECT entitiesCreate(0,%d)");
	/**
	 * A day row is found by its edition and its day index, so each pair of values rewrites exactly
	 * one row.
	 */
	public static Query UPDATE_ID = new Query(MakeEditionDayToEntity.class, 10,
			"UPDATE cm.editionDays SET id = %d WHERE editionId = %d AND index = %d");
	
	/**
	 * Each of the following updates replaces an old day index with the new entity id. For example,
	 * with index 2 and new id 5000, rows holding 2 end up holding 5000.
	 */
	public static Query UPDATE_REFEREE = new Query(MakeEditionDayToEntity.class, 11,
		"UPDATE cm.rel_refereeTimes SET editiondayIndex = %d WHERE editiondayIndex = %d");
	
	public static Query UPDATE_LODGINGSEAT = new Query(MakeEditionDayToEntity.class, 12,
			"UPDATE lodging.rel_lodgingsEat SET dayIndex = %d WHERE dayIndex = %d");
	
	
	public static Query UPDATE_LODGINGENTITIESSEAT = new Query(MakeEditionDayToEntity.class, 13,
			"UPDATE lodging.rel_lodgingEntitiesEat SET dayIndex = %d WHERE dayIndex = %d");
	
	public static Query UPDATE_LODGINGALTERNATIVES1 = new Query(MakeEditionDayToEntity.class, 14,
			"UPDATE regman.lodgingAlternatives SET startDayIndex = %d WHERE startDayIndex = %d");
		
	public static Query UPDATE_LODGINGALTERNATIVES2 = new Query(MakeEditionDayToEntity.class, 15,
			"UPDATE regman.lodgingAlternatives SET endDayIndex = %d WHERE endDayIndex = %d");
	
	/**
	 * The post value is matched as text, so the day index is compared in quotes.
	 */
	public static Query GET_POSTS = new Query(MakeEditionDayToEntity.class, 16,
			"SELECT DISTINCT p.* FROM regman.values AS v, regman.entityView_posts AS p, regman.postRevisions As pr WHERE"
			+ "\t v.value = '%d' AND v.name='EditionDay' AND v.revisionId = pr.id AND pr.postId = p.id ");
			
	public static Query TEST_ENTITY = new Query(MakeEditionDayToEntity.class, 17, "SELECT MAX(id) FROM entities");
	/**
	 * This runs last, after every day has an id. It creates the function that makes a new entity
	 * before inserting its day row, a view over the table, and a trigger that deletes the entity
	 * row after its day row is deleted.
	 */
	public static Query FINAL_SHIT = new Query(MakeEditionDayToEntity.class, 18,
			"CREATE OR REPLACE FUNCTION cm.editionDaysCreate( sessionId integer, class integer, editionId INTEGER, day INTEGER, month INTEGER, year INTEGER ) RETURNS integer AS $$ "
					+ "DECLARE "
					+ "\tid INTEGER; "
					+ "BEGIN "
					+ "\tSELECT INTO id public.entitiesCreate(sessionId,class); "
					+ ""
					+ "\tEXECUTE ' INSERT INTO cm.editionDays (id,class,editionId,day,month,year) VALUES ('||id||', '||class||  "
					+ "\t\t', '||editionId||"
					+ "\t\t', '||day||"
					+ "\t\t', '||month||"
					+ "\t\t', '||year||"
					+ "\t' )';"
					+ "\tRETURN id;"
					+ "END; $$ LANGUAGE plpgsql;"
					
					  + "CREATE VIEW cm.entityView_editionDays AS SELECT "
					  + "editionDays.id, index, editionId, playDay, month, class, year, dow, day FROM "
				  + "cm.editionDays WHERE 1=1;CREATE OR REPLACE FUNCTION cm.editionDays_entityDelete() RETURNS trigger AS $$"
					+ "BEGIN"
				  + "    DELETE FROM public.entities WHERE id = OLD.id;"
				  + "    RETURN OLD;"
				  + "END;$$ LANGUAGE plpgsql;CREATE TRIGGER editionDaysEntityDelete AFTER DELETE ON cm.editionDays"
				  + " FOR EACH ROW EXECUTE PROCEDURE cm.editionDays_entityDelete();" 
			);
	
	public static Query ADD_NAME = new Query(MakeEditionDayToEntity.class, 19,
			"ALTER TABLE cm.editiondays ADD COLUMN name text");
	public static void main(String[] args) {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
		
	
		DeveloperClientContext context = new DeveloperClientContext();
		context.open("devserver.example", Util.toInt(pwd.getData("port")));
		Context.setContext(context);
		Database.open();

		// The login dialog is opened on the SWT display thread, and the whole migration runs there
		// after login.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
				ld.open();
				ld.loginUser();
				
				
				try {
					// All steps share one transaction, and commit is reached only if every step
					// finished without a DatabaseException.
					Database.me().begin();
					DROP_FK1.executeQuery();
					DROP_FK2.executeQuery();
					DROP_FK3.executeQuery();
					DROP_UNIQUE.executeQuery();
					DROP_PRIMARY.executeQuery();
					ADD_ID.executeQuery();
					ADD_CLASS.executeQuery();
					ADD_NAME.executeQuery();
					
					UPDATE_CLASS.executeQuery(EditionDayImpl.class);
					
					// Five days per edition are migrated, with indexes 0 to 4.
					int[] indexes = { 0, 1, 2, 3, 4 };
					int editionId = 290;
					for (int i : indexes) {
						int id = NEW_ENTITY.getIntValue(
								EditionDayImpl.class);
						System.err.println(TEST_ENTITY.getIntValue());
						System.err.println(id);
						System.err.println(UPDATE_ID.executeQuery(id,
								editionId, i));

					}
					
					// Give each day its own entity id and repoint the rows that referenced the day index
					editionId = 128800;
					for (int i : indexes) {
						System.err.println("Running index " + i);
						int id = NEW_ENTITY.getIntValue(
								EditionDayImpl.class);
						System.err.println(id);
						System.err.println(UPDATE_ID.executeQuery(id,
								editionId, i));
						System.err.println(UPDATE_REFEREE.executeQuery(id, i));
						System.err.println(UPDATE_LODGINGENTITIESSEAT.executeQuery(id, i));
						System.err.println(UPDATE_LODGINGSEAT.executeQuery(id, i));
						System.err.println(UPDATE_LODGINGALTERNATIVES1.executeQuery(id, i));
						System.err.println(UPDATE_LODGINGALTERNATIVES2.executeQuery(id, i));
						PostCollection<LocalRefereeTimePostWrapper> posts = new PostCollection<LocalRefereeTimePostWrapper>(GET_POSTS.getEntities(PostImpl.class, i));
						
						// Each matching post gets a link to the new day entity, instead of the
						// plain index.
						for(LocalRefereeTimePostWrapper time: posts) {
							time.relateEntityPost(new GhostEntity(id), PostImpl.RelationTypes.RefereeTimeDay);
						}
						
					}
					
					ADD_PRIMARY.executeQuery();
					FINAL_SHIT.executeQuery();
					
					Database.me().commit();
					

				} catch (DatabaseException e) {
					e.printStackTrace();
				}

			}

			
		});

	}
	public static void main2(String[] args) {

	}

}
