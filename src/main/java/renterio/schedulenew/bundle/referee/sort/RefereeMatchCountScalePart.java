/*
 * Sorts referees by their total match count within the edition and subcup given at construction.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.sort.ScalePart;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

import renterio.schedulenew.bundle.referee.RefereePart;

public class RefereeMatchCountScalePart implements ScalePart<Referee> {

    private Edition edition;
    private SubCup subcup;

    public RefereeMatchCountScalePart(Edition edition, SubCup subcup) {
        this.edition = edition;
        this.subcup = subcup;
    }

    @Override
    public Comparable getComparable(Referee o) {
        // The count comes from RefereePart.getAllMatches as an int, so referees order by number of
        // matches rather than by text.
        return RefereePart.getAllMatches.getIntValue(edition, subcup, o);
    }

    @Override
    public String toString() {
        return T.T("Antal matcher"); // Match count
    }

}
