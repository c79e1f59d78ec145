/*
 * Loads a cup row from the cups entity view into an entity object and reads and writes the cup's
 * own columns, settings and link tables. The constructor copies every column into fields once, and
 * getters for those columns return that snapshot. Setters either assign the field and write the
 * column through set, or hand the column name to easySet. Languages, modules, currencies, formats,
 * editions and admins are not held in fields: each call runs its Query again with this cup, or its
 * commonId, as the argument. Editions come back newest first, and every "latest" method depends on
 * that order.
 */
package modules.cup.impl;

import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Format;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.privileges.HierarchyGuard;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.wrap.CupCurrency;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteImpl;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Every direct set call in this class writes to the same cm.cups table named here.
 */
@EntityTable("cm.cups")
public class CupImpl extends EntityImpl implements Cup {
	private static final long serialVersionUID = 8839658906570770055L;
	/**
	 * Each Query pairs this class with its own numeric id and a format string. Call arguments fill
	 * its %d and %s slots in order, and passing this fills a cupId %d slot.
	 */
	public static final Query SQL = new Query(CupImpl.class, 0, 
            "SELECT * FROM cm.entityView_cups WHERE id=%d");
    public static final Query SQLAll = new Query(CupImpl.class, 1, 
            "SELECT * FROM cm.entityView_cups\n");
    @Taint 
    public static final Query insertFormat = new Query(CupImpl.class, 2, "SELECT cm.insert_format(0,%d,'%s','%s')");
    public static final Query getFormats = new Query(CupImpl.class, 3, 
            "SELECT name, value FROM cm.formats WHERE cupId = %d\n");
    public static final Query getSubCups = new Query(CupImpl.class, 4, 
            "SELECT * FROM cm.entityView_subCups WHERE cupId = %d");
    /**
     * Sorts by each edition's earliest day, newest first, then by startDate. The day is built as
     * year-month-day text with zero-padded month and day, so month 3 becomes 03 and sorts before
     * month 11 as text. The first element is therefore the newest edition, which the getLatest
     * methods rely on.
     */
    public static final Query getEditions = new Query(CupImpl.class, 5, 
            "SELECT * FROM cm.entityView_editions AS editions WHERE cupId = %d ORDER BY (SELECT min(year||'-'||lpad(month::text,2,'0')||'-'||lpad(day::text,2,'0')) FROM cm.editiondays AS ed WHERE ed.editionid = editions.id) DESC, startDate DESC");
    /**
     * The stored email is lowercased before comparing, so the argument must already be in that
     * form. The join uses commonId rather than id.
     */
    private static final Query getCupsByAdmin = new Query(CupImpl.class, 6, 
            "SELECT c.* FROM cm.entityView_cups AS c, cm.rel_cupAdmins AS ca "
            + "\t\t\t\tWHERE lower(ca.email) = '%s' AND ca.cupCommonId = c.commonId"
            + "\tORDER BY name");
    
    /**
     * With the second argument 0, the condition %d=0 holds and inactive admins are returned as
     * well. With 1, only rows where active = 1 pass.
     */
    @Cached({Taints.general, Taints.user})
    private static final Query getAdmins = new Query(CupImpl.class, 7, 
            "SELECT ca.* FROM cm.rel_cupAdmins AS ca "
            + "\t\t\tWHERE ca.cupCommonId = %d AND (ca.active = 1 OR %d=0)");
    
    @Filter("module='%s'")
    private static final Query hasModule = new Query(CupImpl.class, 15, 
            "SELECT uses, module FROM cm.rel_cupModules WHERE cupId = %d");
    @Taint
    private static final Query addModule = new Query(CupImpl.class, 16, "SELECT cm.add_cupModule(0,%d,'%s')");
    @Taint
    private static final Query removeModule = new Query(CupImpl.class, 17, "SELECT cm.remove_cupModule(0,%d,'%s')");
    @Taint
    private static final Query useModule = new Query(CupImpl.class, 18, "SELECT cm.use_cupModule(0,%d,'%s')");
    @Taint
    private static final Query dontUseModule = new Query(CupImpl.class, 19, "SELECT cm.dontUse_cupModule(0,%d,'%s')");
    
    /**
     * Joins the cup-language link table to the language view, so only languages explicitly linked
     * to the cup are returned.
     */
    public static final Query query_getLanguages = new Query(CupImpl.class, 20, 
            "SELECT languages.* "
                    + "\tFROM entityView_languages AS languages, "
                    + "\t\tcm.rel_cupLanguages AS rel WHERE rel.languageId = languages.id AND rel.cupId = %d");
    @Taint
    private static final Query addLanguage = new Query(CupImpl.class, 21, "SELECT cm.add_cupLanguage(0,%d,%d)");
    @Taint
    private static final Query removeLanguage = new Query(CupImpl.class, 22, "SELECT cm.remove_cupLanguage(0,%d,%d)");
    
    /**
     * findFreeAlphaName probes this query with candidate names until none matches.
     */
    public static final Query byAlphaName = new Query(CupImpl.class, 23, 
            "SELECT * FROM cm.entityView_cups WHERE alphaName='%s'");
    
    private static final Query query_getCupCurrencies = new Query(CupImpl.class, 24,
            "SELECT rel.* "
                    + "\tFROM cm.rel_cupCurrencies AS rel WHERE rel.cupId = %d");
    private static final Query query_addCurrency = new Query(CupImpl.class, 25,
            "SELECT cm.add_cupCurrency(0, %d, %d)");
    private static final Query query_removeCurrency = new Query(CupImpl.class, 26,
    		"SELECT cm.remove_cupCurrency(0, %d, %d)");
    /**
     * Re-reads a single cup-currency row right after addCurrency inserts it.
     */
    private static final Query query_getCupCurrency = new Query(CupImpl.class, 27,
            "SELECT rel.* "
                    + "\tFROM cm.rel_cupCurrencies AS rel WHERE rel.cupId = %d AND rel.currencyId = %d");
	public static final Query byCupmunity = new Query(CupImpl.class, 28, "SELECT * FROM cm.entityView_cups WHERE cupmunityId = %d");
	
	/**
	 * Unlike hasModule, this query keeps only rows whose uses flag is 1.
	 */
	private static final Query getModules = new Query(CupImpl.class, 29, "SELECT module FROM cm.rel_cupModules WHERE cupId = %d AND uses = 1");
	
	/**
	 * commonId is a separate key from id. The admin link table also joins on it.
	 */
	private static final Query query_byCommonId = new Query(CupImpl.class, 31, "SELECT * FROM cm.entityview_cups WHERE commonId = %d");

    /**
     * The cast assumes the row loaded by query_byCommonId is a Cup. findFreeAlphaName relies on
     * getEntity giving null when no row matches.
     */
    public static Cup byCommonId(int commonId) {
		return (Cup) query_byCommonId.getEntity(commonId);
	}
    
    /**
     * alphaName serves as a unique lookup key in findFreeAlphaName. getResultPresentation and
     * getTimeZone also compare it against hard-coded values.
     */
    private String name, alphaName;
    /**
     * Boxed so that a missing organizer stays null, and getOrganizer then returns null.
     */
    private Integer organizerId;
    private int cupmunityId;
    /**
     * Holds the enum constant's name as text; getResultPresentation parses it on every call.
     */
    private String resultPresentation;
    private int defaultLanguageId;
    private int adminLanguageId;
    private int defaultCurrencyId;
    private boolean demo;
    /**
     * Holds a PackageSizes name as text; getPackageSize parses it with undefined as the fallback.
     */
    private String size;
    private boolean hidden;
    
    private String smsName;
    private String facebookLikeUrl;
    private String linkTo;
    private String cupType;
	private String mailSenderName;
	private String mailSenderAlphaName;
	private String twitterUsername;
	private String instagramUserId;
    /**
     * getInstagramTagString trims each of these tags and prefixes it with '#'.
     */
    private List<String> instagramTags;
	
	private String googleAnalyticsCode, facebookPixelID;
	
    /**
     * The constructor falls back to se when the column gives no value.
     */
    private modules.cup.iface.Cup.Environment environment;
    
    private int commonId;
    
    private modules.cup.iface.Cup.MatchnumberSchemes matchnumberScheme;
    private modules.cup.iface.Cup.BotCommentSchemes botCommentScheme;
    private PrivacyPolicyStrategy privacyPolicyStrategy;
    /**
     * Copied from the created column as a long and returned unchanged by getCreated.
     */
    private long created;

    /**
     * A null user gets the immutable empty list, so callers must not add to the result.
     */
    public static List<Cup> getCupsByAdmin(User user) {
    	if (user == null)
    		return Collections.emptyList();
    	
        return getCupsByAdmin.getEntities(Cup.class, Util.normalizeEmail(user.getEmail()));
    }
    
    /**
     * God users see every cup, hidden ones included. Everyone else sees only the cups they
     * administer, with hidden cups left out.
     */
    public static List<Cup> getVisibleCupsForAdmin(User user) {
    	if (HierarchyGuard.isGod(user))
    		return SQLAll.getEntities(Cup.class);
    	
    	List<Cup> cups = new ArrayList<Cup>();
        for (Cup cup: getCupsByAdmin(user))
        	if (!cup.isHidden())
        		cups.add(cup);
        
        return cups;
    }
    
    /**
     * The suffix is always appended to the original name, not to the last candidate. For example,
     * if "spring" and "spring-1" both exist, the loop tries "spring-1" and then "spring-2" and
     * returns "spring-2". Each attempt costs one query.
     */
    public static String findFreeAlphaName(String alphaName) {
    	String name = alphaName;
		int i = 0;
        Cup cup = (Cup) byAlphaName.getEntity(name);
        while (cup != null) {
        	i++;
            name = alphaName + "-" + i;
            cup = (Cup) byAlphaName.getEntity(name);
        }
        
        return name;
    }

    /**
     * Reads every column exactly once. Later changes in the database are not seen until the entity
     * is loaded again. The enum columns fall back to the given defaults.
     */
    public CupImpl(DataSet rs) {
    	super(rs);
    	
        this.name = rs.getString("name");
        this.alphaName = rs.getString("alphaName");
        this.organizerId = rs.getInteger("organizerId");
        this.smsName = rs.getString("smsName");
        this.cupmunityId = rs.getInt("cupmunityId");
        this.resultPresentation = rs.getString("resultPresentation");
        this.defaultLanguageId = rs.getInt("defaultLanguageId");
        this.adminLanguageId = rs.getInt("adminLanguageId");
        this.demo = rs.isTrue("demo");
        this.hidden = rs.isTrue("hidden");
        this.size = rs.getString("size");
        this.defaultCurrencyId = rs.getInt("defaultCurrencyId");
        this.facebookLikeUrl = rs.getString("facebookLikeUrl");
        this.twitterUsername = rs.getString("twitterUsername");
        this.instagramUserId = rs.getString("instagramUserId");
        this.instagramTags = rs.getTextArray("instagramTags");
        this.linkTo = rs.getString("linkTo");
        this.cupType = rs.getString("cupType");
        this.mailSenderName = rs.getString("mailSenderName");
        this.mailSenderAlphaName = rs.getString("mailSenderAlphaName");
        this.googleAnalyticsCode = rs.getString("googleAnalyticsCode");
        this.facebookPixelID = rs.getString("facebookPixelID");
        this.environment = rs.getEnum("environment", Environment.se);
        this.commonId = rs.getInt("commonId");
        this.matchnumberScheme = rs.getEnum("matchnumberscheme", MatchnumberSchemes.standard);
        this.botCommentScheme = rs.getEnum("botCommentScheme", BotCommentSchemes.happy);
        this.privacyPolicyStrategy = rs.getEnum("privacyPolicyStrategy", PrivacyPolicyStrategy.None);
        
        this.created = rs.getLong("created");
    }

	public String getNameString() {
        return this.name;
    }

    /**
     * The address comes from the cup's settings, not from a column of cm.cups.
     */
    public String getEmail() {
        String email = getSetting("email").get();
        // the default placeholder address counts as no address
        if (email.equals("default@organizer.example"))
        	email = "";
        
		return email;
    }
    
    public void setEmail(String email) {
        getSetting("email").set(email);
    }
    
    public String getPhone() {
        return getSetting("phone").get();
    }
    
    public void setPhone(String phone) {
        getSetting("phone").set(phone);
    }
    
    /**
     * getOrganizer reads organizerId, which the constructor loads from the row.
     */
    public void setOrganizer(Organizer organizer) {
    	easySet("organizerId", organizer);
    }
    
    public Organizer getOrganizer() {
        if (this.organizerId != null) {
    		return EntityFactory.get(this.organizerId.intValue(), OrganizerImpl.class);
    	}
        
        return null;
    }

    /**
     * Builds the cup's name parts for formatting. The email and address parts are holders that are
     * resolved when they are read. smsName falls back to the full name when it is empty. The demo
     * part is present only for demo cups.
     */
    public Name getName() {
    	CompositeName n = new CompositeName();
    	n.add("name", this.name);
    	n.add("alphaName", this.alphaName);
    	n.add("email", NameValueHolder.setting(this, "email"));
    	// The anonymous holder delays building the address wrapper until the address part is
    	// actually requested.
    	n.add("address", new NameHolder() {
			public Name get() {
		    	return new EntityAddressWrapper(CupImpl.this).getName();
			};
    	});
    	if (Util.isNullOrEmpty(this.smsName))
    		n.add("smsName", this.name);
    	else
    		n.add("smsName", this.smsName);
    	
    	if (this.isDemo())
    		n.add("demo", "true");
    	
    	return n;
    }

    public String getSMSName() {
        return this.smsName;
    }

    public void setSMSName(String smsName) {
        // Assigning the field before writing the column lets getters on this same object return
        // the new value without a reload.
        this.smsName = smsName;
        this.set("cm.cups", "smsName", smsName);
    }

    public void setName(String name) {
        this.name = name;
        this.set("cm.cups", "name", name);
    }

    public String getAlphaName() {
        return this.alphaName;
    }

    public void setAlphaName(String alphaName) {
        this.alphaName = alphaName;
        this.set("cm.cups", "alphaName", alphaName);
    }
    
    /**
     * Any alphaName containing the fixed substring always gets the fixed presentation, whatever
     * the stored column says. Otherwise the stored text goes through valueOf, which throws
     * IllegalArgumentException for text that is not a constant name.
     */
    public ResultPresentation getResultPresentation() {
    	if (alphaName.contains("gothiaib"))
    		return ResultPresentation.Gothia2016;
    	
        return Cup.ResultPresentation.valueOf(this.resultPresentation);
    }

    public void setResultPresentation(ResultPresentation pres) {
    	this.resultPresentation = pres.toString();
        this.set("cm.cups", "resultPresentation", this.resultPresentation);
    }
    
    public PackageSizes getPackageSize() {
    	// Util.toEnum is given undefined as the value to use in place of the stored size text.
    	return Util.toEnum(size, PackageSizes.undefined);
    }
    
    public void setPackageSize(PackageSizes size) {
    	this.size = size.toString();
    	this.set("cm.cups", "size", size.toString());
    }
    
    public boolean isDemo() {
    	return this.demo;
    }

    public void setIsDemo(boolean demo) {
        this.demo = demo;
        this.set("cm.cups", "demo", demo);
    }
    
    public boolean isHidden() {
    	return hidden;
    }
    
    public void setIsHidden(boolean hidden) {
    	this.hidden = hidden;
    	this.set("cm.cups", "hidden", hidden);
    }

    public Language getDefaultLanguage() {
        // Runs a query on each call; the language object is not kept.
        return (Language) LanguageImpl.SQL.getEntity(this.defaultLanguageId);
    }
    
    /**
     * Returns English only when it is among getLanguages, which always includes the default.
     * Otherwise it returns the default language.
     */
    public Language getEnglishOrDefaultLanguage() {
    	modules.common.iface.Language en = LanguageImpl.english();
    	if (getLanguages().contains(en))
    		return en;
    	
    	return getDefaultLanguage();
    }

    public void setDefaultLanguage(modules.common.iface.Language lang) {
        this.defaultLanguageId = lang.getId();
        this.set("cm.cups", "defaultLanguageId", this.defaultLanguageId);
    }
    
    /**
     * The old default is read first because setDefaultLanguage at the end changes what
     * getDefaultLanguage returns. For each page of the cup's website that has no content in the
     * new language, the old language's content is copied over. The default language is saved even
     * when the cup has no website.
     */
    public void updateDefaultLanguage(Language newlang) {
    	WebSite website = WebSiteImpl.byCup(this);
        Language oldlang = getDefaultLanguage();
    	if (website != null) {
	    	List<PageImpl> pages = PageImpl.byWebsite(website);
	    	
	    	for (Page page: pages) {
	    		PageContent content = page.getContent(newlang);
	    		
	    		if (content == null) {
	    			// Called only after getContent returned null, and its result is written to, so
	    			// the true flag yields a content object for the new language.
	    			content = page.getContent(newlang, true);
	    			PageContent oldcontent = page.getContent(oldlang);
	    			
	    			content.setTitle(oldcontent.getTitle());
	    			content.setMenuTitle(oldcontent.getMenuTitle());
	    			content.setText(oldcontent.getText());
	    			content.setAuthorUser(oldcontent.getAuthorUser());
	    			content.setLastEdited(oldcontent.getLastEdited());
	    			// The URL is copied only when the old menu title starts with an underscore.
	    			// Other pages keep whatever URL the new content has.
	    			if (oldcontent.getMenuTitle().startsWith("_"))
	    				content.setUrl(oldcontent.getUrl());
	    		}
	    	}
	    	
	    	// Runs after all pages are copied, and only when a website exists.
	    	EntityDescriptionWrapper.ensureCupLanguage(this, oldlang, newlang);
    	}
    	
    	setDefaultLanguage(newlang);
    }
    
    public String getGoogleAnalyticsCode() {
    	return googleAnalyticsCode;
    }
    
    public void setGoogleAnalyticsCode(String code) {
    	easySet("googleAnalyticsCode", code);
    }
    
    public String getFacebookPixelID() {
    	return facebookPixelID;
    }
    
    public void setFacebookPixelID(String code) {
    	easySet("facebookPixelID", code);
    }

    public String getInstagramUserId() {
		return instagramUserId;
	}

	/**
	 * An empty id is stored as null, so the column never holds an empty string from this setter.
	 */
	public void setInstagramUserId(String id) {
		if (StringUtils.isEmpty(id))
			id = null;
		
		this.instagramUserId = id;
		set("cm.cups", "instagramUserId", id);
	}

	@Override
    public List<String> getInstagramTags() {
		return instagramTags;
	}
    
    /**
     * For example, tags " goal" and "win " give "#goal, #win".
     */
    public String getInstagramTagString() {
    	List<String> tags = new ArrayList<String>();
    	for (String tag: instagramTags)
    		tags.add("#"+tag.trim());
    	
    	return Util.join(tags, ", ");
    }

	@Override
	public void setInstagramTags(List<String> tags) {
		// The field gets its own copy, so later changes to the caller's list do not alter it; the
		// database write uses the list as passed.
		this.instagramTags = new ArrayList<String>(tags);
		this.set("cm.cups", "instagramTags", tags);
	}

	public modules.common.iface.Language getAdminLanguage() {
        return (Language) LanguageImpl.SQL.getEntity(this.adminLanguageId);
    }

    public void setAdminLanguage(modules.common.iface.Language lang) {
        easySet("adminLanguageId", lang.getId());
    }
    

    public Currency getDefaultCurrency() {
        // Looks the currency up by id on every call.
        return (Currency) CurrencyImpl.SQL.getEntity(this.defaultCurrencyId);
    }
    
    public void setDefaultCurrency(modules.common.iface.Currency currency) {
        this.defaultCurrencyId = currency.getId();
        this.set("cm.cups", "defaultCurrencyId", this.defaultCurrencyId);
    }
    
    public String getFacebookLikeUrl() {
    	return facebookLikeUrl;
    }
    
    public void setFacebookLikeUrl(String facebookLikeUrl) {
    	if (StringUtils.isEmpty(facebookLikeUrl))
    		facebookLikeUrl = null;

        this.facebookLikeUrl = facebookLikeUrl;
        this.set("cm.cups", "facebookLikeUrl", facebookLikeUrl);
    }
    
    /**
     * The default is removed and then inserted at index 0, so it appears once and first even if
     * the link table also lists it. For example, linked [sv, en] with default en gives [en, sv]. A
     * default that is not linked is still added.
     */
    public List<modules.common.iface.Language> getLanguages() {
    	List<modules.common.iface.Language> languages = query_getLanguages.getEntities(Language.class, this);
    	
    	modules.common.iface.Language def = getDefaultLanguage();
    	languages.remove(def);
    	languages.add(0, def);
    	
        return languages;
    }
    
    public void addLanguage(modules.common.iface.Language lang) {
        addLanguage.runQuery(this, lang);
    }
    
    public void removeLanguage(modules.common.iface.Language lang) {
        removeLanguage.runQuery(this, lang);
    }

    /**
     * The Format is tied to the default language and then receives the name/value pairs in row
     * order.
     */
    public Format getFormats() {
        Format f = new Format();
        f.setLang(getDefaultLanguage());
        
        DataSet ds = getFormats.runQuery(this);
            
        while(ds.next())
            f.add(ds.getString("name"), ds.getString("value"));

        return f;
    }

    /**
     * 
     * @param name Det namn som används för referens i koden
     * @param format Formatsträngen som ska ersätta namnet
     * 
     */
    public void setFormat(String name, String format) {
        // After the write, a clear is broadcast for this cup's id with Taints.persistant, so
        // cached data built from the old formats is dropped.
        insertFormat.runQuery(this, name, format);
        
        CacheManager.me().broadcastClear(new CacheKey(this.id, Taints.persistant));
    }

    public List<SubCup> getSubCups() {
        return getSubCups.getEntities(SubCup.class, this);
    }

    public List<Edition> getEditions() {
        return getEditions.getEntities(Edition.class, this);
    }
    
    /**
     * Editions arrive newest first. A non-demo cup first gets the newest published non-demo
     * edition. If there is none, and always for a demo cup, it gets the newest published edition
     * of any kind. Returns null when nothing is published.
     */
    public Edition getLatestPublishedEdition() {
    	List<Edition> eds = getEditions();
    	
    	if (!isDemo()) {
			for (Edition ed: eds)
				if (!ed.isDemo())
					if (ed.isPublished())
						return ed;
    	}
    	
		for (Edition ed: eds)
			if (ed.isPublished())
				return ed;
    	
    	return null;
    }
    
    /**
     * Follows the same two passes as getLatestPublishedEdition, but an edition qualifies when it
     * has at least one sub-cup carrying the given tag.
     */
    public Edition getLatestPublishedEdition(Edition.EditionStatusTags tag) {
    	List<Edition> eds = getEditions();
    	
    	if (!isDemo())
			for (Edition ed: eds)
				if (!ed.isDemo()) {
					List<SubCup> sc = ed.getSubCups(tag);
					if (sc.size() > 0)
						return ed;
				}
    	
		for (Edition ed: eds) {
			List<SubCup> sc = ed.getSubCups(tag);
			if (sc.size() > 0)
				return ed;
		}
    	
    	return null;
    }
    
    /**
     * A non-demo cup gets its newest non-demo edition. Otherwise it gets simply the newest
     * edition, or null when the cup has none.
     */
    public Edition getLatestEdition() {
    	List<Edition> eds = getEditions();
    	
    	if (!isDemo()) {
			for (Edition ed: eds)
				if (!ed.isDemo())
					return ed;
    	}
    	
		// This loop returns the first element, the newest edition, when the list is not empty.
		for (Edition ed: eds)
			return ed;
    	
    	return null;
    }
    
    /**
     * Pairs each edition with each of its sub-cups that carry the tag. Editions stay newest first,
     * and demo editions are not skipped.
     */
    public List<Tuple<Edition, SubCup>> getTournaments(final Edition.EditionStatusTags tag) {
    	List<Tuple<Edition, SubCup>> tournaments = new ArrayList<Tuple<Edition,SubCup>>();
    	
    	for (Edition ed: getEditions()) {
    		for (SubCup sc: ed.getSubCups(tag))
    			tournaments.add(Tuple.create(ed, sc));
    	}
    	
    	return tournaments;
    }
    
    public int getCupmunity() {
		return cupmunityId;
	}
    
    public void setCupmunity(int id) {
    	this.cupmunityId = id;
    	this.set("cm.cups", "cupmunityId", this.cupmunityId);
    }
    
    /**
     * addModule and removeModule change whether a module row exists, while useModule and
     * dontUseModule change its uses flag.
     */
    public void addModule(Cup.Modules module) {
    	addModule.runQuery(this, module.toString());
    }
    
    /**
     * Modules.all is always true without a query. Otherwise it only checks that a row exists, so a
     * cup can have a module it does not use.
     */
    public boolean has(Cup.Modules module) {
    	if (module == Cup.Modules.all)
    		return true;
    	
    	return hasModule.exist(module.toString(), this);
    }
    
    /**
     * valueOf throws IllegalArgumentException for a name that is not a Modules constant. The same
     * holds for uses(String).
     */
    public boolean has(String module) {
    	return has(Cup.Modules.valueOf(module));
    }
    
    public void removeModule(Cup.Modules module) {
    	removeModule.runQuery(this, module.toString());
    }
    
    public boolean uses(String module) {
    	return uses(Cup.Modules.valueOf(module));
    }
    
    /**
     * Checks the uses value of the module's row and counts the module as used only when it is
     * above 0.
     */
    public boolean uses(Cup.Modules module) {
    	if (module == Cup.Modules.all)
    		return true;
    	
    	int use = hasModule.getIntValue(module.toString(), this);
    	return use > 0;
    }
    
    public void useModule(Cup.Modules module) {
    	useModule.runQuery(this, module.toString());
    }
    
    public void dontUseModule(Cup.Modules module) {
    	dontUseModule.runQuery(this, module.toString());
    }

	@Override
	public List<CupAdmin> getAdmins(boolean onlyActive) {
		// Admins are keyed by commonId, and the flag becomes 1 or 0 to match the %d=0 switch in
		// getAdmins.
		return CupAdmin.read(getAdmins.runQuery(getCommonId(), onlyActive ? 1 : 0));
	}

	@Override
	public List<CupAdmin> getAdmins() {
		return getAdmins(true);
	}
	
	@Override
	public CupAdmin getPrimaryAdmin() {
		List<CupAdmin> admins = getAdmins(true);
		CupAdmin best = null;
		for (CupAdmin ca: admins) {
			if (HierarchyGuard.isGod(ca.getUser()))
				continue;
			
			if (ca.getRoles().contains(CupAdmin.CupAdminRole.Admin))
				best = ca;
		}
		
		// no admin role found: fall back to the first non-god admin
		if (best == null) {
			for (CupAdmin ca: admins) {
				if (HierarchyGuard.isGod(ca.getUser()))
					continue;
				
				best = ca;
				break;
			}
		}
		
		return best;
	}
    
	@Override
	public CupAdmin getAdminInfo(User user) {
		if (user == null)
			return null;
		
		if (!HierarchyGuard.isGod(user) && !HierarchyGuard.isSportswikGod(this, user))
			return CupAdmin.getCupAdmin(this, user.getEmail());
		
		return CupAdmin.makeGodAdmin(this, user);
	}
	
	@Override
	public boolean hasResource(User user, Resources res) {
		if (user == null)
			return false;
		
		if (!HierarchyGuard.isGod(user) && !HierarchyGuard.isSportswikGod(this, user)) {
			CupAdmin a = getAdminInfo(user);
			if (a != null && a.isActive())
				return a.hasResource(res);
		} else
			return true;
		
		return false;
	}
	
	@Override
	public boolean hasResource(User user, String res) {
		return hasResource(user, Cup.Resources.valueOf(res));
	}

	@Override
	public List<CupCurrency> getCurrencies() {
		DataSet ds = query_getCupCurrencies.runQuery(this);
		List<CupCurrency> currencies = new ArrayList<CupCurrency>();
		while (ds.next())
			currencies.add(new CupCurrency(ds));
		
		return currencies;
	}

	@Override
	public CupCurrency addCurrency(Currency currency) {
		query_addCurrency.runQuery(this, currency);
		DataSet ds = query_getCupCurrency.runQuery(this, currency);
		if (ds.next())
			return new CupCurrency(ds);
		
		return null;
	}

	@Override
	public void removeCurrency(Currency currency) {
		query_removeCurrency.runQuery(this, currency);
	}
	
	@Override
	public Collection<Modules> getUsedModules() {
		Set<Modules> modules = new HashSet<Cup.Modules>();
		DataSet ds = getModules.runQuery(this);
		while (ds.next())
			modules.add(Modules.valueOf(ds.getString()));
		modules.add(Modules.all);
		return modules;
	}

	@Override
	public LinkTo getLinkTo() {
		// Unset or unrecognized text falls back to Default, which makes getUrl use the site
		// hostname.
		return Util.toEnum(linkTo, Cup.LinkTo.Default);
	}

	@Override
	public void setLinkTo(LinkTo linkTo) {
		this.linkTo = linkTo.name();
		this.set("cm.cups", "linkTo", linkTo.name());
	}

	@Override
	public CupType getCupType() {
		// Util.toEnum is given Cup as the value to use in place of the stored cupType text.
		return Util.toEnum(cupType, CupType.Cup);
	}

	@Override
	public void setCupType(CupType cupType) {
		this.cupType = cupType.name();
		this.set("cm.cups", "cupType", cupType.name());
	}

	@Override
	public String getMailSenderName() {
		return mailSenderName;
	}

	@Override
	public void setMailSenderName(String n) {
		easySet("mailSenderName", n);
	}

	@Override
	public String getMailSenderAlphaName() {
		return mailSenderAlphaName;
	}
	
	@Override
	public void setMailSenderAlphaName(String n) {
		easySet("mailSenderAlphaName", n);
	}

	@Override
	public String getTwitterUsername() {
		return twitterUsername;
	}

	@Override
	public void setTwitterUsername(String username) {
		// An empty username is stored as null, in the same way as setInstagramUserId.
		if (StringUtils.isEmpty(username))
    		username = null;
		
		this.twitterUsername = username;
		this.set("cm.cups", "twitterUsername", username);
	}

	@Override
	public Environment getEnvironment() {
		return environment;
	}

	@Override
	public void setEnvironment(Environment env) {
		easySet("environment", env);
	}
	
	@Override
	public int getCommonId() {
		return commonId;
	}
	
	@Override
	public void setCommonId(int commonId) {
		easySet("commonId", commonId);
	}

	@Override
	public void setCustomMatchnumberScheme(MatchnumberSchemes scheme) {
		easySet("matchnumberScheme", scheme);
	}

	@Override
	public MatchnumberSchemes getCustomMatchnumberScheme() {
		return matchnumberScheme;
	}

	@Override
	public void setBotCommentScheme(BotCommentSchemes scheme) {
		easySet("botCommentScheme", scheme);
	}

	@Override
	public BotCommentSchemes getBotCommentScheme() {
		return botCommentScheme;
	}
	
	@Override
	public TimeZone getTimeZone() {
		if (alphaName.equals("gothiacupchina"))
			return TimeZone.getTimeZone("GMT+8");
		
		if (alphaName.equals("australianfootballskoolinternationaltournament"))
			return TimeZone.getTimeZone("GMT+11");
		
		if (alphaName.equals("ffvboysgirlsfc"))
			return TimeZone.getTimeZone("GMT+11");
		
		String tz = new EntityAddressWrapper(this).getTimeZone();
		return TimeZone.getTimeZone(tz);
	}
	
	@Override
	public long getCreated() {
		return created;
	}
	
	@Override
	public String getUrl() {
		String websiteUrl = null;
		if (getLinkTo() == LinkTo.WebSite) {
			WebSite website = WebSiteImpl.byCup(this);
			if (website != null)
				websiteUrl = website.getUrl();
			else
				websiteUrl = null;
		} else {
			Site site = SiteImpl.byCup(this);
			
			if (site != null)
				websiteUrl = site.getHostname();
			else
				websiteUrl = null;
		}

		if (websiteUrl != null && !websiteUrl.startsWith("http"))
			websiteUrl = "http://" + websiteUrl;
		
		return websiteUrl;
	}
	
	@Override
	public Nation getNation() {
		// The nation comes from the cup's address, through the same wrapper that getTimeZone uses.
		EntityAddressWrapper eaw = new EntityAddressWrapper(this);
		return eaw.getNation();
	}
	
	@Override
	public String getPrivacyPolicyUrl(Language lang) {
		if (privacyPolicyStrategy == PrivacyPolicyStrategy.CupManager)
			return getCupManagerPrivacyPolicyUrl(lang);
		
		if (privacyPolicyStrategy == PrivacyPolicyStrategy.Custom) {
	    	String url = EntityDescriptionWrapper.describe(this, EntityDescriptionWrapper.EntityDescriptionContext.PrivacyPolicyUrl).get(lang);
	    	return url;
		}
		
		return null;
	}
	
	@Override
	public String getCupManagerPrivacyPolicyUrl(Language lang) {
		if (getLinkTo() == LinkTo.WebSite)
			return getUrl() + "/" + lang.getCode() + "/privacy-policy";
		
		UrlGenerator urlgen = new UrlGenerator(UrlGenerator.HostType.Registration);
    	urlgen.getIdsGenerator().cup(getId()).lang(lang);
    	urlgen.path("/privacy-policy");
    	return urlgen.getAbsoluteUrl();
	}
	
	@Override
	public boolean hasPrivacyPolicy() {
		return getPrivacyPolicyStrategy() == PrivacyPolicyStrategy.CupManager || getPrivacyPolicyStrategy() == PrivacyPolicyStrategy.Custom;
	}
	
	@Override
	public PrivacyPolicyStrategy getPrivacyPolicyStrategy() {
		return privacyPolicyStrategy;
	}
	
	@Override
	public void setPrivacyPolicyStrategy(PrivacyPolicyStrategy pps) {
		easySet("privacyPolicyStrategy", pps);
	}
}
