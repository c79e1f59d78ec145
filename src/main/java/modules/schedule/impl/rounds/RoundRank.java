/*
 * Abstract base for a round's place in a stage, holding a size, a rank index, the stage and a
 * category that only the four-argument constructor sets.
 */
package modules.schedule.impl.rounds;

import java.io.Serializable;

import modules.cup.iface.Category;
import modules.cup.iface.Stage;

public abstract class RoundRank implements Serializable {
	private static final long serialVersionUID = 234791L;
	/**
	 * Subclasses pass -1 when no size applies, as PlayoffRoundRank does.
	 */
	private int size;
	public final int roundRank;
	public final Stage stage;
	protected Category category;

	public RoundRank(int size, int roundRank, Stage stage) {
		this.size = size;
		this.stage = stage;
		this.roundRank = roundRank;
	}

	public RoundRank(Category category, int size, int roundRank, Stage stage) {
		this(size, roundRank, stage);
		this.category = category;
	}

	public int getSize() {
		return size;
	}

	public int getRoundRank() {
		return roundRank;
	}

	public boolean hasCategory() {
		return category != null;
	}

	public Category getCategory() {
		return category;
	}

	/**
	 * Compares size, rank and stage but not category; both arguments must be non-null.
	 */
	public static boolean equalsWithoutCategory(RoundRank a, RoundRank b) {
		return a.size == b.size && a.roundRank == b.roundRank
				&& a.stage.equals(b.stage);
	}
}
