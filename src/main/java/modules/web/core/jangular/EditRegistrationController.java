/*
 * Builds the data for the page that edits an existing club registration, looked up by the
 * registration id taken from the route. eval fills one ExternalRegClubFormForEditing with choice
 * lists (nations, colors, shirt types, transport modes, arrival and departure days), flags for
 * which parts of the form apply, and overage settings, all labelled in the request's language. The
 * edition comes from the request, or the cup's latest edition if the request has none. The
 * registration's own form decides the arrival, departure and overage parts. It also sets the
 * registration and auth URLs.
 */
package modules.web.core.jangular;

import com.google.gson.GsonBuilder;

import common.Util;
import common.name.Name;
import common.name.NameImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.ClubUtils;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

public class EditRegistrationController extends AbstractController<EditRegistrationController.EditRegistrationScope>
{
	@Context
	public WebRequest wr;
	@Context
	public CupmanagerRoute route;
	
	/**
	 * Pairs a shirt type with a display name, taken by translating the enum constant's toString()
	 * text into the given language.
	 */
	public static class ExternalShirtType {
		public modules.cup.impl.ClubUtils.ShirtTypes type;
		public String name;
		public ExternalShirtType(ClubUtils.ShirtTypes type, Language lang) {
			this.type = type;
			this.name = NameImpl.translate(type.toString()).get(lang);
		}
	}
	
	/**
	 * One selectable day. id is the epoch-millisecond value as a string, date is the same value as
	 * a number, and name is the day of month and short month name, formatted in the language's
	 * locale.
	 */
	public static class ExternalDay
	{
		public ExternalDay(Date date, Language language) {
			id = "" + date.getTime();
			name = new SimpleDateFormat("dd MMM", language.getLocale()).format(date);
			this.date = date.getTime();
		}
		public ExternalDay(EditionDay day, Language language) {
			this(day.getDate(), language);
		}
		public long date;
		public String id;
		public String name;
	}
	
	/**
	 * A transport mode whose id is the enum constant name; its label is the translation of that
	 * name with the arrival-task method prefix.
	 */
	public static class ExternalArrivalMethod
	{
		public ExternalArrivalMethod(ArrivalMethod method, Language lang)
		{
			id = method.name();
			name = Name.translate("Web.Edit.ArrivalTask.Method-" + method.name()).get(lang);
		}
		public String id;
		public String name;
	}
	
	public static class EditRegistrationScope extends Scope
	{
		public int registrationId;
		public String regUrl;
		public String authUrl;
		public ExternalRegClubFormForEditing form;
	}
	
	/**
	 * Overage settings sent to the page. Birth dates are filled only when the player sub-form's
	 * strategy is Request. For each registration category of the form's edition and sub-cup, the
	 * map then holds the category id and that category's overage birth-date limit as yyyyMMdd
	 * text. With any other strategy the map stays empty.
	 */
	public static class FormOverageInfo
	{
		public TeamPlayerSubFormImpl.OverageStrategy strategy;
		public Map<Integer, String> categoryBirthDates = new HashMap<>();
		public FormOverageInfo(RegClubForm form)
		{
			TeamPlayerSubFormImpl playerForm = form.getTeamSubForm().getPlayerSubForm();
			this.strategy = playerForm.getOverageStrategy().getEnum();
			if (strategy == TeamPlayerSubFormImpl.OverageStrategy.Request)
			{
				for (Category cat : TournamentImpl.get(form.getEdition(), form.getSubCup()).getRegistrationCategories())
				{
					Date date = cat.getLocal(form.getSubCup(), form.getEdition()).getOverageBirthDateLimit();
					String birthDate = new SimpleDateFormat("yyyyMMdd").format(date);
					categoryBirthDates.put(cat.getId(), birthDate);
				}
			}
		}
	}
	
	/**
	 * The constructor creates only four of the lists. colors and shirtTypes stay null until eval
	 * assigns them.
	 */
	public static class ExternalRegClubFormForEditing {
		public ExternalRegClubFormForEditing() {
			this.nations = new ArrayList<>();
			this.availableArrivalDays = new ArrayList<>();
			this.availableDepartureDays = new ArrayList<>();
			this.availableTransportationModes = new ArrayList<>();
		}
		
		public List<RegistrationController.ExternalNation> nations;
		public List<RegistrationController.ExternalColor> colors;
		public List<ExternalShirtType> shirtTypes;
		public List<ExternalDay> availableArrivalDays;
		public List<ExternalDay> availableDepartureDays;
		public List<ExternalArrivalMethod> availableTransportationModes;
		public boolean hasArrivalPart;
		public boolean hasDeparturePart;
		public FormOverageInfo overageInfo;
	}
	
	@Override
	public void eval(EditRegistrationScope scope)
	{
		Edition edition = wr.getEdition();
		if (edition == null)
			edition = wr.getCup().getLatestEdition();
		
		scope.form = new ExternalRegClubFormForEditing();
		scope.registrationId = route.registrationId();
		// The route id must belong to a club registration; a post of another kind makes this cast
		// throw ClassCastException.
		RegClubPostWrapper rcpw = (RegClubPostWrapper)PostWrapper.byId(scope.registrationId);
		
		
		// URL things
		UrlGenerator ug = new UrlGenerator(wr);
		// Set once on the shared generator before both path calls below, so both URLs are built
		// with it.
		ug.getIdsGenerator().rest(true);
		scope.regUrl = ug.path("/reg/" + scope.registrationId).getAbsoluteUrl();
		scope.authUrl = ug.path("/auth").getAbsoluteUrl();
		
		
		// Nations
		List<Nation> nations = NationImpl.getNationsWithDefault(new EntityAddressWrapper(wr.getCup()).getNation().getCode());
		// Nations come from a list built around the cup's own address nation code.
		for (Nation n : nations)
			scope.form.nations.add(new RegistrationController.ExternalNation(n, wr.getLanguage()));
		
		// Colors
		scope.form.colors = new ArrayList<>();
		// Colors fall back to English when the request has no language. The other labels here use
		// the request language as is.
		for (Color color : ColorImpl.getAll.getEntities(Color.class))
			scope.form.colors.add(new RegistrationController.ExternalColor(color, Util.coalesce(wr.getLanguage(), LanguageImpl.english())));
		
		// Shirt types
		scope.form.shirtTypes = new ArrayList<>();
		for (ClubUtils.ShirtTypes type : ClubUtils.ShirtTypes.values())
			scope.form.shirtTypes.add(new ExternalShirtType(type, wr.getLanguage()));
		
		
		// General
		scope.form.hasArrivalPart = rcpw.getForm().getFormTasks().contains(StandardForm.FormTasks.ArrivalTask);
		scope.form.hasDeparturePart = rcpw.getForm().shouldAskForDepartureInformation().isTrue();
		
		for (ArrivalMethod m : ArrivalMethod.values())
			scope.form.availableTransportationModes.add(new ExternalArrivalMethod(m, wr.getLanguage()));
		
		// The edition must have at least one play day, because get(0) throws on an empty list. The
		// same list gives both the first and the last day.
		List<EditionDay> days = edition.getPlayDays();
		EditionDay firstDay = days.get(0);
		Calendar firstDayCal = firstDay.getBeginningOfDay();
		scope.form.availableArrivalDays.add(new ExternalDay(firstDayCal.getTime(), wr.getLanguage()));
		// ExternalDay reads the time and formats it at construction, so moving the same calendar
		// back a day afterwards leaves the first entry unchanged. Arrival choices are the first
		// play day, then the day before it.
		firstDayCal.add(Calendar.DAY_OF_YEAR, -1);
		scope.form.availableArrivalDays.add(new ExternalDay(firstDayCal.getTime(), wr.getLanguage()));
		
		EditionDay lastDay = days.get(days.size() - 1);
		
		Calendar lastDayCal = lastDay.getBeginningOfDay();
		scope.form.availableDepartureDays.add(new ExternalDay(lastDayCal.getTime(), wr.getLanguage()));
		// Departure choices are the last play day, then the day after it. This mirrors the arrival
		// list.
		lastDayCal.add(Calendar.DAY_OF_YEAR, 1);
		scope.form.availableDepartureDays.add(new ExternalDay(lastDayCal.getTime(), wr.getLanguage()));
		
		
		// Overage
		scope.form.overageInfo = new FormOverageInfo(rcpw.getForm());
		
		System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(scope));
		
		wr.getSessionGuard();
	}
}
