/*
 * Holds a quiz question text and its answer choices for a checklist item.
 */
package common.checklists;

public class ChecklistItemQuestion {

	private String question;
	private String[] answers;

	public ChecklistItemQuestion(String question, String... answers) {
		this.question = question;
		this.answers = answers;
	}

}
