/*
 * Shows an HTML blank slate at the team types holder's path while no team types exist, and offers
 * two presets that fill the team types model in one step. Each preset creates templates with names
 * in Swedish, in English and in the cup's default language. Every template gets copies of all
 * current lodging alternatives and categories and is submitted through handleSingleChange, and
 * then the user is sent to the holder's top node. The page requires the lodging module and
 * registers on the team types model only.
 */
package renterio.settings.dialog.blankslates;

import common.T;

import java.util.HashSet;

import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;

import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.blankslates.base.HTMLBlankSlateURL;
import renterio.settings.dialog.blankslates.base.HTMLSettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.holders.regman.TeamTypesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;

@SettingsPathFromHolder(TeamTypesSettingsHolder.class)
@HTMLBlankSlateURL("blankslates/teamtypes.html")
@SettingsRequireModule(value = Cup.Modules.lodging)
public class TeamTypesBlankSlate extends HTMLSettingsBlankSlate {

	public TeamTypesBlankSlate(SuperModel supermodel) {
		super(supermodel);
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.teamTypesModel());
	}

	@Override
	public boolean shouldGrabFocus() {
		// Focus is claimed only while getCurrent(true) is empty, so either preset turns this
		// false.
		return supermodel.teamTypesModel().getCurrent(true).isEmpty();
	}

	@Override
	protected void handleAction(String action, SuperModel supermodel, SettingsBlankSlateListener listener) {
		// The two preset prefixes start with different letters, so at most one of these two
		// separate if blocks runs for a given action.
		if (action.startsWith("lokala+eget+skola")) {
			// Looked up once and used both as the school template's primary lodging type and to
			// choose which alternatives it requires.
			LodgingType skola = LodgingTypeImpl.getByName("Skola");
			TeamTypesModel ttmodel = supermodel.teamTypesModel();
			TeamTypesModel.TeamTypeTemplate template = ttmodel.create();
			template.name.put(LanguageImpl.svenska(), "Lokala lag");
			template.name.put(LanguageImpl.english(), "Local teams");
			// Written after the fixed Swedish and English names, so if the default language is one
			// of them, the T.T translation replaces the fixed text for that key.
			template.name.put(supermodel.getCup().getDefaultLanguage(), T.T("Lokala lag"));
			// Fresh HashSet copies keep each template's sets apart from the model's lists and from
			// each other's.
			template.availableLodgingAlternatives = new HashSet<>(supermodel.lodgingAlternativeModel().getCurrent(true));
			template.categories = new HashSet<>(supermodel.categoriesModel().getCurrent());
			ttmodel.handleSingleChange(template);

			// Reuses the variable for a new template from create(); the first one has already been
			// handed to the model.
			template = ttmodel.create();
			template.name.put(LanguageImpl.svenska(), "Eget boende");
			template.name.put(LanguageImpl.english(), "Own accommodation");
			template.name.put(supermodel.getCup().getDefaultLanguage(), T.T("Eget boende"));
			template.availableLodgingAlternatives = new HashSet<>(supermodel.lodgingAlternativeModel().getCurrent(true));
			template.categories = new HashSet<>(supermodel.categoriesModel().getCurrent());
			ttmodel.handleSingleChange(template);

			template = ttmodel.create();
			template.name.put(LanguageImpl.svenska(), "Boende på skola");
			template.name.put(LanguageImpl.english(), "Stay at school");
			template.name.put(supermodel.getCup().getDefaultLanguage(), T.T("Boende på skola"));
			template.availableLodgingAlternatives = new HashSet<>(supermodel.lodgingAlternativeModel().getCurrent(true));
			template.categories = new HashSet<>(supermodel.categoriesModel().getCurrent());
			template.primaryLodgingType = skola; // If lodging needed in schedule, please provide this lodging type. If null no lodging needed.
			template.requireLodgingAlternatives = true; // Are all lodging alternative requiered for this one (they will be pre-checked)
			template.requiredLodgingAlternatives = new HashSet<>();
			// Only alternatives whose type equals skola become required. For example, two
			// alternatives of type Skola and one of another type give two required entries. If
			// none is of type Skola, the set stays empty even though requireLodgingAlternatives is
			// true.
			for (LodgingAlternativesModel.LodgingAlternativeTemplate t : supermodel.lodgingAlternativeModel().getCurrent(true))
				if (t.type.equals(skola))
					template.requiredLodgingAlternatives.add(t);
			ttmodel.handleSingleChange(template);

			listener.showPath(""); // Goto top node (which will be just what is being configured)
		}
		// Creates two templates that differ only in name; neither sets a primary lodging type or
		// required alternatives.
		if (action.startsWith("boende+ingetboende")) {
			TeamTypesModel ttmodel = supermodel.teamTypesModel();
			TeamTypesModel.TeamTypeTemplate template = ttmodel.create();
			template.name.put(LanguageImpl.svenska(), "Boende");
			template.name.put(LanguageImpl.english(), "Accommodation");
			template.name.put(supermodel.getCup().getDefaultLanguage(), T.T("Boende"));
			template.availableLodgingAlternatives = new HashSet<>(supermodel.lodgingAlternativeModel().getCurrent(true));
			template.categories = new HashSet<>(supermodel.categoriesModel().getCurrent());
			ttmodel.handleSingleChange(template);

			template = ttmodel.create();
			template.name.put(LanguageImpl.svenska(), "Inget boende");
			template.name.put(LanguageImpl.english(), "No accommodation");
			template.name.put(supermodel.getCup().getDefaultLanguage(), T.T("Inget boende"));
			template.availableLodgingAlternatives = new HashSet<>(supermodel.lodgingAlternativeModel().getCurrent(true));
			template.categories = new HashSet<>(supermodel.categoriesModel().getCurrent());
			ttmodel.handleSingleChange(template);
			ttmodel.handleSingleChange(template);

			listener.showPath(""); // Goto top node (which will be just what is being configured)
		}
	}
}
