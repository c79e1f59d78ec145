/*
 * Sorts club posts by whether the club is registered in the edition and sub-cup of the given
 * latest form. A club counts as registered when its name record, rebased to that edition and
 * sub-cup, is present and has at least one registration club.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.cup.iface.NameClub;
import modules.regman.iface.RegClubForm;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class RegisteredThisYearFilter extends PostWrapperFilter<RegClubPostWrapper> {
    private boolean registered;
    private RegClubForm<?> latestForm;

    public RegisteredThisYearFilter(RegClubForm<?> latestForm, boolean registered){
        this.latestForm = latestForm;
        this.registered = registered;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw) {
        NameClub nc = spw.getRegClub().getNameClub();
        // Rebasing can yield null; the registered branch rejects that case and the unregistered
        // branch accepts it.
        nc = nc.rebase(latestForm.getEdition(), latestForm.getSubCup());

        if(registered){
            return nc != null && nc.getRegistrationClubs().size() > 0;
        } else {
            return nc == null || nc.getRegistrationClubs().size() == 0;
        }
    }

    @Override
    public String toString() {
        return registered ?
                T.T("Är anmälda ") :
                T.T("Är inte anmälda ");
    }
}
