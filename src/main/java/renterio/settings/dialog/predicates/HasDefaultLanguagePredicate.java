/*
 * Checks that a map keyed by Language holds a non-blank text for the language of the first current
 * cup template. The cup model is rebuilt from the shared SuperModel before each lookup. A null
 * value gives false, and any other value that is not a Map raises a RuntimeException.
 */
package renterio.settings.dialog.predicates;

import com.google.common.base.Predicate;

import java.util.Map;

import modules.common.iface.Language;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;

public class HasDefaultLanguagePredicate implements Predicate<Object> {

    private SuperModel supermodel;

    public HasDefaultLanguagePredicate(SuperModel supermodel) {
        this.supermodel = supermodel;
    }

    @Override
    public boolean apply(Object value) {
        if (value == null) {
            return false;
        }

        if (value instanceof Map) {
            Map<Language, String> map = (Map) value;
            // Rebuilding first makes getCurrent reflect the latest edits, and get(0) needs at
            // least one current cup template.
            supermodel.buildModel(supermodel.cupModel());
            CupModel.CupTemplate cupTemplate = supermodel.cupModel().getCurrent().get(0);
            String valueInDefLang = map.get(cupTemplate.language);
            return !StringUtils.isBlank(valueInDefLang);
        }
        throw new RuntimeException("in HasDefaultLanguagePredicate, the value must be a Map");
    }

}
