/*
 * Maps one row of the web.entityView_sites view to a site holding a hostname, skin, wrapper and
 * the id of its cup. Each setter assigns the field and also passes the column name and value to
 * the inherited set call for the web.sites table. Cup data such as the languages is not stored
 * here: it is looked up through the cup on every call. getIds joins the cup id with an optional
 * edition, subcup and language into one comma-separated string.
 */
package modules.web.core.impl;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.web.core.iface.Site;

@EntityTable("web.sites")
public class SiteImpl extends EntityImpl implements Site {
	private static final long serialVersionUID = -8985873404258318322L;

	/**
	 * Loads a site by its own id, while byCup below loads one by the id of its cup.
	 */
	public static final Query SQL = new Query(SiteImpl.class, 0,
			"SELECT * FROM web.entityView_sites WHERE id = %d");

	private static final Query byCup = new Query(SiteImpl.class, 2,
			"SELECT * FROM web.entityView_sites WHERE cupId = %d");

	/**
	 * Returns the site whose cupId matches the given cup; the result is cast, so the query must
	 * yield a Site.
	 */
	public static Site byCup(Cup cup) {
		return (Site) byCup.getEntity(cup);
	}

	private String hostname;
	private String skin;
	private String wrapper;
	private int cupId;

	public SiteImpl(DataSet rs) {
		super(rs);
		hostname = rs.getString("hostname");
		skin = rs.getString("skin");
		wrapper = rs.getString("wrapper");
		cupId = rs.getInt("cupId");
	}

	@Override
	public String getHostname() {
		return hostname;
	}

	@Override
	public void setHostname(String hostname) {
		this.hostname = hostname;
		set("web.sites", "hostname", hostname);
	}

	@Override
	public String getSkin() {
		return skin;
	}

	@Override
	public void setSkin(String skin) {
		this.skin = skin;
		set("web.sites", "skin", skin);
	}

	@Override
	public String getWrapper() {
		// Any hostname containing "examplecup" gets a fixed wrapper whatever value is stored. The
		// hostname must be non-null here because contains is called on it.
		if (this.hostname.contains("examplecup")) {
			return "embed/gothia";
		}
		return wrapper;
	}

	@Override
	public void setWrapper(String wrapper) {
		this.wrapper = wrapper;
		set("web.sites", "wrapper", wrapper);
	}

	@Override
	public Cup getCup() {
		// The cup is looked up again from cupId on each call, and the language getters below need
		// this to return non-null.
		return (Cup) CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public void setCup(int cupId) {
		this.cupId = cupId;
		set("web.sites", "cupId", cupId);
	}

	@Override
	public Language getDefaultLanguage() {
		return getCup().getDefaultLanguage();
	}

	@Override
	public List<Language> getLanguages() {
		return getCup().getLanguages();
	}

	@Override
	public SiteEmbedding getEmbedding(Language lang) {
		return new SiteEmbedding(this, lang);
	}

	public String getIds(Edition ed, SubCup sc, Language lang) {
		// A missing part becomes "0", except the language, which becomes empty. For example, cup 5
		// with no edition, subcup 12 and code "en" gives "5,0,12,en".
		String cupId = this.getCup() == null ? "0" : this.getCup().getId() + "";
		String editionId = ed == null ? "0" : ed.getId() + "";
		String subCupId = sc == null ? "0" : sc.getId() + "";
		String langCode = lang == null ? "" : lang.getCode() + "";

		return String.format("%s,%s,%s,%s", cupId, editionId, subCupId, langCode);
	}
}
