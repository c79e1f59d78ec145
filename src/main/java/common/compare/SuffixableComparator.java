package common.compare;

import common.name.Nameable;

import java.util.Comparator;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;

/**
 * A comparator that sorts teams in the order they appear in suffix order Example: the following teams
 * will be sorted: First Second Second30 Second3 Second1
 * 
 * in this order: First Second Second1 Second3 Second30
 * 
 * 
 */

public class SuffixableComparator {

    public static class DivisionSuffixableComparator implements Comparator<Division> {

        private SuffixableComparator suffixcomp = new SuffixableComparator();

        @Override
        public int compare(Division a, Division b) {
            return suffixcomp.compare(new Nameable(a), new Nameable(b));
        }
    }

    public static class TeamSuffixableComparator implements Comparator<BaseTeam> {

        private SuffixableComparator suffixcomp = new SuffixableComparator();

        @Override
        public int compare(BaseTeam a, BaseTeam b) {
            return suffixcomp.compare(new Nameable(a), new Nameable(b));
        }
    }

    /**
     * Compare two Suffixables
     * 
     * Return values: < 0 if a < b, 0 a == b, >0 if a > b
     */
    private int compare(Nameable a, Nameable b) {
        // Check if the names are equal
        if (a.getName().format("<'name'>").compareTo(b.getName().format("<'name'>")) == 0) {
            // Sort the two objects on number
            String aSuffix = a.getName().get("suffix");
            String bSuffix = b.getName().get("suffix");
            // A missing suffix counts as 0, so "Second" comes before "Second1".
            if (aSuffix == null) {
                aSuffix = "0";
            }
            if (bSuffix == null) {
                bSuffix = "0";
            }
            // Compared as integers, so 3 comes before 30. A non-numeric suffix throws
            // NumberFormatException.
            return new Integer(aSuffix).compareTo(new Integer(bSuffix));
        }
        // Different base names use String.compareTo on the "name" part, which is case-sensitive.
        return a.getName().get("name").compareTo(b.getName().get("name"));
    }
}
