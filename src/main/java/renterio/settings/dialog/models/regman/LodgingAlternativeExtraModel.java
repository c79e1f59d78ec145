/*
 * Edits the extras offered with each lodging alternative: a name per language, a price with
 * VAT-free limit and VAT percentage, a limitation and a bookkeeping account. build walks the
 * current templates of the lodging-alternatives model, so register declares a dependency on that
 * model. manifest creates, updates or removes extra entities and collects every extra whose price
 * was written. doHandleManifestationChange then recomputes the lodging money of all form posts
 * tied to those extras. Removing an extra first removes its form posts and marks each one
 * approved.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.context.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class LodgingAlternativeExtraModel extends ObjectTemplateModel<LodgingAlternativeExtraModel.LodgingAlternativeExtraTemplate> {
	/**
	 * Extras whose price was written during manifest; as a set, each extra is listed once, and
	 * doHandleManifestationChange reads it afterwards.
	 */
	private Set<LodgingAlternativeExtra> updateLodgingAlternativeExtraMoney = new HashSet<LodgingAlternativeExtra>();
	private Cup cup;
	private SuperModel supermodel;
	
	// Templates
	
	public static class LodgingAlternativeExtraTemplate extends ObjectTemplate {
		/**
		 * The name must have an entry in the cup's default language.
		 */
		@Validate(
				predicate = HasDefaultLanguagePredicate.class,
				message = "Du måste skriva in ett namn på tillägget på cupens standardspråk"
		)
		public Map<Language, String> name = new HashMap<Language, String>();
		
		/**
		 * Amount, VAT-free limit and VAT percentage all start at zero for a new extra.
		 */
		public Price price = new Price(0, 0, 0);
		public LodgingAlternativeExtra.LodgingAlternativeExtraLimitation limitation;
		public LodgingAlternativeExtra extra;
		
		/**
		 * The lodging-alternative template this extra belongs to; a new extra is constructed with
		 * that template's lodgingAlternative.
		 */
		@ParentTemplate
		public LodgingAlternativesModel.LodgingAlternativeTemplate alt;
		
		public BookkeepingAccount bookkeepingAccount;
		
		public LodgingAlternativeExtraTemplate() {
		}
		
		public LodgingAlternativeExtraTemplate(LodgingAlternativeExtra extra, LodgingAlternativesModel.LodgingAlternativeTemplate alternative, Cup cup) {
			this.extra = extra;
			this.alt = alternative;
			
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(extra);
			this.name = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName);
			String sv = this.name.get(Context.getContext().getCup().getDefaultLanguage());
			if (StringUtils.isEmpty(sv)) {
			}
			// Packs amount, VAT-free limit and VAT percentage into one Price, the three parts
			// manifest writes back together.
			this.price = new Price(extra.getPrice(), extra.getNoVatLimit(), extra.getVatPercentage());
			this.limitation = extra.getLimitation();
			this.bookkeepingAccount = extra.getBookkeepingAccount();
		}
		
		@Override
		public String toString() {
			// Shows the name in the default language of the context's cup, which is null when that
			// language has no entry in the map.
			return name.get(Context.getContext().getCup().getDefaultLanguage());
		}
	}
	
	// Model
	
	public LodgingAlternativeExtraModel(SuperModel superModel) {
		super(superModel, LodgingAlternativeExtraTemplate.class, new LodgingAlternativeExtraTemplate[0]);
		supermodel = superModel;
		cup = superModel.getCup();
	}
	
	@Override
	public void manifest(LodgingAlternativeExtraTemplate template, LodgingAlternativeExtraTemplate original, ObjectProgressListener pl) {
		// A removed template with a null extra has nothing stored, so nothing is done for it.
		if (template.removed) {
			if (template.extra != null) {
				RegClubForm<?> form = supermodel.getForm();				
				// Every form post that uses this extra is removed and approved before the extra
				// itself is removed.
				List<LodgingExtraSubPostWrapper> posts = form.getTeamSubForm().getLodgingSubForm().getLodgingExtraSubForm().getLodgingAlternativeExtraPosts(template.extra);
				for (LodgingExtraSubPostWrapper lespw : posts) {
					lespw.remove();
					lespw.setStatus(Revision.Status.APPROVED);
				}
				
				template.extra.remove();
			}
		} else {
			if (template.extra != null) {
				if (isChanged(template, "name")) {
			        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.extra);
					edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName, template.name);
				}
				
				// The three price parts are written together, and the extra is queued so its posts
				// get new costs after manifesting.
				if (isChanged(template, "price")) {
					template.extra.setPrice(template.price.amount);
					template.extra.setNoVatLimit(template.price.noVatLimit);
					template.extra.setVatPercentage(template.price.vatPercentage);
					updateLodgingAlternativeExtraMoney.add(template.extra);
				}
				
				if (isChanged(template, "limitation")) {
					template.extra.setLimitation(template.limitation);
				}
				
				if (isChanged(template, "bookkeepingAccount")) {
				    template.extra.setBookkeepingAccount(template.bookkeepingAccount);
				}
			} else {
				// A template without an extra is new: the entity is constructed under the parent
				// template's lodgingAlternative, every field is written, and the extra is queued
				// for the cost update.
				template.extra = EntityFactory.construct(LodgingAlternativeExtraImpl.class, template.alt.lodgingAlternative);	
		        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.extra);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName, template.name);
				template.extra.setPrice(template.price.amount);
				template.extra.setNoVatLimit(template.price.noVatLimit);
				template.extra.setVatPercentage(template.price.vatPercentage);
				template.extra.setLimitation(template.limitation);
				template.extra.setBookkeepingAccount(template.bookkeepingAccount);
				updateLodgingAlternativeExtraMoney.add(template.extra);
			}
		}
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<LodgingAlternativeExtraTemplate> manifestedTemplates) {
		// Works in two passes reported to the listener. The first gathers the posts of every
		// queued extra, one unit per extra. The second updates each post's lodging money once, one
		// unit per post. The set keeps each post once even if more than one extra returns it.
		if (updateLodgingAlternativeExtraMoney.size() > 0) {
			LodgingExtraSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm().getLodgingExtraSubForm();
			pl.begin(common.T.T("Förbereder uppdatering av kostnader"), "", updateLodgingAlternativeExtraMoney.size());
			Set<LodgingExtraSubPostWrapper> lespws = new HashSet<LodgingExtraSubPostWrapper>();
			for (LodgingAlternativeExtra alt : updateLodgingAlternativeExtraMoney) {
				lespws.addAll(form.getLodgingAlternativeExtraPosts(alt));
				pl.work(1);
			}
			pl.end(null);
			
			pl.begin(common.T.T("Uppdaterar priser"), "", lespws.size());
			for (LodgingExtraSubPostWrapper lespw : lespws) {
				lespw.getLodgingMoney().update();
				pl.work(1);
			}
			pl.end(null);
		}
	}
	
	@Override
	public void build(SuperModel supermodel) {
		// Alternatives whose lodgingAlternative is null are skipped, so only stored alternatives
		// contribute extras.
		List<LodgingAlternativesModel.LodgingAlternativeTemplate> laTemplates = supermodel.lodgingAlternativeModel().getCurrent();
		for (LodgingAlternativesModel.LodgingAlternativeTemplate alt : laTemplates) {
			if (alt.lodgingAlternative != null) {
				for (LodgingAlternativeExtra x : alt.lodgingAlternative.getExtras()) {
					add(new LodgingAlternativeExtraTemplate(x, alt, cup));
				}
			}
		}
	}
	
	@Override
    public void register(SuperModel supermodel) {
        // Declares a dependency on the lodging-alternatives model, whose current templates build
        // reads.
        supermodel.register(this, supermodel.lodgingAlternativeModel());
    }
}
