/*
 * Sorts referees by the lowercased name entry of their name, which the label calls first name.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.sort.ScalePart;

import modules.referee.iface.Referee;

public class RefereeNameScalePart implements ScalePart<Referee> {

    @Override
    public Comparable getComparable(Referee o) {
        // Lowercasing keeps names differing only in case from sorting apart.
        return o.getName().get("name").toLowerCase();
    }

    @Override
    public String toString() {
        return T.T("Förnamn"); // First name
    }

}
