package algorithm.match;

import common.ProgressAdapter;
import common.ProgressListener;
import common.context.Context;

import modules.cup.iface.Conference;
import modules.cup.iface.RuleTemplate;

/**
 * Fills the inherited template with add(first, second, turn, rank within turn), as autoCalc names
 * the last two arguments.
 */
public class SeriesMatchesCalc extends MatchesCalc {
	/**
	 * How many teams are in the series
	 */
	private int teamCount;
	/**
	 * How many times each set of pairings is repeated
	 */
	private int matchCount;

	/**
	 * t sets the template size and team indices 0..t-1; m is the number of passes through the
	 * pairings.
	 */
	public SeriesMatchesCalc(int t, int m) {
		template = new MatchTemplate(t);
		teamCount = t;
		matchCount = m;
	}

	/**
	 * Maps a into [0, n) for any a >= -n; n must be positive. Example: mod(-1, 5) = 4.
	 */
	private static int mod(int a, int n) {
		return (a + n) % n;
	}

	/**
	 * Builds the schedule for the given round template
	 */
	public void calculate(RuleTemplate.RoundTemplates type) {
		// DanaCup with any other team count reaches the final else and uses calculateSM. The cup
		// name is read only for Round type.
		if (type == RuleTemplate.RoundTemplates.DanaCup && (teamCount == 4 || teamCount == 5))
			calculateDanaCup();
		else if (type == RuleTemplate.RoundTemplates.Round) {
			// FIXME: Very hardcoded approach to partille7 calendar
			if (Context.getContext().getCup().getAlphaName().equalsIgnoreCase("partille") && teamCount == 7) {
				// Three turns of up to seven matches, so a team can play several times in one
				// turn; all 21 pairs meet once, and matchCount is not applied.
				calculatePartille7();
			} else
				calculateRound();
		} else if (type == RuleTemplate.RoundTemplates.Division)
			calculateDivision();
		else
			calculateSM();
	}

	/**
	 * Calculates an automatic schedule
	 */
	private void autoCalc() {
		// turn keeps counting across passes, so each pass gets the next block of turn numbers.
		int turn = 0;
		// Rounded up to even: 5 teams get 6 slots, and the extra slot stands for a rest.
		int numTurn = teamCount + teamCount % 2;
		int templatePerTurn = numTurn / 2;

		for (int i = 0; i < matchCount; i++) {
			// Circle method: slots 0..numTurn-2 rotate by one each turn while slot numTurn-1 stays
			// fixed, giving numTurn-1 turns per pass. Example for 6 teams, turn 0: 0-4, 1-3, 5-2.
			for (int x = 0; x < numTurn - 1; x++) {
				// automatic algoritm, please do not touch
				int turnRank = 0;
				// Match k pairs turn+k with turn-1-k, mirrored around the turn offset.
				for (int match = 0; match < templatePerTurn - 1; match++)
					template.add(mod(match + turn, numTurn - 1), mod(-1 - match + turn, numTurn - 1), turn, turnRank++);

				// Add odd last match
				if (teamCount % 2 == 0) {
					// The fixed slot is a real team only when the count is even; otherwise its
					// opponent rests. Its side alternates with turn parity, and because a pass has
					// an odd number of turns, the next pass swaps it.
					if (turn % 2 != 0)
						template.add(mod(templatePerTurn - 1 + turn, numTurn - 1), numTurn - 1, turn, turnRank++);
					else
						template.add(numTurn - 1, mod(templatePerTurn - 1 + turn, numTurn - 1), turn, turnRank++);
				}
				turn++;
			}
		}
	}

	/**
	 * Pairs neighbours 2k+turn and 2k+turn+1 in the rotated order; the fixed slot meets the slot
	 * after the last pair.
	 */
	private void autoCalc2() {
		int turn = 0;
		int numTurn = teamCount + teamCount % 2;
		int templatePerTurn = numTurn / 2;

		for (int i = 0; i < matchCount; i++) {
			for (int x = 0; x < numTurn - 1; x++) {
				// automatic algoritm, please do not touch
				int turnRank = 0;
				int match = 0;
				for (; match < templatePerTurn - 1; match++)
					template.add(mod(match * 2 + turn, numTurn - 1), mod(match * 2 + turn + 1, numTurn - 1), turn,
							turnRank++);

				// add odd last match
				if (teamCount % 2 == 0) {
					if (turn % 2 != 1)
						template.add(mod(match * 2 + turn, numTurn - 1), numTurn - 1, turn, turnRank++);
					else
						template.add(numTurn - 1, mod(match * 2 + turn, numTurn - 1), turn, turnRank++);
				}
				turn++;
			}
		}
	}

	/**
	 * Always one pass, whatever matchCount is. Every pair meets once: 5 teams over turns 0–5 with
	 * a single match in turn 3, and 4 teams over turns 0–2.
	 */
	private void calculateDanaCup() {
		if (teamCount == 5) {
			template.add(0, 1, 0, 0);
			template.add(2, 3, 1, 0);
			template.add(4, 0, 1, 1);
			template.add(1, 2, 2, 0);
			template.add(3, 4, 2, 1);
			template.add(4, 2, 3, 0);
			template.add(0, 3, 4, 0);
			template.add(1, 4, 4, 1);
			template.add(2, 0, 5, 0);
			template.add(3, 1, 5, 1);
		} else if (teamCount == 4) {
			template.add(0, 1, 0, 0);
			template.add(2, 3, 0, 1);
			template.add(1, 2, 1, 0);
			template.add(0, 3, 1, 1);
			template.add(2, 0, 2, 0);
			template.add(3, 1, 2, 1);
		}
	}

	/**
	 * 5 and 7 teams use fixed tables; every other count uses the rotation.
	 */
	private void calculateDivision() {
		// TODO: Change to reflect handbook more.
		// Check 2 and 3 turns (like euro4 and euro5)
		if (teamCount == 5 || teamCount == 7) {
			if (teamCount == 5) {
				for (int i = 0; i < matchCount; i++) {
					// Each pass fills turns i*5..i*5+4 with two matches each, so one team rests
					// per turn and all 10 pairs meet once.
					int turn = i * 5;
					template.add(0, 2, turn, 0); // Uthe,Lund
					template.add(1, 4, turn, 1); // Sozo,Hars
					template.add(2, 3, turn + 1, 0); // Lund,Mara
					template.add(4, 0, turn + 1, 1); // Hars,Uthe
					template.add(3, 1, turn + 2, 0); // Mara,Sozo
					template.add(2, 4, turn + 2, 1); // Lund,Hars

					template.add(3, 0, turn + 3, 0); // Mara,Uthe
					template.add(1, 2, turn + 3, 1); // Sozo,Lund
					template.add(4, 3, turn + 4, 0); // Hars,Mara
					template.add(0, 1, turn + 4, 1); // Uthe,Sozo
				}
			} else if (teamCount == 7) {
				for (int i = 0; i < matchCount; i++) {
					// Seven turns of three matches per pass, one team resting each turn; all 21
					// pairs meet once.
					int turn = i * 7;
					// group a
					template.add(0, 5, turn, 0); // Upps,Tvav
					template.add(1, 4, turn, 1); // Sola,Jons
					template.add(2, 3, turn, 2); // Majo,Bodd

					template.add(5, 6, turn + 1, 0); // Tvav,Moln
					template.add(3, 1, turn + 1, 1); // Bodd,Sola
					template.add(4, 0, turn + 1, 2); // Jons,Upps

					template.add(2, 5, turn + 2, 0); // Majo,Tvav
					template.add(1, 6, turn + 2, 1); // Sola,Moln
					template.add(3, 4, turn + 2, 2); // Bodd,Jons

					// group b
					template.add(6, 0, turn + 3, 0); // Moln,Upps Mittwoch
					template.add(4, 2, turn + 3, 1); // Jons,Majo
					template.add(5, 1, turn + 3, 2); // Tvav,Sola

					template.add(3, 6, turn + 4, 0); // Bodd,Moln
					template.add(2, 0, turn + 4, 1); // Majo,Upps
					template.add(4, 5, turn + 4, 2); // Jons,Tvav

					template.add(0, 1, turn + 5, 0); // Upps,Sola
					template.add(6, 2, turn + 5, 1); // Moln,Majo
					template.add(5, 3, turn + 5, 2); // Tvav,Bodd

					template.add(1, 2, turn + 6, 0); // Sola,Majo
					template.add(6, 4, turn + 6, 1); // Moln,Jons
					template.add(0, 3, turn + 6, 2); // Upps,Bodd
				}
			}
		} else
			autoCalc();
	}

	// TODO: Temporary hardcoded for 7 games
	private void calculatePartille7() {
		// group a
		template.add(0, 5, 0, 0); // Upps,Tvav
		template.add(1, 4, 0, 1); // Sola,Jons
		template.add(2, 3, 0, 2); // Majo,Bodd

		template.add(5, 6, 0, 3); // Tvav,Moln
		template.add(3, 1, 0, 4); // Bodd,Sola
		template.add(4, 0, 0, 5); // Jons,Upps

		template.add(0, 3, 0, 6); // Upps,Bodd Extra for B

		template.add(2, 5, 1, 0); // Majo,Tvav
		template.add(1, 6, 1, 1); // Sola,Moln
		template.add(3, 4, 1, 2); // Bodd,Jons

		template.add(3, 6, 1, 3); // Bodd,Moln extra B
		template.add(2, 0, 1, 4); // Majo,Upps extra
		template.add(4, 5, 1, 5); // Jons,Tvav
		template.add(6, 4, 1, 6); // Moln,Jons

		template.add(6, 0, 2, 0); // Moln,Upps Mittwoch
		template.add(4, 2, 2, 1); // Jons,Majo
		template.add(5, 1, 2, 2); // Tvav,Sola
		template.add(0, 1, 2, 3); // Upps,Sola
		template.add(6, 2, 2, 4); // Moln,Majo
		template.add(5, 3, 2, 5); // Tvav,Bodd
		template.add(1, 2, 2, 6); // Sola,Majo
	}

	/**
	 * 5 to 8 teams use fixed tables, with each pass starting at turn i*teamCount; other counts use
	 * the rotation.
	 */
	private void calculateRound() {
		if (!(teamCount == 5 || teamCount == 6 || teamCount == 7 || teamCount == 8)) {
			autoCalc();
		} else {
			if (teamCount == 5) {
				for (int i = 0; i < matchCount; i++) {
					int turn = i * 5;
					template.add(0, 2, turn, 0); // Uthe,Lund
					template.add(1, 4, turn, 1); // Sozo,Hars
					template.add(2, 3, turn + 1, 0); // Lund,Mara
					template.add(4, 0, turn + 1, 1); // Hars,Uthe
					template.add(3, 1, turn + 2, 0); // Mara,Sozo
					template.add(2, 4, turn + 2, 1); // Lund,Hars

					template.add(3, 0, turn + 3, 0); // Mara,Uthe
					template.add(1, 2, turn + 3, 1); // Sozo,Lund
					template.add(4, 3, turn + 4, 0); // Hars,Mara
					template.add(0, 1, turn + 4, 1); // Uthe,Sozo
				}
			}
			if (teamCount == 6) {
				for (int i = 0; i < matchCount; i++) {
					// Only turns +0..+4 are filled, so one turn number stays empty between passes.
					int turn = i * 6;
					template.add(1, 2, turn, 0); // Sozo,Lund
					template.add(0, 5, turn, 1); // Uthe,Prim
					template.add(3, 4, turn, 2); // Mara,Hars
					template.add(4, 0, turn + 1, 0); // Hars,Uthe
					template.add(5, 2, turn + 1, 1); // Prim,Lund
					template.add(1, 3, turn + 1, 2); // Sozo,Mara
					template.add(2, 4, turn + 2, 0); // Lund,Hars
					template.add(3, 0, turn + 2, 1); // Mara,Uthe
					template.add(5, 1, turn + 2, 2); // Prim,Sozo
					template.add(3, 5, turn + 3, 0); // Mara,Prim
					template.add(1, 4, turn + 3, 1); // Sozo,Hars
					template.add(0, 2, turn + 3, 2); // Uthe,Lund
					template.add(0, 1, turn + 4, 0); // Uthe,Sozo
					template.add(2, 3, turn + 4, 1); // Lund,Mara
					template.add(4, 5, turn + 4, 2); // Hars,Prim
				}
			}
			if (teamCount == 7) {
				for (int i = 0; i < matchCount; i++) {
					// Seven turns of three matches, with one team resting in each turn.
					int turn = i * 7;
					template.add(5, 2, turn, 0); // Sukko,Lund
					template.add(6, 1, turn, 1); // Moln,Sozo
					template.add(4, 3, turn, 2); // Hars,Mara
					template.add(2, 4, turn + 1, 0); // Lund,Hars
					template.add(3, 5, turn + 1, 1); // Mara,Sukko
					template.add(6, 0, turn + 1, 2); // Moln,Uthe
					template.add(3, 6, turn + 2, 0); // Mara,Moln
					template.add(1, 4, turn + 2, 1); // Sozo,Hars
					template.add(0, 5, turn + 2, 2); // Uthe,Sukko
					template.add(5, 1, turn + 3, 0); // Sukko,Sozo
					template.add(4, 0, turn + 3, 1); // Hars,Uthe
					template.add(2, 6, turn + 3, 2); // Lund,Moln
					template.add(3, 0, turn + 4, 0); // Mara,Uthe
					template.add(5, 6, turn + 4, 1); // Sukko,Moln
					template.add(1, 2, turn + 4, 2); // Sozo,Lund
					template.add(6, 4, turn + 5, 0); // Moln,Hars
					template.add(0, 2, turn + 5, 1); // Uthe,Lund
					template.add(1, 3, turn + 5, 2); // Sozo,Mara
					template.add(0, 1, turn + 6, 0); // Uthe,Sozo
					template.add(2, 3, turn + 6, 1); // Lund,Mara
					template.add(4, 5, turn + 6, 2); // Hars,Sukko
				}
			}
			if (teamCount == 8) {
				for (int i = 0; i < matchCount; i++) {
					// Seven turns of four matches fill +0..+6, leaving turn +7 empty in each pass.
					int turn = i * 8;
					template.add(0, 7, turn, 0); // Uthe,Sola
					template.add(1, 6, turn, 1); // Sozo,Jens
					template.add(2, 5, turn, 2); // Lund,Sukko
					template.add(3, 4, turn, 3); // Mara,Hars

					template.add(2, 4, turn + 1, 0); // Lund,Hars
					template.add(3, 7, turn + 1, 1); // Mara,Sola
					template.add(0, 6, turn + 1, 2); // Uthe,Jens
					template.add(1, 5, turn + 1, 3); // Sozo,Sukko

					template.add(2, 7, turn + 2, 0); // Lund,Sola
					template.add(1, 4, turn + 2, 1); // Sozo,Hars
					template.add(0, 5, turn + 2, 2); // Uthe,Sukko
					template.add(3, 6, turn + 2, 3); // Mara,Jens

					template.add(1, 3, turn + 3, 0); // Sozo,Mara
					template.add(0, 2, turn + 3, 1); // Uthe,Lund
					template.add(4, 6, turn + 3, 2); // Hars,Jens
					template.add(5, 7, turn + 3, 3); // Sukko,Sola

					template.add(5, 6, turn + 4, 0); // Sukko,Jens
					template.add(0, 3, turn + 4, 1); // Uthe,Mara
					template.add(4, 7, turn + 4, 2); // Hars,Sola
					template.add(1, 2, turn + 4, 3); // Sozo,Lund

					template.add(3, 2, turn + 5, 0); // Mara,Lund
					template.add(4, 5, turn + 5, 1); // Hars,Sukko
					template.add(0, 1, turn + 5, 2); // Uthe,Sozo
					template.add(7, 6, turn + 5, 3); // Sola,Jens

					template.add(1, 7, turn + 6, 0); // Sozo,Sola
					template.add(2, 6, turn + 6, 1); // Lund,Jens
					template.add(3, 5, turn + 6, 2); // Mara,Sukko
					template.add(0, 4, turn + 6, 3); // Uthe,Hars
				}
			}
		}
	}

	/**
	 * Passes start at multiples of 5 for 3 to 5 teams and multiples of 6 for 6 teams; other counts
	 * use the rotation.
	 */
	private void calculateSM() {
		// With three teams, all three matches fall in one turn.
		if (teamCount == 3) {
			for (int i = 0; i < matchCount; i++) {
				int turn = i * 5;
				template.add(0, 1, turn, 0);
				template.add(1, 2, turn, 1);
				template.add(0, 2, turn, 2);
			}
		} else if (teamCount == 4) {
			for (int i = 0; i < matchCount; i++) {
				int turn = i * 5;
				template.add(0, 1, turn, 0); // Uthe,Sozo
				template.add(2, 3, turn, 1); // Lund,Mara
				template.add(0, 2, turn + 1, 0); // Uthe,Lund
				template.add(3, 1, turn + 1, 1); // Mara,Sozo
				template.add(1, 2, turn + 2, 0); // Sozo,Lund
				template.add(0, 3, turn + 2, 1); // Uthe,Mara
			}
		} else if (teamCount == 5) {
			for (int i = 0; i < matchCount; i++) {
				int turn = i * 5;
				template.add(0, 2, turn, 0); // Uthe,Lund
				template.add(1, 4, turn, 1); // Sozo,Hars
				template.add(2, 3, turn + 1, 0); // Lund,Mara
				template.add(0, 4, turn + 1, 1); // Uthe,Hars
				template.add(3, 1, turn + 2, 0); // Mara,Sozo
				template.add(2, 4, turn + 2, 1); // Lund,Hars

				template.add(0, 3, turn + 3, 0); // Uthe,Mara
				template.add(1, 2, turn + 3, 1); // Sozo,Lund
				template.add(4, 3, turn + 4, 0); // Hars,Mara
				template.add(0, 1, turn + 4, 1); // Uthe,Sozo
			}
		} else if (teamCount == 6) {
			for (int i = 0; i < matchCount; i++) {
				int turn = i * 6;
				template.add(1, 4, turn, 0); // Sozo,Hars
				template.add(0, 5, turn, 1); // Uthe,Sukko
				template.add(2, 3, turn, 2); // Lund,Mara
				template.add(0, 4, turn + 1, 0); // Uthe,Hars
				template.add(3, 1, turn + 1, 1); // Mara,Sozo
				template.add(5, 2, turn + 1, 2); // Sukko,Lund
				template.add(0, 3, turn + 2, 0); // Uthe,Mara
				template.add(4, 5, turn + 2, 1); // Hars,Sukko
				template.add(1, 2, turn + 2, 2); // Sozo,Lund
				template.add(3, 4, turn + 3, 0); // Mara,Hars
				template.add(0, 2, turn + 3, 1); // Uthe,Lund
				template.add(5, 1, turn + 3, 2); // Sukko,Sozo
				template.add(4, 2, turn + 4, 0); // Hars,Lund
				template.add(3, 5, turn + 4, 1); // Mara,Sukko
				template.add(0, 1, turn + 4, 2); // Uthe,Sozo
			}
		} else
			autoCalc();
	}

	/**
	 * Delegates to the inherited form with true and a new ProgressAdapter as listener.
	 */
	public void reduceRounds(int r) {
		reduceRounds(r, true, new ProgressAdapter());
	}

	/**
	 * Returns the template itself, so later reductions are visible to the caller.
	 */
	public MatchTemplate getMatches() {
		return template;
	}

	@Override
	public void calculate(Conference c, ProgressListener progress) {
	}
}
