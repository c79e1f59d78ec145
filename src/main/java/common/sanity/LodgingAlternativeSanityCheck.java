/*
 * Two sanity checks over an edition's lodging alternatives, each writing warnings to the given
 * report. One flags alternatives whose categories do not include every registration category of
 * the edition and subcup's tournament. The other flags zero persons per booking or a zero booking
 * step.
 */
package common.sanity;

import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

public class LodgingAlternativeSanityCheck {
@SanityChecks.SanityCheckTitle("Lodging alternatives without all categories")
public static void checkLodgingAlternativesCategories(Edition edition, SubCup subcup, SanityChecks.SanityReport report)
{
    List<LocalCategory> cats = TournamentImpl.get(edition,subcup).getRegistrationCategories();
    List<LodgingAlternative> alts = LodgingAlternativeImpl.get(edition);
    for (LodgingAlternative alt : alts)
    {
        boolean all = alt.getCategories().containsAll(cats);
        if(!all)
        {
            int size = alt.getCategories().size();
            int allsize = cats.size();
            // The message reads as own count / total, for example 3 / 5 for an alternative listing
            // three categories against five registration categories.
            report.warn(alt,size+" / "+allsize);
        }
    }
}
@SanityChecks.SanityCheckTitle("Lodging alternatives with 0 as persons or roomsize")
public static void checkLodgingAlternativesZero(Edition edition, SubCup subcup, SanityChecks.SanityReport report)
{

    List<LodgingAlternative> alts = LodgingAlternativeImpl.get(edition);
    for (LodgingAlternative alt : alts)
    {
        boolean persons = alt.getPersons()==0;
        boolean step = alt.getRoomSize()==0;
        // The two tests are independent, so an alternative with both values zero gets two
        // warnings.
        if(persons)
            report.warn(alt, "'Personer per bokning' är 0");
        if(step)
            report.warn(alt,"'Bokas i steg om' är 0");
    }
}
}
