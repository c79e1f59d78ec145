/*
 * Derives stays, meaning intervals between consecutive boundary days, from the lodging
 * alternatives currently in the dialog. getStayTuples takes the start and end days of every
 * alternative that has both, removes duplicates, sorts them, and pairs each day with the next one.
 * It then keeps only the pairs whose start day falls inside some alternative. build turns those
 * pairs into StayTemplates, and manifest writes nothing back. register listens to the edition-day
 * model and to the lodging-alternative model, whose add, change and remove events call refresh.
 * getDayStayTemplates returns the current stays whose two ends both lie in a given set of days.
 */
package renterio.settings.dialog.models.regman;

import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.EditionDay;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class StaysModel extends ObjectTemplateModel<StaysModel.StayTemplate>
{
	private SuperModel supermodel;

	public static class StayTemplate extends ObjectTemplate
	{
		public EditionDaysModel.EditionDayTemplate from;
		public EditionDaysModel.EditionDayTemplate to;
		public SuperModel supermodel;

		public StayTemplate(EditionDaysModel.EditionDayTemplate from,
				EditionDaysModel.EditionDayTemplate to) 
		{
			this.from = from;
			this.to = to;						
		}

		public StayTemplate()
		{

		}

		@Override
		public String toString() 
		{		
			// Prints day/month for both ends, e.g. from 3 July to 5 July gives "3/7-5/7".
			return String.format("%d/%d-%d/%d", from.day, from.month, to.day, to.month);
		}

	}

	public StaysModel(SuperModel supermodel)
	{
		super(supermodel, StayTemplate.class, new StayTemplate[] {});
		this.supermodel = supermodel;				
	}

	@Override
	protected void manifest(StayTemplate object, StayTemplate original, ObjectProgressListener pl) {

	}

	@Override
	public void build(SuperModel supermodel)
	{
		List<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>> stays = getStayTuples(supermodel);
		for (Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate> s: stays) 
		{
			this.add(new StayTemplate(s.getFirst(), s.getSecond()));
		}
	}

	/**
	 * Called by the lodging-alternative handlers set up in register; it recomputes the stay tuples
	 * and calls getCurrent(true).
	 */
	private void refresh()
	{
		List<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>> stays = getStayTuples(supermodel);
		getCurrent(true);
		EditionDaysModel.EditionDayTemplate from=null,to=null;

		for (Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate> pair: stays) 
		{
			from = pair.getFirst();
			to = pair.getSecond();
		}			
	}

	private List<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>> getStayTuples(SuperModel supermodel) 
	{
		// Works on the current dialog templates of the lodging-alternative model, so unsaved edits
		// to alternatives are included.
		List<LodgingAlternativesModel.LodgingAlternativeTemplate> lodgingAlternatives = supermodel.lodgingAlternativeModel().getCurrent();

		// Collect the start and end days of all lodging alternatives
		Set<EditionDaysModel.EditionDayTemplate> startAndEndDays = new HashSet<EditionDaysModel.EditionDayTemplate>();
		for (LodgingAlternativesModel.LodgingAlternativeTemplate template: lodgingAlternatives)
		{
			// An alternative missing either day adds no boundaries; collecting into a set merges a
			// day that ends one alternative and starts another.
			if (template.startDay!=null && template.endDay!=null) 
			{
				startAndEndDays.add(template.startDay);
				startAndEndDays.add(template.endDay);
			}
		}

		// Sort the collected days
		List<EditionDaysModel.EditionDayTemplate> sortedDays = new ArrayList<EditionDaysModel.EditionDayTemplate>(startAndEndDays);

		// Ordering relies on EditionDayTemplate.compareTo, the same comparison the filter below
		// uses.
		Collections.sort(sortedDays, new Comparator<EditionDaysModel.EditionDayTemplate>() {
			public int compare(EditionDaysModel.EditionDayTemplate o1, EditionDaysModel.EditionDayTemplate o2) {
				return o1.compareTo(o2);
			}
		});

		// Create start and end day pairs between consecutive days
		EditionDaysModel.EditionDayTemplate from=null,to=null;
		List<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>> stays = new ArrayList<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>>();
		// With fewer than two boundary days no stay is made. For example, alternatives 1–3 and 3–5
		// give days {1,3,5} and the stays (1,3) and (3,5).
		for (EditionDaysModel.EditionDayTemplate day: sortedDays) 
		{
			if (from==null) from = day;
			else 
			{
				to = day;
				stays.add(Tuple.create(from,to));
				from=to;
			}			
		}

		// Filter out stays whose start day is not covered by any lodging alternative
		stays = Util.filterList(stays, new Util.Converter<Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>, Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>>() 
		{

			@Override
			public Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate> convert(Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate> s) 
			{
				for (LodgingAlternativesModel.LodgingAlternativeTemplate template: lodgingAlternatives) 
				{
					if (template.startDay!=null && template.endDay!=null) 
					{
						// The start day is inclusive and the end day exclusive. With alternatives
						// 1–2 and 4–5, the pair (2,4) is dropped because day 2 is not before the
						// first alternative's end and not on or after the second alternative's
						// start.
						if (template.startDay.compareTo(s.getFirst())<=0 && template.endDay.compareTo(s.getFirst())>0)
						return s;
					}
				}
				return null;
			}
		});
		return stays;
	}

	@Override
	public void register(SuperModel supermodel) 
	{
		// This registration passes no adapter; only the lodging-alternative registration below
		// calls refresh.
		supermodel.register(this, supermodel.editionDayModel());
		supermodel.register(this, supermodel.lodgingAlternativeModel(), new ModelChangeAdapter<LodgingAlternativesModel.LodgingAlternativeTemplate>() {

			@Override
			@SuperModel.ForceBuild
			public void added(LodgingAlternativesModel.LodgingAlternativeTemplate object) 
			{
				StaysModel.this.refresh();
			}

			@Override
			@SuperModel.ForceBuild
			public void changed(Collection<? extends LodgingAlternativesModel.LodgingAlternativeTemplate> objects)
			{
				StaysModel.this.refresh();
			}

			@Override
			@SuperModel.ForceBuild
			public void removed(LodgingAlternativesModel.LodgingAlternativeTemplate object) 
			{
				StaysModel.this.refresh();
			}
		}); 
	}


	/**
	 * Maps EditionDay entities to their dialog templates through the edition-day model, then
	 * filters the same way as getDayStayTemplates.
	 */
	public Collection<StayTemplate> getDayStayTemplatesFromDays(List<EditionDay> days) 
	{
		Set<EditionDaysModel.EditionDayTemplate> dayTemplates = supermodel.editionDayModel().getDayTemplates(days);
		return getDayStayTemplates(dayTemplates);
	}
	
	public Collection<StayTemplate> getDayStayTemplates(Collection<EditionDaysModel.EditionDayTemplate> dayTemplates) 
	{
		List<StayTemplate> templates = new ArrayList<StayTemplate>();

		for (StayTemplate stay: getCurrent()) 
		{
			// Both ends must be in the given days; with days {1,3} the stay (1,3) matches but
			// (3,5) does not.
			if (dayTemplates.contains(stay.from) && dayTemplates.contains(stay.to)) 
			{
				templates.add(stay);
			}
		}
		return templates;
	}

}
