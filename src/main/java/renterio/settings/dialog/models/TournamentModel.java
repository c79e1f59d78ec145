/*
 * Exposes the external results URL of one tournament for editing. build looks up the tournament
 * for the super model's edition and sub-cup and wraps it in a single template. manifest writes the
 * URL back only when it has changed, and register declares no dependency on other models.
 */
package renterio.settings.dialog.models;

import common.context.Context;

import modules.cup.iface.Edition;
import modules.cup.iface.Tournament;
import modules.cup.impl.TournamentImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TournamentModel extends ObjectTemplateModel<TournamentModel.TournamentTemplate> {
	
	private Edition edition;
	public static class TournamentTemplate extends ObjectTemplate {
		public Tournament tournament;
		public String externalResultsUrl;
		public TournamentTemplate() { }
		public TournamentTemplate(Tournament t) {
			this.tournament = t;
			this.externalResultsUrl = t.getExternalResultsUrl();
		}
		
		@Override
		public String toString() {
			// The label joins the edition name with the sport name in the current context
			// language, so it needs a template built from a tournament.
			return tournament.getEdition().getNameString() + " " + tournament.getSubCup().getSport().getNameString(Context.lang());
		}
	}

	public TournamentModel(SuperModel superModel) {
		super(superModel, TournamentTemplate.class, new TournamentTemplate[0]);
	}

	@Override
	public void manifest(TournamentTemplate template, TournamentTemplate original, ObjectProgressListener pl) {
		if(isChanged(template, "externalResultsUrl"))
			template.tournament.setExternalResultsUrl(template.externalResultsUrl);
	}

	@Override
	public void build(SuperModel supermodel) {
		add(new TournamentTemplate(TournamentImpl.get(supermodel.getEdition(), supermodel.getSubCup())));
	}

	@Override
	public void register(SuperModel supermodel) {}

	
}
