/*
 * Keeps a per-edition register of referees, where each row is identified by edition, nation and
 * referee number. The static methods fill fixed SQL templates with their arguments in order. Read
 * methods turn the result rows into RefereeRegisterEntry objects, which copy every column and look
 * up their edition, nation and district through EntityFactory. The read queries are marked @Cached
 * and the write queries @Taint, all under the same refereeRegister tag.
 */
package modules.common;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.District;
import modules.cup.iface.Edition;
import modules.cup.impl.DistrictImpl;
import modules.cup.impl.EditionImpl;
import modules.web.core.util.generator.UrlGenerator;

public class RefereeRegister {

	/**
	 * One register row, copied column by column from the current row of a DataSet, so the caller
	 * must already have moved the DataSet onto a row with next().
	 */
	public static class RefereeRegisterEntry {
		public int editionId, nationId;
		public String refereeNr, firstName, lastName;
		/**
		 * Boxed Integer and read with getInteger, so a referee without a district is held as null
		 * rather than 0.
		 */
		public Integer districtId;
		public String club, birthDate, street, postal, city, phone, email;
		
		public RefereeRegisterEntry(DataSet ds) {
			editionId = ds.getInt("editionId");
			nationId = ds.getInt("nationId");
			refereeNr = ds.getString("refereeNr");
			firstName = ds.getString("firstName");
			lastName = ds.getString("lastName");
			districtId = ds.getInteger("districtId");
			club = ds.getString("club");
			birthDate = ds.getString("birthDate");
			street = ds.getString("street");
			postal = ds.getString("postal");
			city = ds.getString("city");
			phone = ds.getString("phone");
			email = ds.getString("email");
		}
		
		/**
		 * Returns null for an entry without a district instead of asking EntityFactory for a
		 * missing id.
		 */
		public District getDistrict() {
			if (districtId == null)
				return null;
			else
				return EntityFactory.get(districtId, DistrictImpl.class);
		}
		
		public Nation getNation() {
			return EntityFactory.get(nationId, NationImpl.class);
		}
		
		/**
		 * Builds a link on the registration host, with the edition's cup id and the nation's
		 * default language in the ids part. It passes nation, district, referee number and birth
		 * date as parameters to the /j/regrefereenr path, over https.
		 */
		public String getRegistrationURL() {
			Edition edition = getEdition();
			Nation nation = getNation();
			
			// generate URL for registration
			UrlGenerator urlGen = new UrlGenerator();
			urlGen.getIdsGenerator().cup(edition.getCup().getId());
			urlGen.getIdsGenerator().lang(nation.getDefaultLanguage());
			urlGen.setHostType(UrlGenerator.HostType.Registration);
			urlGen.setPath("/j/regrefereenr");
			urlGen.addParam("nationId", nationId);
			urlGen.addParam("districtId", districtId.intValue());
			urlGen.addParam("refereeNr", refereeNr);
			urlGen.addParam("birthDate", birthDate);
			urlGen.setScheme("https");
			return urlGen.getUrl();
		}
		
		public Edition getEdition() {
			return EntityFactory.get(editionId, EditionImpl.class);
		}
	}
	
	/**
	 * Returns at most one row, since find reads only the first; the three arguments fill edition,
	 * nation and referee number in that order.
	 */
	@Cached(Taints.refereeRegister)
	private static final Query query_find = new Query(RefereeRegister.class, 1, 
		"SELECT * FROM regman.referee_register " +
			"WHERE editionId = %d " +
			"AND nationId = %d " +
			"AND refereeNr = '%s'");
	
	@Cached(Taints.refereeRegister)
	private static final Query query_count = new Query(RefereeRegister.class, 2, 
		"SELECT count(*) FROM regman.referee_register " +
			"WHERE editionId = %d");
	
	/**
	 * The thirteen placeholders after the leading 0 follow the parameter order of insert, from
	 * edition through email.
	 */
	@Taint(Taints.refereeRegister)
	private static final Query query_insert = new Query(RefereeRegister.class, 3, 
		"SELECT regman.referee_register_add(0, %d, %d, '%s', '%s', '%s', %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s')");

	@Taint(Taints.refereeRegister)
	private static final Query query_clear = new Query(RefereeRegister.class, 4, 
		"DELETE FROM regman.referee_register " +
			"WHERE editionId = %d");
	
	@Cached(Taints.refereeRegister)
	private static final Query query_all = new Query(RefereeRegister.class, 7, 
		"SELECT * FROM regman.referee_register " +
			"WHERE editionId = %d");
	
	@Cached(Taints.refereeRegister)
	private static final Query query_getNationIds = new Query(RefereeRegister.class, 6, 
		"SELECT DISTINCT nationId FROM regman.referee_register " +
			"WHERE editionId = %d");
	
	@Taint(Taints.refereeRegister)
	private static final Query query_delete = new Query(RefereeRegister.class, 8, 
		"DELETE FROM regman.referee_register " +
			"WHERE editionId = %d " +
			"AND nationId = %d " +
			"AND refereeNr = '%s'");
	
	/**
	 * A null nation returns null at once without running the query, so callers get the same answer
	 * as for an unknown referee.
	 */
	public static RefereeRegisterEntry find(Edition edition, Nation nation, String refereeNr) {
		if (nation == null)
			return null;
		
		DataSet ds = query_find.runQuery(edition, nation, refereeNr);
		
		if (ds.next())
			return new RefereeRegisterEntry(ds);
		else
			return null;
	}

	public static List<RefereeRegisterEntry> getAll(Edition edition) {
		DataSet ds = query_all.runQuery(edition);
		
		List<RefereeRegisterEntry> list = new ArrayList<>();
		
		while (ds.next())
			list.add(new RefereeRegisterEntry(ds));
		
		return list;
	}
	
	/**
	 * Counts every row of the edition across all nations.
	 */
	public static int count(Edition edition) {
		return query_count.getIntValue(edition);
	}
	
	/**
	 * Only club and birthDate are swapped from null to an empty string before being formatted;
	 * every other value is passed through as given.
	 */
	public static void insert(Edition edition, Nation nation, String refereeNr, String firstName, String lastName, 
			Integer districtId, String club, String birthDate, String street, String postal, String city, String phone, String email) {
		
		String _club = club == null ? "" : club;
		String _birthDate = birthDate == null ? "" : birthDate;
		
		query_insert.runQuery(edition, nation, refereeNr, firstName, lastName, districtId, _club, _birthDate, street, postal, city, phone, email);
	}
	
	/**
	 * Removes the whole edition's register for every nation, whereas delete removes a single
	 * referee.
	 */
	public static void clear(Edition edition) {
		query_clear.executeQuery(edition);
	}
	
	public static void delete(Edition edition, Nation nation, String refereeNr) {
		query_delete.executeQuery(edition, nation, refereeNr);
	}
	
	/**
	 * DISTINCT in the query means each nation appears once, whatever its number of referees.
	 */
	public static List<Integer> getNationIds(Edition edition) {
		DataSet ds = query_getNationIds.runQuery(edition);
		
		List<Integer> nationIds = new ArrayList<>(); 
		
		while (ds.next()) 
			nationIds.add(ds.getInt("nationId"));
		
		return nationIds;
	}
	
	/**
	 * Fetches the full nation list on every call; contains boxes the int, so the match is by
	 * value. For example, nationId 5 against [3, 5] gives true.
	 */
	public static boolean nationHasRefereeRegister(Edition edition, int nationId) {
		return getNationIds(edition).contains(nationId);
	}
	
}
