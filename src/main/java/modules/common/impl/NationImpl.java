/*
 * Represents a country row with its codes, rank, area and default language and currency, plus
 * static queries that list, rank and look up nations. Display names are localised through a static
 * text keyed on the upper-case code, falling back to the stored name. Choosing a language for a
 * cup combines the nation's default language, the cup's offered languages and English, with one
 * Finnish and Swedish exception. Setters write columns through easySet or set, and only setRank
 * also updates the in-memory field.
 */
package modules.common.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

@EntityTable("public.nations")
public class NationImpl extends EntityImpl implements Nation {
	private static final long serialVersionUID = 5360176269385987471L;
	/**
	 * Nations without a rank count as rank 0, so ranked nations come first by descending rank and
	 * the rest follow by name.
	 */
	public static final Query getAll = new Query(NationImpl.class, 0, "SELECT * FROM entityView_nations ORDER BY COALESCE(rank,0) DESC, name ASC");
	private static final Query getAllOrderByName = new Query(NationImpl.class, 4, "SELECT * FROM entityView_nations ORDER BY name ASC");
	private static final Query getRanked = new Query(NationImpl.class, 5, "SELECT * FROM entityView_nations WHERE rank > 0 ORDER BY rank DESC");
	
	/**
	 * The doubled percent sign survives formatting as a single LIKE wildcard, and the %d takes the
	 * language used to read each text.
	 */
	@Cached(Taints.text)
	@Filter("name=%s")
	private static final Query query_getNationNames = new Query(NationImpl.class, 6, "SELECT read(statictexts.textid, %d) AS text, name FROM statictexts WHERE name LIKE 'Common.Nation.%%'");
	
	/**
	 * Builds a picker list with the default nation first, then ranked nations by descending rank,
	 * then all nations sorted by localised display name. Ranked nations also keep their place in
	 * the sorted part. For example, ranked SE and NO with default NO give NO, SE, then every
	 * nation alphabetically.
	 */
	public static List<Nation> getNationsWithDefault(String defaultNationCode) {
		List<Nation> nations = getAllOrderByName.getEntities(Nation.class);
		// Re-sorts by the name from getName, which is localised for the context language, because
		// the query orders by the stored name.
		Collections.sort(nations, new Comparator<Nation>() {

			@Override
			public int compare(Nation o1, Nation o2) {
				String s1 = o1.getName().get("name");
				String s2 = o2.getName().get("name");
				return s1.compareTo(s2);
			}
			
		});
		List<Nation> ranked = getRanked.getEntities(Nation.class);
		Nation defaultNation = (Nation) getByCode.getEntity(defaultNationCode);
		// Taking the default out of the ranked list keeps it from appearing twice at the top.
		ranked.remove(defaultNation);
		nations.addAll(0, ranked);
		nations.add(0, defaultNation);
		return nations;
	}
	
	public static Nation getSweden() {
		return (Nation) getByCode.getEntity("se");
	}
	@Filter("id=%d")
	public static final Query SQL = new Query(NationImpl.class, 1, "SELECT * FROM entityView_nations");
	public static final Query getByCode = new Query(NationImpl.class, 2, "SELECT * FROM public.entityView_nations WHERE lower(code) = lower('%s')");
	public static final Query getByCodes = new Query(NationImpl.class, 3, "SELECT * FROM public.entityView_nations WHERE lower('%s') IN (lower(code),lower(name),lower(code3))");
	/**
	 * Counts teams per nation for one edition and subcup, counting only teams placed in a
	 * division. The third parameter is a nation id that sorts first, ahead of rank and name.
	 */
	public static final Query query_getTeamsNations = new Query(NationImpl.class, 8, "SELECT nations.id, nations.rank, nations.area, nations.defcurrid, nations.name, nations.deflangid, nations.class, nations.code3, nations.code, nations.alpha3, count(*) AS teamCount " +
			"FROM cm.view_teams AS teams, cm.view_teamDivisions AS teamdivs, club.registrationclubs AS rc, entityview_nations AS nations " +
			"WHERE nations.id = rc.nationid AND teams.clubid=rc.id \r\n" + 
			"AND teamdivs.teamId = teams.id AND teamdivs.divisionid IS NOT NULL AND teams.editionid = %d AND teams.subcupId= %d \r\n" + 
			"GROUP BY nations.id, nations.rank, nations.area, nations.defcurrid, nations.name, nations.deflangid, nations.class, nations.code3, nations.code, nations.alpha3 ORDER BY CASE WHEN nations.id = %d THEN 0 ELSE 1 END, rank, name");
	
	/**
	 * Returns the same division-placed teams for one edition, subcup and nation id, in that
	 * parameter order.
	 */
	public static final Query query_getNationTeams = new Query(NationImpl.class, 9, "SELECT teams.*\r\n" + 
			"FROM cm.view_teams AS teams, cm.view_teamDivisions AS teamdivs, club.registrationclubs AS rc, entityview_nations AS nations \r\n" + 
			"WHERE nations.id = rc.nationid AND teams.clubid=rc.id  \r\n" + 
			"AND teamdivs.teamId = teams.id AND teamdivs.divisionid IS NOT NULL \r\n" + 
			"AND teams.editionid = %d AND teams.subcupId= %d\r\n" + 
			"AND nationid = %d\r\n" + 
			"");
	private String name;
	private String code;
	private int defLangId;
	private int defCurrId;
	private int rank;
	private String area;
	private String code3;
	private String alpha3;	
	
	public NationImpl(DataSet rs) {
		super(rs);		
		name = rs.getString("name");
		code = rs.getString("code");
		code3 = rs.getString("code3");
		alpha3 = rs.getString("alpha3");
		defLangId = rs.getInt("defLangId");
		rank = rs.getInt("rank");
		defCurrId = rs.getInt("defCurrId");
		area = rs.getString("area");
	}
	
	@Override
	public Language getDefaultLanguage() {
		return (Language) LanguageImpl.SQL.getEntity(defLangId);		
	}
	
	public void setDefaultLanguage(Language lang) {
		easySet("defLangId", lang.getId());
	}
	
	@Override
	public Language getUsableLanguage(Cup cup) {		
		// The default language is used only if the cup offers it; otherwise English is returned.
		Language lang = getDefaultLanguage();
		if(cup.getLanguages().contains(lang)) {
			return lang; 
		} else {
			return LanguageImpl.english();
		}
	}
	
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		// Falls back to English when the context has no language.
		String namestring = this.getNameString(Context.getContext().getLanguage().or(LanguageImpl.english()));
		namestring = Util.Ullllll(namestring);
		name.add("name", namestring);
		name.add("code", code);
		name.add("code3", code3);
		name.add("area", area);
		name.add("id", getId()+"");
		return name;
	}

	@Override
	public String getNameString() {
		return this.name;
	}

	@Override
	public String getNameString(Language lang) {
		// Code se gives the key Common.Nation.SE. A missing text, or one equal to the key, falls
		// back to the stored name.
		String key = "Common.Nation."+this.code.toUpperCase();		
		String value = query_getNationNames.getValue(key, lang);
		if(!StringUtils.equals(key, value) && value != null)
			return value;
		return name;
	}
	
	@Override
	public String getCode() {
		return this.code;
	}
	
	@Override
	public String getCode3() {
		return this.code3;
	}
	
	@Override
	public void setCode3(String c) {
		easySet("code3", c);
	}
	
	@Override
	public String getAlpha3() {
		return this.alpha3;
	}
	
	@Override
	public void setAlpha3(String c) {
		easySet("alpha3", c);
	}
	
	/**
	 * With no alpha3 value the code is prefixed with X, so code se gives Xse.
	 */
	@Override
	public String getAlpha3_orXCode() {
		String code = this.getAlpha3();
		if (code == null) 
			code = "X" + this.getCode();
		return code;	
	}
	
	@Override
	public int getRank() {
		return this.rank;
	}

	/**
	 * Unlike the other setters, this one updates the field too, so getRank reflects the change at
	 * once.
	 */
	@Override
	public void setRank(int rank) {
		this.rank = rank; 
		set("public.nations", "rank", rank);
	}
	
	@Override
	public Currency getDefaultCurrency() {
		return (Currency) CurrencyImpl.SQL.getEntity(this.defCurrId);
	}
	
	public void setDefaultCurrency(Currency c) {
		easySet("defCurrId", c.getId());
	}

	@Override
	public String getArea() {
		return this.area;
	}
	
	/**
	 * Returns a quoted 'world' for an empty, missing or unrecognised area, and a fixed code for
	 * each of the two recognised area names. The quotes are part of the returned text.
	 */
	@Override
	public String getRegion() {
		if(area==null||area.equals("")) {
			return "'world'";
		}
		else if(area.equals("Europa"))
			return "150";
		else if(area.equals("Skandinavien"))
			return "154";
		else 
			return "'world'";
	}
	
	
	
	
	/**
	 * Four nation codes map to GB, and any other code is upper-cased, so se gives SE.
	 */
	@Override
	public String getIsoCode() {
		if(code.equalsIgnoreCase("en") || code.equalsIgnoreCase("ct") || code.equalsIgnoreCase("wa") || code.equalsIgnoreCase("nd")){
			return "GB";
		}
		return code.toUpperCase();
	}
	
	/**
	 * Combines the default language code with the nation code, so language sv and code SE give the
	 * locale sv_SE.
	 */
	@Override
	public Locale getLocale() {
		return new Locale(this.getDefaultLanguage().getCode().toLowerCase(), code.toLowerCase());
	}
	
	
	/**
	 * A Finnish nation keeps the current language only when that language is Swedish and the cup
	 * offers it. Every other case defers to the default-or-English rule.
	 */
	@Override
	public Language getUsableLanguage(Cup cup, Language currentLanguage) {
		if(code.equalsIgnoreCase("fi")) {
			if(currentLanguage.getCode().equalsIgnoreCase("sv")){
				if(cup.getLanguages().contains(currentLanguage)) {
					return currentLanguage;
				}
			}
		}
		
		return getUsableLanguage(cup);
	}

	/**
	 * Identifies the nation by a fixed id rather than by its code.
	 */
	@Override
	public boolean isAustralia() {
		return this.id==25;
	}
}
