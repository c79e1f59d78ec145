/*
 * Stores, loads and lists reviews of how referees performed in matches, kept in cm.refereeReviews.
 * Static row queries join review settings, matches, rounds, divisions and referee assignments.
 * They keep an assignment only when its position and its division's category are in the settings'
 * comma-separated lists, and they left-join any existing review, so an assignment is listed even
 * before anyone reviews it. Each entity instance reads all its columns once in the constructor,
 * and its getters return those fields; the setters write through easySet or set. Review content is
 * saved as JSON together with its Java class name, so it can be rebuilt as the same type when
 * loaded.
 */
package modules.referee.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReviewSettings;

@EntityTable (value = "cm.refereeReviews")
@Taint(Taints.referee_review)
@Cached(value = Taints.referee_review)
public class RefereeReviewImpl extends EntityImpl implements RefereeReview {
	
	
	
	// One result row of the row queries: a referee assignment covered by a settings record, plus
	// the id of its review when the left join found one.
	public static class RefereeReviewRow {
		
		public final int matchId, refereeId;
		public final Referee.RefereePositions position;
		public final int settingsId;
		public final int reviewId;
		
		public RefereeReviewRow(DataSet ds) {
			matchId = ds.getInt ("matchId");
			refereeId = ds.getInt ("refereeId");
			// Passes None as the fallback position for this column.
			position = ds.getEnum ("position"	, Referee.RefereePositions.None);
			settingsId = ds.getInt ("settingsId");
			reviewId = ds.getInt ("reviewId");
		}
		
		public RefereeReview getRefereeReview() {
			// Resolves reviewId through EntityFactory, so the result is only meaningful for rows
			// where the left join matched a review.
			return EntityFactory.get(reviewId, RefereeReviewImpl.class);
		}
		
	}
	
	// The three %d placeholders are filled in order with the coach (for the review join), the
	// coach again (for the Coach-position subquery) and the edition, which is the argument order
	// used in getCoachReviews. Rows are limited to matches where this referee holds the Coach
	// position, and only reviews written by this coach are joined.
	@Cached(value = {Taints.referee_review, Taints.referee, Taints.general})
	private final static Query getReviewRows_byCoach = new Query (RefereeReviewImpl.class, 3, ""
			+ "SELECT rm.matchId, rm.refereeId, rm.position, s.id AS settingsId, refereeReviews.id AS reviewId FROM "
			+ "cm.refereeReviewSettings AS s, "
			+ "cm.matches AS m , cm.rounds AS r, cm.divisions AS d, "
			+ "cm.rel_refereeMatches AS rm "
			+ " LEFT JOIN cm.refereeReviews ON "
			+ "		refereeReviews.matchId = rm.matchId "
			+ "		AND refereeReviews.refereePosition = rm.position "
			+ "		AND refereeReviews.coachId = %d "
			+ " WHERE rm.position::text = ANY(string_to_array(s.positions,',')) "
			+ " 	AND d.categoryId::text = ANY(string_to_array(s.categoryIds,',')) "
			+ " "
			+ " 	AND rm.matchId = m.id AND m.roundId = r.id AND r.divisionId = d.id "
			+ "  "
			+ " 	AND rm.matchId IN (SELECT matchId FROM cm.rel_refereematches WHERE position = 'Coach' AND refereeId = %d AND matchId = rm.matchId)"

			+ "		AND s.editionId = %d");
	
	
	// The first %d is the referee being reviewed and the second is the edition. Only matches with
	// a non-null Coach assignment are listed, and the review join does not check which coach wrote
	// the review.
	@Cached(value = {Taints.referee_review, Taints.referee, Taints.general})
	private final static Query getReviewRows_byReferee = new Query (RefereeReviewImpl.class, 23413, ""
			+ "SELECT rm.matchId, rm.refereeId, rm.position, s.id AS settingsId, refereeReviews.id AS reviewId FROM "
			+ "cm.refereeReviewSettings AS s, "
			+ "cm.matches AS m , cm.rounds AS r, cm.divisions AS d, "
			+ "cm.rel_refereeMatches AS rm "
			+ " LEFT JOIN cm.refereeReviews ON "
			+ "		refereeReviews.matchId = rm.matchId "
			+ "		AND refereeReviews.refereePosition = rm.position "
			+ " WHERE rm.position::text = ANY(string_to_array(s.positions,',')) "
			+ " 	AND d.categoryId::text = ANY(string_to_array(s.categoryIds,',')) "
			+ " "
			+ " 	AND rm.matchId = m.id AND m.roundId = r.id AND r.divisionId = d.id "
			+ "  "
			+ " 	AND rm.refereeId = %d"
			+ " 	AND rm.matchId IN (SELECT matchId FROM cm.rel_refereematches WHERE position = 'Coach' AND refereeId IS NOT NULL AND matchId = rm.matchId)"

			+ "		AND s.editionId = %d");
	
	// Selects full review rows for positions the referee held, matching on match and position
	// rather than on the review's stored refereeId. The placeholders are the referee, then the
	// edition.
	@Cached(value = {Taints.referee_review})
	public final static Query getReviewsbyReferee = 
			new Query (RefereeReviewImpl.class, 19855, "SELECT rr.* FROM cm.refereeReviews AS rr, cm.rel_refereeMatches AS rm WHERE "
					+ "		rm.refereeId = %d AND"
					+ "		rm.matchId = rr.matchId AND"
					+ "		rm.position = rr.refereePosition AND "
					+ "		rr.editionId = %d ");
	
	// Sorts an edition's reviews by match start time from cash.matches. A review with no row there
	// gets COALESCE 0 and so sorts before all dated ones.
	@Cached(value = {Taints.referee_review})
	public final static Query getReviewsbyEdition = 
			new Query (RefereeReviewImpl.class, 29, "SELECT refereeReviews.* "
					+ "FROM cm.refereeReviews "
					+ "LEFT JOIN cash.matches ON matches.matchId = refereeReviews.matchid "
					+ "WHERE refereeReviews.editionId = %d "
					+ "ORDER BY COALESCE(matches.startTime,0) "
					);
	
	// Unlike the other row queries, the review join here also requires the same refereeId. A
	// review stored for a different referee on that position therefore leaves reviewId unmatched.
	// The placeholders are the match, then the edition.
	@Cached(value = {Taints.referee_review, Taints.referee, Taints.general})
	private static final Query getReviewRowsByMatch = new Query (RefereeReviewImpl.class, 4, ""
			+ "SELECT rm.matchId, rm.refereeId, rm.position, s.id AS settingsId, refereeReviews.id AS reviewId FROM "
			+ "cm.refereeReviewSettings AS s, "
			+ "cm.matches AS m , cm.rounds AS r, cm.divisions AS d, "
			+ "cm.rel_refereeMatches AS rm "
			+ " LEFT JOIN cm.refereeReviews ON "
			+ "		refereeReviews.matchId = rm.matchId "
			+ "		AND refereeReviews.refereePosition = rm.position "
			+ "		AND refereeReviews.refereeId = rm.refereeId "
			+ " WHERE rm.position::text = ANY(string_to_array(s.positions,',')) "
			+ " 	AND d.categoryId::text = ANY(string_to_array(s.categoryIds,',')) "
			+ " "
			+ " 	AND rm.matchId = m.id AND m.roundId = r.id AND r.divisionId = d.id "
			+ "   "
			+ "	AND rm.matchId = %d"

			+ "		AND s.editionId = %d");
	
	
	
	
	
	// Fills the placeholders with the referee and its own edition, and turns each DataSet row into
	// one RefereeReviewRow, keeping query order.
	public static List<RefereeReviewRow> getRefereeReviewRows (Referee r) {
		DataSet ds = getReviewRows_byReferee.runQuery(r, r.getEdition());
		List<RefereeReviewRow> rows = new ArrayList<>();
		while (ds.next()) rows.add (new RefereeReviewRow(ds));
		return rows;
	}
	
	public static List<RefereeReviewRow> getCoachReviews (Referee coach) {
		// The coach is passed twice because the query uses it both to filter reviews by author and
		// to find matches where it holds the Coach position.
		DataSet ds = getReviewRows_byCoach.runQuery(coach, coach, coach.getEdition());
		List<RefereeReviewRow> rows = new ArrayList<>();
		while (ds.next()) rows.add (new RefereeReviewRow(ds));
		return rows;
	}
	
	public static List<RefereeReviewRow> getMatchReviews (Match m, Edition edition) {
		DataSet ds = getReviewRowsByMatch.runQuery(m, edition);
		List<RefereeReviewRow> rows = new ArrayList<>();
		while (ds.next()) rows.add (new RefereeReviewRow(ds));
		return rows;
	}
	
	// Returns true at the first row whose position equals the requested one. This only shows that
	// the edition's settings cover that position on the match, not that a review has been written;
	// a match with no rows gives false.
	public static boolean hasMatchReview (Match match, Edition edition, Referee.RefereePositions position) {
		DataSet ds = getReviewRowsByMatch.runQuery(match, edition);
		List<RefereeReviewRow> rows = new ArrayList<>();
		while (ds.next()) {
			RefereeReviewRow rrr = new RefereeReviewRow(ds);
			if (rrr.position == position) return true;
		}
		return false;
	}
	
	public static List<RefereeReview> getRefereeReviews (Referee r) {
		// Uses the referee's own edition as the edition filter.
		return RefereeReviewImpl.getReviewsbyReferee.getEntities(RefereeReview.class, r, r.getEdition());
	}
	
	// Returns a new list that keeps the input order and leaves the input unchanged; onlySubmitted
	// below works the same way.
	public static List<RefereeReview> onlyApproved (List<RefereeReview> list) {
		List<RefereeReview> out = new ArrayList<>();
		for (RefereeReview rr : list) if (rr.isApproved()) out.add(rr);
		return out;
	}
	
	public static List<RefereeReview> onlySubmitted (List<RefereeReview> list) {
		List<RefereeReview> out = new ArrayList<>();
		for (RefereeReview rr : list) if (rr.isSubmitted()) out.add(rr);
		return out;
	}

	public static List<RefereeReview> getByEdition (Edition e) {
		return getReviewsbyEdition.getEntities(RefereeReview.class, e);
	}
	
	// The new review takes its edition from the reviewed referee, not from the match or the
	// settings.
	public static RefereeReview construct(Referee referee, Referee coach, Match match, RefereeReviewSettings settings, Referee.RefereePositions position) {
		return EntityFactory.construct(RefereeReviewImpl.class, referee, coach, match, settings, position, referee.getEdition());
	}
	
	// One question and its answer text; title is stored as the question.
	public static class StandardReviewAnswer {
		public String question;
		public String answer;
		
		public StandardReviewAnswer(String title, String answer) {
			question = title;
			this.answer = answer;
		}

		public String getQuestion() {
			return question;
		}

		public String getAnswer() {
			return answer;
		}
	}
	
	// One content shape a review can hold: an ordered list of question and answer pairs.
	public static class StandardReviewContent {
		public List<StandardReviewAnswer> answers = new ArrayList<>();
		
		public List<StandardReviewAnswer> getAnswers() {
			return answers;
		}
	}
	
	public static enum Assessment {
		Weak,
		LessSatisfactory,
		Satisfactory,
		Good,
		VeryGood
	}
	
	// The JSON envelope for review content: type is a fully qualified class name and content is an
	// object of that class.
	public static class ReviewContentContainer {
		public String type;
		public Object content;
		
		public Object getContent () {
			return content;
		}
	}
	
	
	// Rebuilds an envelope by loading the class named in "type" and asking Gson to deserialize
	// "content" as that class. An unknown class name becomes a JsonParseException wrapping the
	// ClassNotFoundException. A missing "type" member makes obj.get return null, so getAsString
	// fails.
	public static class ReviewContentContainerDeserializer implements JsonDeserializer<ReviewContentContainer> {

		@Override
		public ReviewContentContainer deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject obj = json.getAsJsonObject();
			String _type = obj.get("type").getAsString();
			Class<?> cl;
			try {
				cl = Class.forName(_type);
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e);
			}
			Object content = context.deserialize(obj.get("content"), cl);
			
			ReviewContentContainer rcc = new ReviewContentContainer();
			rcc.type = _type;
			rcc.content = content;
			
			return rcc;
		}
		
		
		
	}
	
	private int refereeId;
	private int coachId;
	private int settingsId;
	private int matchId;
	private String refereeName;
	private Referee.RefereePositions refereePosition;
	private int editionId;
	private boolean approved, submitted;
	private double marks;
	private Assessment assessment;
	private int difficulty;
	private int yellowCards, redCards;
	private ReviewContentContainer reviewcontent;
	private long readDate;
	private boolean onPaper;
	private long created;
	private boolean reviewed;
	
	
	// Copies every column into fields once; later setter calls do not change these fields here,
	// except setReviewContent.
	public RefereeReviewImpl (DataSet rs) {
		super(rs);
		refereeId	= rs.getInt("refereeId");
		coachId = rs.getInt("coachId");
		matchId = rs.getInt("matchId");
		settingsId = rs.getInt("settingsId");
		refereePosition = rs.getEnum("refereePosition", Referee.RefereePositions.None);
		editionId = rs.getInt ("editionId");
		approved = rs.isTrue("approved");
		submitted = rs.isTrue("submitted");
		marks = rs.getDouble ("marks");
		assessment = rs.getEnumStrict("assessment", Assessment.class);
		difficulty = rs.getInt ("difficulty");
		refereeName = rs.getString ("refereeName");
		readDate = rs.getLong ("readDate");
		reviewed = rs.isTrue("reviewed");
		// Registers the envelope deserializer so the content comes back as its recorded class. A
		// null reviewcontent column makes Gson return null, and getReviewContent then returns
		// null.
		GsonBuilder gb = new GsonBuilder();
		gb = gb.registerTypeAdapter(ReviewContentContainer.class, new ReviewContentContainerDeserializer());
		Gson g = gb.create();
		reviewcontent = g.fromJson (rs.getString ("reviewcontent"), ReviewContentContainer.class);
		onPaper = rs.isTrue("onPaper");
		yellowCards = rs.getInt("yellowCards"); redCards = rs.getInt("redCards");
		created = rs.getLong("created");
	}
	
	@Override
	public Referee getReferee () {
		// Finds the referee from the match's current assignments at this review's position, not
		// from the stored refereeId. It returns null when nobody holds that position. When several
		// referees do, it returns whichever one the set yields first.
		MatchTimeWrapper mtw = new MatchTimeWrapper(getMatch());
		Set<Referee> rs = mtw.getRefereePositions().get(refereePosition);
		if (rs.isEmpty()) return null;
		return rs.iterator().next();
	}
	
	@Override
	public Referee.RefereePositions getPosition () {
		return refereePosition;
	}

	@Override
	public Referee getCoach() {
		// Resolves the stored coachId, the coach who wrote the review.
		return EntityFactory.get (coachId, RefereeImpl.class);
	}

	@Override
	public Match getMatch() {
		return EntityFactory.get(matchId, MatchImpl.class);
	}

	@Override
	public RefereeReviewSettings getReviewSettings() {
		return EntityFactory.get (settingsId, RefereeReviewSettingsImpl.class);
	}

	@Override
	public boolean isApproved() {
		return approved;
	}

	@Override
	public void setApproved(boolean approved) {
		easySet("approved", approved);
	}
	
	@Override
	public boolean isReviewed() {
		return reviewed;
	}
	
	@Override
	public void setReviewed(boolean reviewed) {
		easySet("reviewed", reviewed);
	}
	
	
	@Override
	public boolean isSubmitted() {
		return submitted;
	}

	@Override
	public void setSubmitted(boolean submitted) {
		easySet("submitted", submitted);
	}

	@Override
	public Date getCreated() {
		// created holds epoch milliseconds, so a stored 0 gives the epoch date; getLastRead
		// converts readDate the same way.
		return new Date (created);
	}

	@Override
	public Date getLastRead() {
		return new Date (readDate);
	}

	@Override
	public void markAsRead() {
		// Records the current time in epoch milliseconds, the unit getLastRead converts back into
		// a Date.
		easySet ("readDate", System.currentTimeMillis());
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public double getMarks() {
		return marks;
	}

	@Override
	public void setMarks(double marks) {
		easySet ("marks", marks);
	}

	@Override
	public Assessment getAssessment() {
		return assessment;
	}

	@Override
	public void setAssessment(Assessment asmnt) {
		easySet("assessment", asmnt);
	}

	@Override
	public int getDifficulty() {
		return difficulty;
	}

	@Override
	public void setDifficulty(int difficulty) {
		easySet("difficulty", difficulty);
	}

	@Override
	public Object getReviewContent() {
		// Returns only the inner object, whose runtime class is the one recorded in type when it
		// was saved.
		if (reviewcontent != null)
			return reviewcontent.content;
		return null;
	}
	
	

	@Override
	public Name getName() {
		// Builds a composite name from the coach, the referee, the match and the position
		// description.
		CompositeName name = new CompositeName();
		name.add("coach", NameHolder.entity(coachId, RefereeImpl.class));
		// The referee part is resolved only when the name is read, through getReferee, so it
		// follows the match's current assignment. It falls back to an empty name when no referee
		// holds the position.
		name.add("referee", new NameHolder() {
			
			@Override
			public Name get() {
				Referee r = getReferee();
				if (r != null)
					return r.getName();
				return new CompositeName();
			}
		});
		name.add ("match", NameHolder.entity(matchId, MatchImpl.class));
		name.add ("position", refereePosition.description());
		return name;
	}

	@Override
	public void setReviewContent(Object rc) {
		// Records the runtime class name so the deserializer can restore the same type. A null
		// argument fails at getClass.
		ReviewContentContainer newContent = new ReviewContentContainer();
		newContent.type = rc.getClass().getName();
		newContent.content = rc;
		
		// A plain Gson is enough for writing because the envelope serializes as its two fields.
		String value = new Gson().toJson(newContent);
		set("cm.refereeReviews", "reviewcontent", value);
		// Updates the in-memory field after the write so getReviewContent returns the new content
		// at once.
		reviewcontent = newContent;
	}

	@Override
	public void setRefereeName(String name) {
		easySet("refereeName", name);
	}

	@Override
	public String getRefereeName() {
		return refereeName;
	}

	@Override
	public boolean isOnPaper() {
		return onPaper;
	}

	@Override
	public void setOnPaper(boolean onPaper) {
		easySet ("onPaper", onPaper);
	}

	@Override
	public Referee getOriginalReferee() {
		// Unlike getReferee, this uses the refereeId stored with the review.
		return EntityFactory.get(refereeId, RefereeImpl.class);
	}

	@Override
	public int getYellowCards() {
		return yellowCards;
	}

	@Override
	public int getRedCards() {
		return redCards;
	}

	@Override
	public void setYellowCards(int cards) {
		easySet("yellowCards", cards);
	}

	@Override
	public void setRedCards(int cards) {
		easySet("redCards", cards);
	}
	
	
}
