/*
 * Chooses the registration form link from the concrete class of the form. Standard club forms go
 * to "/j/regp" when the edition's cup uses the jregp module, and to "/j/reg" otherwise. League
 * forms go to "/j/regleague". Local referee forms go to "/j/regrefereenr" or "/j/regreferee",
 * depending on the refereeRegister module.
 */
package modules.web.core.util.generator;

import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.impl.forms.club.LeagueFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

public class RegFormPath extends UrlGeneratorPath {
	private Form form;
	public RegFormPath(Form f) {
		form = f;
	}
	@Override
	public String getPath(UrlGenerator gen) {
		if (form instanceof StandardFormImpl) {
			gen.setHostType(UrlGenerator.HostType.Registration);
			if (((StandardFormImpl) form).getEdition().getCup().uses(Cup.Modules.jregp)) {
				return "/j/regp";
			} else {
				return "/j/reg";
			}
		} else if(form instanceof LeagueFormImpl) {
			gen.setHostType(UrlGenerator.HostType.Registration);
			return "/j/regleague";
		} else if(form instanceof LocalRefereeFormImpl) {
			gen.setHostType(UrlGenerator.HostType.Registration);
			if (((LocalRefereeFormImpl) form).getEdition().getCup().uses(Cup.Modules.refereeRegister)) {
				return "/j/regrefereenr";
			} else {
				return "/j/regreferee";
			}
		}
		// Any other form type gives null, and the generator's host type is left unchanged.
		return null;
	}
	
	
}
