/*
 * Fixes the club registration form to StandardPostWrapper and lists, as enums, the parts, tasks
 * and standard field names of that form. Post.getValue and isChanged accept Enum keys, so
 * constants such as StandardFields.Notes can be passed as field keys.
 */
package modules.regman.iface;

import modules.regman.wrap.club.StandardPostWrapper;

public interface StandardForm extends RegClubForm<StandardPostWrapper> {

    public static enum FormParts {
        InformationPart, IntroPart, ClubInfoPart, ShirtColorPart, CategoryPart
    }

    public static enum FormTasks {
        TeamTask, TeamleaderTask, PlayerTask, LodgingTask, ArrivalTask, EconomyTask, MessageTask, ShoppingTask, IssueTask, LodgingInfoTask
    }

    public static enum StandardFields {
        Notes, ArrivalMethod, ArrivalDay, ArrivalHour, TestMode
    }

}
