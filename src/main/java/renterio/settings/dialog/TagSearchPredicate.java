/*
 * Matches a template when its tags, built by the subclass, joined by spaces and lower-cased, fully
 * match the compiled pattern. If building the tags throws ClassCastException, the template counts
 * as a match.
 */
package renterio.settings.dialog;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import renterio.settings.ITemplate;

public abstract class TagSearchPredicate implements SearchPredicate {

    @Override
    public boolean matches(ITemplate template, String original, String compiled) {
        List<String> tags = new ArrayList<>();
        try {
            createTags(template, tags);
        } catch (ClassCastException e) {
            return true;
        }
        // String.matches needs the whole joined text to match, so the compiled pattern must allow
        // for text around a hit.
        return Util.join(tags, " ").toString().toLowerCase().matches(compiled);
    }

    public abstract void createTags(ITemplate template, List<String> tags);
}
