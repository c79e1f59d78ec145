/*
 * Models a QR code record for an edition: a six-character random code, a name, a comma-separated
 * list of app admin rights and an array of arena ids. The public construct method generates codes
 * and retries while the database reports a duplicate code. byCode and byEdition read through
 * cached queries tagged with the qrcodes taint. The getters and setters convert rights and arenas
 * between their stored forms and typed lists.
 */
package modules.common.impl;

import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.QrCode;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.apache.commons.lang.ArrayUtils;

@EntityTable("public.qrcodes")
@NoCup
@Taint(Taints.qrcodes)
public class QrCodeImpl extends EntityImpl implements QrCode {
	
	
	private static final long serialVersionUID = -761747538806558950L;

	/**
	 * Draws six characters from a 30-symbol alphabet that leaves out I, L, O, 0, 1 and 2, giving
	 * 30^6 = 729,000,000 possible codes.
	 */
	private static String generateCode() {
		String chars = "ABCDEFGHJKMNPQRSTUVWXYZ3456789";
		String password = "";
		SecureRandom r = new SecureRandom();
		while(password.length()<6) {
			password = password + chars.charAt(r.nextInt(chars.length()));			
		}
		return password;
	}
	

	 
	/**
	 * Makes at most 50 attempts. Only an exception mentioning the qrcodes_code_key constraint
	 * triggers a retry, other exceptions propagate, and null is returned if all 50 attempts
	 * collide.
	 */
	public static QrCode construct(Edition edition) {
		QrCode qr = null;
		int tries = 0;
		// retry with a new code when the generated one is already taken
		while(qr==null&&(++tries)<=50) {
			try {			
				String code = generateCode();
				qr = construct(edition, code);
			} catch (RuntimeException e) {
				if(e.toString().contains("qrcodes_code_key"))
					continue;
				else throw e;
			}		
		}
		return qr;
	}

	private static QrCode construct(Edition edition, String code) {
		return EntityFactory.construct(QrCodeImpl.class, code, edition);
	}
	
	@Cached(Taints.qrcodes)
	private static final Query query_getByCode = new Query(QrCodeImpl.class, 0, "SELECT * FROM entityview_qrcodes WHERE code = '%s'");
	public static QrCode byCode(String code) {
		return (QrCode) query_getByCode.getEntity(code);
	}

	@Cached(Taints.qrcodes)
	private static final Query query_getByEdition = new Query(QrCodeImpl.class, 1, "SELECT * FROM entityView_qrcodes WHERE editionId = %d");
	public static List<QrCode> byEdition(Edition edition) {
		return query_getByEdition.getEntities(QrCode.class, edition);
	}

	private int editionId;
	private String name,code, rights;
	private int[] arenaIds;
	
	public QrCodeImpl(DataSet rs) {
		super(rs);
		editionId = rs.getInt("editionId");
		name = rs.getString("name");
		code = rs.getString("code");
		rights = rs.getString("rights");
		// A null array column becomes an empty array, so the arena getters never see null.
		arenaIds = Util.coalesce(rs.getIntArray("arenaIds"), new int[]{});
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("code", this.code);
		return name;
	}
	
	@Override
	public void setName(String name) {
		easySet("name", name);
	}
	
	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}
	
	public void setEdition(Edition ed) {
		easySet("editionId", ed);
	}
	
	@Override
	public String getNameString() {
		return this.name;
	}

	@Override
	public String getCode() {
		return this.code;
	}
	
	@Override
	public String getUrl() {
		// The code is appended without escaping. Codes made by generateCode hold only capitals and
		// digits.
		return "cupmanageradmin://qr/"+this.code;
	}
	
	@Override
	public void setCode(String code) {
		easySet("code", code);
	}
	
	@Override
	public List<AppAdminRight> getRights() {
		// Parses the comma-joined string written by setRights back into enum values.
		return Util.toEnumListStrict(rights, AppAdminRight.class);
	}
	
	@Override
	public void setRights(List<AppAdminRight> rights) {
		easySet("rights", Util.join(rights, ","));
	}
	
	@Override
	public void setRights(AppAdminRight[] appAdminRights) {
		setRights(Arrays.asList(appAdminRights));
		
	}
	@Override
	public List<Arena> getArenas() {
		List<Arena> arenas = Util.filterList(this.getArenaIds(), new Util.Converter<Integer,Arena>() {

			@Override
			public Arena convert(Integer id) {
				return EntityFactory.get(id, ArenaImpl.class);
			}
		});

		// Orders arenas by ascending getLft, comparing only the sign of the difference.
		Collections.sort(arenas, new Comparator<Arena>() {
			@Override
			public int compare(Arena o1, Arena o2) {				
				return (int)Math.signum(o1.getLft()-o2.getLft());
			}
		});
		return arenas;
	}
	
	@Override
	public List<Integer> getArenaIds() {
		// ArrayUtils.toObject boxes into a new array, so the returned fixed-size list does not
		// alias the field.
		return Arrays.asList(ArrayUtils.toObject(this.arenaIds));
	}
	@Override	
	public void setArenas(List<Arena> arenas) {
		// Updates the cached id array before writing the arena list to the arenaIds column.
		this.arenaIds = ArrayUtils.toPrimitive(Util.convertList(arenas, new Util.Converter<Arena, Integer>() {

			@Override
			public Integer convert(Arena s) {
				return s.getId();
			}
		}).toArray(new Integer[0]));
		set("public.qrcodes", "arenaIds", arenas);
	}
}
