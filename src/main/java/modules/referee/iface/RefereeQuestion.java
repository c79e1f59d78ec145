/*
 * Describes a question put to referees in an edition and sub-cup, ordered by rank, typed by
 * RefereeQuestionType and flagged as required, asked at check-in, needing consent or erased after
 * the edition. Choice answers come from RefereeQuestionOption entries, each with a string id and
 * names keyed by language id.
 */
package modules.referee.iface;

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

public interface RefereeQuestion extends Entity {
	
	public String getQuestion(Language lang);
	
	public Edition getEdition();
	
	public SubCup getSubCup();
	
	public int getRank();
	public void setRank(int rank);
	
	public RefereeQuestionType getQuestionType();
	public void setQuestionType(RefereeQuestionType type);
	
	public boolean isRequired();
	public void setRequired(boolean required);
	
	public boolean isForCheckin();
	public void setIsForCheckin(boolean isForCheck);
	
	public List<RefereeQuestionOption> getOptions();
	public List<RefereeQuestionOption> getActiveOptions();
	public void setOptions(List<RefereeQuestionOption> options);
	public void updateOption(RefereeQuestionOption options);
	public void addOption(RefereeQuestionOption option);
	public RefereeQuestionOption getOption(String id);
	
	public boolean needsConsent();
	public void setNeedsConsent(boolean needsConsent);
	
	public boolean eraseAfterEdition();
	public void setEraseAfterEdition(boolean eraseAfterEdition);

	public EntityDescriptionWrapper getQuestionConsentReason();

	/**
	 * Each type carries a label from common.T.T, read through description().
	 */
	static enum RefereeQuestionType {
		yesno(common.T.T("Ja/Nej")),
		number(common.T.T("Siffror")),
		text(common.T.T("Fritext")),
		choice(common.T.T("Alternativ"));

		private String desc;

		RefereeQuestionType(String desc) {
			this.desc = desc;
		}

		public String description() {
			return this.desc;
		}
	}
	
	/**
	 * All three fields are public and can be written directly; make() fills every one of them.
	 */
	public static class RefereeQuestionOption {
		public String id;
		public Map<Integer, String> name;
		public boolean active;
		
		/**
		 * Uses a random UUID string as id, an empty HashMap of names and active set to true, so a
		 * new option starts with no name in any language.
		 */
		public static RefereeQuestionOption make() {
			RefereeQuestionOption o = new RefereeQuestionOption();
			o.id = UUID.randomUUID().toString();
			o.name = new HashMap<>();
			o.active = true;
			return o;
		}
		
		/**
		 * Looks up the name stored under lang's id; if that is null, empty or whitespace, it falls
		 * back to Util.first over all stored names. With the HashMap from make(), value order does
		 * not follow insertion, so which name the fallback picks is not set by the order names
		 * were added.
		 */
		public String getNameString(Language lang) {
			String name = this.name.get(lang.getId());
			if (StringUtils.isBlank(name))  {
				name = Util.first(this.name.values());
			}
			return name;
		}
		
		public String getId() {
			return this.id;
		}
	}
	
}
