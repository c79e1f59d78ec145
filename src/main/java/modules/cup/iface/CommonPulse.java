/*
 * Wraps a Tournament entity and exposes its name, tournament, cup and the cup's admin list.
 */
package modules.cup.iface;

import common.EntityWrapper;
import common.name.Name;

import java.util.List;

public interface CommonPulse extends EntityWrapper<Tournament>
{
    public Name getName();
    public Tournament getTournament();
    public Cup getCup();
    public List<CupAdmin> getAdmins();
}
