/*
 * Accepts clubs that have a post and whose nation equals the one given at construction, compared
 * with Util.equals; clubs without a post are rejected.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import modules.common.iface.Nation;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class NationFilter extends PostWrapperFilter<RegClubPostWrapper>
{
    private Nation nation;

    public NationFilter(Nation nation)
    {
        this.nation = nation;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw)
    {
        // The post check comes first, so getNation is read only for clubs that have a post.
        if (spw.hasPost())
            return Util.equals(spw.getNation(), this.nation);

        return false;
    }

    @Override
    public String toString()
    {
        return T.T("Föreningar ifrån X", nation.getName().get("name"));
    }
}
