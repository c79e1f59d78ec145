/*
 * Supplies the referee number as a sort key for ScalePart-based sorting of referees, labelled
 * through toString.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.Util;
import common.sort.ScalePart;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

public class RefereeIdScalePart implements ScalePart<Referee> {

    private Edition edition;
    private SubCup subcup;

    public RefereeIdScalePart(Edition edition, SubCup subcup) {
        this.edition = edition;
        this.subcup = subcup;
    }

    @Override
    public Comparable getComparable(Referee o) {
        String value = o.getRefereeNr();
        // The numeric test runs on the trimmed value, so " 7" counts as numeric; numeric values
        // compare as ints, putting 9 before 10, and others stay strings.
        if (Util.isNumeric(value.trim())) {
            return Util.toInt(value);
        } else {
            return value;
        }
    }

    @Override
    public String toString() {
        return T.T("Domarnummer"); // Referee id
    }

}
