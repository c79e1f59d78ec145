/*
 * Loads the edition's transport alternatives into editable templates and writes the edits back to
 * the entities. build creates one template per existing alternative. The dialog edits the template
 * fields. manifest then applies each template by removing the entity, creating it, or writing only
 * the fields that changed. Alternatives that are new or had a price changed are collected in a set
 * during manifest. doHandleManifestationChange reads that set to recompute transport money on the
 * linked team arrival posts, so it only sees alternatives queued by earlier manifest calls.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.Util;
import common.context.Context;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.TravelCenter;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TransportAlternativesModel extends ObjectTemplateModel<TransportAlternativesModel.TransportAlternativeTemplate>
{
	
	
	/**
	 * Template för ett TransportAlternative
	 */
	public static class TransportAlternativeTemplate extends ObjectTemplate
	{
		/**
		 * Entity this template mirrors; it is null for a template made in the dialog and not yet
		 * manifested, and manifest creates the entity in that case.
		 */
		public TransportAlternative transportAlternative;
				
		/**
		 * The default-language entry is required because manifest builds the new entity's alpha
		 * name from exactly that entry.
		 */
		@Validate(
				message = "Transportalternativ måste ha ett namn på cupens standardspråk",
				predicate = HasDefaultLanguagePredicate.class
		)
		public Map<Language, String> name = new HashMap<Language, String>();
		
		public List<TravelCenter> travelCenters = new ArrayList<TravelCenter>();
		/**
		 * Days are held as edition day templates so list diffs work on templates; manifest unwraps
		 * each one to its editionDay before touching the entity.
		 */
		public List<EditionDaysModel.EditionDayTemplate> arrivalEditionDays = new ArrayList<EditionDaysModel.EditionDayTemplate>();
		public List<EditionDaysModel.EditionDayTemplate> departureEditionDays = new ArrayList<EditionDaysModel.EditionDayTemplate>();
		
		/**
		 * Zero prices are the defaults for templates built with the no-argument constructor.
		 */
		public Price returnJourneyPrice = new Price(0.0, 0.0, 0);
		public Price departureJourneyPrice = new Price(0.0, 0.0, 0);
		public Price arrivalJourneyPrice = new Price(0.0, 0.0, 0);
		
		/**
		 * These flags are written on their own in manifest, and changing them does not queue a
		 * price recalculation.
		 */
		public boolean hasSingleJourneyPrice;
		public boolean hasReturnJourneyPrice;
		
		/**
		 * The rank is the only input to getWeight, so it alone decides the order of the templates.
		 */
		@OrderableRank
		public int rank;
		
		/**
		 * Copies entity state into the template; the three lists are wrapped in new ArrayLists so
		 * dialog edits to them do not alter the collections the entity or day model returned.
		 */
		public TransportAlternativeTemplate(TransportAlternative alt, SuperModel supermodel)
		{ 
			transportAlternative = alt;

			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(alt);
			name = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TransportAlternativeName);
	
			returnJourneyPrice = alt.getReturnJourneyPrice();
			departureJourneyPrice = alt.getDepartureJourneyPrice();
			arrivalJourneyPrice = alt.getArrivalJourneyPrice();
			hasSingleJourneyPrice = alt.hasSingleJourneyPrice();
			hasReturnJourneyPrice = alt.hasReturnJourneyPrice();
			
			// Entity days are mapped to the edition day model's templates, so edits made in that
			// model are the ones seen here.
			arrivalEditionDays = new ArrayList<EditionDaysModel.EditionDayTemplate>(supermodel.editionDayModel().getDayTemplates(alt.getArrivalEditionDays()));
			departureEditionDays = new ArrayList<EditionDaysModel.EditionDayTemplate>(supermodel.editionDayModel().getDayTemplates(alt.getDepartureEditionDays()));
			travelCenters = new ArrayList<TravelCenter>(alt.getTravelCenters());
			rank = alt.getRank();
		}

		/**
		 * Leaves every field at its default: no entity, an empty name map, zero prices, both flags
		 * false and rank 0.
		 */
		@SuppressWarnings("unused")
		public TransportAlternativeTemplate() {}

		@Override
		public String toString()
		{
			// Shows the name in the cup's default language, or an empty string when there is no
			// entry for that language.
			return Util.coalesce(name.get(
					Context.getContext().getCup().getDefaultLanguage()), "");
		}
		
		@Override
		public Weight getWeight()
		{
			return new Weight(rank);
		}
	}
	

	/**
	 * Alternatives whose team arrival money must be recomputed; filled by manifest and read by
	 * doHandleManifestationChange.
	 */
	private Set<TransportAlternative> updateTransportAlternativeMoney = new HashSet<TransportAlternative>();
	
	private Cup cup;
	
	private Edition edition;

	private SuperModel supermodel;
	
	/**
	 * Skapar en ny modell
	 */
	public TransportAlternativesModel(SuperModel superModel) {
		// Starts with no templates; build adds them from the edition's entities.
		super(superModel, TransportAlternativeTemplate.class, new TransportAlternativeTemplate[]{});		

		this.supermodel = superModel;
		cup = superModel.getCup();
		edition = superModel.getEdition();
	}
	
	@Override
	protected void manifest(TransportAlternativeTemplate edt, TransportAlternativeTemplate o, ObjectProgressListener pl)
	{
		// A removed template only deletes its entity; none of its other fields are applied.
		if (edt.removed)
		{
			edt.transportAlternative.remove();
		}
		else
		{
			// A template without an entity gets one created from its default-language name. It is
			// queued for a price update so posts pick up its prices.
			if (edt.transportAlternative == null)
			{
				Language lang = cup.getDefaultLanguage();
				edt.transportAlternative = EntityFactory.construct(TransportAlternativeImpl.class,
						Util.toAlphaName(edt.name.get(lang)),
						edition);
				updateTransportAlternativeMoney.add(edt.transportAlternative);
			}
			
			// Names are written through the description wrapper, and only when isChanged reports
			// the field as edited.
			if (isChanged(edt, "name"))
			{
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(edt.transportAlternative);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TransportAlternativeName, edt.name);
			}
			
			// Deletions are applied before additions. For example, if the diff reports A deleted
			// and C added, A is removed from the entity and then C is added.
			Util.ListDiff<TravelCenter> tcDiff = listChanged(edt, "travelCenters");
			for (TravelCenter tc : tcDiff.deleted) edt.transportAlternative.removeTravelCenter(tc);
			for (TravelCenter tc : tcDiff.added) edt.transportAlternative.addTravelCenter(tc);
						
			Util.ListDiff<EditionDaysModel.EditionDayTemplate> edDiff = listChanged(edt, "arrivalEditionDays");
			for (EditionDaysModel.EditionDayTemplate tc : edDiff.deleted) edt.transportAlternative.removeArrivalEditionDay(tc.editionDay);
			for (EditionDaysModel.EditionDayTemplate tc : edDiff.added) edt.transportAlternative.addArrivalEditionDay(tc.editionDay);
			
			edDiff = listChanged(edt, "departureEditionDays");
			for (EditionDaysModel.EditionDayTemplate tc : edDiff.deleted) edt.transportAlternative.removeDepartureEditionDay(tc.editionDay);
			for (EditionDaysModel.EditionDayTemplate tc : edDiff.added) edt.transportAlternative.addDepartureEditionDay(tc.editionDay);
			
			// Each of the three price changes queues the entity for money recalculation; the flags
			// and rank below do not.
			if (isChanged(edt, "returnJourneyPrice"))
			{
				edt.transportAlternative.setReturnJourneyPrice(edt.returnJourneyPrice);
				updateTransportAlternativeMoney.add(edt.transportAlternative);
			}
			if (isChanged(edt, "arrivalJourneyPrice"))
			{
				edt.transportAlternative.setArrivalJourneyPrice(edt.arrivalJourneyPrice);
				updateTransportAlternativeMoney.add(edt.transportAlternative);
			}
			if (isChanged(edt, "departureJourneyPrice"))
			{
				edt.transportAlternative.setDepartureJourneyPrice(edt.departureJourneyPrice);
				updateTransportAlternativeMoney.add(edt.transportAlternative);
			}
			if (isChanged(edt, "hasReturnJourneyPrice"))
			{
				edt.transportAlternative.setHasReturnJourneyPrice(edt.hasReturnJourneyPrice);
			}
			if (isChanged(edt, "hasSingleJourneyPrice"))
			{
				edt.transportAlternative.setHasSingleJourneyPrice(edt.hasSingleJourneyPrice);
			}
			
			if (isChanged(edt, "rank"))
			{
				edt.transportAlternative.setRank(edt.rank);
			}
		}
		
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<TransportAlternativeTemplate> manifestedTemplates) 
	{
		
		// Uppdaterar priser
		if (updateTransportAlternativeMoney.size() > 0)
		{
			// Posts are gathered into a set, so a post linked to several queued alternatives is
			// updated only once. Progress runs in two phases, one counting alternatives and one
			// counting posts.
			TeamArrivalSubFormImpl form = supermodel.getForm().getTeamSubForm().getTeamArrivalSubForm();
			
			pl.begin(common.T.T("Förbereder uppdatering av kostnader"), "", updateTransportAlternativeMoney.size()); 
			Set<TeamArrivalSubPostWrapper> lspws = new HashSet<TeamArrivalSubPostWrapper>();
			for (TransportAlternative alt : updateTransportAlternativeMoney)
			{
				lspws.addAll(form.getTransportAlternativePosts(alt));
				pl.work(1);
			}
			pl.end(null);
			
			pl.begin(common.T.T("Uppdaterar priser"), "", lspws.size()); 
			for (TeamArrivalSubPostWrapper lspw : lspws)
			{
				// Recomputes the transport money of each affected post.
				lspw.getTransportMoney().update();
				pl.work(1);
			}
			pl.end(null);
		}
		
	}

	@Override
	public void build(SuperModel supermodel) {
		
		// Creates one template per transport alternative of the current edition.
		for (TransportAlternative transportAlternative : TransportAlternativeImpl.get(supermodel.getEdition())) 
			add(new TransportAlternativeTemplate(transportAlternative, supermodel));					
			
	}
	
	@Override
	public void register(SuperModel supermodel) {
		// Declares this model's dependence on the cup and edition day models, with no change
		// handler attached.
		supermodel.register(this, supermodel.cupModel());
		supermodel.register(this, supermodel.editionDayModel());
	}
	
}
