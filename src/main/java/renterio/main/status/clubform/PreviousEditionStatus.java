/*
 * Tells which earlier editions a club also took part in. The LinkedHashSet drops duplicate
 * editions from the given list and keeps them in first-seen order. The club name is upper-cased
 * through Util.
 */
package renterio.main.status.clubform;

import common.T;
import common.Util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.impl.ClubUtils;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Displays previous editions
 *
 */
public class PreviousEditionStatus implements Status {

    private Set<Edition> editions;
    private ClubUtils.GlobalNameClub gnc;

    public PreviousEditionStatus(ClubUtils.GlobalNameClub gnc, List<Edition> editions) {
        this.gnc = gnc;
        this.editions = new LinkedHashSet<>(editions);
    }

    @Override
    public String getImage() {
        return "images/silk/information.png";
    }

    @Override
    public String getMessage() {
        // A single edition's name is used directly. Several names are joined into one list by
        // T.and using each edition's name. An empty list also goes to the second branch.
        if(editions.size() == 1) {
            return T.T("X deltog också under Y.",
                    Util.toUpperCase(gnc.name),
                    editions.iterator().next().getName().get("name"));
        }
        else {
            return T.T("X deltog också under Y.",
                    Util.toUpperCase(gnc.name),
                    T.and(Util.getNamedList(editions, "<'name'>")));
        }
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {
        
    }

}
