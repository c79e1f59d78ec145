package modules.web.core.util;

import common.Util;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.web.core.WebIds;
import modules.web.core.WebIds.IdsParts;

/**
 * Builds the comma-separated ids part of a URL. Fields hold the values, while givenIds decides
 * which parts are written. Boolean parts also need their flag to be true.
 */
public class IdsGenerator {

    private String cupId;
    private String editionId;
    private String subCupId;
    private String languageCode;
    private boolean admin;
    private boolean rest;
    private boolean service;
    private boolean parts;
    private boolean inapp;
    private boolean mobile;
    private boolean https;
    private Map<String, String> parameters = new HashMap<String, String>();
    private Map<IdsParts, String> givenIds = new HashMap<IdsParts, String>();
    private String baseUrl;

    /**
     * A missing cup, edition, subcup or language becomes "". givenIds is copied, so later calls
     * never change the caller's map.
     */
    public IdsGenerator(WebIds ids, Map<IdsParts, String> givenIds) {
        cupId = ids.getCup() == null ? "" : ids.getCup().getId() + "";
        editionId = ids.getEdition() == null ? "" : ids.getEdition().getId() + "";
        subCupId = ids.getSubCup() == null ? "" : ids.getSubCup().getId() + "";
        languageCode = ids.getLanguage() == null ? "" : ids.getLanguage().getCode() + "";
        admin = ids.isAdmin();
        inapp = ids.isInApp();
        mobile = ids.isMobile();
        rest = ids.isREST();
        https = ids.isHTTPS();
        parameters.putAll(ids.getParameters());
        if (ids.getWebRequest() != null) {
	    baseUrl = ids.getWebRequest().getBaseUrl();
	}
        this.givenIds = new HashMap<IdsParts, String>(givenIds);
    }
    
    /**
     * Set cup id
     * @param cupId
     * @return 
     */
    public IdsGenerator cup(int cupId) {
        this.cupId = cupId + "";
        // Setting the cup both stores the id and marks it to be written.
        this.givenIds.put(IdsParts.cup, cupId + "");
        return this;
    }

    /**
     * Used only by clone, which fills in every field.
     */
    private IdsGenerator() {}

    /**
     * Remove cup from url
     * @return
     */
    public IdsGenerator noCup() {
        this.givenIds.remove(IdsParts.cup);
        return this;
    }

    /**
     * Put cup in url, if set
     * @return
     */
    public IdsGenerator withCup() {
        // Does nothing when no cup id is known.
        if (!cupId.isEmpty()) {
            this.givenIds.put(IdsParts.cup, cupId);
        }
        return this;
    }

    /**
     * Set language if one is set
     * @return
     */
    public IdsGenerator withLanguage() {
        if (!languageCode.isEmpty()) {
            this.givenIds.put(IdsParts.lang, languageCode);
        }
        return this;
    }

    /**
     * Does this generator have a specific id set
     * @param idsPart Id to check for
     * @return True if generator has id, otherwise false
     */
    public boolean containsId(IdsParts idsPart) {
        return givenIds.containsKey(idsPart);
    }

    /**
     * Get current cup set in generator
     * @return Cup entity
     */
    public Cup getCup() {
        // Looks the cup up by the stored id on every call.
        return CupImpl.SQL.getEntity(Util.toInt(this.cupId));
    }

    /**
     * Set a new edition
     * @param editionId New edition ID
     * @return
     */
    public IdsGenerator edition(int editionId) {
        this.editionId = editionId + "";
        this.givenIds.put(IdsParts.edition, editionId + "");
        // edition and editionName are exclusive: setting one removes the other.
        this.givenIds.remove(IdsParts.editionName);
        return this;
    }
    
    /**
     * Remove edition, may also change cup since ids only are able to have one
     * edition.
     *
     * @return
     */
    public IdsGenerator noEdition() {
        // Pins the cup explicitly so it stays in the url once the edition is dropped.
        if (getCup() != null) {
            cup(getCup().getId());
        }
        this.editionId = "";
        this.givenIds.remove(IdsParts.edition);
        this.givenIds.remove(IdsParts.editionName);
        return this;
    }

    /**
     * Remove subcup id from url
     * @return
     */
    public IdsGenerator noSubcup() {
        this.subCupId = "";
        this.givenIds.remove(IdsParts.subcup);
        return this;
    }

    /**
     * Add an edition, alpha name will be used
     *
     * @param editionId Id of the edition to add
     * @return
     */
    public IdsGenerator editionName(int editionId) {
	this.editionId = editionId+"";
        // Only the key matters here. The alpha name is looked up from editionId in getIds, and is
        // written only if that edition is found.
        this.givenIds.put(IdsParts.editionName, "");
	this.givenIds.remove(IdsParts.edition);
        return this;
    }

    /**
     * Add a subcup by id
     *
     * @param subCupId
     * @return
     */
    public IdsGenerator subCup(int subCupId) {
        this.subCupId = subCupId + "";
        this.givenIds.put(IdsParts.subcup, subCupId + "");
        return this;
    }

    /**
     * Add a languageRequest by alpha code
     *
     * @param langCode Language code to add
     * @return
     */
    public IdsGenerator lang(String langCode) {
        this.languageCode = langCode;
        this.givenIds.put(IdsParts.lang, langCode);
        return this;
    }

    /**
     * Add a languageRequest by language object
     *
     * @param lang Language to add
     * @return
     */
    public IdsGenerator lang(Language lang) {
        return lang(lang.getCode());
    }

    /**
     * Add a "admin" part
     *
     * @param admin Should be here or not
     * @return
     */
    public IdsGenerator admin(boolean admin) {
        this.admin = admin;
        // admin(false) keeps the key, but getIds writes "admin" only while the flag is true.
        this.givenIds.put(IdsParts.admin, admin ? "admin" : "");
        return this;
    }

    /**
     * Add a key-value pair to ids. Example <code>key=value</code>
     *
     * @param key Paramter key
     * @param value Value
     * @return
     */
    public IdsGenerator param(String key, String value) {
        this.parameters.put(key, value);
        return this;
    }

    /**
     * Remove a parameter
     *
     * @param key Key of a paramter
     * @return
     */
    public IdsGenerator noParam(String key) {
        this.parameters.remove(key);
        return this;
    }

    /**
     * Add service to ids
     *
     * @return
     */
    public IdsGenerator service() {
        return service(true);
    }

    /**
     * Maybe add service to ids
     *
     * @param service True if service should be in ids
     * @return
     */
    public IdsGenerator service(boolean service) {
	if (service) {
	    this.service = true;
	    // The stored value is never read by getIds; only the key and the flag matter.
	    this.givenIds.put(IdsParts.service, service ? "service" : "");
	} else {
	    this.service = false;
	    this.givenIds.remove(IdsParts.service);
	}
        return this;
    }

    /**
     * Add parts to ids
     *
     * @return
     */
    public IdsGenerator parts() {
        return parts(true);
    }

    /**
     * Maybe add parts to ids
     *
     * @param parts True if parts should be in ids
     * @return
     */
    public IdsGenerator parts(boolean parts) {
	if (parts) {
	    this.parts = true;
	this.givenIds.put(IdsParts.parts, parts ? "parts" : "");
	} else {
	    this.parts = false;
	    this.givenIds.remove(IdsParts.parts);
	}
        return this;
    }

    /**
     * Maybe add a REST URL
     *
     * @param rest True if ids should contain rest
     * @return
     */
    public IdsGenerator rest(boolean rest) {
	if (rest) {
	    this.rest = true;
	    this.givenIds.put(IdsParts.rest, rest ? "rest" : "");
	} else {
	    this.rest = false;
	    this.givenIds.remove(IdsParts.rest);
	}
	return this;
    }

    /**
     * Maybe add HTTPS to ids
     * @param https Should ids contain 'https'
     * @return
     */
    public IdsGenerator https(boolean https) {
	if (https) {
	    this.https = true;
	    this.givenIds.put(IdsParts.https, https ? "https" : "");
	} else {
	    this.https = false;
	    this.givenIds.remove(IdsParts.https);
	}
	return this;
    }

    /**
     * Add inapp to ids
     *
     * @return
     */
    public IdsGenerator inapp() {
        return inapp(true);
    }

    /**
     * Maybe add inapp to ids
     *
     * @param inapp True if ids should contain inapp
     * @return
     */
    public IdsGenerator inapp(boolean inapp) {
	if (inapp) {
	    this.inapp = true;
	    this.givenIds.put(IdsParts.inapp, "inapp");
	} else {
	    this.inapp = false;
	    this.givenIds.remove(IdsParts.inapp);
	}
        return this;
    }

    public Edition getEdition() {
        // An empty or non-numeric editionId gives null without a lookup.
        if (Util.isNumeric(editionId)) {
            return EditionImpl.SQL.getEntity(Util.toInt(this.editionId));
        } else {
            return null;
        }
    }

    /**
     * Get the ids as a proper url ids part
     *
     * @return String
     */
    public String getIds() {
        String ids = "";
        Edition ed = null;
        
        if (Util.isNumeric(editionId)) {
            ed = EditionImpl.SQL.getEntity(Util.toInt(this.editionId));
        }

        int subCupCount = 0;
        // Without an edition the count stays 0, so the subcup is still written.
        if (ed != null) {
            subCupCount = ed.getSubCups().size();
        }

        // Slot order is fixed. The subcup is dropped when the edition has exactly one subcup.
        // mobile has no setter, so it appears only if its key came in through the constructor's
        // map.
        ids = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                givenIds.containsKey(IdsParts.cup) ? cupId : "",
                givenIds.containsKey(IdsParts.edition) ? editionId : "",
		givenIds.containsKey(IdsParts.editionName) && ed != null ? ed.getAlphaName(): "",
                givenIds.containsKey(IdsParts.subcup) && subCupCount != 1 ? subCupId : "",
                givenIds.containsKey(IdsParts.lang) ? languageCode : "",
                givenIds.containsKey(IdsParts.admin) && admin ? "admin" : "",
                givenIds.containsKey(IdsParts.inapp) && inapp ? "inapp" : "",
                givenIds.containsKey(IdsParts.mobile) && mobile ? "mobile" : "",
                givenIds.containsKey(IdsParts.rest) && rest ? "rest" : "",
                givenIds.containsKey(IdsParts.parts) && parts ? "parts" : "",
                givenIds.containsKey(IdsParts.https) && https ? "https" : "",
                givenIds.containsKey(IdsParts.service) && service ? "service" : "");

        // Parameters follow HashMap order, which is not defined, and are appended without
        // escaping.
        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            ids += "," + key + "=" + value;
        }

        // Empty slots collapse, so "12,,,,en,,,,rest,,," becomes "12,en,rest". When nothing is
        // set, the result is "".
        ids = ids.replaceAll(",+", ",");
        ids = ids.replaceAll("^,", "");
        ids = ids.replaceAll(",$", "");

        return ids;
    }

    /**
     * Get ids with slash before
     *
     * @return String
     */
    public String withSlash() {
        return withSlash(true);
    }

    /**
     * Get ids with slash before
     *
     * @param includeBaseUrl Include the baseurl (e.g. if server is mounted in subpath)
     * @return String
     */
    public String withSlash(boolean includeBaseUrl) {
        String ids = getIds();
        if (!ids.isEmpty()) {
            ids = "/" + ids;
        }
        // The base url goes after the ids, and only when it starts with "/". For example, "12,en"
        // with "/app" gives "/12,en/app".
        if (includeBaseUrl && baseUrl != null && baseUrl.startsWith("/")) {
            ids += baseUrl;
        }
        return ids;
    }
        
    @Override
    public String toString() {
        return getIds();
    }
    
    @Override
    public IdsGenerator clone() {
        // Both maps are copied, so changes to the clone never reach this generator.
        IdsGenerator generator = new IdsGenerator();
        generator.admin = this.admin;
        generator.inapp = this.inapp;
        generator.mobile = this.mobile;
        generator.baseUrl = this.baseUrl;
        generator.cupId =this.cupId;
        generator.editionId = this.editionId;
        generator.givenIds = new HashMap<IdsParts, String>(givenIds);
        generator.languageCode = this.languageCode;
        generator.parameters = new HashMap<String,String>(parameters);
        generator.service = this.service;
        generator.rest =this.rest;
        generator.parts = this.parts;
        generator.https = this.https;
        generator.subCupId = this.subCupId;
        return generator;
    }


	public boolean isREST() {
		return rest;
	}

  public boolean isInapp() {
    return inapp;
  }
        
}
