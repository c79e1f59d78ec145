/*
 * Keeps club posts that claim an association that is not confirmed; posts that make no such claim
 * are never kept.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class UnconfirmedAssociationFilter extends PostWrapperFilter<RegClubPostWrapper> {
    private static final long serialVersionUID = 8011177127956911125L;

    @Override
    public boolean accept(RegClubPostWrapper spw) {
        if(spw.getClaimsAssociation()){
            return !spw.isConfirmedAssociation();
        }

        return false;
    }

    @Override
    public String toString() {
        return T.T("Ej verifierade föreningar");
    }
}
