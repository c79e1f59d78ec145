/*
 * Describes a coach's review of one referee in a match at a given position, holding difficulty,
 * marks, an assessment, card counts and free review content, with submitted, approved, reviewed
 * and last-read markers. The original referee is kept beside the current one, and
 * getReviewSettings returns the settings the review follows.
 */
package modules.referee.iface;

import common.name.Name;

import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.referee.impl.RefereeReviewImpl;

public interface RefereeReview extends Entity {

	/**
	 * The two scales a RefereeReviewSettings can choose as its point scale.
	 */
	public enum RefereeReviewScale {
		oneToTen,
		weakToVeryGood;
	}
	
	/**
	 * A title paired with its rank; both fields are set in the constructor and stay public for
	 * direct access.
	 */
	public static class RefereeReviewTitle {
		public String title;
		public int rank;
		public RefereeReviewTitle(String title, int rank) {
			this.title = title;
			this.rank = rank;
		}
		public String getTitle() {
			return title;
		}
		public int getRank() {
			return rank;
		}
	}

	public Referee getReferee();
	public Referee getOriginalReferee();
	public Referee.RefereePositions getPosition();
	public Referee getCoach();
	public Match getMatch();
	public RefereeReviewSettings getReviewSettings();
	
	public boolean isSubmitted();
	public void setSubmitted(boolean submitted);
	
	public boolean isApproved();
	public void setApproved(boolean approved);
	
	public boolean isReviewed();
	public void setReviewed(boolean reviewed);
	
	public Date getCreated();
	public Date getLastRead();
	public void markAsRead();

	public Edition getEdition();

	public int getDifficulty();
	public void setDifficulty(int difficulty);
	public double getMarks();
	public void setMarks(double marks);
	public RefereeReviewImpl.Assessment getAssessment();
	public void setAssessment(RefereeReviewImpl.Assessment assessment);
	
	/**
	 * Content is typed as Object, so callers must know its real type when reading it back.
	 */
	public Object getReviewContent();
	public void setReviewContent(Object o);
	
	public void setRefereeName(String name);
	public String getRefereeName();
	public Name getName();
	
	public boolean isOnPaper();
	public void setOnPaper(boolean onPaper);
	
	public int getYellowCards();
	public int getRedCards();
	public void setYellowCards(int yellowCards);
	public void setRedCards(int redCards);

}
