/*
 * Recognises a gender word with an age followed by a group number, as in " Flickor12 1". It stores
 * the gender, age and group in the SearchData and strips the matched text. If the age is missing,
 * the query is returned untouched.
 */
package common.search.pipe;

import common.Util;
import common.log.Logga;
import common.search.SearchData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.cup.iface.Category;

/**
 * Finds and removes a category (gender and age) followed by a group number
 * <p>
 * Ex: Flickor12 1
 *
 */
public class CategoryAndGroupStation implements SearchPipeStation
{

    /**
     * Group 2 is the gender word and group 4 the optional age digits. Group 3 may instead match a
     * lone whitespace or the end of the text.
     */
    private static String _categoryRegex = "(^|\\s)(Kill(?:ar)?|Tjej(?:er)?|Pig(?:er)?|Jent(?:er)?|Gutt(?:er)?|Dreng(?:er)?" +
            "|Pojkar|Pojk|P|Flickor|Flick|F|Boys|Boy|B|Girls|Girl|G|Mixed|Mix|Herrar|Men|M\u00e4n|Herr|Ladies|Women|Damer|Dam" +
            "|Handi\\w*|SO|SC|Special(?: ?class)?)([ ]?(\\d+)|\\s|$)";
    private static Pattern catGroupRegex = Pattern.compile(_categoryRegex + "[: ](\\d+)", Pattern.CASE_INSENSITIVE);


    @Override
    public String handle(String query, SearchData result)
    {
        Matcher m = catGroupRegex.matcher(query);

        if (m.find())
        {
            String _gender = m.group(2).toLowerCase();
            Category.Gender gender = Util.toGender(_gender);

            String _age = m.group(4);
            int age = _age == null ? -1 : Util.toInt(_age);
            String _group = m.group(5);
            int group = _group == null ? -1 : Util.toInt(_group);

            Logga.Debug("Search", "CategoryAndGroupStation: Gender=>" + gender + " Age=>" + age + " Group=>" + group);

            // A gender with no age still matches but lands here with a null age, as in " Flickor
            // 1" where the second space is the separator. Such text is left for later stations.
            if (_age != null && _group != null)
            {
                result.setGender(gender);
                result.setAge(age);
                result.setGroup(group);
                return m.replaceAll("");
            }
        }

        return query;
    }

}
