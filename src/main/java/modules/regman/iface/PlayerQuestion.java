/*
 * Describes a question put to each player for an edition and sub-cup, ordered by rank, typed by
 * PlayerQuestionType and optionally required. Choice-type answers use PlayerQuestionOption
 * entries, and each entry has an id, names keyed by language id and an active flag. The interface
 * offers separate lists of all options and of active ones, plus a lookup by id. A consent flag, a
 * flag for erasing answers after the edition and a consent reason cover the personal data the
 * answers may hold.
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

public interface PlayerQuestion extends Entity {

    public String getQuestion(Language language);

    public Edition getEdition();

    public SubCup getSubCup();

    public int getRank();

    public void setRank(int rank);

    public PlayerQuestionType getQuestionType();

    public void setQuestionType(PlayerQuestionType questionType);

    public boolean isRequired();

    public void setRequired(boolean required);

    public List<PlayerQuestionOption> getOptions();

    public List<PlayerQuestionOption> getActiveOptions();

    public void setOptions(List<PlayerQuestionOption> options);

    public void updateOption(PlayerQuestionOption option);

    public void addOption(PlayerQuestionOption option);

    public PlayerQuestionOption getOption(String optionId);

    /**
     * Labels pass through common.T.T and are read back by description(); this list matches the
     * lodging person question types, textarea included.
     */
    public static enum PlayerQuestionType {
        yesno(common.T.T("Ja/Nej")), number(common.T.T("Siffror")), text(common.T.T("Fritext")), choice(common.T.T("Alternativ")), textarea(common.T.T("Lång fritext"));

        private String desc;

        private PlayerQuestionType(String s) {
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
     * Public-field holder whose name map is keyed by Language.getId values, so one option can
     * carry a label per language.
     */
    public class PlayerQuestionOption {
        public String id;
        public Map<Integer, String> name;
        public boolean active;

        /**
         * New options start with a random UUID id, no labels and active true.
         */
        public static PlayerQuestionOption make() {
            PlayerQuestionOption o = new PlayerQuestionOption();
            o.id = UUID.randomUUID().toString();
            o.name = new HashMap<Integer, String>();
            o.active = true;
            return o;
        }

        /**
         * Blank or absent labels for the requested language fall back to whatever Util.first
         * yields over the map's values, and HashMap iteration order decides which label that is.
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
