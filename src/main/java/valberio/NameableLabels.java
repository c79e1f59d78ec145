/*
 * Builds a text label for an entity from its name and a named format; the format table is fetched
 * once from the current context at construction.
 */
package valberio;

import common.context.Context;
import common.name.Format;
import common.name.Nameable;

import modules.common.iface.Entity;

public class NameableLabels <T extends Entity>implements ChoicePanel.Labels<T> {

    private String format;
    private Format formats;
    
    public NameableLabels(String format) {
        this.format = format;
        formats = Context.getContext().getCup().getFormats();
    }
                
    public String getLabel(T object) {
        return new Nameable(object).getName().format(formats.format(format));            
    }    
}
