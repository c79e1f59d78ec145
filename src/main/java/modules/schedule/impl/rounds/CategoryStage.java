/*
 * Pairs a category with a stage as a value key with no setters; equality and hash combine both
 * parts, and the text form is the stage's "name" entry.
 */
package modules.schedule.impl.rounds;

import modules.cup.iface.Category;
import modules.cup.iface.Stage;

public class CategoryStage {
	private Category category;
	private Stage stage;

	public CategoryStage(Category category, Stage stage) {
		this.category = category;
		this.stage = stage;
	}

	public Category getCategory() {
		return category;
	}

	public Stage getStage() {
		return stage;
	}

	public String toString() {
		return stage.getName().get("name");
	}

	public int hashCode() {
		// Both fields are dereferenced here and in equals, so neither may be null.
		return category.hashCode() + stage.hashCode() * 37;
	}

	public boolean equals(Object o) {
		if (o instanceof CategoryStage) {
			CategoryStage stage = ((CategoryStage) o);
			return stage.category.equals(category) && stage.stage.equals(this.stage);
		}
		return false;
	}
}
