/*
 * Keeps the Facebook app entries of the current cup as editable templates and writes edits back to
 * them. build wraps each app found for the cup in a template. manifest later deletes, creates or
 * updates the underlying app depending on the template's state, and copies only the fields that
 * isChanged reports as modified.
 */
package renterio.settings.dialog.models;

import common.T;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.web.core.iface.FacebookApp;
import modules.web.core.impl.FacebookAppImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class FacebookAppModel extends ObjectTemplateModel<FacebookAppModel.FacebookAppTemplate> {
	
	/**
	 * Snapshot of one app. facebookApp stays null for a template made with the no-argument
	 * constructor, and manifest uses that to choose between creating and updating.
	 */
	public static class FacebookAppTemplate extends ObjectTemplate {
		public FacebookApp facebookApp;
		public String domain;
		public String apiKey = "";
		public String secret = "";
		
		public FacebookAppTemplate() {}
		public FacebookAppTemplate(FacebookApp facebookApp) {
			this.facebookApp =  facebookApp;
			this.domain = facebookApp.getDomain();
			this.apiKey = facebookApp.getApiKey();
			this.secret = facebookApp.getSecret();
		}
		
		@Override
		public String toString() {
			return T.T("Domän: X App ID: Y", domain, apiKey);
		}
	}
	
	private Cup cup;
	
	public FacebookAppModel(SuperModel supermodel) {
		super(supermodel, FacebookAppTemplate.class);
		this.cup = supermodel.getCup();
	}

	@Override
	public void build(SuperModel supermodel) {
		for (FacebookApp a : FacebookAppImpl.byCup(supermodel.getCup()))
			add(new FacebookAppTemplate(a));
	}

	@Override
	public void register(SuperModel superModel) { }

	@Override
	protected void manifest(FacebookAppTemplate object,
			FacebookAppTemplate original, ObjectProgressListener pl) {
		if (object.removed) {
			object.facebookApp.remove();
		}
		else {
			if (object.facebookApp == null) {
				// A new app receives its domain at construction, so the domain update below only
				// runs for existing apps. apiKey and secret go through the checks that follow in
				// both cases.
				object.facebookApp = EntityFactory.construct(FacebookAppImpl.class, cup, object.domain);
			}
			else {
				if (isChanged(object, "domain"))
					object.facebookApp.setDomain(object.domain);
			}
			
			if (isChanged(object, "apiKey"))
				object.facebookApp.setApiKey(object.apiKey);
			if (isChanged(object, "secret"))
				object.facebookApp.setSecret(object.secret);
		}
	}

}
