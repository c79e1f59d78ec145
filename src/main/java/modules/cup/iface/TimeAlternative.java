/*
 * Pairs a date with an arena under a name, and reports a team count for a given category.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.Date;

import modules.common.iface.Entity;
import modules.schedule.iface.Arena;

public interface TimeAlternative extends Entity {

    Date getDate();

    Arena getArena();

    void setDate(Date date);

    void setArena(Arena arena);

    Name getName();

    int getTeamCount(LocalCategory group);

}
