/*
 * Builds the data behind a public club registration form: the `eval` method settles which edition
 * and subcup to use and fills a `RegistrationScope` with labels, flags, categories, team types,
 * discounts, questions and shop products. Before filling anything it may redirect instead. That
 * happens when no single subcup can be chosen, when the edition is not the cup's latest, or when
 * the URL's "regp" part does not match the cup's jregp module. The nested static classes are flat,
 * public-field views of domain entities. Each one copies or translates values into a given
 * language in its constructor. Most of them hold no link back to the entity.
 */
package modules.web.core.jangular;

import common.CountMap;
import common.Referral;
import common.T;
import common.Util;
import common.name.NameImpl;
import common.name.composite.CompositeName;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.CommonAssociationRegister;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.StandardForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.FirstTeamsDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.ManifestBigClubTeamDiscountFactory;
import modules.regman.impl.economy.NationClubDiscountFactory;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.economy.TimeLodgingDiscountFactory;
import modules.regman.impl.economy.TimeTeamDiscountFactory;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.list.FormEntityList;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.web.core.WebIds;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegResource;
import modules.web.core.rest.model.reg.ExternalRegClubPost;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.EconomyTool;
import modules.web.tools.WebTool;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

import org.apache.commons.lang.StringUtils;

public class RegistrationController extends AbstractController<RegistrationController.RegistrationScope> {


	/**
	 * Flat view of a nation for the form's nation list. When built from a null nation it returns
	 * at once, leaving `id` at 0 and the strings null.
	 */
	public static class ExternalNation {
		public int id;
		public String name;
		public String code;
		public String flagUrl;

		public ExternalNation(Nation nation,Language language) {
			if (nation == null) { return; }
			this.id = nation.getId();
			this.name = nation.getNameString(language);
			this.code = nation.getCode();
			// The flag image name is the lower-cased nation code, so a nation with a null code
			// would fail here.
			this.flagUrl = "https://static.cdn.example/images/flags_iso/16/"+this.code.toLowerCase()+".png";
		}
	}

	/**
	 * Flat view of a shirt color with its hex value and the hex of its anti color.
	 */
	public static class ExternalColor {
		public int id;
		public String name;
		public String color;
		public String antiColor;
		public ExternalColor(Color color,Language language) {
			this.id = color.getId();
			// The display name is taken from the "name" entry of the color's name map and
			// translated into the given language.
			this.name = NameImpl.translate(color.getName().get("name")).get(language);
			this.color = color.getAsHex();
			this.antiColor = color.getAntiAsHex();
		}
	}

	/**
	 * Flat view of one bookable product variant with its limit, booked count and price.
	 */
	public static class RegExternalShopProductVariant {
		public int id;
		public String name;
		public String description;
		public int max;
		public int booked;
		public boolean full;
		public double price;
		public int minPerTeam;
		public RegExternalShopProductVariant(ShopProductVariant variant, Language lang) {
			this.id = variant.getId();
			this.name = EntityDescriptionWrapper.describe(variant, EntityDescriptionWrapper.EntityDescriptionContext.VariantName).get(lang);
			// A blank translated name falls back to the variant's plain name, so the view still
			// has a label when no description exists for the language.
			if (StringUtils.isBlank(this.name))
				this.name = variant.getNameString();
			this.description = EntityDescriptionWrapper.describe(variant, EntityDescriptionWrapper.EntityDescriptionContext.VariantInfo).get(lang);
			this.max = variant.getCountLimit();
			this.booked = variant.getBookedCount();
			// A limit of 0 or less means unlimited: for example max 0 and booked 40 gives full
			// false, while max 40 and booked 40 gives full true.
			this.full = max > 0 && booked >= max;
			this.price = variant.getPrice();
			this.minPerTeam = variant.getMinPerTeam();
		}
	}

	/**
	 * Flat view of a shop product together with views of all its variants, in the order
	 * `getVariants` returns them.
	 */
	public static class RegExternalShopProduct {
		public int id;
		public String name;
		public String description;
		public List<RegExternalShopProductVariant> variants = new ArrayList<>();
		public RegExternalShopProduct(ShopProduct p, Language lang) {
			this.id = p.getId();
			this.name = EntityDescriptionWrapper.describe(p, EntityDescriptionWrapper.EntityDescriptionContext.ProductName).get(lang);
			if (StringUtils.isBlank(this.name))
				this.name = p.getNameString();
			this.description = EntityDescriptionWrapper.describe(p, EntityDescriptionWrapper.EntityDescriptionContext.ProductInfo).get(lang);
			for (ShopProductVariant v : p.getVariants()) {
				this.variants.add(new RegExternalShopProductVariant(v,lang));
			}
		}
	}

	/**
	 * Flat view of one lodging alternative: its date range, capacity and booking counts, and a
	 * price that may be lowered by a time-based lodging discount still in force.
	 */
	public static class RegExternalTeamTypeAlternative {
		public int id;
		public long from;
		public long to;
		public String fromString;
		public String toString;
		public int max;
		public int booked;
		public int minPerTeam;
		public int maxPerTeam;
		public int maxTeams;
		public int bookedTeams;
		public int personsPerBooking;
		public String priceString;
		public double price;
		public String discountInfo;
		public boolean stopped;
		public RegExternalTeamTypeAlternative(LodgingAlternative alt, RegClubForm<?> form, Language lang) {
			this.id = alt.getId();
			this.from = alt.getStartDay().getDate().getTime();
			this.to = alt.getEndDay().getDate().getTime();
			// The day and month are formatted with a new `SimpleDateFormat` each time, in the JVM
			// default locale rather than the form language.
			this.fromString = new SimpleDateFormat("dd MMMM").format(alt.getStartDay().getDate());
			this.toString = new SimpleDateFormat("dd MMMM").format(alt.getEndDay().getDate());
			this.max = alt.getMaxResidents();
			this.booked = alt.getBookings();
			this.minPerTeam = alt.getMinBookings();
			this.maxPerTeam = alt.getMaxBookingsPerTeam();
			this.maxTeams = alt.getMaxTeams();
			this.bookedTeams = alt.getDistinctTeamsBooked();
			this.personsPerBooking = alt.getPersons();
			// Stopped when the alternative is full, or when the edition has the lodging-stop tag
			// on the first subcup of its list.
			this.stopped = alt.isFull() || alt.getEdition().hasStatusTag(alt.getEdition().getSubCups().get(0), Edition.EditionStatusTags.Lodging_Stop);
			Currency curr = form.getEdition().getCup().getDefaultCurrency().getJavaCurrency();
			double price = alt.getPrice();
			// With a price of 0 or less, `price` stays 0 and `priceString` and `discountInfo` stay
			// null.
			if (price>0) {
				// Every time-lodging discount that covers this alternative and is still in force
				// lowers the running price in turn. Each later match also overwrites
				// `discountInfo`.
				for (FormDiscountFactory f : FormDiscountFactory.getAllFormDiscounts(form)) {
					if (f instanceof TimeLodgingDiscountFactory) {
						TimeLodgingDiscountFactory tldf = (TimeLodgingDiscountFactory) f;
						if (tldf.hasEntity(alt)) {
							// The lodging discount amount is always subtracted as a fixed sum:
							// price 500 and amount 100 give 400.
							double discountedAmount = price - tldf.amount();
							Date origdate = tldf.getDate();
							Date date = tldf.getDate();
							// Moves the discount date to midnight at the start of the following
							// day in the default time zone. For example 14 March 15:30 becomes 15
							// March 00:00, so the discount holds for the whole of its last day.
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.set(Calendar.HOUR_OF_DAY,0);
							cal.set(Calendar.MINUTE,0);
							cal.set(Calendar.SECOND,0);
							cal.set(Calendar.MILLISECOND,0);
							cal.add(Calendar.DAY_OF_MONTH,1);
							date = cal.getTime();
							if (new Date().before(date)) {
								CompositeName n = new CompositeName();
								n.add("price", T.moneyNice(price, curr));
								n.add("date", origdate);
								// The message shows the undiscounted price and the original date,
								// which tells the visitor what the price becomes after the
								// discount ends.
								this.discountInfo = n.format("<'price'> after the <'date' format='date(dd MMM)'>",true).get(lang);
								price = discountedAmount;
							}
						}
					}
				}
				this.price = price;
				// The price is formatted in the cup's default currency with a per-person suffix.
				this.priceString = T.moneyNice(price, curr)+" per person";
			}
		}
	}

	/**
	 * Flat view of a team type: its texts, allowed category ids, team counts and the views of its
	 * lodging alternatives.
	 */
	public static class RegExternalTeamType {
		public int id;
		public String name;
		public String description;
		public Set<Integer> categoryIds = new HashSet<>();
		public boolean autobook;
		public int maxTeams;
		public int teams;
		public boolean full;
		public String tos;
		public RegExternalTeamTypeAlternative primaryAlternative;
		public List<RegExternalTeamTypeAlternative> alternatives = new ArrayList<>();
		public List<RegExternalTeamTypeAlternative> requiredAlternatives = new ArrayList<>();

		public RegExternalTeamType(RegClubForm<?> form, TeamType teamType, Language language) {
			this.id = teamType.getId();
			this.name = EntityDescriptionWrapper.describe(teamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName).get(language);
			this.description = EntityDescriptionWrapper.describe(teamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeDescription).get(language);
			this.tos = EntityDescriptionWrapper.describe(teamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeTOS).get(language);
			for (Category cat: teamType.getCategories()) {
				this.categoryIds.add(cat.getId());
			}
			this.autobook = teamType.shouldAutoBook();
			this.maxTeams = teamType.getMaxTeams();
			// When the form counts teams by the Approved strategy, only approved teams are
			// counted; otherwise the count comes from the same call with that flag false.
			this.teams = teamType.getRegisteredTeamCount(form, form.getTeamCountStrategy().getEnum() == RegClubForm.TeamCountStrategy.Approved);
			// A `maxTeams` of 0 or less means no limit, so `full` stays false.
			this.full = maxTeams > 0 && teams >= maxTeams;
			// Builds `alternatives`, `requiredAlternatives` and `primaryAlternative` from three
			// separate lookups. An alternative found by more than one lookup gets a separate view
			// for each.
			for (LodgingAlternative alt : LodgingAlternativeImpl.get(teamType)) {
				this.alternatives.add(new RegExternalTeamTypeAlternative(alt,form,language));
			}
			for (LodgingAlternative alt : teamType.getRequiredLodgingAlternatives()) {
				this.requiredAlternatives.add(new RegExternalTeamTypeAlternative(alt,form,language));
			}
			// `primaryAlternative` stays null when the team type has none.
			if (teamType.getPrimaryLodgingAlternative() != null) {
				this.primaryAlternative = new RegExternalTeamTypeAlternative(teamType.getPrimaryLodgingAlternative(),form,language);
			}
		}
	}

	/**
	 * Flat view of one answer option of a registration question.
	 */
	public static class ExternalRegistrationQuestionOption {
		public String id;
		public String name;
		public ExternalRegistrationQuestionOption(RegistrationQuestion.RegistrationQuestionOption o, Language lang) {
			this.id = o.id;
			this.name = o.name.get(lang.getId());
			// Looks up the name by the language id first. If there is none, it takes the first
			// value of the option's name map, whose choice depends on that map's iteration order.
			if (this.name == null) this.name = Util.first(o.name.values());
		}
	}

	/**
	 * Flat view of a registration question with its active options and consent details.
	 */
	public static class ExternalRegistrationQuestion {
		public int id;
		public String type;
		public String title;
		public boolean required;
		public List<ExternalRegistrationQuestionOption> options = new ArrayList<>();
		public String specialDecorator;
		public boolean needsConsent;
		public String consentReason;
		public boolean shouldExplainConsentReason;

		public ExternalRegistrationQuestion(RegistrationQuestion q,Language lang) {
			this.id = q.getId();
			this.type = q.getQuestionType().toString();
			this.title = q.getQuestion(lang);
			this.required = q.isRequired();
			this.specialDecorator = q.getSetting(RegistrationQuestion.Settings.SpecialDecorator).get();
			for (RegistrationQuestion.RegistrationQuestionOption o : q.getOptions()) {
				// Inactive options are left out of the view.
				if (o.active) {
					this.options.add(new ExternalRegistrationQuestionOption(o,lang));
				}
			}
			this.needsConsent = q.needsConsent();
			this.consentReason = q.getQuestionConsentReason().getString(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason,lang);
			// The consent reason is only to be explained when consent is needed and the reason
			// text is not blank or null.
			this.shouldExplainConsentReason = needsConsent && !StringUtils.isBlank(consentReason);
		}

		/**
		 * Leaves every field at its default and `options` empty.
		 */
		public ExternalRegistrationQuestion() {
		}
	}

	/**
	 * Flat view of a registration category with its limits, status, per-language notice text and a
	 * price that a time-based team discount may have lowered.
	 */
	public static class ExternalCategory {
		public int id;
		public String name;
		public String shortName;
		public int limit;
		public boolean stopped;
		public int registered;
		public boolean full;
		public boolean na;
		public boolean invitational;
		public boolean single;
		public String extraText;
		public Category.AllowedAssociationTypes allowedAssociationTypes;
		public String price;
		public double priceAmount;
		public String discountInfo;
		public int playerCount;
		public boolean nextTeamWillBeOnStandby;

		public ExternalCategory(LocalCategory category, RegClubForm<?> form, Language lang) {
			this.id = category.getId();
			this.name = category.getName().get("name");
			this.shortName = category.getShortName();
			// The registered count uses approved teams only when the form's team-count strategy is
			// Approved.
			this.registered = category.getRegisteredTeamCount(form, form.getTeamCountStrategy().getEnum() == RegClubForm.TeamCountStrategy.Approved);
			// With the to-standby tag, the limit is set to the current count, so any category that
			// already has a team reports full: 5 registered gives limit 5 and full. A category
			// with 0 teams gets limit 0 and is not full.
			if (form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Application_ToStandby)) {
				limit = registered;
			} else {
				limit = category.getTeamLimit();
			}
			this.stopped = category.isFull();
			this.invitational = category.isInvitational();
			// A limit of 0 or less means no limit.
			this.full = registered >= limit && limit > 0;
			// `na` marks the category as not available, either because it is stopped or because it
			// is full.
			this.na = stopped || full;
			this.allowedAssociationTypes = category.getAllowedAssociationTypes();
			this.playerCount = category.getPlayerCount();
			// New teams go on standby only when the category is full, standby teams are discounted
			// and the standby strategy is Automatic.
			this.nextTeamWillBeOnStandby = full && form.shouldDiscountStandbyTeams().isTrue() && form.getStandbyStrategy().getEnum() == RegClubForm.StandbyStrategy.Automatic;

			// `single` is set for an individual sport whose category has one player per entry;
			// otherwise it stays false.
			if (category.getSubCup().getSport().isIndividual() && category.getPlayerCount() == 1) {
				single = true;
			}
			// The stopped notice takes priority over the full notice. The full notice is given the
			// registered count and the limit to fill in.
			if (stopped) {
				this.extraText = new CompositeName().text("Web.Reg.Form.Category.Stopped").get(lang);
			} else if (full) {
				this.extraText = new CompositeName().with("registered", registered).with("limit", limit).text("Web.Reg.Form.Category.Full").get(lang);
			}
			// As with lodging, a price of 0 or less leaves `priceAmount` at 0 and `price` and
			// `discountInfo` null.
			Currency curr = form.getEdition().getCup().getDefaultCurrency().getJavaCurrency();
			double price = category.getPrice();
			if (price>0) {
				for (FormDiscountFactory f : FormDiscountFactory.getAllFormDiscounts(form)) {
					if (f instanceof TimeTeamDiscountFactory) {
						TimeTeamDiscountFactory ttdf = (TimeTeamDiscountFactory) f;
						if (ttdf.hasEntity(category)) {
							// An amount of 1 or less is read as a fraction and a larger one as a
							// fixed sum. Price 1000 with amount 0.2 gives 800, and with amount 150
							// gives 850; an amount of exactly 1 gives 0.
							double discountedAmount = ttdf.amount()<=1?price - (price*ttdf.amount()):price - ttdf.amount();
							// The discounted price is rounded by the cup's default currency before
							// it is used.
							discountedAmount = form.getEdition().getCup().getDefaultCurrency().round(discountedAmount);
							Date origdate = ttdf.getDate();
							Date date = ttdf.getDate();
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.set(Calendar.HOUR_OF_DAY,0);
							cal.set(Calendar.MINUTE,0);
							cal.set(Calendar.SECOND,0);
							cal.set(Calendar.MILLISECOND,0);
							cal.add(Calendar.DAY_OF_MONTH,1);
							date = cal.getTime();
							// The cutoff is midnight after the discount date, as for lodging. Each
							// matching discount still in force lowers the running price, and the
							// last one sets `discountInfo`.
							if (new Date().before(date)) {
								CompositeName n = new CompositeName();
								n.add("price", T.moneyNice(price, curr));
								n.add("date", origdate);
								this.discountInfo = n.format("<'price'> after the <'date' format='date(dd MMM)'>",true).get(lang);
								price = discountedAmount;
							}
						}
					}
				}
				this.priceAmount = price;
				this.price = T.moneyNice(price, curr);
			}
		}
	}

	/**
	 * One entry of the language switcher: a form URL, the code of the language's nation and the
	 * language's name.
	 */
	public static class LanguageChoice {
		public String url;
		public String code;
		public String name;

		public LanguageChoice(String url, String code, String name) {
			this.url = url;
			this.code = code;
			this.name = name;
		}
	}

	/**
	 * Flat view of a first-teams discount plus the counts the form had when the view was built.
	 */
	public static class ExternalFirstTeamsDiscountFactory {
		public double registrationAmount;
		public List<Integer> entityIds = new ArrayList<>();
		public int teamLimit;
		public boolean isOnlyPerCategory;
		public int perClubLimit;
		public int state_registered;
		public CountMap<Integer> state_registeredPerCategory;

		public ExternalFirstTeamsDiscountFactory(FirstTeamsDiscountFactory df) {
			this.registrationAmount = df.amount();
			this.entityIds = df.getEntityIds();
			this.teamLimit = df.getTeamLimit();
			this.isOnlyPerCategory = df.isOnlyPerCategory();
			this.perClubLimit = df.getPerClubLimit();
			// The factory's form is cast to a club form, which assumes this discount is only
			// defined on club registration forms.
			RegClubForm<?> form = (RegClubForm<?>) df.getForm();
			this.state_registeredPerCategory = form.getTeamSubForm().countPerCategory();
			// `state_registered` is the sum of the per-category counts: counts of 2 and 3 give 5.
			for (Integer c : state_registeredPerCategory.values()) {
				this.state_registered += c;
			}
		}
	}

	/**
	 * Flat view of a big-club team discount.
	 */
	public static class ExternalManifestBigClubTeamDiscountFactory {
		public int count;
		public List<Integer> entityIds = new ArrayList<>();
		public double registrationAmount;

		public ExternalManifestBigClubTeamDiscountFactory(ManifestBigClubTeamDiscountFactory mbctdf) {
			this.count = mbctdf.getCount();
			this.entityIds = mbctdf.getEntityIds();
			// The registration amount is always set to 1 here, whatever the factory holds.
			this.registrationAmount = 1;
		}
	}

	/**
	 * Flat view of a team-type discount: its amount and the entity ids it covers.
	 */
	public static class ExternalTeamTypeDiscountFactory {
		public double registrationAmount;
		public List<Integer> entityIds = new ArrayList<>();

		public ExternalTeamTypeDiscountFactory(TeamTypeDiscountFactory df) {
			this.registrationAmount = df.amount();
			this.entityIds = df.getEntityIds();
		}
	}

	/**
	 * Flat view of a nation-club discount, giving the amount separately for registration fees and
	 * for lodging fees.
	 */
	public static class ExternalNationClubDiscountFactory {
		public double registrationAmount;
		public double otherAmount;
		public List<Integer> entityIds = new ArrayList<>();

		public ExternalNationClubDiscountFactory(NationClubDiscountFactory df) {
			// Each amount is set only when the discount applies to that kind of fee; otherwise it
			// stays 0, so one discount may fill both amounts, one or neither.
			if (df.discountRegistrationFee()) {
				this.registrationAmount = df.amount();
			}
			if (df.discountLodgingFee()) {
				this.otherAmount = df.amount();
			}
			this.entityIds = df.getEntityIds();
		}
	}

	/**
	 * Holds everything `eval` works out for the registration page. List fields start empty;
	 * `clubs`, `playerFields` and the single discount views stay null unless `eval` sets them.
	 */
	public static class RegistrationScope extends Scope {
		public boolean isDemo = false;
		public boolean testMode;
		public boolean isValidAdmin;
		public boolean loggedIn;
		public String email = "";
		public String name = "";
		public String phone = "";
		public Set<RegResource.ExternalClub> clubs;
		public List<ExternalNation> nations = new ArrayList<>();
		public List<ExternalColor> colors = new ArrayList<>();
		public List<ExternalCategory> categories = new ArrayList<>();
		public List<RegExternalTeamType> teamTypes = new ArrayList<>();
		public boolean anyTeamTypeHasDescription;
		public RegClubForm<?> form;
		public String clubNameLabel;
		public String addressLabel;
		public String enterClubNameWarning;
		public int subcupCount;
		public boolean singleTeamMode;
		public boolean isIndividual;
		public boolean hasShirtColorPart;
		public boolean requireTeamName;
		public boolean allTeamTypesHaveAllCategories;
		public List<LanguageChoice> languageChoices = new ArrayList<>();
		public boolean specifiedLanguage;
		public boolean registrationStopped;
		/**
		 * `registrationStoppedValue` is the raw stop tag, while `registrationStopped` is also
		 * false for cup admins.
		 */
		public boolean registrationStoppedValue;
		public String registrationFormText;
		public boolean hideTeamLimit;
		public Map<String, String> texts = new HashMap<>();
		public boolean hasAssociationRegister;
		public List<Integer> associationRegisterNationIds = new ArrayList<>();
		public boolean differentAssociationTypes;
		public boolean mustBeAssociation;
		public boolean shouldRequireContract;
		public String registrationContract;
		public boolean shouldShowPriceInRegistration;
		public boolean associationRegister_allowNew;
		public boolean associationRegister_allowCombo;
		public boolean showAssociationConfirmationWarning;
		public String associationConfirmationWarning;
		public List<ExternalRegistrationQuestion> questions = new ArrayList<>();
		public List<ExternalRegistrationQuestion> specialQuestions = new ArrayList<>();
		public String referralKey;
		public boolean hasCouponCodeDiscounts;
		public boolean shouldRequireTeamleaders;
		public List<RegExternalShopProduct> products = new ArrayList<>();
		public EconomyTool.PaymentConfig paymentConfig;
		public boolean debug;
		public ExternalRegClubPost.ExternalCurrency currency;
		public boolean shouldDiscountStandbyTeams;
		public RegClubForm.StandbyStrategy standbyStrategy;
		/**
		 * Only filled for individual sports; otherwise null.
		 */
		public ArrayList<String> playerFields;
		public List<ExternalTeamTypeDiscountFactory> teamTypeDiscount = new ArrayList<>();
		public List<ExternalNationClubDiscountFactory> nationClubDiscount = new ArrayList<>();
		public ExternalFirstTeamsDiscountFactory firstTeamsDiscount;
		public ExternalManifestBigClubTeamDiscountFactory manifestBigClubTeamDiscount;
		public boolean shouldSendConfirmationMail;
	}

	@Context
	public WebRequest wr;

	@Override
	public void eval(RegistrationScope scope) {
		Edition edition = wr.getEdition();
		// Without an edition in the request, the cup's latest edition is used.
		if (edition == null) {
			edition = wr.getCup().getLatestEdition();
		}
		SubCup subcup = wr.getSubCup();
		// Without a subcup in the request, the edition's only subcup is used. With none or
		// several, the visitor is redirected to the sport chooser and nothing else is filled.
		if (subcup == null) {
			List<SubCup> subcups = edition.getSubCups();
			if (subcups.size() != 1) {
				UrlGenerator gen = new UrlGenerator(wr);
				gen.getIdsGenerator().noEdition();
				gen.setPath("/j/public/choosesport");
				String path = gen.getAbsoluteUrl();
				try {
					wr.sendRedirect(path);
				} catch (IOException e) {
					// A failed redirect is only printed, and the method returns anyway with the
					// scope left empty.
					e.printStackTrace(System.out);
				}
				return;
			}
			subcup = subcups.get(0);
		}


		// REDIRECT TO THE CURRENT EDITION
		if (wr.getCup().getId() != 13742902 && !edition.equals(wr.getCup().getLatestEdition())) {
			// For every cup but one, an older edition leads to a redirect to the form of the
			// latest edition's subcup for the same sport.
			edition = wr.getCup().getLatestEdition();
			subcup = edition.getSubCup(subcup.getSport());
			RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
			UrlGenerator gen = new UrlGenerator(wr);
			gen.getIdsGenerator().noEdition();
			gen.setPath(new RegFormPath(form));
			String path = gen.getAbsoluteUrl();
			try {
				wr.sendRedirect(path);
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
			return;
		}


		// The cup's jregp module and the presence of "regp" in the requested URL must agree. When
		// they differ, the visitor is redirected to the form's generated path.
		if (edition.getCup().uses(Cup.Modules.jregp)) {
			if (!wr.getRequestedURL().contains("regp")) {
				RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
				UrlGenerator gen = new UrlGenerator(wr);
				gen.getIdsGenerator().noEdition();
				gen.setPath(new RegFormPath(form));
				String path = gen.getAbsoluteUrl();
				try {
					wr.sendRedirect(path);
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
				return;
			}
		} else {
			if (wr.getRequestedURL().contains("regp")) {
				RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
				UrlGenerator gen = new UrlGenerator(wr);
				gen.getIdsGenerator().noEdition();
				gen.setPath(new RegFormPath(form));
				String path = gen.getAbsoluteUrl();
				try {
					wr.sendRedirect(path);
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
				return;
			}
		}


		Cup cup = edition.getCup();

		// Handle referrals
		if (cup.uses(Cup.Modules.referral)) {
			// The referral key is set only when the cup uses the referral module; otherwise it
			// stays null.
			scope.referralKey = Referral.handleRegistrationFormVisit(wr);
		}

		scope.subcupCount = edition.getSubCups().size();

		RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
		scope.form = form;

		// Demo status of the cup or the edition also puts the form into test mode.
		scope.isDemo = cup.isDemo() || edition.isDemo();
		scope.testMode = form.isTestMode() || scope.isDemo;

		scope.isValidAdmin = wr.getSessionGuard().isAdmin(cup);

		// Any value of the debug parameter, even an empty one, turns debug on.
		scope.debug = wr.getParam("debug")!=null;

		scope.registrationStoppedValue = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Application_Stop);
		// Admins of the cup can still register after the stop tag is set.
		scope.registrationStopped = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Application_Stop) && !wr.getSessionGuard().isAdmin(cup);

		scope.clubNameLabel = new CompositeName("clubTerm",form.getClubTerm()).text("Web.Reg.Form.ClubName").get(wr.getLanguage());
		scope.addressLabel = new CompositeName("clubTerm",form.getClubTerm()).text("Web.Reg.Form.ClubStreet").get(wr.getLanguage());
		scope.enterClubNameWarning = new CompositeName("clubTerm",form.getClubTerm()).text("Web.Reg.Form.Categories.EnterClubNameFirst").get(wr.getLanguage());

		scope.isIndividual = subcup.getSport().isIndividual();
		scope.singleTeamMode = form.getTeamSubForm().singleTeamMode().isTrue();
		// For individual sports, the player fields of the player sub-form are listed by their enum
		// names.
		if (scope.isIndividual) {
			List<TeamPlayerSubPostWrapper.TeamPlayerFields> fields = form.getTeamSubForm().getPlayerSubForm().getPlayerFields();
			scope.playerFields = new ArrayList<>();
			for(TeamPlayerSubPostWrapper.TeamPlayerFields tpf : fields) {
				scope.playerFields.add(tpf.name());
			}
		}

		scope.hasShirtColorPart = form.getFormParts().contains(StandardForm.FormParts.ShirtColorPart);
		scope.requireTeamName = form.getTeamSubForm().requireTeamName().isTrue();
		scope.hideTeamLimit = form.shouldHideTeamLimit().isTrue();

		scope.registrationFormText = EntityDescriptionWrapper.describe(form, EntityDescriptionWrapper.EntityDescriptionContext.RegistrationFormText).get(wr.getLanguage());
		scope.registrationFormText = WebTool.renderWiki(Util.coalesceString(scope.registrationFormText), wr);

		scope.hasCouponCodeDiscounts = CouponDiscountFactory.hasCouponDiscounts(form);

		PaymentSettings ps = PaymentSettingsImpl.byEdition(edition);
		// A non-empty invoice coupon code in the edition's payment settings also enables the
		// coupon field, even without coupon discounts.
		if (ps != null && !Util.isNullOrEmpty(ps.getAllowInvoiceCouponCode())) {
			scope.hasCouponCodeDiscounts = true;
		}

		// The team-account stop tag or a given substring in the cup's alpha name, together with
		// the form's leader requirement, makes team leaders required at registration.
		boolean teamAccountStopped = form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.EditRegistration_Stop);
		boolean ahus = form.getEdition().getCup().getAlphaName().toLowerCase().contains("ahusbeach");
		scope.shouldRequireTeamleaders = (ahus || teamAccountStopped) && form.getTeamSubForm().getTeamleaderSubForm().requireLeaders().isTrue();
		scope.shouldRequireContract = form.shouldRequireContract().isTrue();
		if (scope.shouldRequireContract) {
			scope.registrationContract = EntityDescriptionWrapper.describe(form, EntityDescriptionWrapper.EntityDescriptionContext.RegistrationContract).get(wr.getLanguage());
			scope.registrationContract = WebTool.renderWiki(Util.coalesceString(scope.registrationContract), wr);
		}
		scope.shouldShowPriceInRegistration = form.shouldShowPriceInRegistration().isTrue();
		scope.currency = new ExternalRegClubPost.ExternalCurrency(cup.getDefaultCurrency().getJavaCurrency());
		// Of the first-teams and big-club discounts, only the last one found is kept. Team-type
		// and nation-club discounts are all collected in their lists.
		for (FormDiscountFactory f : FormDiscountFactory.getAllFormDiscounts(form)) {
			if (f instanceof FirstTeamsDiscountFactory) {
				FirstTeamsDiscountFactory ftdf = (FirstTeamsDiscountFactory) f;
				scope.firstTeamsDiscount = new ExternalFirstTeamsDiscountFactory(ftdf);
			}
			if (f instanceof TeamTypeDiscountFactory) {
				TeamTypeDiscountFactory ttdf = (TeamTypeDiscountFactory) f;
				scope.teamTypeDiscount.add(new ExternalTeamTypeDiscountFactory(ttdf));
			}
			if (f instanceof ManifestBigClubTeamDiscountFactory) {
				scope.manifestBigClubTeamDiscount = new ExternalManifestBigClubTeamDiscountFactory((ManifestBigClubTeamDiscountFactory) f);
			}
			if (f instanceof NationClubDiscountFactory) {
				NationClubDiscountFactory ttdf = (NationClubDiscountFactory) f;
				scope.nationClubDiscount.add(new ExternalNationClubDiscountFactory(ttdf));
			}
		}

		scope.associationRegister_allowNew = form.associationRegister_allowNew().isTrue();
		scope.associationRegister_allowCombo = form.associationRegister_allowCombo().isTrue();
		scope.texts.put("Web.Reg.Form.Category.InvitationalLong", new CompositeName().with("cup", cup.getName()).text("Web.Reg.Form.Category.InvitationalLong").get(wr.getLanguage()));

		User user = wr.getUser();
		if (user != null) {
			scope.loggedIn = true;
			// Contact details are filled in only outside test, demo and admin requests. The email
			// is set for those users even when they have no earlier registration.
			if (!scope.testMode && !wr.isAdmin() && !scope.isDemo) {
				RegistrationClub lastReg = null;
				// Takes the first registration found for this email whose edition belongs to the
				// same cup, in the order `byContactPerson` returns them.
				for (RegistrationClub rc : RegistrationClubImpl.byContactPerson(user.getEmail())) {
					if (rc.getEdition().getCup().equals(cup)) {
						lastReg = rc;
						break;
					}
				}
				scope.email = user.getEmail();
				if (lastReg != null) {
					scope.name = lastReg.getContactName();
					scope.phone = lastReg.getContactPhone();
					// `clubs` stays null when no earlier registration was found.
					scope.clubs = new HashSet<>();
					scope.clubs.add(new RegResource.ExternalClub(lastReg));
				}
			}
		}

		// International cups get the full nation list with the cup's own nation as default. Other
		// cups only offer the nation of the cup's address.
		if (wr.getCup().uses(Cup.Modules.international)) {
			List<Nation> nations = NationImpl.getNationsWithDefault(new EntityAddressWrapper(wr.getCup()).getNation().getCode());
			for (Nation n : nations) {
				scope.nations.add(new ExternalNation(n, wr.getLanguage()));
			}
		} else {
			scope.nations.add(new ExternalNation(new EntityAddressWrapper(wr.getCup()).getNation(), wr.getLanguage()));
		}
		// Every color is offered, whatever the cup or form.
		for (Color color : ColorImpl.getAll.getEntities(Color.class)) {
			scope.colors.add(new ExternalColor(color, wr.getLanguage()));
		}

		// Only the tournament's registration categories are shown, each built with this form's
		// counting and discount rules.
		List<LocalCategory> categories = TournamentImpl.get(edition, subcup).getRegistrationCategories();
		for (LocalCategory category : categories) {
			scope.categories.add(new ExternalCategory(category, form, wr.getLanguage()));
		}
		Collection<TeamType> teamTypes = TeamTypeImpl.getAll(edition);
		for (TeamType tt : teamTypes) {
			scope.teamTypes.add(new RegExternalTeamType(form, tt, wr.getLanguage()));
		}
		// True as soon as one team type has a non-blank description.
		scope.anyTeamTypeHasDescription = false;
		for (RegExternalTeamType ett : scope.teamTypes) {
			if (!StringUtils.isBlank(ett.description)) {
				scope.anyTeamTypeHasDescription = true;
				break;
			}
		}
		// Check if all team types allow all categories
		scope.allTeamTypesHaveAllCategories = true;
		// Compares counts only: with 3 categories, a team type listing 2 category ids makes this
		// false. With no team types it stays true.
		checkTeamTypes:
		if (teamTypes.size() > 0) {
			for (RegExternalTeamType ett : scope.teamTypes) {
				if (ett.categoryIds.size() < scope.categories.size()) {
					scope.allTeamTypesHaveAllCategories = false;
					break checkTeamTypes;
				}
			}
		}

		// Questions without a special decorator go to `questions`, and those with one are added to
		// `specialQuestions` at the end. Each question lands in exactly one list.
		for (RegistrationQuestion q : form.getQuestions()) {
			if (!q.getSetting(RegistrationQuestion.Settings.SpecialDecorator).hasValue())
				scope.questions.add(new ExternalRegistrationQuestion(q, wr.getLanguage()));
		}

		scope.hasAssociationRegister = wr.getCup().uses(Cup.Modules.associationRegister);
		scope.associationRegisterNationIds = CommonAssociationRegister.getNationIds(form.getTournament());
		Set<Category.AllowedAssociationTypes> associationtypes = new HashSet<>();
		for (ExternalCategory cat : scope.categories) {
			associationtypes.add(cat.allowedAssociationTypes);
		}
		// Types differ when the categories allow more than one association type, or when their
		// only type is "any". With no categories both flags are false.
		scope.differentAssociationTypes = associationtypes.size() > 1 || (associationtypes.size() == 1 && associationtypes.iterator().next() == Category.AllowedAssociationTypes.any);
		// A club must be an association only when every category allows only the association type.
		scope.mustBeAssociation = associationtypes.size() == 1 && associationtypes.contains(Category.AllowedAssociationTypes.association);

		scope.showAssociationConfirmationWarning = form.shouldShowAssociationConfirmationWarning().isTrue();
		scope.associationConfirmationWarning = new EntityDescriptionWrapper(form).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AssociationConfirmationWarning).get(wr.getLanguage());
		// The warning is rendered as wiki text only when it is to be shown; otherwise the raw
		// description is kept as is.
		if (scope.showAssociationConfirmationWarning) {
			scope.associationConfirmationWarning = Util.coalesce(scope.associationConfirmationWarning, "");
			scope.associationConfirmationWarning = new WebTool(wr).renderWiki(scope.associationConfirmationWarning);
		}

		scope.shouldSendConfirmationMail = form.shouldSendConfirmation().isTrue();

		// Products come from the list the form keeps under the "BookableProductsInForm" key, each
		// turned into a view in the request language.
		FormEntityList<ShopProduct> formProducts = new FormEntityList<>(form, "BookableProductsInForm");
		for (ShopProduct p : formProducts) {
			scope.products.add(new RegExternalShopProduct(p, wr.getLanguage()));
		}

		scope.shouldDiscountStandbyTeams = form.shouldDiscountStandbyTeams().isTrue();
		scope.standbyStrategy = form.getStandbyStrategy().getEnum();

		scope.paymentConfig = EconomyTool.getPaymentConfig(form);
		// Records whether the request gave a language id explicitly rather than falling back to a
		// default.
		scope.specifiedLanguage = wr.getIds().wasGiven(WebIds.IdsParts.lang);

		// Builds one switcher URL to the registration path for each cup language, keeping the rest
		// of the request's ids.
		for (Language lang : wr.getCup().getLanguages()) {
			UrlGenerator gen = new UrlGenerator(wr);
			gen.setPath("/j/reg");
			gen.getIdsGenerator().lang(lang);
			String url = gen.getUrl();
			// The choice's code is the code of the language's nation, not a language code.
			scope.languageChoices.add(new LanguageChoice(url, lang.getNation().getCode(), lang.getName().get("name")));
		}

		// Collects the questions with a special decorator that the earlier loop left out.
		for (RegistrationQuestion q : form.getQuestions()) {
			if (q.getSetting(RegistrationQuestion.Settings.SpecialDecorator).hasValue())
				scope.specialQuestions.add(new ExternalRegistrationQuestion(q,wr.getLanguage()));
		}
	}
}
