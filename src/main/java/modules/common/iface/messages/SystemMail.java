/*
 * Describes a named system mail. Its content and subject can be read as raw strings or for a given
 * Language. It also has a description with its Text entries, and default variables kept as a
 * string and also offered as a Name.
 */
package modules.common.iface.messages;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;

public interface SystemMail extends Entity {
    public String getName();
    public void setName(String name);

    public String getContentString();
    public String getContent(Language language);
    public void setContent(String content);

    public String getSubjectString();
    public String getSubject(Language language);
    public void setSubject(String content);
    
    public String getDescription();
    public void setDescription(String description);
    public List<Text> getDescriptionTexts();

    public String getDefaultVariablesString();
    public Name getDefaultVariables();
    public void setDefaultVariables(String variables);
}
