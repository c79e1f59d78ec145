package algorithm.conflict;

import java.util.ArrayList;
import java.util.List;

/**
 * A quarrel is defined as a number of teams that all have the same conflict with another group (i.e. either
 * they are all ok with it being placed on the group, or all conflict with it.
 */
public class Quarrel<ConflictItem> {
    /**
     * Never empty, because the constructor adds the first subject.
     */
    private List<ConflictItem> subjects = new ArrayList<ConflictItem>();
    private Conflict<ConflictItem> conflict;
    private ConflictGroup<ConflictItem> group;

    public Quarrel(ConflictItem subject, Conflict<ConflictItem> conflict, ConflictGroup<ConflictItem> group) {
        subjects.add(subject);
        this.conflict = conflict;
        this.group = group;
    }

    /**
     * Density is the number of subjects that share this conflict.
     */
    public int getDensity() {
        return getSubjects().size();
    }

    public void addSubject(ConflictItem subject) {
        subjects.add(subject);
    }

    public Conflict getConflict() {
        return conflict;
    }

    public ConflictGroup<ConflictItem> getGroup() {
        return group;
    }

    /**
     * Only the first subject is checked, on the rule that every subject has the same conflict with
     * the group.
     */
    public boolean isConflict(ConflictItem item) {
        return conflict.hasConflict(item, getSubjects().get(0));
    }

    public List<ConflictItem> getSubjects() {
        return subjects;
    }
}
