/*
 * Sorts referees by last name without regard to case.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.sort.ScalePart;

import modules.referee.iface.Referee;

public class RefereeLastNameScalePart implements ScalePart<Referee> {

    @Override
    public Comparable getComparable(Referee o) {
        // Lowercasing the lastName entry makes "Ab" and "ab" equal keys.
        return o.getName().get("lastName").toLowerCase();
    }

    @Override
    public String toString() {
        return T.T("Efternamn"); // Last name
    }

}
