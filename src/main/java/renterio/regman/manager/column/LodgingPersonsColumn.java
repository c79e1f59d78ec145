/*
 * Summarises name lists for lodging. For each club registration it adds up, over its teams, the
 * named persons and the beds from each team's lodging summary. It also counts the teams that have
 * beds and, among them, those with names filled in. aggregate sums these tallies across rows
 * through plus, so the total is built the same way as each row.
 */
package renterio.regman.manager.column;

import common.FieldObject;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.filter.MultiFilter;

public class LodgingPersonsColumn extends Column<LodgingPersonsColumn.LodgingPersonsColumnAggregate> {

    public static class LodgingPersonsColumnAggregate extends FieldObject {

        int persons;
        int teamsWithPersons;
        int teams;
        int beds;

        /**
         * The parameter order is persons, beds, teams with persons, teams, which differs from the
         * field declaration order; callers must match it.
         */
        public LodgingPersonsColumnAggregate(int p, int b, int twp, int t) {
            persons = p;
            beds = b;
            teamsWithPersons = twp;
            teams = t;
        }

        @Override
        public String toString() {
            // A tally with no beds shows "-", even if persons were counted.
            if (beds == 0) {
                return "-";
            }
            return common.T.T("X/Y namn i Z/W lag", persons, beds, teamsWithPersons, teams);
        }

        public LodgingPersonsColumnAggregate plus(LodgingPersonsColumnAggregate aggregate) {
            return new LodgingPersonsColumnAggregate(persons + aggregate.persons, beds + aggregate.beds, teamsWithPersons + aggregate.teamsWithPersons, teams + aggregate.teams);
        }
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        LodgingPersonsColumnAggregate aggregate = getAggregate(object);
        return aggregate;
    }

    private LodgingPersonsColumnAggregate getAggregate(Object object) {
        RegClubPostWrapper post = (RegClubPostWrapper) ((Post) object).wrap();
        PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
        teams.size();
        // t counts only teams that have beds, so a team with no beds adds to neither t nor twp,
        // though its persons still add to the total.
        int t = 0;
        int twp = 0;
        int total_persons = 0;
        int total_beds = 0;
        for (TeamSubPostWrapper tspw : teams) {
            TeamSubPostWrapper.TeamLodgingPersonsSummary summary = tspw.getLodgingPersonsSummary();
            total_persons += summary.persons;
            total_beds += summary.beds;
            // For example, teams with 10 beds and 8 names, with 0 beds, and with 5 beds and no
            // names give persons 8, beds 15, twp 1 and t 2.
            if (summary.beds > 0) {
                t++;
                if (summary.persons > 0) {
                    twp++;
                }
            }
        }
        return new LodgingPersonsColumnAggregate(total_persons, total_beds, twp, t);
    }

    @Override
    public String getTitle() {
        return common.T.T("Namnlistor");
    }

    @Override
    public LodgingPersonsColumnAggregate aggregate(Object object, LodgingPersonsColumnAggregate aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
        // A null running total starts from this row; invertFilters and filters do not affect the
        // sum.
        if (aggregate == null) {
            return getAggregate(object);
        } else {
            return aggregate.plus(getAggregate(object));
        }
    }
}
