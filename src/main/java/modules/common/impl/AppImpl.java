/*
 * Maps one row of the apps view to an entity tied to a cup, holding its store names, signing
 * settings, camera flag and the bundle version in review. Setters update the cached field and
 * write the column back through the inherited set helpers. Tab titles come from the cup's entity
 * descriptions, with a static text as fallback. Install counts split the cup's installs by device
 * platform.
 */
package modules.common.impl;

import com.google.common.base.Predicate;

import common.Util;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.iface.App;
import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.app.iface.AppInstall;
import modules.web.app.impl.AppInstallImpl;

import org.apache.commons.lang.StringUtils;

@EntityTable("public.apps")
public class AppImpl extends EntityImpl implements App {

	private static final long	serialVersionUID	= -6360169651367909123L;

	public static final Query	SQL					= new Query(AppImpl.class, 0, "SELECT * FROM entityView_apps WHERE id = %d");

	/**
	 * Looks up the app by its cup's id; byCup(Cup) passes the cup itself as the query argument.
	 */
	private static final Query	byCup				= new Query(AppImpl.class, 1, "SELECT * FROM entityView_apps WHERE cupId = %d");
	
	public static App byCup(Cup cup) {
	    return (App) byCup.getEntity(cup);
	}

	private int					cupId;

	private String				androidName, appleName, appleCertFilePath, applePassword;

	private boolean camera;
	
	private String iosBundleVersionInReview;

	/**
	 * Reads every column once; the getters later return these cached values without querying
	 * again.
	 */
	public AppImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		androidName = rs.getString("androidName");
		appleName = rs.getString("appleName");
		appleCertFilePath = rs.getString("appleCertFilePath");
		applePassword = rs.getString("applePassword");
		camera = rs.isTrue("camera");
		iosBundleVersionInReview = rs.getString("iosBundleVersionInReview");
	}

	@Override
	public Cup getCup() {
		// Loads the cup through CupImpl's query on every call rather than keeping the object.
		return (Cup) CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public String getAndroidName() {
		return androidName;
	}

	@Override
	public void setAndroidName(String name) {
		// The field is assigned before the column write, so if the write throws, the in-memory
		// value has already changed.
		androidName = name;
		set("public.apps", "androidName", name);
	}

	@Override
	public String getAppleName() {
		return appleName;
	}

	@Override
	public void setAppleName(String name) {
		appleName = name;
		set("public.apps", "appleName", name);
	}

	@Override
	public String getAppleCertFilePath() {
		return appleCertFilePath;
	}

	@Override
	public void setAppleCertFilePath(String path) {
		appleCertFilePath = path;
		set("public.apps", "appleCertFilePath", path);
	}

	@Override
	public String getApplePassword() {
		return applePassword;
	}

	@Override
	public void setApplePassword(String password) {
		applePassword = password;
		set("public.apps", "applePassword", password);
	}

	@Override
	public String getIosBundleVersionInReview() {
		return iosBundleVersionInReview;
	}

	@Override
	public void setIosBundleVersionInReview(String v) {
		easySet("iosBundleVersionInReview",v);
	}
	
	@Override
	public boolean isCameraEnabled() {
		return camera;
	}

	@Override
	public void setCameraEnabled(boolean enableCamera) {
		// Writes only when the value actually changes, and the field is updated after the write
		// succeeds.
		if(camera != enableCamera) {
			set("public.apps", "camera", enableCamera);
			camera = enableCamera;
		}
	}

	@Override
	public String getSponsorTabTitle(Language lang) {
		// The description wrapper is built for this app, the language and the cup. When it has no
		// sponsor title in that language (null or empty), the static sponsor-tab text is used. The
		// other tab-title methods follow the same pattern with their own context and key.
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang, getCup());
		String s = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.AppSponsorTabTitle, lang);
		if(StringUtils.isEmpty(s))
			s = TextImpl.getStatic("Mobile.App.Tab.Sponsors").get(lang);
		return s;
	}
	
	@Override
	public String getNewsTabTitle(Language lang) {
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang, getCup());
		String s = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.AppNewsTabTitle, lang);
		if(StringUtils.isEmpty(s))
			s = TextImpl.getStatic("Mobile.App.Tab.News").get(lang);
		return s;
	}

	@Override
	public String getOffersTabTitle(Language lang) {
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang, getCup());
		String s = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.AppOffersTabTitle, lang);
		if(StringUtils.isEmpty(s))
			s = TextImpl.getStatic("Mobile.App.Tab.Offers").get(lang);
		return s;
	}

	@Override
	public String getMapTabTitle(Language lang) {
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang, getCup());
		String s = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.AppMapTabTitle, lang);
		if(StringUtils.isEmpty(s))
			s = TextImpl.getStatic("Web.Mobile.Navigation.Places").get(lang);
		return s;
	}

	@Override
	public String getGroupsTabTitle(Language lang) {
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang, getCup());
		String s = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.AppGroupsTabTitle, lang);
		if(StringUtils.isEmpty(s))
			s = TextImpl.getStatic("Web.Mobile.Navigation.Groups").get(lang);
		return s;
	}

	@Override
	public int getAppleInstalls() {
		// Counts every install whose platform does not contain "android", so any other platform
		// lands here. The match is case-sensitive, so a platform spelled "Android" is counted here
		// too.
		return Util.filter(AppInstallImpl.byCup(getCup()), new Predicate<AppInstall>() {
			@Override
			public boolean apply(AppInstall input) {
				return !input.getDevicePlatform().contains("android");
			}
		}).size();
	}

	@Override
	public int getAndroidInstalls() {
		// Applies the opposite test to the same installs as getAppleInstalls, so the two counts
		// add up to the cup's install total.
		return Util.filter(AppInstallImpl.byCup(getCup()), new Predicate<AppInstall>() {
			@Override
			public boolean apply(AppInstall input) {
				return input.getDevicePlatform().contains("android");
			}
		}).size();
	}
	
}
