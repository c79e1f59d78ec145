/*
 * Declares a sponsor of a Cup with a name, a link and a type and placement from SponsorImpl, plus
 * a free-text custom type. Its picture can be reached as a WebImageImpl, by image name and URL, or
 * through the deprecated EntityImage.
 */
package modules.common.iface;

import common.name.Name;

import modules.common.impl.SponsorImpl;
import modules.cup.iface.Cup;
import modules.web.website.impl.WebImageImpl;

public interface Sponsor extends Entity {

	public Name getName();
	public void setName(String name);

	public String getLink();
	public void setLink(String link);

	/**
	 * @deprecated use the web image instead.
	 */
	@Deprecated
	public EntityImage getImage();
	/**
	 * The image name and URL describe the sponsor's picture apart from the EntityImage and
	 * WebImageImpl objects.
	 */
	public String getImageName();

	public void setImageName(String imageName);
	public String getImageURL();

	public Cup getCup();

	public SponsorImpl.SponsorType getType();
	public void setType(SponsorImpl.SponsorType type);
	/**
	 * A free-text type kept next to the SponsorType enum value.
	 */
	public String getCustomSponsorType();
	public void setCustomSponsorType(String customSponsorType);

	public void setWebImage(WebImageImpl webImageImpl);
	public WebImageImpl getWebImage();

	public SponsorImpl.SponsorPlacement getPlacement();
	public void setPlacement(SponsorImpl.SponsorPlacement sponsorPlacement);
}
