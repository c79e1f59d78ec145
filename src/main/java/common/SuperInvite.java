/*
 * Links registration forms to a super invite through settings: the invite hash is the tail of a
 * form's SuperInviteLink, and ids and a free flag are kept on categories and registration posts.
 * findRegClubForms scans the forms returned by the cached query, limited to cups whose
 * rel_cupmodules row enables the superinvite module, and keeps those whose hash matches.
 */
package common;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.StandardForm;
import modules.regman.wrap.club.StandardPostWrapper;

import org.apache.commons.lang.StringUtils;

public class SuperInvite {
	
	@Cached({Taints.general, Taints.form})
	private static final Query query_forms = new Query(SuperInvite.class, 0, "SELECT forms.* FROM regman.view_forms AS forms, cm.editions, cm.cups, cm.rel_cupmodules AS mod "
			+ "\tWHERE forms.class=35"
			+ " \tAND forms.editionid=editions.id AND editions.cupid = cups.id "
			+ "\tAND mod.cupid=cups.id AND mod.module='superinvite' AND mod.uses=1");

	
	
	public static Setting superinviteLink(RegClubForm form) {
		return form.getSetting("General", "SuperInviteLink");
	}

	public static Setting superinviteRegisteredTeamsLink(RegClubForm form) {
		return form.getSetting("General", "SuperInviteRegisteredTeamsLink");
	}
	
	public static String getSuperInviteHash(String link) {
		if (!StringUtils.isBlank(link)) {
			int idx = link.lastIndexOf("invitation/");
			// Takes the text after the last "invitation/": a/invitation/x1 gives x1. A link
			// starting with "invitation/" has index 0 and yields null, as do blank links and links
			// without it.
			if (idx > 0) {
				String hash = link.substring(idx + "invitation/".length());
				return hash;
			}
		}
		return null;
	}
	
	public static String getSuperInviteHash(RegClubForm form) {
		String link = superinviteLink(form).get();
		return getSuperInviteHash(link);
	}
	
	public static List<StandardForm> findRegClubForms(String hash) {
		List<StandardForm> forms = new ArrayList<>();
		// Every matching form is returned; the list is empty when none match.
		for (StandardForm f : query_forms.getEntities(StandardForm.class)) {
			String fhash = getSuperInviteHash(f);
			if (Util.equals(hash, fhash)) {
				forms.add(f);
			}
		}
		return forms;
	}

	public static String generateAccessKey(RegClubForm form) {
		// Deterministic: the same form id always gives the same key.
		return Util.md5("CupManager-SuperInvite-" + form.getId());
	}
	
	public static String getSuperInviteId(Category cat) {
		return cat.getSetting("SuperInviteId").get();
	}

	public static void setSuperInviteId(Category cat, String id) {
		cat.getSetting("SuperInviteId").set(id);
	}
	
	public static String getSuperInviteId(StandardPostWrapper spw) {
		return spw.getPost().getValue("SuperInviteId").get();
	}

	public static void setSuperInviteId(StandardPostWrapper spw, String id) {
		spw.getPost().getValue("SuperInviteId").set(id);;
	}
	
	public static void setIsFree(StandardPostWrapper spw, boolean isFree) {
		spw.getPost().getValue("SuperInviteIsFree").set(isFree);;
	}
}
