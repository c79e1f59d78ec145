/*
 * Creates an edition of a cup. day() calls collect play dates, and build() constructs the edition
 * with default settings, adds each date as a play day, sets up referee base costs for its sub-cups
 * and makes sure a standard meal exists. The static notice method mails a summary of a new edition
 * and only logs it if that fails.
 */
package modules.cup.util;

import common.Util;
import common.log.Logga;
import common.mail.Mailer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionSettingsImpl;
import modules.referee.impl.RefereeCostImpl;
import modules.regman.impl.MealAlternativeImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;

public class EditionBuilder
{
    private Cup cup;
    private String name;
    /**
     * The TreeSet keeps dates sorted and drops duplicates, so its first element is the earliest
     * date and a date added twice yields one edition day.
     */
    private Set<Date> dates = new TreeSet<>();

    public EditionBuilder(Cup cup, String name)
    {
        this.cup = cup;
        this.name = name;
    }

    public EditionBuilder day(Date date)
    {
        dates.add(date);
        return this;
    }

    public Edition build()
    {
        Edition edition = EntityFactory.construct(EditionImpl.class, cup);
        edition.setName(name);

        EditionSettingsImpl es = EntityFactory.construct(EditionSettingsImpl.class, edition);
        es.setDefaultValues();
        
        // With no dates, neither a start date nor any edition day is set. Otherwise the earliest
        // date becomes the start; for example, adding the 12th, 10th and 11th gives a start on the
        // 10th and three play days.
        if (dates.size() > 0) {
            edition.setStartDate(Util.first(dates));

            for (Date date : dates) {
                EditionDay ed = edition.addEditionDay(date);
                ed.setPlayday(true);
            }
        }

        // The returned cost is not kept; only the call for each sub-cup the edition already has
        // matters here.
        for (SubCup sc : edition.getSubCups())
            RefereeCostImpl.getBaseCost(edition, sc);
        
        MealAlternativeImpl.ensureStandardMeal(edition);
        
        return edition;
    }

    /**
     * Builds a summary mail with the cup, edition and date range. It also gives yes/no flags for
     * the superinvite module, for one named API consumer and for demo status. The mail goes to a
     * fixed admin recipient. Any exception is logged with Logga.Crash and not rethrown, so a mail
     * failure never reaches the caller.
     */
    public static void sendMailNoticeToStefan(Edition edition)
    {
        try {
            Mailer m = Mailer.me();
            Cup cup = edition.getCup();

            List<EditionDay> days = edition.getEditionDays();
            EditionDay firstDay = Util.first(days);
            EditionDay lastDay = Util.last(days);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            
            List<String> apiConsumerNames = new ArrayList<>();

            for (ApiConsumer ac : ApiConsumerImpl.byEditionId(edition.getId()))
                apiConsumerNames.add(ac.getName());
            
            boolean sportswik = apiConsumerNames.contains("Sportswik");

            String dateString = "";

            // The date line is left out when the edition has no days.
            if (firstDay != null)
                dateString = String.format("Datum: %s - %s \n", sdf.format(firstDay.getDate()), sdf.format(lastDay.getDate()));

            m.sendMail(String.format("Ny utgåva: %s %s", cup.getNameString(), edition.getNameString()),
                    String.format("Cup: %s \n", cup.getNameString())
                + String.format("Utgåva: %s \n", edition.getNameString())
                + dateString + "\n"
                + String.format("SuperInvite? %s \n", cup.uses(Cup.Modules.superinvite) ? "Ja" : "Nej")
                + String.format("Sportswik? %s \n", sportswik ? "Ja" : "Nej")
                + String.format("Demo? %s \n", cup.isDemo() || edition.isDemo() ? "Ja" : "Nej")
                + "\n", "admin@cups.example", "Cup Admin", "system@cups.example", "Cup System");
        }
        catch (Exception e) {
            Logga.Crash(e);
        }
    }

    /**
     * Each value is read as milliseconds since the epoch, as new Date(long) expects.
     */
    public EditionBuilder days(List<Long> dates)
    {
        for (Long t : dates)
            day(new Date(t));

        return this;
    }

    public EditionBuilder day(long date)
    {
        return day(new Date(date));
    }
}
