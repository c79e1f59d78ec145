/*
 * Declares the league registration form as a club form over LeaguePostWrapper, with enums naming
 * its form parts, form tasks and league-specific fields.
 */
package modules.regman.iface;

import modules.regman.wrap.club.LeaguePostWrapper;

public interface LeagueForm extends RegClubForm<LeaguePostWrapper> {
    public static enum FormParts {
        InformationPart,
        IntroPart,
        ContactInfoPart,
        TeamInfoPart,
        TimePart,
        RankPart,
        TextPart
    }
    public static enum FormTasks {
        PlayerTask,
        MessageTask,
        TimeTask,
        EconomyTask
    }
    public static enum LeagueFields {
        LeagueCategory,
        Notes,
        RankEdition,
        Rank,
        Bank,
        BankAccount,
        BankClearing
    }
}
