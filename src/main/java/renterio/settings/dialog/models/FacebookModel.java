/*
 * Edits the Facebook settings of a single cup: the like URL plus per-language description and
 * image texts. build adds exactly one template read from the cup. manifest writes each of the
 * three parts back only when isChanged reports it as modified, using a fresh
 * EntityDescriptionWrapper for each map.
 */
package renterio.settings.dialog.models;

import common.Util;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class FacebookModel extends ObjectTemplateModel<FacebookModel.FacebookTemplate> {

	public static class FacebookTemplate extends ObjectTemplate {
		public String facebookLikeUrl;
		/**
		 * Keyed by language. The cup constructor replaces both maps with those read from the
		 * wrapper under the matching context, so the empty defaults remain only for the
		 * no-argument constructor.
		 */
		public Map<Language, String> description = new HashMap<Language, String>();
		public Map<Language, String> image = new HashMap<Language, String>();
		
		
		public FacebookTemplate() {}
		public FacebookTemplate(Cup cup) {
			// Util.coalesce is given an empty string as the fallback value for the cup's like URL.
			facebookLikeUrl = Util.coalesce(cup.getFacebookLikeUrl(), "");
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup);
			description = edw.getDescriptions(EntityDescriptionContext.FacebookDescription);
			image = edw.getDescriptions(EntityDescriptionContext.FacebookImage);
		}
	}
	
	private Cup cup;
	
	public FacebookModel(SuperModel superModel) {
		super(superModel, FacebookTemplate.class);
		cup = superModel.getCup();
	}

	@Override
	public void manifest(FacebookTemplate t, FacebookTemplate original, ObjectProgressListener pl) {
		if (isChanged(t, "facebookLikeUrl"))
			cup.setFacebookLikeUrl(t.facebookLikeUrl);
		// The description and image maps are each written as a whole map under their own context,
		// so editing one map does not require writing the other.
		if (isChanged(t, "description")) {
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup);
			edw.setDescriptions(EntityDescriptionContext.FacebookDescription, t.description);
		}
		if (isChanged(t, "image")) {
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup);
			edw.setDescriptions(EntityDescriptionContext.FacebookImage, t.image);
		}
	}
	
	@Override
	public void build(SuperModel supermodel) {
		add(new FacebookTemplate(cup));
	}
	
	@Override
	public void register(SuperModel superModel) {
	}

}
