/*
 * Maps an email local part to a cup through cm.rel_cupemails, matching case-insensitively, and
 * lets a mapping be inserted by hand.
 */
package common.mail;

import common.cache.NoCup;
import common.cache.Taint;

import db.Query;

import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public class CupEmail {
	
	@NoCup
	private static final Query query_findCup = new Query(
		CupEmail.class, 0, 
		"SELECT cups.* FROM cm.entityview_cups AS cups, cm.rel_cupemails AS rel "+
		"\tWHERE rel.cupId = cups.id "+
		"\tAND lower(rel.localpart) = lower('%s')"		
	);

	@NoCup @Taint
	private static final Query query_addCupEmail = new Query(
		CupEmail.class, 1, 
		"INSERT INTO cm.rel_cupemails (localpart,cupid) VALUES ('%s',%d)"
	);
	
	private static final Cup _findCup(String localpart) {
		return (Cup)query_findCup.getEntity(localpart);
	}
	
	/**
	 * On a miss, drops everything up to and including the first underscore and retries, so
	 * "news_mycup" is tried again as "mycup"; the search ends with null when no underscore is left
	 * or the rest is blank.
	 */
	public static final Cup findCup(String localpart) {
		Cup cup = _findCup(localpart);
		if(cup!=null) return cup;
		
		int idx = localpart.indexOf("_");
		if(idx>-1) {
			localpart = localpart.substring(idx+1);
			if(!StringUtils.isBlank(localpart)) return findCup(localpart);
		}
		
		return null;
	}
	
	public static void manualInsert(String localpart, int cupId) {
		query_addCupEmail.executeQuery(localpart, cupId);
	}
}
