/*
 * A stored form revision exposing its XML as a string or parsed into a DOM Document, the form it
 * belongs to, a status setter and the preceding revision.
 */
package modules.regman.iface;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface FormRevision extends Revision {
    /**
     * Parsing can fail with parser configuration, SAX or I/O errors, which are declared here for
     * callers to handle.
     */
    public Document getDatabaseXML() throws ParserConfigurationException, SAXException, IOException;
    public void setXML(String xml);
    public String getXML();
    public Form getForm();
    public void setStatus(Status status);
    public FormRevision previous();
}
