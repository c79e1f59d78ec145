/*
 * Wraps a single match as an EntityWrapper, keeping the match given to the constructor and
 * returning it from getEntity.
 */
package modules.schedule.impl;

import common.EntityWrapper;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Match;

public class MatchAreaWrapper implements EntityWrapper<Match> {

    private Match match;

    public MatchAreaWrapper(Match match) {
        this.match = match;
    }

    @Override
    public Match getEntity() {
        return match;
    }

    public List<Location> getAreas() {
        //TODO: add support for areas
        return new ArrayList<>();
    }
}
