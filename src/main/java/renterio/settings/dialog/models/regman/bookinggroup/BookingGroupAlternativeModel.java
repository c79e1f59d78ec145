/*
 * Manages lodging alternatives that belong to booking groups. Each template is one cell of a
 * matrix, with a dorms template as the column and an interval template as the row within a group,
 * and it maps to a LodgingAlternative entity. build loads the entities that have a lodging.
 * register listens to the dorms and interval models and creates a template for every new
 * dorms/interval pair in the same group. manifest writes values from the template and from its
 * group, dorms and interval to the entity, and queues price and persons changes.
 * doHandleManifestationChange then recomputes money and refreshes bookings on the affected lodging
 * posts.
 */
package renterio.settings.dialog.models.regman.bookinggroup;

import common.ProgressListener;
import common.Runnable1;
import common.Util;
import common.sort.Weight;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.wrap.team.LodgingSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.CompareToOriginal;
import renterio.settings.dialog.holders.MatrixSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Modell för booking group alternative
 */
public class BookingGroupAlternativeModel extends ObjectTemplateModel<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate>
{
	public static class BookingGroupAlternativeTemplate extends LodgingAlternativesModel.ParentLodgingAlternativeTemplate
	{
		/**
		 * The group, dorms and interval are templates owned by their own models. manifest asks
		 * those models, not this one, whether their fields changed.
		 */
		@CompareToOriginal(BookingGroupModel.class)
		@ParentTemplate
		public BookingGroupModel.BookingGroupTemplate group;
		
		@CompareToOriginal(BookingGroupDormsModel.class)
		@MatrixSettingsHolder.SettingsHolderColumnKey
		public BookingGroupDormsModel.BookingGroupDormsTemplate dorms;
		
		@CompareToOriginal(BookingGroupIntervalModel.class)
		@MatrixSettingsHolder.SettingsHolderRowKey
		public BookingGroupIntervalModel.BookingGroupIntervalTemplate interval;
		
		/**
		 * Cell-level values that live on this template itself rather than on the shared group,
		 * dorms or interval.
		 */
		public Price price = new Price(0.0, 0.0, 0);
		/**
		 * New cells start marked full until edited.
		 */
		public boolean isFull = true;
		public int maxResidents;
		public int downPayment;
				
		/**
		 * Finds the owning templates: the group from the entity's lodging, the dorms by group plus
		 * the entity's name descriptions, and the interval by group plus the start and end day
		 * templates.
		 */
		public BookingGroupAlternativeTemplate(LodgingAlternative lodgingAlternative, SuperModel supermodel)
		{
			EditionDaysModel days = supermodel.model(EditionDaysModel.class);
			
			group = supermodel.model(BookingGroupModel.class).getTemplate(lodgingAlternative.getForLodging());
			dorms = supermodel.model(BookingGroupDormsModel.class).getTemplate(group, new EntityDescriptionWrapper(lodgingAlternative).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeName));
			interval = supermodel.model(BookingGroupIntervalModel.class).getTemplate(
					group, 
					days.getEditionDayTemplate(lodgingAlternative.getStartDay()),
					days.getEditionDayTemplate(lodgingAlternative.getEndDay()));
			
			this.lodgingAlternative = lodgingAlternative;
			
			price = lodgingAlternative.getPriceObject();
			isFull = lodgingAlternative.isFull();
			maxResidents = lodgingAlternative.getMaxResidents();
			// The cast to int drops any fractional part of the stored down payment.
			downPayment = (int)lodgingAlternative.getDownPayment();
		}
		
		public BookingGroupAlternativeTemplate() {}

		@Override
		public boolean equalByValue(ObjectTemplate obj)
		{
			return super.equalByValue(obj);
		}
		
		@Override
		public String toString()
		{
			// The label is the lodging's "name" entry followed by the dorms and the interval, or
			// just the dorms and interval when the group has no lodging.
			if (group.forLodging != null)
				return group.forLodging.getName().get("name") + " " + dorms.toString() + " - " + interval.toString();
			else
				return dorms.toString() + " - " + interval.toString();
		}

		@Override
		public Weight getWeight()
		{
			// The weight combines the dorms weight and the interval weight, so cells sort by
			// column and then by row.
			return new Weight(
					dorms.getWeight(),
					interval.getWeight());
		}
	}

	/**
	 * Entities whose lodging money must be recomputed after manifest.
	 */
	private Set<LodgingAlternative> updateLodgingAlternativeMoney = new HashSet<LodgingAlternative>();
	/**
	 * Entities whose persons count changed, so their bookings need refreshing after manifest.
	 */
	private Set<LodgingAlternative> personsChanged = new HashSet<LodgingAlternative>();
	private SuperModel supermodel;
	
	/**
	 * Skapar en ny modell
	 */
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public BookingGroupAlternativeModel(SuperModel supermodel) {
		super(supermodel, BookingGroupAlternativeTemplate.class, new BookingGroupAlternativeTemplate[]{});
		this.supermodel = supermodel;
	}

	@Override
	public void build(SuperModel supermodel)
	{
		// Lodging alternatives with no lodging are skipped and get no template here.
		for (LodgingAlternative lodgingAlternative : LodgingAlternativeImpl.get(supermodel.getEdition())) 
			if (lodgingAlternative.getForLodging() != null) add(new BookingGroupAlternativeTemplate(lodgingAlternative, supermodel));
	}
	
	@Override
	public void register(final SuperModel supermodel) {
		// Adding dorms fills a new matrix column with one cell per current interval of the same
		// group. For example, a group with 3 intervals gets 3 new templates. Removal is not
		// handled here.
		supermodel.register(this, supermodel.model(BookingGroupDormsModel.class), new ModelChangeAdapter<BookingGroupDormsModel.BookingGroupDormsTemplate>()
		{
			@Override public void added(final BookingGroupDormsModel.BookingGroupDormsTemplate dorms)
			{
				BookingGroupIntervalModel imodel = supermodel.model(BookingGroupIntervalModel.class);
				for (final BookingGroupIntervalModel.BookingGroupIntervalTemplate interval : imodel.getCurrent(true))
					if (interval.group.equals(dorms.group)) 
						create(new Runnable1<BookingGroupAlternativeTemplate>() {
							@Override public void run(BookingGroupAlternativeTemplate template)
							{
								template.group = dorms.group;
								template.dorms = dorms;
								template.interval = interval;
							}
					    });
				handleModelChange();
			}
			@Override public void removed(BookingGroupDormsModel.BookingGroupDormsTemplate object) { }
		});
		// Adding an interval fills a new row with one cell per current dorms of the same group.
		supermodel.register(this, supermodel.model(BookingGroupIntervalModel.class), new ModelChangeAdapter<BookingGroupIntervalModel.BookingGroupIntervalTemplate>()
		{
			@Override public void added(final BookingGroupIntervalModel.BookingGroupIntervalTemplate interval)
			{
				BookingGroupDormsModel dmodel = supermodel.model(BookingGroupDormsModel.class);
				for (final BookingGroupDormsModel.BookingGroupDormsTemplate dorms : dmodel.getCurrent(true))
					if (interval.group.equals(dorms.group)) 
						create(new Runnable1<BookingGroupAlternativeTemplate>() {
							@Override public void run(final BookingGroupAlternativeTemplate template)
							{
								template.group = dorms.group;
								template.dorms = dorms;
								template.interval = interval;
							}
					    });
				handleModelChange();
			}
			@Override public void removed(BookingGroupIntervalModel.BookingGroupIntervalTemplate object) { }
		});
	}

	@Override
	protected void manifest(BookingGroupAlternativeTemplate edt, BookingGroupAlternativeTemplate o, ObjectProgressListener pl)
	{		
		// isNew forces every value taken from the dorms, interval and group to be written, because
		// a fresh entity has none of them whatever changed in the dialog.
		boolean isNew = false;

		// The alternative's lodging posts are removed and marked approved before the entity itself
		// is removed.
		if (edt.removed)
		{
			List<LodgingSubPostWrapper> posts = supermodel.getForm().getTeamSubForm().getLodgingSubForm().getLodgingAlternativePosts(edt.lodgingAlternative);
			for (LodgingSubPostWrapper lspw : posts)
			{
				lspw.remove();
				lspw.setStatus(Revision.Status.APPROVED);
			}
			edt.lodgingAlternative.remove();
		}
		else
		{
			// The new entity takes its alpha name from the dorms' default-language name and its
			// lodging type from the group's lodging. It is queued for money recalculation.
			if (edt.lodgingAlternative == null)
			{
				Language lang = supermodel.getCup().getDefaultLanguage();
				edt.lodgingAlternative = EntityFactory.construct(LodgingAlternativeImpl.class,
						Util.toAlphaName(edt.dorms.name.get(lang)),
						edt.group.forLodging.getLodgingType(),
						supermodel.getEdition());
				
				updateLodgingAlternativeMoney.add(edt.lodgingAlternative);
				isNew = true;
			}
			
			// The price is stored as three separate entity values. Price and downPayment changes
			// queue money recalculation.
			if (isChanged(edt, "price"))
			{
					edt.lodgingAlternative.setPrice(edt.price.amount);
					edt.lodgingAlternative.setNoVatLimit(edt.price.noVatLimit);
					edt.lodgingAlternative.setVatPercentage(edt.price.vatPercentage);
					updateLodgingAlternativeMoney.add(edt.lodgingAlternative);
			}
			if (isChanged(edt, "downPayment"))
			{
				edt.lodgingAlternative.setDownPayment(edt.downPayment);
				updateLodgingAlternativeMoney.add(edt.lodgingAlternative);
			}
			
			// isFull and maxResidents are written without queuing any follow-up work.
			if (isChanged(edt, "isFull"))
				edt.lodgingAlternative.setFull(edt.isFull);
			
			if (isChanged(edt, "maxResidents"))
				edt.lodgingAlternative.setMaxResidents(edt.maxResidents);
			
			// Dorms fields are checked against the dorms model, so editing one shared dorms
			// template updates every alternative in that column. A persons change also queues a
			// booking refresh.
			BookingGroupDormsModel dormsModel = supermodel.model(BookingGroupDormsModel.class);
			if (dormsModel.isChanged(edt.dorms, "name") || isNew)
			{
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(edt.lodgingAlternative);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeName, edt.dorms.name);
			}
			if (dormsModel.isChanged(edt.dorms, "persons") || isNew)
			{
				edt.lodgingAlternative.setPersons(edt.dorms.persons);
				personsChanged.add(edt.lodgingAlternative);
			}
			if (dormsModel.isChanged(edt.dorms, "minBookings") || isNew)
				edt.lodgingAlternative.setMinBookings(edt.dorms.minBookings);
			if (dormsModel.isChanged(edt.dorms, "roomSize") || isNew)
				edt.lodgingAlternative.setRoomSize(edt.dorms.roomSize);
			
			// Interval days are unwrapped to their editionDay before being stored on the entity.
			BookingGroupIntervalModel intervalModel = supermodel.model(BookingGroupIntervalModel.class);
			if (intervalModel.isChanged(edt.interval, "startDay") || isNew)
				edt.lodgingAlternative.setStartDay(edt.interval.startDay.editionDay);
			if (intervalModel.isChanged(edt.interval, "endDay") || isNew)
				edt.lodgingAlternative.setEndDay(edt.interval.endDay.editionDay);
			
			BookingGroupModel groupModel = supermodel.model(BookingGroupModel.class);
			// A new entity receives all of the group's categories; an existing one receives only
			// the diff, with deletions applied first.
			if (isNew)
			{
				for (CategoriesModel.CategoryModelTemplate cmt : edt.group.categories)
					edt.lodgingAlternative.addCategory(cmt.category);
			}
			else
			{
				Util.ListDiff<CategoriesModel.CategoryModelTemplate> catdiff = groupModel.listChanged(edt.group, "categories");
				for (CategoriesModel.CategoryModelTemplate t : catdiff.deleted) edt.lodgingAlternative.removeCategory(t.category);
				for (CategoriesModel.CategoryModelTemplate t : catdiff.added) edt.lodgingAlternative.addCategory(t.category);
			}
			
			if (groupModel.isChanged(edt.group, "rank") || isNew)
				edt.lodgingAlternative.setRank(edt.group.rank);
			if (groupModel.isChanged(edt.group, "bookkeepingAccount") || isNew)
				edt.lodgingAlternative.setBookkeepingAccount(edt.group.bookkeepingAccount);
			// Changing the lodging also resets the lodging type, so the two stay consistent.
			if (groupModel.isChanged(edt.group, "forLodging") || isNew)
			{
				edt.lodgingAlternative.setForLodging(edt.group.forLodging);
				edt.lodgingAlternative.setLodgingType(edt.group.forLodging.getLodgingType());
			}
			if (groupModel.isChanged(edt.group, "isPlayerAlternative") || isNew)
				edt.lodgingAlternative.setIsPlayerAlternative(edt.group.isPlayerAlternative);
			if (groupModel.isChanged(edt.group, "isLeaderAlternative") || isNew)
				edt.lodgingAlternative.setIsLeaderAlternative(edt.group.isLeaderAlternative);
			if (groupModel.isChanged(edt.group, "shouldCollectLodgingPersons") || isNew)
				edt.lodgingAlternative.setCollectLodgingPersons(edt.group.shouldCollectLodgingPersons);

		}
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<BookingGroupAlternativeTemplate> manifestedTemplates) 
	{
		// Uppdaterar priser
		if (updateLodgingAlternativeMoney.size() > 0)
		{
			// Money phase: posts are collected into a set to avoid repeats, then each post's
			// lodging money is updated.
			LodgingSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm();
			
			pl.begin(common.T.T("Förbereder uppdatering av kostnader"), "", updateLodgingAlternativeMoney.size()); 
			Set<LodgingSubPostWrapper> lspws = new HashSet<LodgingSubPostWrapper>();
			for (LodgingAlternative alt : updateLodgingAlternativeMoney)
			{
				lspws.addAll(form.getLodgingAlternativePosts(alt));
				pl.work(1);
			}
			pl.end(null);
			
			pl.begin(common.T.T("Uppdaterar priser"), "", lspws.size()); 
			for (LodgingSubPostWrapper lspw : lspws)
			{
				lspw.getLodgingMoney().update();
				pl.work(1);
			}
			pl.end(null);
		}

		// Uppdaterar bokningar
		if (personsChanged.size() > 0)
		{
			LodgingSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm();
			
			pl.begin(common.T.T("Förbereder uppdatering av bokningar"), "", personsChanged.size()); 
			Set<LodgingSubPostWrapper> lspws = new HashSet<LodgingSubPostWrapper>();
			for (LodgingAlternative alt : personsChanged)
			{
				lspws.addAll(form.getLodgingAlternativePosts(alt));
				pl.work(1);
			}
			pl.end(null);
			
			pl.begin(common.T.T("Uppdaterar bokningar"), "", lspws.size()); 
			for (LodgingSubPostWrapper lspw : lspws)
			{
				lspw.updateManifestation();
				pl.work(1);
			}
			pl.end(null);
		}
	}

	/**
	 * Returnerar de mallar vars logialternativ finns i listan, samt null om listan innehåller null
	 */
	public Set<BookingGroupAlternativeTemplate> getBookingGroupTemplates(List<LodgingAlternative> lodgingAlternatives)
	{
		// Matching uses List.contains, so entities are compared with equals. For example, the list
		// [alt1, null] yields alt1's template plus a null element.
		Set<BookingGroupAlternativeTemplate> templates = new HashSet<BookingGroupAlternativeTemplate>(); 
		for (BookingGroupAlternativeTemplate template : getCurrent(true))
			if (lodgingAlternatives.contains(template.lodgingAlternative))
				templates.add(template);
		if (lodgingAlternatives.contains(null)) templates.add(null);
		
		return templates;
	}
}
