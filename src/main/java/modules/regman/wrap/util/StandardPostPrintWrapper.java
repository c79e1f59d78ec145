/*
 * Builds the print data tree for one club registration: club details, cup metadata, each team's
 * players, lodging, food, travel and meal schedules, plus receipts, discounts and payments.
 * StandardPostPrintWrapper holds the print options (team filter, filter list, inversion, cost
 * grouping). getPrintData copies them into a PostPrintTask and runs it through TaskManager. The
 * task's run method assembles one "Club" TreeNode top-down by calling the static create* helpers,
 * each of which appends one child subtree. Filters must be set before getPrintData, because the
 * task snapshots them and folds them into its cache key.
 */
package modules.regman.wrap.util;

import common.Birthdate;
import common.CountMap;
import common.EntityWrapper;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.name.Format;
import common.name.Name;
import common.name.Nameable;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.translation.TranslationFile;
import common.translation.TranslationManager;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingEntityImpl;
import modules.lodging.wrap.LodgingPrintWrapper;
import modules.print.PrintWrapper;
import modules.print.task.PrintDataResult;
import modules.regman.TravelCenter;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.LodgingPersonQuestionImpl;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.economy.VAT;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.util.ParticipantCalculationStrategy;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingPersonSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.tools.LodgingAnalyzer;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

/**
 * Print wrapper around a StandardPostWrapper that also exposes the underlying Post as its entity.
 * The mutable fields below are only read when getPrintData builds a task, so changing them
 * afterwards affects only later calls.
 */
public class StandardPostPrintWrapper extends PrintWrapper<StandardPostWrapper> implements EntityWrapper<Post> {
		private static final long	serialVersionUID	= -6977114708269027632L;
		/**
		 * When true, the club-level receipt groups each cost line by team first instead of by
		 * form, category and product.
		 */
		private boolean costsPerTeam;
		/**
		 * When set, only this team gets a Team node, and receipts, discounts and per-payment usage
		 * are narrowed to it; null means every team.
		 */
		private modules.regman.wrap.team.TeamSubPostWrapper filterTeam;
			/**
			 * Optional list of team filters applied in run; null disables filtering entirely,
			 * while an empty list is still passed to PostWrapperTeamFilter.acceptTeam.
			 */
			private List<PostWrapperFilter<RegClubPostWrapper>> filters;
			/**
			 * Flips the filter list so teams the filters accept are dropped and rejected teams are
			 * kept.
			 */
			private boolean invertFilters;
		/**
		 * Set to true only by the constructor that takes a raw Object, and passed through to the
		 * task with the other options.
		 */
		private boolean includePaymentInstructions;
	
		/**
		 * Cached task that produces the whole print tree; its getKey combines the post and all
		 * options, so each distinct option set gets its own cached result.
		 */
		@LocalWhenDeveloping
		private static class PostPrintTask extends CachedTask {
			private static final long	serialVersionUID	= 4869167446942306836L;
			private StandardPostWrapper spw;
			private Cup cup;
			private boolean costsPerTeam;
				private modules.regman.wrap.team.TeamSubPostWrapper filterTeam;
				private List<PostWrapperFilter<RegClubPostWrapper>> filters;
				private boolean invertFilters;
			private boolean includePaymentInstructions;
			private Language lang;
			
			
			
			/**
			 * Copies the filter list so later setFilters calls or list mutations cannot change a
			 * task already built. The language is captured here, from the current context or else
			 * the cup default, so it can be part of the cache key.
			 */
			public PostPrintTask(StandardPostWrapper spw, boolean costsPerTeam,
					modules.regman.wrap.team.TeamSubPostWrapper filterTeam,
					List<PostWrapperFilter<RegClubPostWrapper>> filters, boolean invertFilters,
					boolean includePaymentInstructions) {
				this.spw = spw;
				this.cup = spw.getForm().getEdition().getCup();
				this.costsPerTeam = costsPerTeam;
				this.filterTeam = filterTeam;
				if(filters!=null) {
					this.filters = new ArrayList<>(filters);
				}
				this.invertFilters = invertFilters;
				this.includePaymentInstructions = includePaymentInstructions;
				this.lang = Context.getContext().getLanguage().or(cup.getDefaultLanguage());
			}

			/**
			 * Registers the taints this result depends on (the registration club, money, payments
			 * and invoices keyed by the post's ancestor id, and discounts) before any data is
			 * read, then builds the Club node. Attributes and children are appended in a fixed
			 * order, ending with a "Done" marker.
			 */
			@Override
			public TaskResult run(TaskListener listener, TaskCacheSession cacheSession) throws Exception {
				cacheSession.cacheMe(Taints.registrationClub);
				cacheSession.cacheMe(Taints.post_ancestorId, spw.getPost().getAncestorId());
				cacheSession.cacheMe(Taints.money_postId, spw.getPost().getAncestorId());
				cacheSession.cacheMe(Taints.payment_postId, spw.getPost().getAncestorId());
				cacheSession.cacheMe(Taints.invoice_postId, spw.getPost().getAncestorId());
				cacheSession.cacheMe(Taints.discounts);
				
				TreeNode clubNode = new TreeNode("Club");
				// A post without a registration club cannot be printed; the exception carries the
				// registration number so the removed registration can be traced.
				if(spw.getRegClub()==null) {
					throw new RuntimeException("RegClub is null in reg: "+spw.getRegistrationNumber()+". Probably a removed registration.");
				}
				clubNode.setAttribute("name", spw.getRegClub().getName().get("name"));
				clubNode.setAttribute("shortName", spw.getRegClub().getName().get("shortName"));
				clubNode.setAttribute("id", spw.getRegClub().getId());
				clubNode.setAttribute("regId", spw.getRegistrationNumber());
				
				clubNode.setAttribute("subCupName", spw.getForm().getSubCup().getName().get("name"));
				
				StandardForm form = spw.getForm();
				Edition edition = form.getEdition();
				
				// The OCR attribute is only emitted when the form has OCR enabled, so templates
				// must treat it as optional.
				if(form.isOCREnabled().isTrue()) {
					clubNode.setAttribute("ocr", spw.getOCRNumber());
				}
				
				// the urls are retrieved through getName
				clubNode.setAttribute("paymentRequestUrl", spw.getName().get("paymentRequestUrl"));
				clubNode.setAttribute("externalEconomyUrl", spw.getName().get("externalEconomyUrl"));
				// Registration date is written as, for example, "2024-03-05 14:30" in
				// year-month-day, 24-hour form.
				clubNode.setAttribute("regDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(spw.getPost().getRegistrationDate()));
				
				if(spw.getColor1()!=null) {
					clubNode.setAttribute("color1", spw.getColor1().getName().get("name"));
				}
				if(spw.getColor2()!=null) {
					clubNode.setAttribute("color2", spw.getColor2().getName().get("name"));
				}
				
				// Metadata holds edition-wide lists (player fields, cup info, products, extras,
				// team types, categories, lodging alternatives) that do not depend on this
				// registration's answers.
				TreeNode metaNode = clubNode.addChild("Metadata");
				TreeNode playerMetaNode = metaNode.addChild("PlayerFields");
				List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields = form.getTeamSubForm().getPlayerSubForm().getPlayerFields();
				for(TeamPlayerSubPostWrapper.TeamPlayerFields field : playerFields) {
					playerMetaNode.addChild("Field").setAttribute("name", field.toString());
				}
				
				EntityAddressWrapper eaw = new EntityAddressWrapper(edition.getCup());
				TreeNode cupNode = metaNode.addChild("CupInfo");
				cupNode.setAttribute("name",edition.getCup().getNameString());
				cupNode.setAttribute("street", eaw.getStreet());
				cupNode.setAttribute("postal", eaw.getPostal());
				cupNode.setAttribute("city", eaw.getCity());
				Nation nation = eaw.getNation();
				cupNode.setAttribute("nation", nation.getNameString());
				cupNode.setAttribute("phone", edition.getCup().getPhone());
				cupNode.setAttribute("email", edition.getCup().getEmail());
				cupNode.setAttribute("currency", edition.getCup().getDefaultCurrency().getCode());
				// The account number type is detected from the cup's nation together with the
				// form's account number and written as a string.
				cupNode.setAttribute("accountNumber", form.accountNumber().get());
				cupNode.setAttribute("accountNumberType", Util.detectAccountNumberType(nation, form.accountNumber().get())+"");
				cupNode.setAttribute("iban", form.iban().get());
				cupNode.setAttribute("bic", form.bic().get());
				
				if(edition.getCup().getOrganizer() != null) {
					cupNode.setAttribute("abn", edition.getCup().getOrganizer().getOrgNumber());
				}
				
				TreeNode productsMetaNode = metaNode.addChild("Products");
				ShoppingSubFormImpl shoppingform = form.getTeamSubForm().getShoppingSubForm();
				// For each product, the first variant's price is the reference and any later
				// variant with a different Price sets varyingPrices. For example, variants priced
				// 100, 100 and 120 produce varyingPrices="true"; all 100 produce no attribute.
				for(ShopProduct product : shoppingform.getProducts()) {
					TreeNode productNode = productsMetaNode.addChild("Product");
					productNode.setAttribute("id", product.getId());
					productNode.setAttribute("name", product.getNameString());
					Price price = null;
					boolean varyingPrices = false;
					for(ShopProductVariant variant : product.getVariants()) {
						TreeNode variantNode = productNode.addChild("Variant");
						variantNode.setAttribute("id", variant.getId());
						variantNode.setAttribute("name", variant.getNameString());
						variantNode.setAttribute("fullName", product.getNameString()+variant.getNameString());
						if(price==null) {
							price = variant.getPriceObject();
						} else {
							if(!price.equals(variant.getPriceObject())) {
								varyingPrices = true;
							}
						}
					}
					if(varyingPrices) {
						productNode.setAttribute("varyingPrices", "true");
					}
				}
				
				// Bank payment is judged against registration costs only, unless the team costs
				// already show unpaid other costs, in which case all costs count.
				RegClubPostResource.CostType ct = RegClubPostResource.CostType.registrationCosts;
				if(spw.getMoneyWrapper().getTeamCosts().getFormatted().hasUnpaidOtherCosts()) {
					ct = RegClubPostResource.CostType.allCosts;
				}
				boolean mayPayByBank = PaymentSettingsImpl.mayPayByBank(spw, cup, edition, ct);
				if(mayPayByBank) {
					clubNode.setAttribute("mayPayByBank", "true");
					TreeNode paymentNode = clubNode.addChild("PaymentInstructions");
					// The node content is the payment info text in the context language (or the
					// cup default), formatted through the post's name. Below, one attribute per
					// cup language, keyed by its lowercase code, holds the same text in that
					// language, with missing text becoming "".
					String paymentInfo = new EntityDescriptionWrapper(form, Context.getContext().getLanguage().or(cup.getDefaultLanguage()), cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo);
					paymentNode.setContent(spw.getName().format(Util.coalesceString(paymentInfo, "")));
					
					for(Language lang:cup.getLanguages()) {
						paymentNode.setAttribute(lang.getCode().toLowerCase(), spw.getName().format(Util.coalesceString(new EntityDescriptionWrapper(form, lang, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo), "")));
					}
				}
				
				// Card payment is always judged against all costs, unlike the bank check above.
				boolean mayPayByCard = PaymentSettingsImpl.mayPayByCard(spw, cup, edition, RegClubPostResource.CostType.allCosts);
				if(mayPayByCard) {
					clubNode.setAttribute("mayPayByCard", "true");
				}
				
				SubCup subcup = form.getSubCup();
				TreeNode extrasMetaNode = metaNode.addChild("Extras");
				// Extras are listed with id and name here; the LodgingAlternativeExtras section
				// further down lists the same edition extras by name only.
				List<LodgingAlternativeExtra> extras = LodgingAlternativeExtraImpl.getByEdition(edition);
				for(LodgingAlternativeExtra extra : extras) {
					TreeNode extraNode = extrasMetaNode.addChild("Extra");
					extraNode.setAttribute("id", extra.getId());
					extraNode.setAttribute("name", EntityDescriptionWrapper.laExtraName(extra));
				}
				
				TreeNode teamTypesMetaNode = metaNode.addChild("TeamTypes");
				for(TeamType tt : TeamTypeImpl.getAll(edition)) {
					TreeNode ttnode = teamTypesMetaNode.addChild("TeamType");
					ttnode.setAttribute("name", EntityDescriptionWrapper.teamTypeName(tt));
				}
				
				TreeNode categoriesMetaNode = metaNode.addChild("Categories");
				for(Category cat : TournamentImpl.get(edition, subcup).getAllCategories()) {
					TreeNode catnode = categoriesMetaNode.addChild("Category");
					catnode.setAttribute("name", cat.getNameString());
				}
				
				TreeNode laMetaNode = metaNode.addChild("LodgingAlternatives");
				for(LodgingAlternative la : LodgingAlternativeImpl.get(edition)) {
					TreeNode lanode = laMetaNode.addChild("LodgingAlternative");
					lanode.setAttribute("name", la.getCompleteNameString());
					lanode.setAttribute("groupName", la.getDescribedName());
					// Days are zero-padded as dd/MM, so 5 July becomes "05/07" and a stay of 5 to
					// 8 July gives daySpan "05/07 - 08/07".
					lanode.setAttribute("startDay", Util.pad(la.getStartDay().getDay(), "0", 2)+"/"+Util.pad(la.getStartDay().getMonth(), "0", 2));
					lanode.setAttribute("endDay", Util.pad(la.getEndDay().getDay(), "0", 2)+"/"+Util.pad(la.getEndDay().getMonth(), "0", 2));
					lanode.setAttribute("daySpan", Util.pad(la.getStartDay().getDay(), "0", 2)+"/"+Util.pad(la.getStartDay().getMonth(), "0", 2) + " - " +Util.pad(la.getEndDay().getDay(), "0", 2)+"/"+Util.pad(la.getEndDay().getMonth(), "0", 2));
					// startOrder and endOrder use MMdd, for example "0705", so sorting them as
					// strings follows calendar order within one year.
					lanode.setAttribute("startOrder", Util.pad(la.getStartDay().getMonth(), "0", 2)+Util.pad(la.getStartDay().getDay(), "0", 2));
					lanode.setAttribute("endOrder", Util.pad(la.getEndDay().getMonth(), "0", 2)+Util.pad(la.getEndDay().getDay(), "0", 2));
					// maxCount is only present when the alternative has a positive resident limit.
					if(la.getMaxResidents()>0) {
						lanode.setAttribute("maxCount", la.getMaxResidents());
					}
					if(la.getForLodging()!=null) {
						lanode.setAttribute("forLodging", la.getForLodging().getName().get("name"));
					}
				}
				
				TreeNode laExtraMetaNode = metaNode.addChild("LodgingAlternativeExtras");
				for(LodgingAlternativeExtra laExtra : LodgingAlternativeExtraImpl.getByEdition(edition)) {
					TreeNode laExtranode = laExtraMetaNode.addChild("LodgingAlternativeExtra");
					laExtranode.setAttribute("name", EntityDescriptionWrapper.laExtraName(laExtra));
				}
				
				// One money wrapper for the club, used for both filtered and unfiltered receipts
				// and for the payment list.
				ClubMoneyWrapper cmw = new ClubMoneyWrapper(spw);
				
				TreeNode teamsNode = clubNode.addChild("Teams");
				// A team is kept only if it matches filterTeam (when set) and the filter outcome
				// equals the expected value. With invertFilters false, a team acceptTeam approves
				// is kept; with invertFilters true, the same team is skipped and rejected teams
				// are kept.
				List<TeamSubPostWrapper> filteredTeams = new ArrayList<>();
				for(TeamSubPostWrapper tspw : spw.getTeams()) {
					if(filterTeam!=null&&!filterTeam.equals(tspw)) {
						continue;
					}
					boolean shouldAcceptTeam = !invertFilters;
					if(filters!=null&&(shouldAcceptTeam != PostWrapperTeamFilter.acceptTeam(tspw, filters))) {
						continue;
					}
					filteredTeams.add(tspw);
				}
				
				// teamCount is the unfiltered number of teams, not the number of Team nodes
				// written below.
				clubNode.setAttribute("teamCount", spw.getTeams().size());
				// teamCosts covers only the kept teams and drives receipts, discounts and payment
				// usage; totalCosts covers every team and drives the club totals.
				Receipt teamCosts = cmw.getTeamCosts(true, filteredTeams);
				Receipt totalCosts = cmw.getTeamCosts(true);
				for(TeamSubPostWrapper tspw : filteredTeams) {
					createTeamNode(tspw, teamsNode, cacheSession, teamCosts, edition, subcup);
				}
	
				// Each club lodging entity is registered as a taint so lodging changes refresh the
				// cached print. It is cast to LodgingRegClub, and only entities with a lodging
				// produce an AssignedLodging node.
				List<LodgingEntity> les = LodgingEntityImpl.getLodgingEntities(spw.getRegClub());
				TreeNode lodgingsNode = clubNode.addChild("AssignedLodgings");
				for(LodgingEntity le : les) {
					cacheSession.cacheMe(Taints.lodging_entityId, le.getId());
					LodgingRegClub lrc = (LodgingRegClub) le;
					if(lrc.getLodging()!=null) {
						TreeNode assignedLodging = lodgingsNode.addChild("AssignedLodging");
						assignedLodging.setAttribute("lodgingName", lrc.getLodging().getName().get("name"));
					}
				}
				
				// Registration questions fall back to LanguageImpl.svenska() rather than the cup
				// default used by the task's language field.
				Language lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
				List<RegistrationQuestion> questions = RegistrationQuestionImpl.getQuestions(edition, subcup);
				if(questions.size()>0) {
					TreeNode qsNode = clubNode.addChild("Questions");
					for(RegistrationQuestion q : questions) {
						TreeNode qNode = qsNode.addChild("Question");
						qNode.setAttribute("questionId", q.getId());
						qNode.setAttribute("question", q.getQuestion(lang));
						// Yes/no answers become the "Ja"/"Nej" strings or "" when unanswered,
						// choice answers become the option name or "-", and other types are copied
						// as text.
						if(q.getQuestionType()==RegistrationQuestion.RegistrationQuestionType.yesno) {
							Boolean answer = spw.getQuestionAnswerBooleanObj(q);
							if(answer!=null) {
								qNode.setAttribute("answer", answer ? T.T("Ja"):T.T("Nej"));
							} else {
								qNode.setAttribute("answer", "");
							}
						} else if(q.getQuestionType()==RegistrationQuestion.RegistrationQuestionType.choice) {
							RegistrationQuestion.RegistrationQuestionOption opt = spw.getQuestionAnswerOption(q);
							if(opt==null) {
								qNode.setAttribute("answer", "-");
							} else {
								qNode.setAttribute("answer", opt.getNameString(TranslationManager.getLanguage()));
							}
						} else {
							qNode.setAttribute("answer", spw.getQuestionAnswer(q));
						}
					}
				}
				
				TreeNode adminNode = clubNode.addChild("Admin");
				adminNode.setAttribute("name", spw.getContactName());
				adminNode.setAttribute("phone", spw.getContactPhone());
				adminNode.setAttribute("email", spw.getContactEmail());
				
				TreeNode notesNode = clubNode.addChild("Notes");
				// Notes are read from the post value for the LeagueForm Notes field and set as
				// node content, not as an attribute.
				notesNode.setContent(spw.getPost().getValue(LeagueForm.LeagueFields.Notes).get());
				
				TreeNode addressNode = clubNode.addChild("Address");
				addressNode.setAttribute("street", spw.getStreet());
				addressNode.setAttribute("postal", spw.getPostal());
				addressNode.setAttribute("city", spw.getCity());
				
				Nation n = spw.getNation();
				// The admin-area attributes are only written when the club has a nation.
				if(n!=null) {
					TreeNode nationNode = addressNode.addChild("Nation");
					nationNode.setAttribute("name", n.getNameString());
					nationNode.setAttribute("code", n.getCode());
					addressNode.setAttribute("adminArea1", spw.getPostalAdminArea1());
					addressNode.setAttribute("adminArea2", spw.getPostalAdminArea2());
				}
				
				TreeNode paymentsNode = clubNode.addChild("Payments");
				double totalPayed = 0;
				// totalPayed sums every club payment regardless of the team filter, while each
				// Payment node's usedOnTeam reflects the filter.
				for(Payment p : cmw.getPayments()) {
					createPaymentNode(teamCosts, p, paymentsNode, filterTeam);
					totalPayed += p.amount();
				}
				
				TreeNode recieptNode = clubNode.addChild("Receipt");
				// lastChangedDate is omitted when the filtered receipt has no change time.
				if(teamCosts!=null&&teamCosts.getLastChangedTime()!=null) {
					recieptNode.setAttribute("lastChangedDate", new SimpleDateFormat("yyyy-MM-dd").format(teamCosts.getLastChangedTime()));
				}
				
				// totalAmount is the gross amount minus discounts, and totalSum is the gross
				// amount minus payments. For example, amount 1000, discount 100 and payed 300 give
				// totalAmount 900, totalDiscount 100 and totalSum 700.
				recieptNode.setAttribute("totalAmount", totalCosts.amount()-totalCosts.discountAmount());
				recieptNode.setAttribute("totalDiscount", totalCosts.discountAmount());
				recieptNode.setAttribute("totalPayed", totalPayed);
				recieptNode.setAttribute("totalSum", totalCosts.amount() - totalPayed);
				createReceiptNode(teamCosts, recieptNode, costsPerTeam, filterTeam, cup);
				
				TreeNode discountsNode = clubNode.addChild("Discounts");
				createDiscountsNode(teamCosts, discountsNode, filterTeam);
				
				TreeNode arrivalNode = clubNode.addChild("Arrival");
				arrivalNode.setAttribute("method", spw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalMethod).get());
				arrivalNode.setAttribute("text", spw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalInformation).get());
				
				// The arrival time is stored as millis in a text field; 0 means unset and leaves
				// hour and day empty. The month gets +1 because Calendar.MONTH counts from 0, so
				// July yields "7".
				long time = Util.toLong(spw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalTime).get());
				arrivalNode.setAttribute("formattedTime", new SimpleDateFormat("E HH:mm").format(time));
				if(time!=0) {
					Calendar c = Util.createFromMillis(time);
					arrivalNode.setAttribute("hour", c.get(Calendar.HOUR_OF_DAY)+"");
					arrivalNode.setAttribute("day", c.get(Calendar.DATE)+"");
					arrivalNode.setAttribute("month", (c.get(Calendar.MONTH)+1)+"");
				} else {
					arrivalNode.setAttribute("hour", "");
					arrivalNode.setAttribute("day", "");
				}
				
				// Departure is only printed when the form asks for it; unlike arrival, it has no
				// month attribute.
				if(form.shouldAskForDepartureInformation().isTrue()) {
					TreeNode departNode = clubNode.addChild("Departure");
					departNode.setAttribute("method", spw.getPost().getValue(RegClubFormImpl.RegClubFields.DepartureMethod).get());
					departNode.setAttribute("text", spw.getPost().getValue(RegClubFormImpl.RegClubFields.DepartureInformation).get());
					time = Util.toLong(spw.getPost().getValue(RegClubFormImpl.RegClubFields.DepartureTime).get());
					departNode.setAttribute("formattedTime", new SimpleDateFormat("EEE HH:mm").format(time));
					if(time!=0) {
						Calendar c = Util.createFromMillis(time);
						departNode.setAttribute("hour", c.get(Calendar.HOUR_OF_DAY)+"");
						departNode.setAttribute("day", c.get(Calendar.DATE)+"");
					} else {
						departNode.setAttribute("hour", "");
						departNode.setAttribute("day", "");
					}
				}
				
				clubNode.addChild("Done");
				return new PrintDataResult(clubNode);
			}
			
			/**
			 * Narrows the receipt to filterTeam when set, groups it by money type and takes only
			 * the Discount branch. A missing branch yields no discounts. The leaves are then
			 * bucketed by their DiscountFactory, giving one Discount node per factory in HashMap
			 * order.
			 */
			private void createDiscountsNode(Receipt r, TreeNode discountsNode, TeamSubPostWrapper filterTeam) {
				FormattedReceipt receipt = new FormattedReceipt(r);
				if(filterTeam!=null) {
					receipt = receipt.getFiltered(TeamSubPostWrapper.class, filterTeam);
				}
				if(receipt!=null) {
					receipt.groupBy(Money.MoneyType.class);
					receipt = receipt.getChild(Money.MoneyType.Discount);
				}
				List<Discount> discounts = null;
				if(receipt==null) {
					discounts = new ArrayList<>();
				} else {
					discounts = Util.convertList(receipt.getReceipt().getMoneyLeaves());
				}
				Map<DiscountFactory,List<Discount>> factories = new HashMap<DiscountFactory, List<Discount>>();
				for(Discount d : discounts) {
					if(!factories.containsKey(d.getFactory())) {
						factories.put(d.getFactory(), new ArrayList<Discount>());
					}
					factories.get(d.getFactory()).add(d);
				}
				for(DiscountFactory df : factories.keySet()) {
					createDiscountNode(discountsNode, df, factories.get(df));
				}
			}

			/**
			 * Writes the factory description, how many discounts it produced and their negated
			 * sum. For example, discount amounts of -50 and -30 give amount 80.
			 */
			private void createDiscountNode(TreeNode parent, DiscountFactory df, List<Discount> discounts) {
				TreeNode node = parent.addChild("Discount");
				node.setAttribute("name", getName(df, discounts));
				node.setAttribute("count", ""+discounts.size());
				
				double amount = 0;
				for(Discount d : discounts) {
					amount-=d.amount();
				}
				node.setAttribute("amount", amount);
			}
			
			/**
			 * The name comes from the factory description only; the discount list does not
			 * influence it.
			 */
			private String getName(DiscountFactory df, List<Discount> discounts) {
				return df.getDescription();
			}

			/**
			 * Builds one Team node: head count, names, first match, a receipt narrowed to this
			 * team, team money, category, leaders, players, products, arrivals, lodgings, food and
			 * meal schedules. Sub-posts marked "removed" are excluded throughout. The language
			 * falls back to LanguageImpl.svenska() and is reused for questions and food names.
			 */
			private void createTeamNode(TeamSubPostWrapper tspw, TreeNode teams, TaskCacheSession cacheSession, Receipt teamCosts, Edition edition, SubCup subcup) {
				Language lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
				TranslationFile translationSource = TranslationManager.getTranslationFile(lang.getCode());
				
				TreeNode parent = teams.addChild("Team");
				// Persons comes from the participant calculation strategy configured on the team's
				// lodging subform.
				int persons = tspw.getForm().getLodgingSubForm().getParticipantCalculationStrategy().getEnum().calculateParticipants(tspw);
				parent.setAttribute("persons", persons);
				// A team whose latest revision is a REMOVE is still printed, but is flagged so
				// templates can mark or skip it.
				if(tspw.getPost().getLastRevision().getAction()==Revision.Action.REMOVE) {
					parent.setAttribute("removed", "true");
				}
				parent.setAttribute("isStandby", tspw.isStandby());
				if(tspw.isStandby()) {
					parent.setAttribute("standbyPlace", tspw.getStandbyPlace().orNull());
				}
				Team t = tspw.getTeam();
				Format cupformats = cup.getFormats();
				if(t!=null) {
					Name teamName = t.getName();
					// For individual sports, each name variant is prefixed with the players, for
					// example "<players> - <team name>", because the team name alone does not
					// identify the entry.
					if(subcup.getSport().isIndividual()) {
						parent.setAttribute("name", 
								teamName.format("<'players'>") + " - " +
								teamName.setFormats(cupformats).formatText(Cup.Formats.TeamSimple).get()
								);
						parent.setAttribute("categoryName", 
								teamName.format("<'players'>") + " - " +
								teamName.setFormats(cupformats).formatText(Cup.Formats.TeamCategory).get()
								);
						parent.setAttribute("categoryShortName", 
								teamName.format("<'players'>") + " - " +
								teamName.setFormats(cupformats).formatText(Cup.Formats.TeamCategoryShort).get()
								);
					} else {
						parent.setAttribute("name", teamName.setFormats(cupformats).formatText(Cup.Formats.TeamSimple).get());
						parent.setAttribute("categoryName", teamName.setFormats(cupformats).formatText(Cup.Formats.TeamCategory).get());
						parent.setAttribute("categoryShortName", teamName.setFormats(cupformats).formatText(Cup.Formats.TeamCategoryShort).get());
					}
					parent.setAttribute("rank", tspw.getTeamIndex());
					parent.setAttribute("suffix", teamName.format("<'suffix'>"));
					parent.setAttribute("textSuffix", teamName.format("<'textSuffix'>"));
					parent.setAttribute("players", teamName.format("<'players'>"));
					parent.setAttribute("manifest", "true");
					
					// Only the first match returned for the team is printed. Date, time and arena
					// attributes appear only when its start time is positive, so unscheduled
					// matches show just number and opponents.
					CachedMatch firstMatch = Util.first(MatchCache.me().getMatchesWithTeam(t.getId()));
					if(firstMatch!=null) {
						TreeNode firstMatchNode = parent.addChild("FirstMatch");
						
						Name mName = firstMatch.getName();
						firstMatchNode.setAttribute("id", firstMatch.getMatchId());
						firstMatchNode.setAttribute("nr", mName.format("<'nr'>"));
						firstMatchNode.setAttribute("home", Nameable.format(mName, cup, "<*format='source(home)' 'matchActor_short'*>"));
						firstMatchNode.setAttribute("away", Nameable.format(mName, cup,"<*format='source(away)' 'matchActor_short'*>"));
						
						if(firstMatch.getStartTime()>0) {
							firstMatchNode.setAttribute("date", Nameable.format(mName, cup,"<'date' format='<*'date_shortformat'*>'>"));
							firstMatchNode.setAttribute("day", Nameable.format(mName, cup,"<'date' format='date(dd)'>"));
							firstMatchNode.setAttribute("month", Nameable.format(mName, cup,"<'date' format='date(MM)'>"));
							firstMatchNode.setAttribute("dayName", Nameable.format(mName, cup,"<'date' format='date(EEEE,sv)'>"));
							firstMatchNode.setAttribute("date_day", Nameable.format(mName, cup,"<'date' format='date(EEEE HH:mm,sv)'>"));
							firstMatchNode.setAttribute("time", Nameable.format(mName, cup,"<'date' format='date(HH:mm)'>"));
							firstMatchNode.setAttribute("arena", Nameable.format(mName, cup,"<*format='source(arena)' 'arena_short'*>"));
						}
					}
				} else {
					// Without a Team entity yet, names come from the sub-post's own name through
					// the Tspw formats, and rank, suffixes and first match are absent.
					parent.setAttribute("name", tspw.getName().setFormats(cupformats).formatText(Cup.Formats.TspwSimple).get());
					parent.setAttribute("players", tspw.getName().format("<'players'>"));
					parent.setAttribute("categoryName", tspw.getName().setFormats(cupformats).formatText(Cup.Formats.TspwCategory).get());
				}
				TeamType teamType = tspw.getTeamType();
				if(teamType!=null) {
					String teamTypeName = EntityDescriptionWrapper.teamTypeName(teamType);
					parent.setAttribute("teamType", teamTypeName);
				}
				// The per-team receipt reuses the club's filtered receipt narrowed to this team,
				// always without the per-team regrouping.
				TreeNode recieptPerTeamNode = parent.addChild("ReceiptPerTeam");
				createReceiptNode(teamCosts, recieptPerTeamNode, false, tspw, cup);
				
				TreeNode money = parent.addChild("Money");
				// Money figures come from a separate TeamMoneyWrapper receipt; toPay is amount
				// minus payed, for example 1200 - 500 = 700.
				TeamMoneyWrapper tmw = new TeamMoneyWrapper(tspw);
				Receipt receipt = tmw.getReceipt();
				money.setAttribute("amount", receipt.amount());
				money.setAttribute("payed", receipt.payed());
				money.setAttribute("toPay", receipt.amount()-receipt.payed());
				
				parent.setAttribute("id", tspw.getPost().getId());
				Category c = tspw.getCategory();
				TreeNode categoryNode = parent.addChild("Category");
				categoryNode.setAttribute("name", c.getName().get("name"));
				categoryNode.setAttribute("shortName", c.getName().get("shortName"));
				categoryNode.setAttribute("gender", c.getGender());
				categoryNode.setAttribute("age", c.getAge());
				
				// The first non-removed leader is also written as the single Admin node. All of
				// them follow under Admins, with a translated role only for Leader and Parent.
				PostCollection<TeamTeamleaderSubPostWrapper> admins = tspw.getTeamleaders();
				admins = admins.without("removed");
				if(!admins.isEmpty()) {
					TeamTeamleaderSubPostWrapper admin = admins.get(0);
					TreeNode adminNode = parent.addChild("Admin");
					adminNode.setAttribute("name", admin.getNameString());
					adminNode.setAttribute("phone", admin.getPhone());
					adminNode.setAttribute("email", admin.getEmail());
				}
				
				TreeNode adminNode = parent.addChild("Admins");
				for(TeamTeamleaderSubPostWrapper ttlspw : admins) {
					TreeNode aNode = adminNode.addChild("Admin");
					aNode.setAttribute("name", ttlspw.getNameString());
					aNode.setAttribute("phone", ttlspw.getPhone());
					aNode.setAttribute("email", ttlspw.getEmail());
					if(ttlspw.getRoleValue().getEnum()!=null) {
						switch(ttlspw.getRoleValue().getEnum()) {
						case Leader:
							aNode.setAttribute("role", TranslationManager.get("Ledare", translationSource).format());
							break;
						case Parent:
							aNode.setAttribute("role", TranslationManager.get("Förälder", translationSource).format());
							break;
						default:
							break;
						}
					}
				}
				
				TreeNode playersNode = parent.addChild("Players");
				for(TeamPlayerSubPostWrapper p : tspw.getPlayers().without("removed")) {
					createPlayerNode(tspw, p, playersNode, cacheSession);
				}
				
				TreeNode productsNode = parent.addChild("Products");
				for(ShoppingSubPostWrapper tsspw : tspw.getShoppingPosts().without("removed")) {
					createProductNode(tsspw, productsNode);
				}
				
				TreeNode arrivalsNode = parent.addChild("TeamArrivals");
				for(TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
					createTeamArrivalNode(taspw, arrivalsNode);
				}
				
				TreeNode lodgingsNode = parent.addChild("Lodgings");
				for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
					createLodgingNode(lspw, lodgingsNode);
				}
				
				TreeNode lodgingPersons = parent.addChild("LodgingPersons");
				for(LodgingPersonSubPostWrapper lspw : tspw.getLodgingPersons().without("removed")) {
					createLodgingPersonNode(edition, subcup, lang, lspw, lodgingPersons);
				}
			
				TreeNode foodsNode = parent.addChild("SpecialFoods");
				TreeNode foodPersonsNode = parent.addChild("SpecialFoodPersons");
				createFoodNodes(tspw, lang, cup, foodsNode, foodPersonsNode);
				
				TreeNode individualFoodsNode = parent.addChild("IndividualSpecialFoods");
				for(IndividualSpecialFoodSubPostWrapper isfspw : tspw.getIndividualSpecialFoodPosts().without("removed")) {
					createIndividualSpecialFood(isfspw, individualFoodsNode, lang, cup);
				}
				
				// Lodgings reached through the team's lodging entities are gathered into a set, so
				// each lodging appears once in the "names" attribute. queryTime records how long
				// the entity lookup took.
				TreeNode lodgingsEntitiesNode = parent.addChild("LodgingEntities");
				Set<Lodging> lodgings = new HashSet<>();
				if(t!=null) {
					long queryStart = System.currentTimeMillis();
					List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(t);
					long queryEnd = System.currentTimeMillis();
					lodgingsEntitiesNode.setAttribute("queryTime", (queryEnd-queryStart)+"ms");
					
					for(LodgingEntity le : lodgingEntities) {
						if(le.getLodging()!=null) {
							lodgings.add(le.getLodging());
							TreeNode leNode = lodgingsEntitiesNode.addChild("LodgingEntity");
							leNode.setAttribute("name", le.getName().get("name"));
							leNode.setAttribute("persons", le.getPersons());
							leNode.setAttribute("lodging", le.getLodging().getName().get("name"));
							
							// Only club-level lodging entities have a TeamLodger with the team's
							// own person count and dorm breakdown.
							if(le instanceof LodgingRegClub) {
								LodgingRegClub lrc = (LodgingRegClub) le;
								TeamLodger tl = lrc.getTeamLodger(t);
								TreeNode team = leNode.addChild("TeamLodger");
								team.setAttribute("persons", tl.getPersons());
								LodgingPrintWrapper.createDormsNode(tl, team, tl.getEntity().getEdition());
							}
						}
					}
				}
				
				// Meal schedules are chosen by uniformity. One shared schedule is used when all
				// lodging entities match, one per lodging when each lodging is coherent, and
				// otherwise one per entity titled by alternative and, when known, lodging name.
				if(tspw.getTeam()!=null) {
					TreeNode mealSchedulesNode = parent.addChild("MealSchedules");
					LodgingAnalyzer la = new LodgingAnalyzer(tspw.getTeam(), edition, subcup, null);
					
					if(la.areAllLodgingEntitiesSame()) {
						createMealScheduleNode(la.getRandomSchedule(), mealSchedulesNode);
					} else if(la.areAllLodgingsCoherent()) {
						for(Lodging l : la.getLodgings()) {
							TreeNode scheduleNode = createMealScheduleNode(la.getRandomLodgingSchedule(l), mealSchedulesNode);
							scheduleNode.setAttribute("title", l.getName().get("name"));
						}
					} else {
						for(LodgingEntity<?> le : la.getLodgingEntities()) {
							TreeNode scheduleNode = createMealScheduleNode(la.getLodgingEntitySchedule(le), mealSchedulesNode);
							if(scheduleNode!=null) {
								if(le.getLodging()!=null) {
									scheduleNode.setAttribute("title", le.getLodgingAlternative().getName().get("name") + " " + le.getLodging().getName().get("name"));
								} else {
									scheduleNode.setAttribute("title", le.getLodgingAlternative().getName().get("name"));
								}
							}
						}
					}
				}
				
				parent.addChild("Done");
				
				// Set after the schedules so the lodging set is complete; the names are joined
				// through T.and.
				lodgingsEntitiesNode.setAttribute("names", T.and(Util.getNamedList(lodgings, "<'name'>")));
			}
			
			/**
			 * Returns null and adds nothing when there is no schedule. Restaurants that are the
			 * same for every day are written once on the Meal definition; otherwise each day's
			 * meal carries its own restaurant next to the from/to times.
			 */
			private static TreeNode createMealScheduleNode(LodgingAnalyzer.MealSchedule mealSchedule, TreeNode mealSchedulesNode) {
				if(mealSchedule==null) {
					return null;
				}
				TreeNode mealScheduleNode = mealSchedulesNode.addChild("MealSchedule");
				TreeNode mealsNode = mealScheduleNode.addChild("Meals");
				TreeNode daysNode = mealScheduleNode.addChild("Days");
				
				for(Meal m : mealSchedule.getMeals()) {
					TreeNode mealNode = mealsNode.addChild("Meal");
					mealNode.setAttribute("name", m.getNameString());
					if(mealSchedule.isSameRestaurantFor(m)) {
						mealNode.setAttribute("restaurant", mealSchedule.getRestaurantFor(m).getName().get("name"));
					}
				}
				
				for(EditionDay ed: mealSchedule.getDays()) {
					TreeNode dayNode = daysNode.addChild("Day");
					// Day names are unpadded day/month, for example "5/7".
					dayNode.setAttribute("name", ed.getDay()+"/"+ed.getMonth());
					for(Meal m : mealSchedule.getMeals()) {
						Mealtime mt = mealSchedule.getMealtime(m, ed);
						TreeNode meal = dayNode.addChild("Meal");
						meal.setAttribute("mealName", m.getNameString());
						if(mt!=null) {
							if(!mealSchedule.isSameRestaurantFor(m)) {
								meal.setAttribute("restaurant", mealSchedule.getRestaurantFor(m).getName().get("name"));
							}
							meal.setAttribute("from", Util.formatTime(mt.getDinnerTime()));
							meal.setAttribute("to", Util.formatTime(mt.getDinnerEndTime()));
						}
					}
				}
				
				return mealScheduleNode;
			}

			/**
			 * Writes one lodging person with booking id and index, then answers to the edition's
			 * lodging person questions using the same rules as club questions: "" for an
			 * unanswered yes/no, "-" for no choice.
			 */
			private static void createLodgingPersonNode(Edition edition,SubCup subcup, Language lang,LodgingPersonSubPostWrapper lspw, TreeNode lodgingsNode) {
				TreeNode node = lodgingsNode.addChild("LodgingPerson");
				node.setAttribute("name", lspw.getNameString());
				node.setAttribute("bookingId", lspw.getBookingId());
				node.setAttribute("index", lspw.getIndex());
				
				List<LodgingPersonQuestion> questions = LodgingPersonQuestionImpl.getQuestions(edition, subcup);
				if(questions.size()>0) {
					TreeNode qsNode = node.addChild("Questions");
					for(LodgingPersonQuestion q : questions) {
						TreeNode qNode = qsNode.addChild("Question");
						qNode.setAttribute("questionId", q.getId());
						qNode.setAttribute("question", q.getQuestion(lang));
						if(q.getQuestionType()==LodgingPersonQuestion.LodgingPersonQuestionType.yesno) {
							Boolean answer = lspw.getQuestionAnswerBoolean(q);
							if(answer!=null) {
								qNode.setAttribute("answer", answer ? T.T("Ja"):T.T("Nej"));
							} else {
								qNode.setAttribute("answer", "");
							}
						} else if(q.getQuestionType()==LodgingPersonQuestion.LodgingPersonQuestionType.choice) {
							LodgingPersonQuestion.LodgingPersonQuestionOption opt = lspw.getQuestionAnswerOption(q);
							if(opt==null) {
								qNode.setAttribute("answer", "-");
							} else {
								qNode.setAttribute("answer", opt.getNameString(TranslationManager.getLanguage()));
							}
						} else {
							qNode.setAttribute("answer", lspw.getQuestionAnswer(q));
						}
					}
				}
			}
		
			/**
			 * A booking without a lodging alternative is logged and skipped entirely. persons
			 * multiplies the alternative's size by the booked count, so three bookings of a
			 * 4-person alternative give persons 12 and count 3.
			 */
			private static void createLodgingNode(LodgingSubPostWrapper lspw, TreeNode lodgingsNode) {
				LodgingAlternative la = lspw.getLodgingAlternative();
				if(la==null) {
					Logga.Debug("StandardPostPrintWrapper", "Null Lodging Alternative in LSPW. Id = "+lspw.getPost().getId());
					return;
				}
				TreeNode node = lodgingsNode.addChild("Lodging");
				node.setAttribute("name", la.getCompleteNameString());
				node.setAttribute("type", la.getLodgingType().getName().get("name"));
				
				node.setAttribute("persons", la.getPersons()*lspw.getPersons());
				node.setAttribute("count", lspw.getPersons());
				node.setAttribute("rank", la.getRank());
				node.setAttribute("bookedDate", new SimpleDateFormat("HH:mm dd MMM").format(lspw.getPost().getRegistrationDate()));
				node.setAttribute("changedDate", new SimpleDateFormat("HH:mm dd MMM").format(lspw.getPost().getLastRevision().getCreationDate()));

				// Group details (size, dates and target lodging) are only added when the booking
				// belongs to a booking group.
				if(!Util.isNullOrEmpty(lspw.getBookingGroupId())) {
					node.setAttribute("bookingGroupId", lspw.getBookingGroupId());
					node.setAttribute("size", la.getPersons());
					node.setAttribute("groupName", la.getDescribedName());
					node.setAttribute("startOrder", Util.pad(la.getStartDay().getMonth(), "0", 2)+Util.pad(la.getStartDay().getDay(), "0", 2));
					node.setAttribute("endOrder", Util.pad(la.getEndDay().getMonth(), "0", 2)+Util.pad(la.getEndDay().getDay(), "0", 2));
					node.setAttribute("daySpan", Util.pad(la.getStartDay().getDay(), "0", 2)+"/"+Util.pad(la.getStartDay().getMonth(), "0", 2) + " - " +Util.pad(la.getEndDay().getDay(), "0", 2)+"/"+Util.pad(la.getEndDay().getMonth(), "0", 2));
					if(la.getForLodging()!=null) {
						node.setAttribute("forLodging", la.getForLodging().getName().get("name"));
					}
				}
				
				PostCollection<LodgingExtraSubPostWrapper> extras = lspw.getLodgingExtras().without("removed");
				TreeNode extrasnode = node.addChild("Extras");
				// Extras with zero bookings or no resolvable extra are left out.
				for(LodgingExtraSubPostWrapper lespw : extras) {
					if(lespw.getBookings()>0) {
						LodgingAlternativeExtra extra = lespw.getLodgingAlternativeExtra();
						if(extra!=null) {
							TreeNode extraNode = extrasnode.addChild("Extra");
							extraNode.setAttribute("extraId", extra.getId());
							extraNode.setAttribute("name", EntityDescriptionWrapper.laExtraName(extra));
							extraNode.setAttribute("bookings", lespw.getBookings());
						}
					}
				}
			}
			
			private void createIndividualSpecialFood(IndividualSpecialFoodSubPostWrapper isfspw, TreeNode individualFoodsNode, Language lang, Cup cup) {
				TreeNode node = individualFoodsNode.addChild("IndividualSpecialFood");
				node.setAttribute("personName", isfspw.getPersonName().get());
				node.setAttribute("mealAlternativeName", isfspw.getMealAlternative().describeName(lang));
				node.setAttribute("allergy", isfspw.getAllergy().get());
			}
			
			/**
			 * fullName joins product and variant names with no separator.
			 */
			private static void createProductNode(ShoppingSubPostWrapper tsspw, TreeNode parent) {
				TreeNode node = parent.addChild("Product");
				node.setAttribute("variantId", tsspw.getVariant().getId());
				node.setAttribute("variantName", tsspw.getVariant().getName().get("name"));
				node.setAttribute("productId", tsspw.getVariant().getProductId());
				node.setAttribute("productName", tsspw.getVariant().getProduct().getName().get("name"));
				node.setAttribute("fullName", tsspw.getVariant().getProduct().getNameString()+tsspw.getVariant().getNameString());
				node.setAttribute("count", tsspw.getQuantity());
			}
			
			/**
			 * Null-tolerant name lookup; a missing travel center gives null, which also ends up in
			 * the arrival and departure keys.
			 */
			private static String nameTravelCenter(TravelCenter tc) {
				if(tc==null) {
					return null;
				}
				return tc.getName().get("name");
			}
			
			/**
			 * Writes arrival, departure and transport details for one team arrival post. It then
			 * derives a lodging description and two grouping keys so templates can bundle teams
			 * travelling together to the same places.
			 */
			private static void createTeamArrivalNode(TeamArrivalSubPostWrapper taspw, TreeNode parent) {
				TreeNode node = parent.addChild("TeamArrival");
				node.setAttribute("arrivalActive", taspw.isArrivalActive());
				node.setAttribute("arrivalMethod", taspw.getArrivalMethod());
				node.setAttribute("arrivalDate", T.date_12july(taspw.getArrivalTime()));
				node.setAttribute("arrivalTime", T.time_1245(taspw.getArrivalTime()));
				node.setAttribute("arrivalLine", taspw.getArrivalLine());
				node.setAttribute("arrivalTravelCenter", nameTravelCenter(taspw.getArrivalTravelCenter()));
				node.setAttribute("arrivalNotes", StringUtils.trim(taspw.getArrivalNotes()));
				
				node.setAttribute("departureActive", taspw.isDepartureActive());
				node.setAttribute("departureMethod", taspw.getDepartureMethod());
				node.setAttribute("departureDate", T.date_12july(taspw.getDepartureTime()));
				node.setAttribute("departureTime", T.time_1245(taspw.getDepartureTime()));
				node.setAttribute("departureLine", taspw.getDepartureLine());
				node.setAttribute("departureTravelCenter", nameTravelCenter(taspw.getDepartureTravelCenter()));
				node.setAttribute("departureNotes", StringUtils.trim(taspw.getDepartureNotes()));
				
				node.setAttribute("transportActive", taspw.isTransportActive());
				
				node.setAttribute("arrivalPersons", taspw.getArrivalPersons());
				node.setAttribute("departurePersons", taspw.getDeparturePersons());
				
				// Sums the team's lodger persons per lodging, using only club-level lodging
				// entities that have a lodging.
				CountMap<Lodging> lodgingCounter = new CountMap<Lodging>();
				Team team = taspw.getParent().getTeam();
				if(team!=null) {
					List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(team);
					for(LodgingEntity le : lodgingEntities) {
						if(le.getLodging()!=null) {
							if(le instanceof LodgingRegClub) {
								LodgingRegClub lrc = (LodgingRegClub) le;
								TeamLodger tl = lrc.getTeamLodger(team);
								lodgingCounter.add(le.getLodging(), tl.getPersons());
							}
						}
					}
				}
				
				// Orders lodgings by id, treating null as 0, so the description is stable between
				// runs.
				Comparator<Lodging> comparator = new Comparator<Lodging>() {
					@Override
					public int compare(Lodging o1, Lodging o2) {
						return id(o1)-id(o2);
					}

					private int id(Lodging o1) {
						return o1==null ? 0 : o1.getId();
					}
				};
				
				TreeMap<Lodging, Integer> sortedMap = new TreeMap<Lodging, Integer>(comparator);
				sortedMap.putAll(lodgingCounter);
				
				String lodgingDescription = "";
				// Person counts are shown only when there is more than one lodging. For example, A
				// with 10 and B with 5 give "A (10), B (5)", while a single lodging gives just
				// "A"; the trailing ", " is cut afterwards.
				boolean withPersons = sortedMap.size()>1;
				
				for(Lodging l: sortedMap.keySet()) {
					lodgingDescription += l.getName().get("name");
					if(withPersons) {
						lodgingDescription += " ("+sortedMap.get(l) +")";
					}
					lodgingDescription+=", ";
				}
				if(lodgingDescription.length()>0) {
					lodgingDescription = lodgingDescription.substring(0,lodgingDescription.length()-2);
				}
				
				node.setAttribute("lodging", lodgingDescription);
				
				// Teams with equal method, time, line, travel center and lodging description get
				// identical "|"-joined keys, which lets templates group them.
				String arrivalKey = Util.join(new Object[] {taspw.getArrivalMethod(), taspw.getArrivalTime(), taspw.getArrivalLine(), nameTravelCenter(taspw.getArrivalTravelCenter()), lodgingDescription}, "|");
				node.setAttribute("arrivalKey", arrivalKey);

				String departureKey = Util.join(new Object[] {taspw.getDepartureMethod(), taspw.getDepartureTime(), taspw.getDepartureLine(), nameTravelCenter(taspw.getDepartureTravelCenter()), lodgingDescription}, "|");
				node.setAttribute("departureKey", departureKey);
			}

			/**
			 * Writes one player: identity, birth date, answers to the edition's player questions,
			 * late-addition info and overage status.
			 */
			private static void createPlayerNode(
					TeamSubPostWrapper tspw, 
					TeamPlayerSubPostWrapper player, 
					TreeNode parent, 
					TaskCacheSession cacheSession) {
				
				TreeNode node = parent.addChild("Player");
				Integer shirtNr = player.getShirtNr();
				if(shirtNr!=null) {
					node.setAttribute("shirtNbr", shirtNr);
				}
				node.setAttribute("name", player.getNameString());
				
				node.setAttribute("firstName", player.getName().format("<'name' format='first'>"));
				node.setAttribute("lastName", player.getName().format("<'name' format='last'>"));
					
				node.setAttribute("email", player.getEmail());
				node.setAttribute("birthDate", player.getBirthDate());
				Birthdate bd = new Birthdate(player.getBirthDate());
				// dob_dmy is built unpadded as day/month/year, for example "5/7/2010".
				node.setAttribute("dob_dmy", ""+bd.getBirthDay()+"/"+bd.getBirthMonth()+"/"+bd.getBirthYear());
				node.setAttribute("height", player.getHeight());
				node.setAttribute("passportNr", player.getPassportNr());
				node.setAttribute("otherClub", player.getOtherClub());
				node.setAttribute("isPublic", Util.coalesce(player.isPublic(), false));
				
				RegClubForm form = tspw.getForm().getParentForm();
				
				TreeNode questions = node.addChild("Questions");
				// Question text uses the cup's admin language. A blank answer prints "-" before
				// any type-specific handling, so a yes/no is only converted when an answer exists.
				for(PlayerQuestion pq :  PlayerQuestionImpl.getQuestions(form.getEdition(), form.getSubCup())) {
					TreeNode question = questions.addChild("Question");
					question.setAttribute("q", pq.getQuestion(form.getEdition().getCup().getAdminLanguage()));
					String answer = player.getQuestionAnswer(pq);
					if(StringUtils.isBlank(answer)) {
						question.setContent("-");
					} else {
						if(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.yesno) {
							question.setContent(player.getQuestionAnswerBoolean(pq) ? T.T("Ja") : T.T("Nej"));
						} else if(pq.getQuestionType()==PlayerQuestion.PlayerQuestionType.choice) {
							PlayerQuestion.PlayerQuestionOption opt = player.getQuestionAnswerOption(pq);
							if(opt==null) {
								question.setContent("-");
							} else {
								question.setContent(opt.getNameString(TranslationManager.getLanguage()));
							}
						} else {
							question.setContent(player.getQuestionAnswer(pq));
						}
					}
				}
				// Creation date and the late-addition flag are only written when the player
				// subform has a time limit.
				if(tspw.getForm().getPlayerSubForm().getTimeLimit().hasValue()) {
					if(player.wasAddedAfterTimeLimit()) {
						node.setAttribute("wasAddedAfterTimeLimit", "true");
					}
					node.setAttribute("creationDate", new SimpleDateFormat("EEE dd MMM HH:mm").format(player.getPost().getRegistrationDate()));
				}
				
				TeamPlayerSubPostWrapper.OverageWrapper ow = player.getOverageWrapper();
				TeamPlayerSubPostWrapper.OverageRequestStatus status = ow.getStatus();
				// An Overage node is only written once a request is decided (Approved or
				// Rejected); "&" in the decision is replaced with "+". The request text has
				// characters matching the pattern removed.
				if(status==TeamPlayerSubPostWrapper.OverageRequestStatus.Approved || status==TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected) {
					TreeNode overageNode = node.addChild("Overage");
					overageNode.setAttribute("status", status);
					overageNode.setAttribute("decision", ow.getDecision().replaceAll("&", "+"));
					overageNode.setAttribute("request", ow.getRequest().replaceAll("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", ""));
				}
				// The overage flag and status are written for any overage player, including
				// undecided ones.
				if(ow.isOverage()) {
					node.setAttribute("overage", "true");
					node.setAttribute("overageStatus", ow.getStatus());
				}
			}

			/**
			 * One formatter instance shared by every createPaymentNode call.
			 */
			private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			/**
			 * Writes one Payment node. When a team filter is set, usedOnTeam adds up the parts of
			 * this payment whose money appears in the team-filtered receipt; without a filter it
			 * stays 0.
			 */
			private static void createPaymentNode(
					Receipt r, 
					Payment p, 
					TreeNode parent, 
					TeamSubPostWrapper filterTeam) {
				FormattedReceipt fr = new FormattedReceipt(r);
				if(filterTeam!=null) {
					fr = fr.getFiltered(TeamSubPostWrapper.class, filterTeam);
				}
				
				if(fr!=null) {
					fr.groupBy(
							Form.class, 
							Category.class, 
							LodgingAlternative.class, 
							LodgingAlternativeExtra.class, 
							ShopProduct.class, 
							TeamCostSubPostWrapper.class, 
							TransportMoneyWrapper.TransportDirections.class, 
							Money.MoneyType.class);
				}
				
				int usedOnTeam = 0;
				if(filterTeam!=null&&fr!=null) {
					for(Money money : p.getMoneys()) {
						FormattedReceipt moneyfr = fr.findReceiptForMoney(money);
						if(moneyfr!=null) {
							usedOnTeam+=p.amount(money);
						}
					}
				}
				
				TreeNode payment = parent.addChild("Payment");
				payment.setAttribute("amount", p.amount());
				payment.setAttribute("used", p.used());
				payment.setAttribute("usedOnTeam", usedOnTeam);
				payment.setAttribute("payer", p.getPayerName());
				payment.setAttribute("date", sdf.format(p.getDate()));
				// When a payment method exists, "method" is first set from human() and then
				// replaced by the static text looked up under "PaymentMethod_" plus the method.
				if(p.getPaymentMethod()!=null) {
					payment.setAttribute("method", p.getPaymentMethod().human());
				}
				payment.setAttribute("date_real", p.getDate().getTime());
				String paymentMethod = TextImpl.getStatic("PaymentMethod_"+p.getPaymentMethod()).get();
				if(p.getPaymentMethod()!=null) {
					payment.setAttribute("method", paymentMethod);
				}
				User ruser = p.getRegistratorUser();
				payment.setAttribute("registrator", ruser==null?"":ruser.getEmail());
				if(p.getPaymentContext() != null) {
					payment.setAttribute("context",p.getPaymentContext()+"");
				}
				payment.setAttribute("bgReference", p.getBgReference());
			}

			/**
			 * Narrows the receipt to filterTeam if given and returns with no children when nothing
			 * remains. Otherwise it groups by form, category, lodging, extras, products, team
			 * costs, transport direction and money type. With costPerTeam, each top-level group is
			 * rebuilt and regrouped starting with team and player, keeping its original pivot so
			 * the group label stays the same.
			 */
			private static void createReceiptNode(
					Receipt r, 
					TreeNode parent, 
					boolean costPerTeam, 
					TeamSubPostWrapper filterTeam, 
					Cup cup) {
				FormattedReceipt fr = new FormattedReceipt(r);
				if(filterTeam!=null) {
					fr = fr.getFiltered(TeamSubPostWrapper.class, filterTeam);
				}
				if(fr==null) {
					return;
				}
				fr.groupBy(
						Form.class, 
						Category.class, 
						LodgingAlternative.class, 
						LodgingAlternativeExtra.class, 
						ShopProduct.class, 
						ShopProductVariant.class, 
						TeamCostSubPostWrapper.class, 
						TransportMoneyWrapper.TransportDirections.class, 
						Money.MoneyType.class);
				
				for(FormattedReceipt child : fr.getChildren()) {
					if(costPerTeam) {
						Object pivot = child.getPivotObject();
						child = new FormattedReceipt(child.getReceipt());
						child.setPivotObject(pivot);
						child.groupBy(
								TeamSubPostWrapper.class, 
								TeamPlayerSubPostWrapper.class,
								LodgingAlternative.class, 
								LodgingAlternativeExtra.class, 
								ShopProduct.class, 
								ShopProductVariant.class, 
								Category.class, 
								TransportMoneyWrapper.TransportDirections.class,
								Money.MoneyType.class);
					}
					createFormattedReceipt(child, parent, cup);
				}
			}

			/**
			 * Recursively turns a grouped receipt into Group and Leaf nodes; a money-type level
			 * becomes a Leaf. At the variant level the pivot object is read as the ShopProduct.
			 * Products with varying prices recurse into each variant, while uniform-price products
			 * are regrouped directly by money type so their variants merge into one line.
			 */
			private static void createFormattedReceipt(FormattedReceipt fr, TreeNode parent, Cup cup) {
				if(fr.getPivotClass().equals(ShopProductVariant.class)) {
					ShopProduct sp = (ShopProduct)fr.getPivotObject();
					if(sp.hasVaryingPrices()) {
						for(FormattedReceipt fr_variant : fr.getChildren()) {
							createFormattedReceipt(fr_variant, parent, cup);
						}
					} else {
						fr.groupBy(Money.MoneyType.class);
						createFormattedReceipt(fr, parent, cup);
					}
				} else if(fr.getPivotClass().equals(Money.MoneyType.class)) {
					TreeNode leaf = parent.addChild("Leaf");
					createReceiptLeaf(fr, leaf, cup);
				} else {
					TreeNode group = parent.addChild("Group");
					group.setAttribute("name", getPivotName(fr.getPivotObject()));
					group.setAttribute("type", getPivotType(fr.getPivotObject()));
					TreeNode nameNode = group.addChild("Name");
					for(Language l:cup.getLanguages()) {
						nameNode.setAttribute(l.getCode().toLowerCase(), getPivotName(fr.getPivotObject(),l));
					}
					// Groups carry amount, payed and invoiced totals, plus the entity id when the
					// pivot wraps an entity.
					group.setAttribute("amount", fr.getReceipt().amount());
					group.setAttribute("payed", fr.getReceipt().payed());
					group.setAttribute("invoiced", fr.getReceipt().invoiced());
					
					if(fr.getPivotObject() instanceof EntityWrapper) {
						group.setAttribute("entityId", ((EntityWrapper)fr.getPivotObject()).getEntity().getId());
					}
					
					for(FormattedReceipt child : fr.getChildren()) {
						createFormattedReceipt(child, group, cup);
					}
				}
				
			}
			
			/**
			 * Writes one receipt line: names per cup language, VAT totals and inferred VAT
			 * percentage, unit price, count, discount, sum and payers.
			 */
			private static void createReceiptLeaf(FormattedReceipt fr, TreeNode parent, Cup cup) {
				parent.setAttribute("name", getPivotName(fr.getPivotObject()));
				parent.setAttribute("type", getPivotType(fr.getPivotObject()));
				
				TreeNode nameNode = parent.addChild("Name");
				for(Language l:cup.getLanguages()) {
					nameNode.setAttribute(l.getCode().toLowerCase(), getPivotName(fr.getPivotObject(),l));
				}
				
				VAT vat = fr.getReceipt().getVatAmount();
				parent.setAttribute("totalVat", vat.totalVatAmount());
				parent.setAttribute("vatSource", vat.totalInclVat());
				if(vat.totalInclVat()>fr.getReceipt().amount()) {
					fr.getReceipt().getVatAmount();
					fr.getReceipt().amount();
				}
				Tuple<Integer, Double> vatAnalysis = vat.inferVatPercentageAndNoVatLimit();
				parent.setAttribute("vatPercentage", vatAnalysis.getFirst());
				
				FormattedReceipt money = fr.getChildren(Money.MoneyType.Money);
				FormattedReceipt discounts = fr.getChildren(Money.MoneyType.Discount);
				
				// price is the gross money divided by its count, for example 300 over 3 gives 100.
				// actualPrice divides the whole line amount, discounts included, by the same
				// count, so a -30 discount gives 270 / 3 = 90.
				double price = money!=null ? money.getReceipt().amount()/money.getReceipt().count() : 0;
				if(Math.round(price)!=price&&money.getReceipt().count()>0) {
					double actualPrice = money.getReceipt().amount();
				}
				parent.setAttribute("price", ""+price);
				parent.setAttribute("actualPrice", ""+(money!=null?fr.getReceipt().amount()/money.getReceipt().count():0));
				
				parent.setAttribute("count", ""+(money!=null?money.getReceipt().count():0));
				parent.setAttribute("discount", ""+(discounts!=null?discounts.getReceipt().amount():0));
				parent.setAttribute("sum", fr.getReceipt().amount());
				
				double payments = 0;
				if(money != null && !money.getReceipt().getPayments().isEmpty()) {
					for(Payment p : money.getReceipt().getPayments()) {
						TreeNode payer = parent.addChild("Payer");
						payer.setAttribute("name", p.getPayerName());
					}
					payments = money.getReceipt().payed();
				}
				// payed is rounded to two decimals and stays 0 when there are no money payments.
				parent.setAttribute("payed", ""+Util.round(payments, 2));
			}

			/**
			 * The pivot helpers delegate to ReceiptUtil, so type and name wording for receipt
			 * nodes is controlled there.
			 */
			private static String getPivotType(Object pivot) {
				return ReceiptUtil.getType(pivot);
			}

			private static String getPivotName(Object pivot) {
				return ReceiptUtil.getDescription(pivot);
			}
			
			private static String getPivotName(Object pivot, Language l) {
				return ReceiptUtil.getDescription(pivot,l);
			}

			/**
			 * The cache key covers the post, cost grouping, team filter, filter list, inversion
			 * and language, so any change among them yields a separate cached print.
			 */
			@Override
			public Object getKey() {
				return createKey(spw.getPost(), costsPerTeam, filterTeam, filters, invertFilters, lang);
			}
		};
		
		/**
		 * Default factory: cup, edition and subcup are taken from the post's form, with costs not
		 * grouped per team.
		 */
		public static StandardPostPrintWrapper make(StandardPostWrapper spw) {
			return make(spw, false);
		}
		public static StandardPostPrintWrapper make(StandardPostWrapper spw, boolean costsPerTeam) {
			StandardForm form = spw.getForm();
			Edition edition = form.getEdition();
			SubCup subCup = form.getSubCup();
			return new StandardPostPrintWrapper(spw, edition.getCup(), edition, subCup, costsPerTeam);
		}
		
		public StandardPostPrintWrapper(StandardPostWrapper item, Cup cup, Edition edition, SubCup subcup) {
			this(item, cup, edition, subcup, false);
		}
		public StandardPostPrintWrapper(RegClubPostWrapper item, Cup cup, Edition edition, SubCup subcup) {
			this((StandardPostWrapper)item, cup, edition, subcup, false);
		}
		/**
		 * Wraps a raw Post in a new StandardPostWrapper; this is the only path that sets
		 * includePaymentInstructions.
		 */
		public StandardPostPrintWrapper(Object item, Cup cup, Edition edition, SubCup subcup) {
			this(new StandardPostWrapper((Post)item), cup, edition, subcup, false);
			includePaymentInstructions = true;
		}
		public StandardPostPrintWrapper(StandardPostWrapper item, Cup cup, Edition edition, SubCup subCup, boolean costsPerTeam) {
			super(item, cup, edition, subCup);
			this.costsPerTeam = costsPerTeam;
		}
		
		@Override
		public Post getEntity() {
			return item.getPost();
		}
		
		/**
		 * Each call builds a new task from the current option fields and runs it through
		 * TaskManager, which may return a cached PrintDataResult for the same key.
		 */
		@Override
		public TreeNode getPrintData() {
			PrintDataResult result = (PrintDataResult) TaskManager.me().run(new PostPrintTask(item, costsPerTeam, filterTeam, filters, invertFilters, includePaymentInstructions));
			return result.getTreeNode();
		}
	
		public void filterTeam(TeamSubPostWrapper tspw) {
			this.filterTeam = tspw;
		}
	
		/**
		 * Stores the given list reference; the task copies it, so later changes to the list only
		 * affect tasks built afterwards.
		 */
		public void setFilters(List<PostWrapperFilter<RegClubPostWrapper>> filters, boolean invert) {
			this.filters = filters;
			this.invertFilters = invert;
		}
		/**
		 * With individual special food enabled, each non-removed person post adds a
		 * SpecialFoodPerson node and increments a count under "alternative (allergy)", or just the
		 * alternative when there is no allergy. For example, two vegetarian entries without
		 * allergy and one with "nuts" give "Vegetarian" 2 and "Vegetarian (nuts)" 1. Otherwise the
		 * team's aggregate special food posts are printed as they are.
		 */
		public static void createFoodNodes(TeamSubPostWrapper tspw, Language lang, Cup cup, TreeNode foodsNode, TreeNode foodPersonsNode) {
			if(tspw.getForm().getParentForm().useIndividualSpecialFood().isTrue()) {
				CountMap<String> oldschool = new CountMap<>();
				for(IndividualSpecialFoodSubPostWrapper isfspw : tspw.getIndividualSpecialFoodPosts().without("removed")) {
					String altname = isfspw.getMealAlternative().describeName(lang);
					String allergy = isfspw.getAllergy().get();
					String name = altname;
					if(!StringUtils.isEmpty(allergy)) {
						name+= " ("+allergy+")";
					}
					oldschool.increase(name);
					createSpecialFoodPersonsNode(altname, allergy, isfspw.getPersonName().get(), foodPersonsNode);
				}
				for(Map.Entry<String, Integer> entry : oldschool.entrySet()) {
					createSpecialFoodNode(entry.getKey(), entry.getValue(), foodsNode);
				}
			} else {
				for(SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood().without("removed")) {
					createSpecialFoodNode(sfspw, foodsNode, cup);
				}
			}
		}
		
		/**
		 * Both name attributes get the default-language food name with "&" replaced by "+".
		 */
		private static void createSpecialFoodNode(SpecialFoodSubPostWrapper sfspw, TreeNode foodsNode, Cup cup) {
			TreeNode node = foodsNode.addChild("SpecialFood");
			node.setAttribute("name", sfspw.getFoodName(cup.getDefaultLanguage()).replaceAll("&", "+"));
			node.setAttribute("nameNotEscaped", sfspw.getFoodName(cup.getDefaultLanguage()).replaceAll("&", "+"));
			node.setAttribute("persons", sfspw.getPersons().get());
		}
		
		/**
		 * Replaces "&" with "+" in the alternative and allergy names; a null allergy would fail
		 * here.
		 */
		private static void createSpecialFoodPersonsNode(String altName, String allergy, String personName, TreeNode foodsNode) {
			TreeNode node = foodsNode.addChild("SpecialFoodPerson");
			node.setAttribute("personName", personName);
			node.setAttribute("altName", altName.replaceAll("&", "+"));
			node.setAttribute("allergy", allergy.replaceAll("&", "+"));
		}
		
		/**
		 * Writes one aggregated special food line with the count built by createFoodNodes.
		 */
		private static void createSpecialFoodNode(String name, int persons, TreeNode foodsNode) {
			TreeNode node = foodsNode.addChild("SpecialFood");
			node.setAttribute("name", name.replaceAll("&", "+"));
			node.setAttribute("nameNotEscaped", name.replaceAll("&", "+"));
			node.setAttribute("persons", persons);
		}
	}
