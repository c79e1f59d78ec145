/*
 * Declares an external API consumer. It has a name, key and endpoint, links to cups and editions,
 * and checks that classify it by name or id.
 */
package modules.web.api;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

public interface ApiConsumer extends Entity {

    // Getters and setters

    public String getName();

    public void setName(String name);

    public String getApiKey();

    public void setApiKey(String apiKey);

    public String getEndPoint();

    public void setEndPoint(String endPoint);

    // Relationships
    public List<Cup> getCups();

    public void addCup(Cup cup);


    public void removeCup(Cup cup);

    public boolean hasCup(Cup cup);

    public boolean hasCup(int cupId);

    public List<Edition> getEditions(Cup cup);

    public void addEdition(Edition edition);

    public void removeEdition(Edition edition);

    /**
     * ApiConsumerImpl stores this as a created value on the consumer-edition link;
     * getEditionCreated reads it back and unsetEditionCreated clears it.
     */
    public void setEditionCreated(Edition edition);

    public void unsetEditionCreated(Edition edition);

    public long getEditionCreated(Edition edition);

    public boolean hasEdition(Edition edition);

    // Types

    public boolean isSportswik();

    public boolean isSolidTango();

    public boolean isStreamify();
}
