/*
 * Stores and reads per-language description texts for an entity within a cup, keyed by an
 * EntityDescriptionContext value, through prebuilt SQL queries whose format arguments are filled
 * in order from the cup, entity, context name and language. A wrapper instance fixes its entity,
 * language and cup at construction, taking missing values from the current Context or, for the
 * cup, from the entity itself. Reads go through getDescription and fall back to other languages
 * when the requested one has no row. The title and body helpers then split the returned text by
 * lines. Static helpers build throwaway Text views and shortcut names for team types and lodging
 * alternatives.
 */
package modules.common.impl;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.Nameable;

import db.DataSet;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.cup.iface.Cup;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.TeamType;

public class EntityDescriptionWrapper implements EntityWrapper<Entity> {
	/**
	 * Constant names are written to and matched against the context column as text via toString or
	 * name, so renaming a constant detaches rows already stored under the old name.
	 */
	public enum EntityDescriptionContext {
		PaymentInfo,
		LodgingInfo,
		GeneralInfo,
		LocationInfo,
		ArenaInfo,
		RestaurantInfo,
		LodgingAlternativeName,
		LodgingAlternativeDescription,
		LodgingAlternativeExtraName,
		ShoppingTitle,
		ShoppingInfo,
		FacebookDescription,
		FacebookImage,
		RefereeFormContract,
		ApproveOveragePlayer,
		RejectOveragePlayer,
		ArrivalInformation,
		TeamTypeName,
		TeamTypeDescription,
		TeamTypeTOS,
		RefereeLicenseName, 
		RefereeInfo,
		RefereeRegistrationInfo,
		RefereeApprovalExtraInfo,
		AppSponsorTabTitle,
		AppOffersTabTitle,
		AppMapTabTitle,
		AppNewsTabTitle,
		AppGroupsTabTitle,
		PaymentRegisteredMailText, 
		RefereeQuestion, 
		RegistrationQuestion, 
		RegistrationFormText, 
		PlayerTaskText, 
		RegistrationContract, 
		MustApplyInformation, 
		PlayerQuestion, 
		InvoiceDueNotice,
		InvoiceDueNoticeRegistration,
		InvoiceDueNoticeOther,
		InvoiceDueNoticeDownPayment,
		AssociationConfirmationWarning,
		TransportAlternativeName, 
		AdvertiserName,
		AdvertiseDescription,
		AdvertiserOfferLinkText,
		AdvertiserOfferTitle,
		AdvertiserOfferText,
		CommercialLocationName,
		CommercialLocationDescription,
		AdvertiserPushMessage,
		AdvertiserPushDescription,
		LodgingTaskText,
		LodgingTaskTitle,
		LodgingTaskButton,
		ProductName,
		VariantName,
		ProductInfo,
		VariantInfo,
		MealAlternativeName,
		MealAlternativeDescription,
		QuestionConsentReason,
		PrivacyPolicyUrl, CustomLocationEventTitle, CustomLocationEventDescription, LodgingPersonQuestion, ConfirmationMailText;
	}
	/**
	 * Uses Enum.valueOf, so an unknown or misspelt name throws IllegalArgumentException rather
	 * than returning null.
	 */
	public static EntityDescriptionContext getContext(String string) {
		return EntityDescriptionContext.valueOf(string);
	}
	/**
	 * Arguments fill cup, entity, context and language in that order; the writing queries carry
	 * the entity_description taint that the cached reads below also name.
	 */
	@Taint(Taints.entity_description)
	public static final Query removeDescription = new Query(EntityDescriptionWrapper.class, 0,
			"SELECT delete_entityDescription(0, %d, %d, '%s', %d)");
	@Taint(Taints.entity_description)
	public static final Query setDescription = new Query(EntityDescriptionWrapper.class, 1,
			"SELECT insert_entityDescription(0, %d, %d, '%s', %d, '%s')");
	/**
	 * The two Filter arguments come first in runQuery and exist calls, then cupId and context, so
	 * callers pass language, entity, cup, context; the joined language code column is what
	 * getString's fallback filters on.
	 */
	@Cached(Taints.entity_description)
	@Filter(value = { "languageId=%d", "entityId=%d" })
	public static final Query getDescription = new Query(EntityDescriptionWrapper.class, 2,
			"SELECT descr.*, lang.code FROM rel_entityDescriptions AS descr, languages AS lang " + "\t"
					+ "WHERE descr.cupId = %d " + " AND descr.context = '%s' AND descr.languageId = lang.id");
	
	/**
	 * Lists the languages that have a row for this entity and context, using the cup from the
	 * current Context rather than the wrapper's cup field.
	 */
	private List<Language> getDescriptionLanguages(Entity entity, EntityDescriptionContext context) {
		Cup cup = Context.getContext().getCup();
		return query_getDescriptionLanguages.getEntities(Language.class, cup, entity, context.name());
	}

	@Taint(Taints.entity_description)
	public static final Query cloneDescription = new Query(EntityDescriptionWrapper.class, 3,
			"SELECT clone_entityDescriptions(0, %d, %d, %d)");

	@Cached(Taints.entity_description)
	private static final Query query_getDescriptionLanguages = new Query(EntityDescriptionWrapper.class, 4,
			"SELECT lang.* FROM entityView_languages AS lang, rel_entityDescriptions AS descr "
					+ "WHERE descr.cupId = %d AND descr.languageId = lang.id AND descr.entityId = %d AND descr.context"
					+ " = '%s'");
	@Taint(Taints.entity_description)
	private static final Query query_ensureCupLanguage = new Query(EntityDescriptionWrapper.class, 5,
			"SELECT ensureCupLanguage_entityDescriptions(0, %d, %d, %d)");

	public static void ensureCupLanguage(Cup cup, Language fromLanguage, Language toLanguage) {
		query_ensureCupLanguage.runQuery(cup, fromLanguage, toLanguage);
	}

	/**
	 * Copies descriptions from one entity to another within the cup of the current Context, not a
	 * cup passed in.
	 */
	public static void clone(Entity from, Entity to) {
		Cup cup = Context.getContext().getCup();
		cloneDescription.runQuery(cup, from, to);
	}

	/**
	 * Set once by a constructor; lang may stay null when neither the Context nor its cup supplies
	 * one, and then getString(context) throws.
	 */
	private Entity entity;
	private Language lang;
	private Cup cup;

	public EntityDescriptionWrapper(Entity entity, Language lang, Cup cup) {
		this.entity = entity;
		this.lang = lang;
		this.cup = cup;
		fixCup();
	}

	public EntityDescriptionWrapper(Entity entity, Language lang) {
		this.entity = entity;
		this.lang = lang;
		this.cup = Context.getContext().getCup();
		fixCup();
	}

	/**
	 * Language comes from the Context, or from the Context cup's default language when the Context
	 * has none; fixCup runs last so a missing cup can still fall back to the entity.
	 */
	public EntityDescriptionWrapper(Entity entity) {
		this.entity = entity;
		this.lang = Context.getContext().getLanguage().orNull();
		if (lang == null && Context.getContext().getCup() != null) {
			this.lang = Context.getContext().getCup().getDefaultLanguage();
		}
		this.cup = Context.getContext().getCup();
		fixCup();
	}

	public EntityDescriptionWrapper(Entity entity, Cup cup) {
		this.entity = entity;
		this.lang = Context.getContext().getLanguage().orNull();
		if (lang == null && Context.getContext().getCup() != null) {
			this.lang = Context.getContext().getCup().getDefaultLanguage();
		}
		this.cup = cup;
		fixCup();
	}

	/**
	 * Must run after cup is assigned; a null cup is replaced by the one resolved from the entity
	 * through Nameable.
	 */
	private void fixCup() {
		if (cup == null)
			cup = new Nameable(entity).getCup();
	}

	/**
	 * Passes QueryFilter.ALL in the language slot, so a row in any language for this entity, cup
	 * and context counts.
	 */
	public boolean hasDescription(EntityDescriptionContext context) {
		return getDescription.exist(QueryFilter.ALL, entity, cup, context.toString());
	}

	public void setDescription(EntityDescriptionContext context, String description) {
		setDescription.runQuery(cup, entity, context.toString(), lang, description);
	}

	public void setDescription(EntityDescriptionContext context, String description, Language language) {
		setDescription.runQuery(cup, entity, context.toString(), language, description);
	}

	/**
	 * Snapshots the current map before writing, so a language present before but absent from the
	 * new map is removed; for example, current {A,B} and new {B,C} sets B and C, then removes A.
	 */
	public void setDescriptions(EntityDescriptionContext context, Map<Language, String> descriptions) {
		Map<Language, String> current = getDescriptions(context);
		for (Map.Entry<Language, String> entry : descriptions.entrySet())
			setDescription(context, entry.getValue(), entry.getKey());
		for (Language lang : current.keySet())
			if (!descriptions.containsKey(lang))
				removeDescription(context, lang);
	}

	public void removeDescription(EntityDescriptionContext context) {
		removeDescription(context, lang);
	}

	public void removeDescription(EntityDescriptionContext context, Language language) {
		removeDescription.runQuery(cup, entity, context.toString(), language);
	}

	/**
	 * A null language or null cup throws, but a null entity returns a fixed placeholder string
	 * instead of querying.
	 */
	public String getString(EntityDescriptionContext context, Language language) {
		if (language == null)
			throw new RuntimeException("language cannot be null!");
		if (entity == null)
			return "No entity to describe";
		if (cup == null) {
			throw new RuntimeException("Cup cannot be null!");
		}
		// A row for the exact language wins; otherwise the same data set is reset and refiltered
		// by language code and entity id.
		DataSet ds = getDescription.runQuery(language, entity, cup, context.toString());
		if (ds.next())
			return ds.getString("description");

		// Description does not exist, fallback...
		String[] codes = { "en" }; // English if anything else fails
		// This local cup from the Context shadows the wrapper's cup field and only picks the
		// fallback codes; English is always tried first, so with a Context cup whose default code
		// is de the order is en, then de.
		Cup cup = Context.getContext().getCup();
		if (cup != null) {
			String code = cup.getDefaultLanguage().getCode();
			codes = new String[] { "en", code };
		}
		for (String code : codes) {
			ds.reset();
			ds.filter(new QueryFilter("code", code), new QueryFilter("entityId", "" + entity.getId()));
			if (ds.next())
				return ds.getString("description");
		}
		// Empty string, not null, when no language has a row, so getTitle and getBody can split it
		// safely.
		return "";
	}

	/**
	 * Passes 0 for both filter arguments, then keeps only this entity's rows in memory; each
	 * languageId becomes a Language through LanguageImpl.SQL, and a repeated language overwrites
	 * the earlier entry.
	 */
	public Map<Language, String> getDescriptions(EntityDescriptionContext context) {
		DataSet ds = getDescription.runQuery(0, 0, cup, context.toString());
		ds.filter(new QueryFilter("entityId", "" + entity.getId()));
		Map<Language, String> descriptions = new HashMap<>();
		while (ds.next())
			descriptions.put((Language) LanguageImpl.SQL.getEntity(ds.getInt("languageId")),
					ds.getString("description"));
		return descriptions;
	}

	public String getString(EntityDescriptionContext context) {
		return getString(context, lang);
	}

	public String getString(String context) {
		return getString(EntityDescriptionContext.valueOf(context), lang);
	}

	/**
	 * The returned Text reads and writes through this wrapper's entity and cup; get() and
	 * set(text) use LanguageImpl.getDefault() rather than the wrapper's language, and getId is
	 * always 0.
	 */
	public Text getText(final EntityDescriptionContext context) {
		return new Text() {
			@Override
			public String get(Language lang) {
				return getString(context, lang);
			}

			@Override
			public String get() {
				return get(LanguageImpl.getDefault());
			}

			@Override
			public int getId() {
				return 0;
			}

			@Override
			public String getKey() {
				return context.toString();
			}

			@Override
			public void set(Language lang, String text) {
				setDescription(context, text, lang);
			}

			@Override
			public void set(String text) {
				set(LanguageImpl.getDefault(), text);
			}

			@Override
			public boolean has(Language lang) {
				return getDescription.exist(lang, entity, cup, context.toString());
			}

			@Override
			public List<Language> getLanguages() {
				return getDescriptionLanguages(entity, context);
			}
		};
	}

	@Override
	public Entity getEntity() {
		return this.entity;
	}

	/**
	 * Only the first line is checked, and the text after the prefix is returned untrimmed, so
	 * 'Title: Hi\nBody' gives ' Hi'; text without the prefix, including an empty string, gives
	 * null.
	 */
	public String getTitle(EntityDescriptionContext context, Language lang) {
		String string = getString(context, lang);
		String[] lines = string.split("\n");
		if (lines.length > 0) {
			String line = lines[0];
			if (line.startsWith("Title:"))
				return line.substring("Title:".length());
		}
		return null;
	}

	public String getTitle(EntityDescriptionContext context) {
		return getTitle(context, lang);
	}

	public String getTitle(String context) {
		EntityDescriptionContext c = EntityDescriptionContext.valueOf(context);
		return getTitle(c);
	}

	public boolean hasTitle(EntityDescriptionContext context, Language lang) {
		return getTitle(context, lang) != null;
	}

	public boolean hasTitle(EntityDescriptionContext context) {
		return hasTitle(context, lang);
	}

	public boolean hasTitle(String context) {
		EntityDescriptionContext c = EntityDescriptionContext.valueOf(context);
		return hasTitle(c);
	}

	/**
	 * Drops every line beginning with Title:, not just the first, and rejoins the rest with
	 * newlines.
	 */
	public String getBody(EntityDescriptionContext context, Language lang) {
		String string = getString(context, lang);
		String[] lines = string.split("\n");
		String body = "";
		for (String line : lines)
			if (!line.startsWith("Title:"))
				body += "\n" + line;
		// Each kept line was prefixed with a newline, so the leading one is cut: 'Title:A\nx\ny'
		// builds '\nx\ny' and returns 'x\ny'; an empty description builds '\n' and returns ''.
		return body.isEmpty() ? body : body.substring(1);
	}

	public String getBody(EntityDescriptionContext context) {
		return getBody(context, lang);
	}

	public String getBody(String context) {
		EntityDescriptionContext c = EntityDescriptionContext.valueOf(context);
		return getBody(c);
	}

	/**
	 * get() without a language uses whatever language the fresh wrapper took from the Context;
	 * getKey and getLanguages return null and has returns false.
	 */
	public static Text describe(final Entity entity, final EntityDescriptionContext context) {
		// Read-only text; each lookup uses a fresh wrapper for the current context
		return new Text() {
			@Override
			public String get(Language lang) {
				return new EntityDescriptionWrapper(entity).getString(context, lang);
			}

			@Override
			public String get() {
				return new EntityDescriptionWrapper(entity).getString(context.toString());
			}

			@Override
			public int getId() {
				return 0;
			}

			@Override
			public String getKey() {
				return null;
			}

			@Override
			public List<Language> getLanguages() {
				return null;
			}

			@Override
			public boolean has(Language lang) {
				return false;
			}

			@Override
			public void set(Language lang, String text) {
			}

			@Override
			public void set(String text) {
			}
		};
	}

	/**
	 * Uses the Context language, or LanguageImpl.svenska() when the Context has none; laExtraName
	 * and laName below follow the same pattern.
	 */
	public static String teamTypeName(TeamType tt) {
		return teamTypeName(tt, Context.getContext().getLanguage().or(LanguageImpl.svenska()));
	}

	public static String teamTypeName(TeamType tt, Language lang) {
		return describe(tt, EntityDescriptionContext.TeamTypeName).get(lang);
	}

	/**
	 * Builds one fresh wrapper per entity and returns names in the list's order, each in the
	 * Context language.
	 */
	public static List<String> describeList(List<? extends Entity> entities, EntityDescriptionContext context) {
		List<String> names = new ArrayList<>();
		for (Entity entity : entities) {
			names.add(describe(entity, context).get());
		}
		return names;
	}

	public static String laExtraName(LodgingAlternativeExtra e) {
		return laExtraName(e, Context.getContext().getLanguage().or(LanguageImpl.svenska()));
	}
	
	public static String laExtraName(LodgingAlternativeExtra e, Language lang) {
		return describe(e, EntityDescriptionContext.LodgingAlternativeExtraName).get(lang);
	}
	
	public static String laName(LodgingAlternative la) {
		return laName(la, Context.getContext().getLanguage().or(LanguageImpl.svenska()));
	}
	
	public static String laName(LodgingAlternative la, Language lang) {
		return describe(la, EntityDescriptionContext.LodgingAlternativeName).get(lang);
	}
}
