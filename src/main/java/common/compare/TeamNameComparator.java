/*
 * Orders teams alphabetically, ignoring case, by names rendered through a format string (the
 * no-argument constructor supplies a default one), using the first team's cup formats for both
 * teams.
 */
package common.compare;

import common.name.Format;

import java.util.Comparator;

import modules.cup.iface.BaseTeam;

public class TeamNameComparator implements Comparator<BaseTeam> {
    
    private String format;
    
    public TeamNameComparator() {
        this("<*'team_simple'*>");
    }
    
    public TeamNameComparator(String format) {
        this.format = format;
    }

    @Override
    public int compare(BaseTeam a, BaseTeam b) {
        Format formats = a.getEdition().getCup().getFormats();
        String aName = a.getName().format(format, formats).get();
        String bName = b.getName().format(format, formats).get();
        
        return aName.compareToIgnoreCase(bName);
    }
}
