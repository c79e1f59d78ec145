/*
 * Supplies the referee group number as a sort key for the common ScalePart sorting, with its
 * translated label returned by toString.
 */
package renterio.schedulenew.bundle.referee.sort;

import common.T;
import common.Util;
import common.sort.ScalePart;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

public class RefereeGroupScalePart implements ScalePart<Referee> {
    
    private Edition edition;
    private SubCup subcup;
    
    public RefereeGroupScalePart(Edition edition, SubCup subcup) {
        this.edition = edition;
        this.subcup = subcup;
    }
    
    @Override
    public Comparable getComparable(Referee o) {
        // A missing group sorts as 0, a numeric group such as "12" becomes the int 12 so that "2"
        // precedes "12", and any other text is returned as is.
        String group = o.getGroupNr();
        if (group == null) {
            return 0;
        } else if (Util.isNumeric(group)) {
            return Util.toInt(group);
        } else {
            return group;
        }
    }
    
    @Override
    public String toString() {
        return T.T("Domargruppnummer"); // Group nr
    }
    
}
