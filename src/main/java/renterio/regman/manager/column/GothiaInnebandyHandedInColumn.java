/*
 * Lists, for each team left after without("removed"), whether it has handed in players, joined
 * with ", ". For example, three teams where only the second has handed in give "-, Lämnat in, -".
 */
package renterio.regman.manager.column;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class GothiaInnebandyHandedInColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Lämnat in spelare");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
        List<String> s = new ArrayList<String>();
        for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
            s.add(tspw.hasHandedInPlayers() ? "Lämnat in" : "-");
        }
        return Util.join(s, ", ");
    }
}
