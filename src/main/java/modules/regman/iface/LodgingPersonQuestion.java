/*
 * Describes a question asked about lodging persons for one edition and sub-cup, placed by rank,
 * typed by the nested question type and optionally required. Answers of the choice kind draw on a
 * list of option objects, each with an id, per-language names and an active flag. Separate
 * accessors exist for all options and for active ones, and getOption looks an option up by its id
 * string. Flags for consent and for erasing after the edition, together with a consent reason, sit
 * next to the question.
 */
package modules.regman.iface;

import common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import org.apache.commons.lang.StringUtils;

public interface LodgingPersonQuestion extends Entity {

    public String getQuestion(Language language);

    public Edition getEdition();

    public SubCup getSubCup();

    public int getRank();

    public void setRank(int rank);

    public LodgingPersonQuestionType getQuestionType();

    public void setQuestionType(LodgingPersonQuestionType questionType);

    public boolean isRequired();

    public void setRequired(boolean required);

    public List<LodgingPersonQuestionOption> getOptions();

    public List<LodgingPersonQuestionOption> getActiveOptions();

    public void setOptions(List<LodgingPersonQuestionOption> options);

    public void updateOption(LodgingPersonQuestionOption option);

    public void addOption(LodgingPersonQuestionOption option);

    public LodgingPersonQuestionOption getOption(String optionId);

    /**
     * Each constant keeps a label that has been passed through common.T.T, and description()
     * returns that label; unlike the registration question types, this set includes textarea.
     */
    public static enum LodgingPersonQuestionType {
        yesno(common.T.T("Ja/Nej")), number(common.T.T("Siffror")), text(common.T.T("Fritext")), choice(common.T.T("Alternativ")), textarea(common.T.T("Lång fritext"));

        private String desc;

        private LodgingPersonQuestionType(String s) {
            desc = s;
        }

        public String description() {
            return desc;
        }
    }

    public boolean needsConsent();

    public void setNeedsConsent(boolean needsConsent);

    public boolean eraseAfterEdition();

    public void setEraseAfterEdition(boolean eraseAfterEdition);

    public EntityDescriptionWrapper getQuestionConsentReason();

    /**
     * A mutable holder with public fields: name maps an Integer language id, as returned by
     * Language.getId, to the option's label in that language.
     */
    public class LodgingPersonQuestionOption {
        public String id;
        public Map<Integer, String> name;
        public boolean active;

        /**
         * Gives a new option a random UUID string as its id, an empty name map and active set to
         * true, so a fresh option is active but has no labels until names are put into the map.
         */
        public static LodgingPersonQuestionOption make() {
            LodgingPersonQuestionOption o = new LodgingPersonQuestionOption();
            o.id = UUID.randomUUID().toString();
            o.name = new HashMap<Integer, String>();
            o.active = true;
            return o;
        }

        /**
         * Labels that are null, empty or only whitespace fall back to Util.first over all stored
         * labels. Example: names {1:"Ja", 2:"  "} asked for language 2 give a blank label and fall
         * back. Because the map is a HashMap, which label comes first is not fixed by insertion
         * order.
         */
        public String getNameString(Language language) {
            String name = this.name.get(language.getId());
            if (StringUtils.isBlank(name)) {
                name = Util.first(this.name.values());
            }
            return name;
        }

        public String getId() {
            return id;
        }
    }

}
