/*
 * Sorts referees by how many matches they have on one chosen edition day, counted through
 * RefereePart.getMatches for the edition and subcup given at construction.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.sort.ScalePart;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

import renterio.schedulenew.bundle.referee.RefereePart;

public class RefereeMatchCountDayScalePart implements ScalePart<Referee> {

    private Edition edition;
    private SubCup subcup;
    private EditionDay day;

    public RefereeMatchCountDayScalePart(Edition edition, SubCup subcup) {
        this.edition = edition;
        this.subcup = subcup;
    }

    /**
     * Must be called before getComparable, which reads the day's date; until then day is null.
     */
    public void setEditionDay(EditionDay day) {
        this.day = day;
    }

    @Override
    public Comparable getComparable(Referee o) {
        // Each call asks RefereePart for the count again with the day's date, so changing the day
        // between sorts changes the keys.
        return RefereePart.getMatches.getIntValue(edition, subcup, o, day.getDate());
    }

    @Override
    public String toString() {
        return T.T("Antal matcher vald dag"); // Match count on selected day
    }

}
