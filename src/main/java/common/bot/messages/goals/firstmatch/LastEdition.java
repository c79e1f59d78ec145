/*
 * Adds a history line about the team's result in the previous edition of the cup, and applies
 * whenever lastEditionData is present. getComment joins a random prefix, a fixed opening and one
 * result clause, then formats the whole sentence once. Only key 11 is filled.
 */
package common.bot.messages.goals.firstmatch;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class LastEdition extends BotGoalCommentTemplate {
    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        if (data.lastEditionData != null)
            return true;
        return false;
    }

    @Override
    public boolean allowReuse() {
        return false;
    }

    @Override
    public boolean allowFollowUp() {
        return false;
    }

    @Override
    public boolean isHighPriority(Bot.BotGoalData data) {
        return false;
    }

    @Override
    public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment) {

        String[] prefixes = new String[]{
                "Här kommer lite historik för att rama in matchen. ",
                "Jag tittar bakåt i tiden. ", " Detta kan kanske vara intressant: "};
        String[] starts;

        starts = new String[]{
                "<'teamName'> var med också under <'lastEdition.cup.name'> <'lastEdition.name'> i <'lastEdition.match.category.shortName'>. "};

        // Rank checks come before status. Rank 2 means a lost final and rank 1 a won final. Other
        // ranks fall to the status test, where exactly "win" means a won round and any other
        // value, null included, means a lost one.
        String[] results = null;
        if (data.lastEditionData.rank == 2)
            results = new String[]{"Då tog de sig hela vägen till final i <'lastEdition.match.stage.name'>, men förlorade den mot <'lastEdition.opponent.name'> med <'lastEdition.match.home.goals'>-<'lastEdition.match.away.goals'>"};
        else if (data.lastEditionData.rank == 1)
            results = new String[]{"Då vann de hela <'lastEdition.match.stage.name'>, efter att ha vunnit finalen mot <'lastEdition.opponent.name'> med <'lastEdition.match.home.goals'>-<'lastEdition.match.away.goals'>"};
        else if ("win".equals(data.lastEditionData.status)) {
            results = new String[]{"Då tog de sig hela vägen till <'lastEdition.roundName'> i <'lastEdition.match.stage.name'> där de vann mot <'lastEdition.opponent.name'> med <'lastEdition.match.home.goals'>-<'lastEdition.match.away.goals'>"};
        } else
            results = new String[]{"Då tog de sig till <'lastEdition.roundName'> i <'lastEdition.match.stage.name'>, men förlorade mot <'lastEdition.opponent.name'> med <'lastEdition.match.home.goals'>-<'lastEdition.match.away.goals'>"};
        // Math.random() is below 1, so each index stays within its array: with three prefixes, 0.7
        // gives 2.1 and index 2, and starts has one entry, so its index is always 0.
        comment.add(11, data.format(prefixes[(int)(Math.random()*(prefixes.length))]+starts[(int)(Math.random()*(starts.length))]+results[(int)(Math.random()*(results.length))]));
    }
}
