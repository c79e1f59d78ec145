/*
 * Labels a round count: 0 shows a translated automatic label, any other value its string.
 */
package renterio.settings;

import common.T;

import renterio.providers.label.StandardLabelProvider;

public class RoundCountLabelProvider extends StandardLabelProvider {
    @Override public String getText(Object o) {
        if (o.equals(0))
            return T.T("Automatiskt");
        
        return "" + o;
    }
}
