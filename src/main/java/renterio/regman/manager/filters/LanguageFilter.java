/*
 * Club-level filter that keeps posts whose language equals the one given at construction, labelled
 * with that language's name.
 */
package renterio.regman.manager.filters;

import common.T;

import modules.common.iface.Language;
import modules.regman.wrap.club.RegClubPostWrapper;

public class LanguageFilter extends PostWrapperFilter<RegClubPostWrapper>  {
	private Language lang;
	
	public LanguageFilter(Language lang) {
		this.lang = lang;
	}
	
	@Override
	public boolean accept(RegClubPostWrapper pw) {
		return lang.equals(pw.getLanguage());
	}
	
	@Override
	public String toString() {
		return T.T("Valt språk: X", lang.getName().get("name"));
	}
}
