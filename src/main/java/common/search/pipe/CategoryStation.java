/*
 * Removes one category mention, trying three ways in order. First it looks for a tournament
 * category name when an edition is set. Then it tries the age-first form such as "U-13 Pig", and
 * last the gender-first form such as "Tjejer U-14". The first hit stores its values and returns
 * the query with only that one match removed. A single-letter gender counts only when an age
 * follows it.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;

/**
 * Finds and removes a category, either by its name in the tournament or by gender and age
 * <p>
 * Ex: Tjejer13, Tjejer U-14, U-13 Pig
 *
 */
public class CategoryStation implements SearchPipeStation
{

    /**
     * Group 2 is the gender and group 4 the age. The suffix accepts an optional "u" and spaces or
     * dashes, so " Tjejer U-14" gives age 14 and leaves the trailing space.
     */
    private static String _categoryRegex = "(^|\\s)(Tjejer|Tjej|Pig(?:er?)?|Gutt(?:er)?|D|Dreng(?:er?)?|Jent(?:er?)?|Kill|Killar" +
            "|Pojkar|Pojk|P|Flickor|Flick|F|Boys|Boy|B|Girls|Girl|G|Mixed|Mix|Herrar|Men|M\u00e4n|Herr|Ladies|Women|Damer|Dam" +
            "|Handi\\w*|SO|SC|Special(?: ?class)?)([ ]?u?[ -]*(\\d+)|\\s|$)";
    /**
     * Age-first form, with group 2 as the age digits and group 3 as the gender. For " U-13 Pig "
     * this gives age 13 and gender word "pig".
     */
    private static String _categoryRegex2 = "(^|\\s)u[ -]*(\\d+)[ ]?(Tjejer|Tjej|Pig(?:er?)?|Gutt(?:er)?|Dreng(?:er?)?|Jent(?:er?)?|Kill" +
            "|Killar|Pojkar|Pojk|P|Flickor|Flick|F|Boys|Boy|B|Girls|Girl|G|Mixed|Mix|Herrar|Men|M\u00e4n|Herr|Ladies|Women|Damer|Dam" +
            "|Handi\\w*|SO|SC|Special(?: ?class)?)(\\s|$)";
    private static Pattern categoryRegex = Pattern.compile(_categoryRegex, Pattern.CASE_INSENSITIVE);
    private static Pattern categoryRegex2 = Pattern.compile(_categoryRegex2, Pattern.CASE_INSENSITIVE);

    @Override
    public String handle(String query, SearchData result)
    {
        if (result.getEdition() != null)
        {
            // Categories are tried in list order, so the first whose name or short name appears as
            // a whole word wins.
            List<LocalCategory> categories = TournamentImpl.get(result.getEdition(), result.getSubcup()).getAllCategories();
            for (Category c : categories)
            {
                // category names are matched literally
                Matcher m = Pattern.compile("(^|\\s)(" + Pattern.quote(String.valueOf(c.getName().get("name"))) + "|" + Pattern.quote(String.valueOf(c.getName().get("shortName"))) + ")(\\s|$)", Pattern.CASE_INSENSITIVE).matcher(query);
                if (m.find())
                {
                    result.setCategory(c);
                    return m.replaceFirst("");
                }
            }
        }

        // The age-first form is tried before the gender-first one.
        Matcher m = categoryRegex2.matcher(query);

        if (m.find())
        {
            String _gender = m.group(3).toLowerCase();
            Category.Gender gender = Util.toGender(_gender);

            String _age = m.group(2);
            int age = _age == null ? -1 : Util.toInt(_age);

            if (_gender.length() == 1 && age == -1)
                return query;

            Logga.Debug("Search", "CategoryStation: Gender=>" + gender + " Age=>" + age);

            result.setGender(gender);
            result.setAge(age);

            return m.replaceFirst("");
        }

        // Reached only when no category name and no age-first form was found.
        m = categoryRegex.matcher(query);

        if (m.find())
        {
            String _gender = m.group(2).toLowerCase();
            Category.Gender gender = Util.toGender(_gender);

            // Group 4 is null when the gender is followed only by whitespace or the end. For "
            // Flickor " this gives age -1 while the gender is still stored.
            String _age = m.group(4);
            int age = _age == null ? -1 : Util.toInt(_age);

            // A lone letter such as " G " matches with no age. The query is then returned
            // unchanged, leaving the letter for GroupStation or IndexStation.
            if (_gender.length() == 1 && age == -1)
                return query;

            Logga.Debug("Search", "CategoryStation: Gender=>" + gender + " Age=>" + age);

            result.setGender(gender);
            result.setAge(age);

            return m.replaceFirst("");
        }

        return query;
    }

    /**
     * Runs the station once on a sample query. Its result is only visible through the debug log.
     */
    public static void main(String[] args)
    {
        SearchData data = new SearchData("");
        new CategoryStation().handle("Flickor 01", data);
    }
}
