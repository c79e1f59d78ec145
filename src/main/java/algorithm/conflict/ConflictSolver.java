/*
 * Rearranges items across groups to break up clashes, one conflict at a time in list order. For
 * each group it takes each quarrel in turn. While that quarrel has a density above one, the solver
 * looks in the other groups for an item to swap with one of the quarrel's subjects, then swaps the
 * two through the groups' tokens. A swap made for a later conflict must pass acceptSwap for every
 * earlier conflict, so earlier conflicts keep priority.
 */
package algorithm.conflict;

import common.log.Logga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConflictSolver<ConflictItem> {
	private List<Conflict<ConflictItem>> conflicts;

	public ConflictSolver(List<Conflict<ConflictItem>> conflicts) {
		this.conflicts = conflicts;
	}

	public ConflictSolver(Conflict<ConflictItem>... conflicts) {
		this.conflicts = new ArrayList<>();
		this.conflicts.addAll(Arrays.asList(conflicts));
	}

	public void solve(List<? extends ConflictGroup<ConflictItem>> groups, Relation<ConflictItem> relation) {
		for (int conIndex = 0; conIndex < conflicts.size(); conIndex++) {
			Conflict<ConflictItem> conflict = conflicts.get(conIndex);

			Logga.Debug("Conflicts", String.format("Running conflict %d/%d: %s", conIndex+1, conflicts.size(), conflict));

			for (ConflictGroup<ConflictItem> group: groups) {
				while (group.hasQuarrel(conflict)) {
					Quarrel<ConflictItem> quarrel = group.nextQuarrel();

					while (quarrel.getDensity() > 1) {
						ConflictItem target = null;
						ConflictItem subject = null;
						ConflictGroup<ConflictItem> targetGroup = null;

						// Find a better place for one or several subjects of this quarrel
						for (ConflictGroup<ConflictItem> candidateGroup: groups) {
							int tgDensity = candidateGroup.getDensity(quarrel);
							int quarrelDensity = quarrel.getDensity();

							// A group no larger than the current one must beat the quarrel by two;
							// with quarrel density 3 it may hold at most 1 clashing item.
							if (candidateGroup.size() <= group.size()) {
								quarrelDensity--;
							}

							if (candidateGroup != group && tgDensity < quarrelDensity) {
								for (ConflictItem candidate: candidateGroup.getChildren()) {
									if (quarrel.isConflict(candidate)) {
										continue;
									}

									// Is a swap of items between the groups reasonable?
									if (group.getDensity(conflict, candidate) >= quarrel.getDensity() - 1) {
										continue;
									}
	
									for (ConflictItem candidateSubject: quarrel.getSubjects()) {
										if (relation.compare(candidate, candidateSubject) < 0 ||
												!candidateGroup.acceptSwap(conflicts.subList(0, conIndex), candidate, candidateSubject, group) ||
												!group.acceptSwap(conflicts.subList(0, conIndex), candidateSubject, candidate, candidateGroup)) {
											continue;
										}
	
										int oldDensity = 0;
										int newDensity = 0;
										int oldRel = 0;
										int newRel = 0;
										if (targetGroup != null) {
											oldDensity = targetGroup.getDensity(quarrel) + group.getDensity(conflict, target);
											newDensity = candidateGroup.getDensity(quarrel) + group.getDensity(conflict, candidate);
											oldRel = relation.compare(target, subject);
											newRel = relation.compare(candidate, candidateSubject);
										}
										// Keeps the best swap found so far: the lowest summed
										// density wins, then the lowest relation value, then
										// relation.better breaks a full tie.
										if (targetGroup == null || oldDensity > newDensity ||
												(oldDensity == newDensity && oldRel > newRel) ||
												(oldDensity == newDensity && oldRel == newRel && relation.better(target, candidate))) {
											target = candidate;
											subject = candidateSubject;
											targetGroup = candidateGroup;
										}
									}
								}
							}
						}

						// No acceptable swap exists, so the quarrel is left as it is instead of
						// being looped on forever.
						if (targetGroup == null) {
							break;
						}

						// Both tokens are read before any write, because a token may depend on
						// where an item currently sits.
						Object targetToken = targetGroup.getToken(target);
						Object subjectToken = quarrel.getGroup().getToken(subject);

						quarrel.getGroup().setToken(subjectToken, null);
						targetGroup.setToken(targetToken, subject);
						quarrel.getGroup().setToken(subjectToken, target);
						quarrel.getSubjects().remove(subject);
					}
				}
			}
		}
	}
}
