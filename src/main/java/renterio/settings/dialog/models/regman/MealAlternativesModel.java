/*
 * Edits the edition's meal alternatives: per-language names and descriptions, the stopped flag and
 * rank. build first ensures the standard meal exists, then loads every alternative of the edition.
 * allowRemove and isEnabled protect the standard meal and alternatives already in use, checking
 * bookings and posts through the individual special food sub-form of the team form. manifest
 * deletes an unused alternative or only stops a used one, creates new alternatives with an
 * internal name derived from the default-language name, and writes back changed fields.
 */
package renterio.settings.dialog.models.regman;

import common.Util;
import common.context.Context;
import common.sort.Weight;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.collection.PostCollection;
import modules.regman.iface.MealAlternative;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl.MealAlternativeBookings;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class MealAlternativesModel  extends ObjectTemplateModel<MealAlternativesModel.MealAlternativeTemplate>{

    private Cup cup;
    private Edition edition;
    private SuperModel supermodel;

    /**
     * isStandardMeal is read from the alternative to drive the guards below; manifest never writes
     * it back.
     */
    public static class MealAlternativeTemplate extends ObjectTemplate {
        public MealAlternative mealAlternative;
        @Validate(message="Måltidsalternativ måste ha ett namn på cupens standardspråk",
                predicate=HasDefaultLanguagePredicate.class)
        public Map<Language, String> name = new HashMap<>();
        public Map<Language, String> description = new HashMap<>();
        public boolean isStandardMeal;
        public boolean isStopped;
        @OrderableRank
        public int rank;

        @Override
        public String toString() {
            return Util.coalesce(new String[]{name.get(Context.getContext().getCup().getDefaultLanguage()), ""});
        }

        /**
         * Ordering weight comes from rank, so sorting follows the rank saved to the alternative.
         */
        @Override
        public Weight getWeight() {
            return new Weight(rank);
        }

        /**
         * Copies the alternative's values; name and description come from two separate description
         * contexts.
         */
        public MealAlternativeTemplate(MealAlternative alt, SuperModel supermodel) {
            this.mealAlternative = alt;
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(alt);
            name = edw.getDescriptions(EntityDescriptionContext.MealAlternativeName);
            description = edw.getDescriptions(EntityDescriptionContext.MealAlternativeDescription);
            isStandardMeal = alt.isStandardMeal();
            isStopped = alt.isStopped();
            rank = alt.getRank();
        }

        public MealAlternativeTemplate() { }
    }

    public MealAlternativesModel(SuperModel superModel) {
        super(superModel, MealAlternativeTemplate.class);
        this.supermodel = superModel;
        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    public boolean allowRemove(MealAlternativeTemplate object) {
        // Endast ta bort om inte standardalternativet och inte används någonstans
        if (object.mealAlternative == null) {
            // A template with no saved alternative has nothing that can be booked, so it can
            // always be removed.
            return true;
        }
        MealAlternativeBookings bookings = supermodel.getForm().getTeamSubForm().getIndividualSpecialFoodSubForm()
                .countBookings(object.mealAlternative);
        // Only the count of booked persons is checked; e.g. an alternative booked by 3 persons, or
        // the standard meal with 0, returns false.
        return !object.isStandardMeal && bookings.persons == 0;

    }

    @Override
    public boolean isEnabled(MealAlternativeTemplate object, String field) {
        // Standardalternativet får endast ändra beskrivningen
        if (object.isStandardMeal) {
            // Field names are compared as strings, so renaming the description field would lock it
            // on the standard meal as well.
            return field.equals("description");
        } else {
            return true;
        }
    }

    @Override
    protected void manifest(MealAlternativeTemplate t, MealAlternativeTemplate original,
            ObjectProgressListener pl) {
        if (t.removed) {
            if (t.mealAlternative != null) {
                // I fall att alternativet inte används längre (har inga oborttagna poster) tas det bort.
                // Annars bara markeras det som stoppat
                PostCollection<IndividualSpecialFoodSubPostWrapper> posts = supermodel.getForm().getTeamSubForm()
                        .getIndividualSpecialFoodSubForm().getPostsForMealAlternative(t.mealAlternative);
                // Only posts not marked removed count as use, so an alternative whose every post
                // was removed is deleted outright.
                if (posts.without("removed").isEmpty())
                    t.mealAlternative.remove();
                else
                    t.mealAlternative.setIsStopped(true);
            }
        } else {
            if (t.mealAlternative == null) {
                // Om det är ett nytt alternativ, skapa det.
                Language lang = cup.getDefaultLanguage();
                // The internal name is Util.toAlphaName of the default-language name; the
                // @Validate rule on name requires a name in that language.
                t.mealAlternative = MealAlternativeImpl.construct(edition, Util.toAlphaName(t.name.get(lang)), false);
            }

            // Uppdatera de ändrade värdena

            if (isChanged(t, "name")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(t.mealAlternative);
                edw.setDescriptions(EntityDescriptionContext.MealAlternativeName, t.name);
                // The internal name is recomputed on every name change so it stays derived from
                // the current default-language name.
                t.mealAlternative.setInternalName(Util.toAlphaName(t.name.get(cup.getDefaultLanguage())));
            }
            if (isChanged(t, "description")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(t.mealAlternative);
                edw.setDescriptions(EntityDescriptionContext.MealAlternativeDescription, t.description);
            }
            if (isChanged(t, "isStopped")) {
                // Editing the flag back to false clears a stop, including one set by an earlier
                // removal of a used alternative.
                t.mealAlternative.setIsStopped(t.isStopped);
            }
            if (isChanged(t, "rank")) {
                t.mealAlternative.setRank(t.rank);
            }

        }
    }

    @Override
    public void build(SuperModel superModel) {
        // Säkrar att standardalternativet finns
        MealAlternativeImpl.ensureStandardMeal(superModel.getEdition());
        // Loads after the ensure call, so the list includes the standard alternative that
        // isEnabled and allowRemove then protect.
        for (MealAlternative mealAlternative : MealAlternativeImpl.getByEdition(superModel.getEdition())) {
            add(new MealAlternativeTemplate(mealAlternative, superModel));
        }
    }

    @Override
    public void register(SuperModel superModel) {
        // Links this model to the super model's cup model.
        superModel.register(this, superModel.cupModel());
    }

}
