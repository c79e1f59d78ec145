/*
 * Turns a receipt grouping key, the "pivot", into either a readable label or a fixed type code.
 * The one-argument getDescription picks the context language, falling back to English, and the
 * two-argument version tests the pivot against a fixed sequence of types. Category pivots get a
 * translated label, and entities and wrappers get their own names. getType walks almost the same
 * sequence and returns untranslated keys. For form and transport-direction pivots, each key equals
 * the one getDescription translates. In both methods the order of checks matters, because later
 * checks are broader than earlier ones.
 */
package modules.regman.impl.economy;

import common.EntityWrapper;
import common.context.Context;
import common.name.Format;
import common.name.NameImpl;
import common.name.Nameable;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ReceiptUtil {
	/**
	 * Prefixes the key with "ReceiptPivot_", so "Products" is looked up as
	 * "ReceiptPivot_Products", and resolves it in the given language.
	 */
	private static String translatePivot(String name, Language lang) {
		return NameImpl.translate("ReceiptPivot_" + name).get(lang);
	}

	public static String getDescription(Object pivot) {
		// When the context has no language, English is used.
		return getDescription(pivot, Context.getContext().getLanguage().or(LanguageImpl.english()));
	}
	
	/**
	 * The first matching check wins, and a pivot that matches none gets the translated "Other"
	 * label. A null pivot fails every instanceof check and then throws at the equals call below.
	 */
	public static String getDescription(Object pivot, Language lang) {
		if (pivot instanceof TeamSubFormImpl) {
			return translatePivot("RegistrationFees", lang);
		}
		if (pivot instanceof TeamArrivalSubFormImpl) {
			return translatePivot("TransportFees", lang);
		}
		if (pivot instanceof LodgingSubFormImpl) {
			return translatePivot("ParticipantFees", lang);
		}
		if (pivot instanceof TeamPlayerSubFormImpl) {
			return translatePivot("Dispensations", lang);
		}
		if (pivot instanceof ShoppingSubFormImpl) {
			return translatePivot("Products", lang);
		}
		if (pivot instanceof TeamCostSubFormImpl) {
			return translatePivot("AddedCosts", lang);
		}
		if (pivot instanceof LodgingExtraSubFormImpl) {
			return translatePivot("Extras", lang);
		}
		// Here the pivot is the LodgingAlternative interface class object itself, not an instance,
		// so deposit fees are grouped under the class.
		if (pivot.equals(LodgingAlternative.class)) {
			return translatePivot("DepositionFees", lang);
		}
		if (pivot instanceof LodgingAlternativeImpl) {
			return ((LodgingAlternative)pivot).getCompleteNameString();
		}
		if (pivot instanceof LodgingAlternativeExtraImpl) {
			// Extra names come from the entity description text in the requested language.
			String name = new EntityDescriptionWrapper((Entity) pivot).getString(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName, lang);
			return name;
		}
		// The specific types above are tested before this general Entity check and the
		// EntityWrapper check, so their own naming takes precedence.
		if (pivot instanceof Entity) {
			// Only the "name" part of the entity's name is returned, and lang is not used for it.
			return new Nameable((Entity)pivot).getName().get("name");
		}
		if (pivot instanceof TeamCostSubPostWrapper) {
			return ((TeamCostSubPostWrapper)pivot).getDescription(lang);
		}
		if (pivot instanceof TransportMoneyWrapper.TransportDirections) {
			TransportMoneyWrapper.TransportDirections direction = (TransportMoneyWrapper.TransportDirections)pivot;
			if (direction == TransportMoneyWrapper.TransportDirections.Arrival) {
				return translatePivot("Transport.Arrival", lang);
			}
			if (direction == TransportMoneyWrapper.TransportDirections.Departure) {
				return translatePivot("Transport.Departure", lang);
			}
			// Any direction other than Arrival or Departure is labelled as a round trip.
			return translatePivot("Transport.RoundTrip", lang);
		}
		if (pivot instanceof TeamSubPostWrapper) {
			// Formatting uses the current cup's formats from the context rather than lang,
			// rendering the wrapper's name with the short-category pattern.
			Format f = Context.getContext().getCup().getFormats();
			return new Nameable((TeamSubPostWrapper)pivot).getName()
					.format(f.format("<*'tspw_shortcat'*>"));
		}
		if (pivot instanceof EntityWrapper) {
			return new Nameable((EntityWrapper)pivot).getName().get("name");
		}
		return translatePivot("Other", lang);
	}
	
	/**
	 * Returns language-independent keys. For the form and direction cases, getDescription's label
	 * is translatePivot of the same key.
	 */
	public static String getType(Object pivot) {
		if (pivot instanceof TeamSubFormImpl) {
			return "RegistrationFees";
		}
		if (pivot instanceof TeamArrivalSubFormImpl) {
			return "TransportFees";
		}
		if (pivot instanceof LodgingSubFormImpl) {
			return "ParticipantFees";
		}
		if (pivot instanceof TeamPlayerSubFormImpl) {
			return "Dispensations";
		}
		if (pivot instanceof ShoppingSubFormImpl) {
			return "Products";
		}
		if (pivot instanceof TeamCostSubFormImpl) {
			return "AddedCosts";
		}
		if (pivot instanceof LodgingExtraSubFormImpl) {
			return "Extras";
		}
		// As in getDescription, this compares against the class object itself, not an instance.
		if (pivot.equals(LodgingAlternative.class)) {
			return "DepositionFees";
		}
		if (pivot instanceof LodgingAlternativeExtraImpl) {
			return "LodgingAlternativeExtras";
		}
		if (pivot instanceof Entity) {
			return "Entity";
		}
		if (pivot instanceof TeamCostSubPostWrapper) {
			return "TeamCost";
		}
		if (pivot instanceof TransportMoneyWrapper.TransportDirections) {
			TransportMoneyWrapper.TransportDirections direction = (TransportMoneyWrapper.TransportDirections)pivot;
			if (direction == TransportMoneyWrapper.TransportDirections.Arrival) {
				return "Transport.Arrival";
			}
			if (direction == TransportMoneyWrapper.TransportDirections.Departure) {
				return "Transport.Departure";
			}
			// Every direction other than Arrival or Departure maps to the round-trip key.
			return "Transport.RoundTrip";
		}
		if (pivot instanceof TeamSubPostWrapper) {
			return "TeamSubPostWrapper";
		}
		if (pivot instanceof EntityWrapper) {
			return "Entity"; //TODO: Better entity name.
		}
		return "Other";
	}
}
