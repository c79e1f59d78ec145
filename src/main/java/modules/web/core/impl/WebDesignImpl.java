/*
 * Maps a row of web.entityView_webdesigns to a cup's web design: logo position, background image
 * and colour, top and title colours, logo URL, extra CSS and a website link. The setters pass a
 * column name and value to the inherited easySet and never assign the local field here, unlike the
 * setters in SiteImpl. Whether a getter then shows the new value depends on easySet. byCup finds
 * the design that belongs to a cup.
 */
package modules.web.core.impl;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.core.iface.WebDesign;

@EntityTable("web.webdesigns")
public class WebDesignImpl extends EntityImpl implements WebDesign {

	/**
	 * Selects the design row by cup id; getEntity fills the %d from the cup passed to byCup.
	 */
	private static final Query byCup = new Query(WebDesignImpl.class, 1,
			"SELECT * FROM web.entityView_webdesigns WHERE cupId = %d");

	public static WebDesign byCup(Cup cup) {
		return (WebDesign) byCup.getEntity(cup);
	}

	private int cupId;
	private String externalLogoPosition;
	private String backgroundImageUrl;
	private String backgroundColor;
	private String topColor;
	private String titleColor;

	private String logoUrl;
	private String extraCSS;
	private String linkToWebsite;

	/**
	 * Reads every column by name, so the view must expose each of these columns.
	 */
	public WebDesignImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		externalLogoPosition = rs.getString("externalLogoPosition");
		backgroundImageUrl = rs.getString("backgroundImageUrl");
		backgroundColor = rs.getString("backgroundColor");
		topColor = rs.getString("topColor");
		titleColor = rs.getString("titleColor");
		logoUrl = rs.getString("logoUrl");
		extraCSS = rs.getString("extraCSS");
		linkToWebsite = rs.getString("linkToWebsite");

	}

	@Override
	public Cup getCup() {
		// Resolves the cup through EntityFactory from the stored id on each call, whereas getCupId
		// returns the raw id.
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public int getCupId() {
		return cupId;
	}

	@Override
	public String getExternalLogoPosition() {
		return externalLogoPosition;
	}

	@Override
	public void setExternalLogoPosition(String externalLogoPosition) {
		// The first argument must match the column name exactly.
		easySet("externalLogoPosition", externalLogoPosition);
	}

	@Override
	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	@Override
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		easySet("backgroundImageUrl", backgroundImageUrl);
	}

	@Override
	public String getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(String backgroundColor) {
		easySet("backgroundColor", backgroundColor);
	}

	@Override
	public String getTopColor() {
		return topColor;
	}

	@Override
	public void setTopColor(String topColor) {
		easySet("topColor", topColor);
	}

	@Override
	public String getTitleColor() {
		return titleColor;
	}

	@Override
	public void setTitleColor(String titleColor) {
		easySet("titleColor", titleColor);
	}

	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	@Override
	public void setLogoUrl(String logoUrl) {
		easySet("logoUrl", logoUrl);
	}

	@Override
	public String getExtraCSS() {
		return extraCSS;
	}

	@Override
	public void setExtraCSS(String extraCSS) {
		easySet("extraCSS", extraCSS);
	}

	@Override
	public String getLinkToWebSite() {
		return linkToWebsite;
	}

	@Override
	public void setLinkToWebSite(String linkToWebsite) {
		// The column name keeps its lower-case "site", even though the method names use "WebSite".
		easySet("linkToWebsite", linkToWebsite);
	}
}
