/*
 * Shows only the sponsors attached to the tournament app and supplies the app-specific parts of
 * the shared sponsor editor. The filter keeps sponsors whose entity is an app template, new
 * sponsors are attached to the current app template, and the placement list depends on whether the
 * cup uses a website. A supermodel reference is stored so these overrides can reach the app model
 * and the cup.
 */
package renterio.settings.dialog.holders.sponsors;

import modules.common.impl.SponsorImpl;
import modules.cup.iface.Cup;
import modules.web.website.impl.WebSiteImpl;

import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SponsorsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;

@SettingsHolder.Multi
@AddRemove({ "Ny sponsor", "Ta bort sponsor" })
@SettingsTitle("App-sponsorer")
@SettingsTags("Sponsorer")
@SettingsPath("Cup/Turneringsapp/Sponsorer")
@SettingsPermission({ Cup.Resources.webAdmin, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.app)
public class AppSponsorSettingsHolder extends SponsorsSettingsHolder {

	// Read by getSponsoredTemplate and getPlacements, which both need the app model or the cup.
	private SuperModel supermodel;

	public AppSponsorSettingsHolder(SuperModel supermodel) {
		super(supermodel);
		this.supermodel = supermodel;
	}

	@Override
	public boolean doFilter(SponsorsModel.SponsorModelTemplate t) {
		// instanceof is false for a null entity, so sponsors with no entity are left out as well.
		return t.entity instanceof AppModel.AppTemplate;
	}

	@Override
	public ObjectTemplate getSponsoredTemplate() {
		// Takes the first entry of the app model's current list, so that list must hold at least
		// one entry or get(0) throws.
		return (ObjectTemplate) supermodel.appModel().getCurrent().get(0);
	}

	@Override
	public SponsorImpl.SponsorPlacement[] getPlacements() {
		// With a website, six placements are offered, adding the app news page; without one, five.
		// Default comes first in both, which the base class uses as the combo's default value.
		if (WebSiteImpl.usesWebSite(supermodel.getCup())) {
			return new SponsorImpl.SponsorPlacement[] { SponsorImpl.SponsorPlacement.Default,
					SponsorImpl.SponsorPlacement.AppInfoPage, SponsorImpl.SponsorPlacement.AppGroupsPage,
					SponsorImpl.SponsorPlacement.AppTeamsPage, SponsorImpl.SponsorPlacement.AppPlacesPage,
					SponsorImpl.SponsorPlacement.AppNewsPage };
		} else {
			return new SponsorImpl.SponsorPlacement[] { SponsorImpl.SponsorPlacement.Default,
					SponsorImpl.SponsorPlacement.AppInfoPage, SponsorImpl.SponsorPlacement.AppGroupsPage,
					SponsorImpl.SponsorPlacement.AppTeamsPage, SponsorImpl.SponsorPlacement.AppPlacesPage };
		}
	}

}
