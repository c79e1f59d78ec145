/*
 * Builds goal commentary that compares both teams' records from earlier tournament matches,
 * offered only when each team has won at least one. getComment adds three Swedish candidates under
 * key 11 and two English ones under key 12. Each candidate is a fixed intro passed through
 * botData.format, followed by a statistics sentence from the nested Swedish or English helper.
 * Only the Swedish candidates also append the helper's advantage sentence. The helpers read won,
 * lost and played counts from botData, and the class allows neither reuse nor a follow-up.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class MatchStatisticsComment
    extends BotGoalCommentTemplate
{
    /**
     * With won counts of 2 and 0 this returns false, so the statistics sentences never have to
     * describe a winless team.
     */
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.teamWonMatches > 0 && botData.opponentWonMatches > 0;   } // Both teams have won earlier matches
    public boolean allowReuse()         { return( false );  }
    public boolean allowFollowUp()      { return( false );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        AddSwedishComments( botData, comments );
        AddEnglishComments( botData, comments );
    }

    private static void AddSwedishComments(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        // Only the intro goes through format here; the helper results are appended afterwards
        // because each helper formats its own text.
        comments.add(11, botData.format("Nu när matchen är igång tänkte jag att resultaten från de båda lagens tidigare matcher också kan vara intressant. ") + Swedish.getStatistics(botData) + Swedish.getAdvantage(botData) );
        comments.add(11, botData.format("Lite siffror om lagen har ingen mått dåligt av. ") + Swedish.getStatistics(botData) + Swedish.getAdvantage(botData) );
        comments.add(11, botData.format("Vad kan vi förvänta oss av resten av matchen? ") + Swedish.getStatistics(botData) + Swedish.getAdvantage(botData) );
    }

    private static void AddEnglishComments(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        comments.add(12, botData.format("Some interesting statistics. ") + English.getStatistics(botData) );
        comments.add(12, botData.format("What can we expect from the rest of the match? ") + English.getStatistics(botData) );
    }

    private static class Swedish
    {
        private static String getStatistics(Bot.BotGoalData botData)
        {
            // Identical won and played counts let both teams share one sentence built from the
            // team's numbers. Otherwise each team gets its own clause, e.g. 2 of 3 against 1 of 2
            // gives "2 av sina 3 matcher" and "1 av sina 2 matcher". The count phrase is
            // concatenated in before format runs, so format only has to substitute the team names.
            if( botData.teamWonMatches==botData.opponentWonMatches && botData.teamMatchesPlayed==botData.opponentMatchesPlayed )
                return botData.format("Både <'teamName'> och <'opponentName'> har faktiskt vunnit " + getStatisticsPlural(botData.teamWonMatches, botData.teamMatchesPlayed)) + ". ";
            else
                return botData.format("Hittills har <'teamName'> vunnit " + getStatisticsSingular(botData.teamWonMatches, botData.teamMatchesPlayed) + " medan <'opponentName'> vunnit " + getStatisticsSingular(botData.opponentWonMatches, botData.opponentMatchesPlayed)) + ". ";
        }

        /**
         * Chooses the wording for one team's won count out of its played count. The checks run
         * from most specific to most general, so 1 of 1 and 2 of 2 get their own phrases before
         * the all-won case, e.g. 4 of 4 gives "alla sina 4 matcher".
         */
        private static String getStatisticsSingular(int part, int played)
        {
            if( part==1 && played==1)
                return "sin tidigare match";
            else if( part==2 && played==2 )
                return "båda sina matcher";
            else if( part==played )
                return "alla sina " + played + " matcher";
            else
                return part + " av sina " + played + " matcher";
        }

        /**
         * Used only for the shared sentence where both teams have the same numbers. Unlike the
         * singular form it has no all-won phrase, so 3 of 3 reads "3 av sina 3 matcher".
         */
        private static String getStatisticsPlural(int part, int played)
        {
            if( part==1 && played==1)
                return "sina tidigare matcher";
            else if( part==2 && played==2 )
                return "båda sina matcher";
            else
                return part + " av sina " + played + " matcher";
        }

        /**
         * Picks which team, if any, to call favourite. More wins decides first, and only on equal
         * wins are the lost counts compared, with fewer losses favoured; e.g. 2 wins each with
         * losses 1 and 0 favours the opponent.
         */
        private static String getAdvantage(Bot.BotGoalData botData)
        {
            if( botData.teamWonMatches == botData.opponentWonMatches )
            {
                if( botData.teamLostMatches == botData.opponentLostMatches )
                {
                    // With equal wins and zero losses on both sides the text has no placeholders,
                    // so it is returned without going through format.
                    if( botData.teamLostMatches==0 )
                        return "Inget av lagen har heller förlorat så lagen kom in i den här matchen med ungefär samma förutsättningar.";
                    else
                        return botData.format("Båda lagen har förlorat lika många matcher (<'teamLostMatches'> st) vilket bäddar för en spännande match");
                }
                else if( botData.teamLostMatches > botData.opponentLostMatches )
                    return botData.format("Eftersom <'opponentName'> har förlorat färre matcher än <'teamName'> är de med små marginaler förhandsfavoriter");
                else
                    return botData.format("Eftersom <'teamName'> har förlorat färre matcher än <'opponentName'> är de med små marginaler förhandsfavoriter");
            }
            else if( botData.teamWonMatches > botData.opponentWonMatches )
                return botData.format("<'teamName'> kom alltså in i den här matchen med ett övertag i vunna matcher.");
            else
                return botData.format("<'opponentName'> kom alltså in i den här matchen med ett övertag i vunna matcher.");
        }
    } // end of Swedish

    private static class English
    {
        /**
         * Mirrors the Swedish getStatistics branch for branch, building the English sentence from
         * the same counts.
         */
        private static String getStatistics(Bot.BotGoalData botData)
        {
            if( botData.teamWonMatches==botData.opponentWonMatches && botData.teamMatchesPlayed==botData.opponentMatchesPlayed )
                return botData.format("Both <'teamName'> and <'opponentName'> have actually won " + getStatisticsPlural(botData.teamWonMatches, botData.teamMatchesPlayed)) + ". ";
            else
                return botData.format("So far, <'teamName'> has won " + getStatisticsSingular(botData.teamWonMatches, botData.teamMatchesPlayed) + " while <'opponentName'> has won " + getStatisticsSingular(botData.opponentWonMatches, botData.opponentMatchesPlayed)) + ". ";
        }

        /**
         * Same case order as the Swedish singular form: 1 of 1, then 2 of 2, then all won, then
         * the generic phrase, e.g. 2 of 5 gives "2 of their 5 played matches".
         */
        private static String getStatisticsSingular(int part, int played)
        {
            if( part==1 && played==1)
                return "their previous match";
            else if( part==2 && played==2 )
                return "both their played matches";
            else if( part==played )
                return "all their " + played + " matches";
            else
                return part + " of their " + played + " played matches";
        }

        private static String getStatisticsPlural(int part, int played)
        {
            if( part==1 && played==1)
                return "their previous matches";
            else if( part==2 && played==2 )
                return "both their matches";
            else
                return part + " of their " + played + " matches";
        }

        /**
         * Same decision order as the Swedish getAdvantage: won counts first, then lost counts on a
         * tie, then the zero-loss case.
         */
        private static String getAdvantage(Bot.BotGoalData botData)
        {
            if( botData.teamWonMatches == botData.opponentWonMatches )
            {
                if( botData.teamLostMatches == botData.opponentLostMatches )
                {
                    if( botData.teamLostMatches==0 )
                        return "None of the teams have any previous losses, which should lead to an exciting match between them.";
                    else
                        return botData.format("Both teams have previously lost the same number of mathes (<'teamLostMatches'>)");
                }
                else if( botData.teamLostMatches > botData.opponentLostMatches )
                    return botData.format("Since <'opponentName'> has fewer losses than <'teamName'> they should have a small upper hand");
                else
                    return botData.format("Since <'teamName'> has fewer losses than <'opponentName'> they should have a small upper hand");
            }
            else if( botData.teamWonMatches > botData.opponentWonMatches )
                return botData.format("<'teamName'> started this match with a small advantage in won matches.");
            else
                return botData.format("<'opponentName'> started this match with a small advantage in won matches.");
        }
    } // end of English

} // end of MatchStatisticsComment
