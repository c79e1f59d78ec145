/*
 * Serializable value for a group size within one stage, optionally tied to a category; its text
 * picks a playoff or a regular label from the stage type.
 */
package modules.schedule.impl.rounds;

import common.T;
import common.Util;

import java.io.Serializable;

import modules.cup.iface.Category;
import modules.cup.iface.Stage;

public class DivisionSize implements Serializable {
	private static final long serialVersionUID = 11238790L;
	private Stage stage;
	public final int size;
	private Category category;

	/**
	 * Leaves category null, so hasCategory returns false.
	 */
	public DivisionSize(Stage stage, int size) {
		this.stage = stage;
		this.size = size;
	}

	public DivisionSize(Category category, Stage stage, int size) {
		this.category = category;
		this.stage = stage;
		this.size = size;
	}

	public Stage getStage() {
		return stage;
	}

	public String toString() {
		if (stage.getType() == Stage.StageType.playoff)
			return T.T("Slutspelgruppstorlek X", size);
		else
			return T.T("Gruppstorlek X", size);
	}

	public boolean equals(Object o) {
		if (o instanceof DivisionSize) {
			return ((DivisionSize) o).stage.equals(stage)
					&& ((DivisionSize) o).size == size
					&& Util.equals(category, ((DivisionSize) o).category);
		}
		return false;
	}

	public int hashCode() {
		// Category is left out, which stays consistent with equals because equal objects share
		// stage and size; stage hash 100 with size 4 gives 248.
		return stage.hashCode() + size * 37;
	}

	public boolean hasCategory() {
		return category != null;
	}

	public Category getCategory() {
		return category;
	}
}
