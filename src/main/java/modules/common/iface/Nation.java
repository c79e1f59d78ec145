package modules.common.iface;

import common.name.Name;

import java.util.Locale;

import modules.cup.iface.Cup;

public interface Nation extends Entity {

	public Name getName();

	public String getNameString();
	public String getNameString(Language langCode);
	public String getCode();
	/**
	 * The ISO code of the country (e.g. se)
	 */
	public String getIsoCode();

	public String getCode3();
	/**
	 * Code3 and alpha3 each have their own setter, so they are stored apart and can differ.
	 */
	public void setCode3(String code3);

	public String getAlpha3();
	public void setAlpha3(String alpha3);
	public String getAlpha3_orXCode();

	public Language getDefaultLanguage();

	/**
	 * The usable language depends on the cup. The second overload also takes a preferred language.
	 */
	public Language getUsableLanguage(Cup cup);
	public Language getUsableLanguage(Cup cup,Language language);

	public Currency getDefaultCurrency();
	
	public String getArea();
	public String getRegion();
	

	public int getRank();
	public void setRank(int rank);
	
	/**
	 * @return a generic locale for this nation, or the default locale if no such can be found
	 */
	public Locale getLocale();
	
	public boolean isAustralia();
}
