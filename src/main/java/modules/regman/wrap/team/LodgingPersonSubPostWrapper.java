/*
 * Wraps a team sub-post describing one lodging guest: a name, a booking id, an index and answers
 * to lodging person questions. Each question's answer is stored under a post value named from the
 * question's id, so the boolean, number and string accessors all read and write the same key. The
 * post counts as manifested whenever its parent team post has a team. Removing the post fronts a
 * REMOVE action and resets the status to PENDING. The static helper builds a booking group key
 * that also identifies the lodging alternative.
 */
package modules.regman.wrap.team;

import common.name.Name;
import common.name.composite.CompositeName;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Team;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.LodgingPersonSubFormImpl;
import modules.regman.wrap.SubPostWrapper;

import org.apache.commons.lang.StringUtils;

public class LodgingPersonSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = -4295059449891034707L;

	public static String generateUniqueBookingGroupId(Cup cup, LodgingSubPostWrapper lspw) {
		// A blank id is returned unchanged. Otherwise the alternative's name in the cup's default
		// language is appended, so "G1" becomes "G1:" followed by that name, keeping equal group
		// ids under different alternatives apart.
		String id = lspw.getBookingGroupId();
		if (StringUtils.isBlank(id)) return id;
		return id + ":" + lspw.getLodgingAlternative().getDescribedName(cup.getDefaultLanguage());
	}

	public enum LodgingPersonFields {
		Name,
		BookingId,
		Index
	}

	public LodgingPersonSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", getNameString());
		return name;
	}

	@Override
	public LodgingPersonSubFormImpl getForm() {
		return (LodgingPersonSubFormImpl) super.getForm();
	}

	@Override
	protected Entity doManifest() {
		Team team = getParent().getTeam();
		if (team != null) updateManifestation();
		return team;
	}

	@Override
	public TeamSubPostWrapper getParent() {
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public boolean isManifested() {
		return getParent().getTeam() != null;
	}

	@Override
	public void updateManifestation() {
		// Skips all work when the parent has no team.
		if (!isManifested()) return;
		getParent().getTeam();
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		updateManifestation();
	}

	@Override
	public void setRemoved() {
		front(Revision.Action.REMOVE);
		setStatus(Revision.Status.PENDING);
		removeManifestation();
	}

	@Override
	public void removeManifestation() {
	}

	public String getNameString() {
		return getPost().getValue(LodgingPersonFields.Name).get();
	}

	public void setName(String name) {
		getPost().getValue(LodgingPersonFields.Name).set(name);
	}
	public String getBookingId() {
		return getPost().getValue(LodgingPersonFields.BookingId).get();
	}

	public int getIndex() {
		return getPost().getValue(LodgingPersonFields.Index).getInt();
	}

	public void setQuestionAnswer(LodgingPersonQuestion q, boolean answer) {
		// The key is "QuestionAnswer_" plus the question id, so the three setter overloads
		// overwrite each other's value for the same question.
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public void setQuestionAnswer(LodgingPersonQuestion q, int answer) {
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public void setQuestionAnswer(LodgingPersonQuestion q, String answer) {
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public String getQuestionAnswer(LodgingPersonQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).get();
	}

	public int getQuestionAnswerNumber(LodgingPersonQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).getInt();
	}

	public boolean getQuestionAnswerBoolean(LodgingPersonQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).isTrue();
	}

	public LodgingPersonQuestion.LodgingPersonQuestionOption getQuestionAnswerOption(LodgingPersonQuestion q) {
		// Resolves the stored answer string to an option through the question itself.
		return q.getOption(getQuestionAnswer(q));
	}

	public boolean hasQuestionAnswer(LodgingPersonQuestion q) {
		// Tells whether any answer has been stored for the question.
		return getPost().getValue("QuestionAnswer_" + q.getId()).hasValue();
	}

}
