/*
 * Describes a question put during club registration for an edition and sub-cup, with a rank, a
 * RegistrationQuestionType, a required flag and a list of options. Each option has an id, labels
 * keyed by language id and an active flag, and options can be read all at once or only the active
 * ones, or looked up by id. Consent, erase-after-edition and consent-reason accessors go with each
 * question. A small Settings enum names setting keys for questions.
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

public interface RegistrationQuestion extends Entity {

	/**
	 * Holds the setting keys for registration questions; its only constant is SpecialDecorator.
	 */
	public static enum Settings {
		/**
		 * Lets special food questions have individual decorators.
		 */
		SpecialDecorator
	}
	
    public String getQuestion(Language language);

    public Edition getEdition();

    public SubCup getSubCup();

    public int getRank();

    public void setRank(int rank);

    public RegistrationQuestionType getQuestionType();

    public void setQuestionType(RegistrationQuestionType questionType);

    public boolean isRequired();

    public void setRequired(boolean required);

    public List<RegistrationQuestionOption> getOptions();

    public List<RegistrationQuestionOption> getActiveOptions();

    public void setOptions(List<RegistrationQuestionOption> options);

    public void updateOption(RegistrationQuestionOption option);

    public void addOption(RegistrationQuestionOption option);

    public RegistrationQuestionOption getOption(String optionId);

    /**
     * Only four types are offered here, without the textarea type that the player and lodging
     * person questions have; each label passes through common.T.T.
     */
    public static enum RegistrationQuestionType {
        yesno(common.T.T("Ja/Nej")), number(common.T.T("Siffror")), text(common.T.T("Fritext")), choice(common.T.T("Alternativ"));

        private String desc;

        private RegistrationQuestionType(String s) {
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
     * Mutable option with public fields; the name map goes from a Language.getId value to the
     * label in that language.
     */
    public class RegistrationQuestionOption {
        public String id;
        public Map<Integer, String> name;
        public boolean active;

        /**
         * A new option gets a random UUID string as id, an empty label map and starts active, so
         * it needs its labels added afterwards.
         */
        public static RegistrationQuestionOption make() {
            RegistrationQuestionOption o = new RegistrationQuestionOption();
            o.id = UUID.randomUUID().toString();
            o.name = new HashMap<Integer, String>();
            o.active = true;
            return o;
        }

        /**
         * When the requested language has no usable label (null, empty or whitespace), the code
         * falls back to Util.first over all labels. Since the map is a HashMap, the fallback label
         * does not depend on the order in which labels were added.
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
