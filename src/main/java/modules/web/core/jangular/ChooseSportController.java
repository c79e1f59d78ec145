/*
 * Fills the scope for the sport-choice page with each subcup of the cup's latest edition. Each
 * entry holds its sport name in the request language and an absolute URL to that subcup's club
 * registration form. The scope also gets one link back to this page for each cup language. A
 * request naming an older edition is redirected to this page without an edition id, so the list
 * always comes from the latest edition.
 */
package modules.web.core.jangular;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.core.WebIds;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

public class ChooseSportController extends AbstractController<ChooseSportController.ChooseSportScope> {
	@Context
	public WebRequest wr;
	
	
	public static class ExternalSport {
		public String name;
		public String url;
	}

	public static class ChooseSportScope extends Scope {
		public List<ExternalSport> sports = new ArrayList<>();
		public List<RegistrationController.LanguageChoice> languageChoices = new ArrayList<>();
		public boolean specifiedLanguage;
	}

	@Override
	public void eval(ChooseSportScope scope) {
		Edition edition = wr.getEdition();
		// With no edition in the request, the cup's latest edition is used; wr.getCup() must be
		// non-null here.
		if (edition == null) {
			edition = wr.getCup().getLatestEdition();
		}
		// Any edition other than the latest leads to a redirect to this same path with the edition
		// id dropped, and the scope is left unfilled.
		if (!edition.equals(wr.getCup().getLatestEdition())) {
			edition = wr.getCup().getLatestEdition();
			UrlGenerator gen = new UrlGenerator(wr);
			gen.getIdsGenerator().noEdition();
			gen.setPath("j/public/choosesport");
			String path = gen.getAbsoluteUrl();
			try {
				wr.sendRedirect(path);
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
			return;
		}

		for (SubCup sc : edition.getSubCups()) {
			
			// Subcups tagged Application_Stop are hidden from non-admins, while admins still see
			// them.
			if (edition.hasStatusTag(sc, Edition.EditionStatusTags.Application_Stop) && !wr.isAdmin() ) continue;
			
			ExternalSport es = new ExternalSport();
			es.name = sc.getSport().getNameString(wr.getLanguage());
			RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
			UrlGenerator gen = new UrlGenerator(wr);
			// The edition id is dropped and the subcup id set, so the form URL names only the
			// subcup.
			gen.getIdsGenerator().noEdition();
			gen.getIdsGenerator().subCup(sc.getId());
			gen.setPath(new RegFormPath(form));
			String path = gen.getAbsoluteUrl();
			es.url = path;
			
			scope.sports.add(es);
		}
		// Records whether the language was given in the URL ids rather than being a default.
		scope.specifiedLanguage = wr.getIds().wasGiven(WebIds.IdsParts.lang);
		for (Language lang : wr.getCup().getLanguages()) {
			
			UrlGenerator gen = new UrlGenerator(wr);
			gen.setPath("j/public/choosesport");
			// Each language link keeps this page's path and changes only the language part of the
			// ids.
			gen.getIdsGenerator().lang(lang);
			String url = gen.getUrl();
			scope.languageChoices.add(new RegistrationController.LanguageChoice(url,
					lang.getNation().getCode(),
					lang.getName().get("name")));

		}
	}
}
