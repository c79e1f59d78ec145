/*
 * Maps rows of web.apiConsumers to consumers and keeps their links to cups and editions in two
 * relation tables. Read methods run the @Cached queries. Every link change calls a database
 * function through a @Taint query, passing 0 first and then this consumer and the cup or edition.
 * Static finders look consumers up by edition id, by cup, by API key or all at once, and the type
 * checks match fixed ids or the name.
 */
package modules.web.api;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

@NoCup
@Cached(Taints.api)
@Taint(Taints.api)
@EntityTable("web.apiConsumers")
public class ApiConsumerImpl extends EntityImpl implements ApiConsumer {

    private static final long serialVersionUID = 5827993695517685916L;

    /**
     * Always loads id 11377471, which is one of the two ids that isSportswik accepts.
     */
    public static ApiConsumer getSportswik() {
        return EntityFactory.get(11377471, ApiConsumerImpl.class);
    }

    /**
     * Returns the first consumer linked to the cup whose name matches solidtango in any letter
     * case, or null when none does; getStreamify works the same way.
     */
    public static ApiConsumer getSolidTango(Cup cup) {
        List<ApiConsumer> consumers = byCup(cup);
        for (ApiConsumer consumer : consumers) {
            if (consumer.isSolidTango()) {
                return consumer;
            }
        }
        return null;
    }

    public static ApiConsumer getStreamify(Cup cup) {
        List<ApiConsumer> consumers = byCup(cup);
        for (ApiConsumer consumer : consumers) {
            if (consumer.isStreamify()) {
                return consumer;
            }
        }
        return null;
    }

    @NoCup
    @Cached(Taints.api)
    private static final Query byEdition = new Query(ApiConsumerImpl.class, 0,
            "SELECT apiConsumers.* FROM web.apiConsumers,\n" +
                    "web.rel_apiConsumerEditions WHERE apiConsumers.id = apiConsumerId AND editionId = %d\n");

    /**
     * The placeholders take the cup first and the consumer second, so getEditions passes (cup,
     * this) in that order.
     */
    @NoCup
    @Cached(Taints.api)
    private static final Query getEditions = new Query(ApiConsumerImpl.class, 1,
            "SELECT editions.* FROM cm.editions, web.rel_apiConsumerEditions " +
                    "WHERE cupId = %d AND editions.id = editionId AND apiConsumerId = %d");

    @NoCup
    @Cached(Taints.api)
    private static final Query getCups = new Query(ApiConsumerImpl.class, 2,
            "SELECT cups.* FROM cm.cups, web.rel_apiConsumerCups WHERE cups.id = cupId AND apiConsumerId = %d");

    @NoCup
    @Cached(Taints.api)
    private static final Query byCup = new Query(ApiConsumerImpl.class, 2999,
            "SELECT apiConsumers.* FROM web.apiConsumers, web.rel_apiConsumerCups WHERE apiConsumers.id = apiConsumerId AND cupId = %d");

    @NoCup
    @Taint(Taints.api)
    private static final Query addCup = new Query(ApiConsumerImpl.class, 3,
            "SELECT web.add_apiConsumerCup(0,%d,%d)");

    @NoCup
    @Taint(Taints.api)
    private static final Query removeCup = new Query(ApiConsumerImpl.class, 4,
            "SELECT web.remove_apiConsumerCup(0,%d,%d)");

    @NoCup
    @Taint(Taints.api)
    private static final Query addEdition = new Query(ApiConsumerImpl.class, 5,
            "SELECT web.add_apiConsumerEdition(0,%d,%d)");

    @NoCup
    @Taint(Taints.api)
    private static final Query setEditionCreated = new Query(ApiConsumerImpl.class, 6, "SELECT web.set_apiConsumerEditionCreated(0,%d,%d)");

    @NoCup
    @Taint(Taints.api)
    private static final Query unsetEditionCreated = new Query(ApiConsumerImpl.class, 7, "SELECT web.unset_apiConsumerEditionCreated(0,%d,%d)");

    @NoCup
    @Taint(Taints.api)
    private static final Query removeEdition = new Query(ApiConsumerImpl.class, 8,
            "SELECT web.remove_apiConsumerEdition(0,%d,%d)");

    @NoCup
    @Cached(Taints.api)
    private static final Query byApiKey = new Query(ApiConsumerImpl.class, 9,
            "SELECT apiConsumers.* FROM web.apiConsumers WHERE apiKey = '%s'");

    @NoCup
    @Cached(Taints.api)
    private static final Query hasEdition = new Query(ApiConsumerImpl.class, 10,
            "SELECT 1 FROM web.rel_apiConsumerEditions WHERE apiConsumerId = %d AND editionId = %d");

    @NoCup
    @Cached(Taints.api)
    private static final Query all = new Query(ApiConsumerImpl.class, 11,
            "SELECT * FROM web.entityView_apiConsumers");

    /**
     * Reads the created column of the consumer-edition link, which setEditionCreated writes.
     */
    @NoCup
    @Cached(Taints.api)
    private static final Query get_editionCreated = new Query(ApiConsumerImpl.class, 12,
            "SELECT created FROM web.rel_apiConsumerEditions WHERE apiConsumerId = %d AND editionId = %d");

    @NoCup
    @Cached(Taints.api)
    private static final Query hasCup = new Query(ApiConsumerImpl.class, 13,
            "SELECT 1 FROM web.rel_apiConsumerCups WHERE apiConsumerId = %d AND cupId = %d");

    public static List<ApiConsumer> byEditionId(int editionId) {
        return byEdition.getEntities(ApiConsumer.class, editionId);
    }

    public static List<ApiConsumer> byCup(Cup cup) {
        return byCup.getEntities(ApiConsumer.class, cup);
    }

    public static ApiConsumer byApiKey(String key) {
        return (ApiConsumer) byApiKey.getEntity(key);
    }

    public static List<ApiConsumer> getAll() {
        return all.getEntities(ApiConsumer.class);
    }

    private String apiKey;
    private String name;
    private String endPoint;

    /**
     * Name, key and endpoint are copied from the row once; the setters below write through easySet
     * and do not assign these fields.
     */
    public ApiConsumerImpl(DataSet rs) {
        super(rs);

        apiKey = rs.getString("apiKey");
        name = rs.getString("name");
        endPoint = rs.getString("endPoint");
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void setApiKey(String key) {
        easySet("apiKey", key);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        easySet("name", name);
    }

    @Override
    public List<Cup> getCups() {
        return getCups.getEntities(Cup.class, this);
    }

    @Override
    public void addCup(Cup cup) {
        // Passes the consumer before the cup to match the argument order (0,%d,%d) of the database
        // function.
        addCup.runQuery(this, cup);
    }

    @Override
    public void removeCup(Cup cup) {
        removeCup.runQuery(this, cup);
    }

    @Override
    public boolean hasCup(Cup cup) {
        // Both hasCup overloads run the same query; one passes the Cup and the other a raw cup id
        // into the second placeholder.
        return hasCup.exist(this, cup);
    }

    @Override
    public boolean hasCup(int cupId) {
        return hasCup.exist(this, cupId);
    }

    @Override
    public List<Edition> getEditions(Cup cup) {
        return getEditions.getEntities(Edition.class, cup, this);
    }

    @Override
    public void addEdition(Edition edition) {
        addEdition.runQuery(this, edition);
    }

    @Override
    public void removeEdition(Edition edition) {
        removeEdition.runQuery(this, edition);
    }


    @Override
    public String getEndPoint() {
        return endPoint;
    }

    @Override
    public void setEndPoint(String endPoint) {
        easySet("endPoint", endPoint);
    }

    @Override
    public void setEditionCreated(Edition edition) {
        setEditionCreated.runQuery(this, edition);
    }

    @Override
    public void unsetEditionCreated(Edition edition) {
        unsetEditionCreated.runQuery(this, edition);
    }

    @Override
    public long getEditionCreated(Edition edition) {
        return get_editionCreated.getLongValue(this, edition);
    }

    @Override
    public boolean hasEdition(Edition edition) {
        return hasEdition.exist(this, edition);
    }

    @Override
    public boolean isSportswik() {
        // Matches either of two fixed ids, so a consumer with id 11773869 counts as this type even
        // though getSportswik never returns it.
        return id == 11377471 || id == 11773869;
    }

    @Override
    public boolean isSolidTango() {
        // Compares the stored name ignoring case, so name must be non-null; Solidtango and
        // SOLIDTANGO both match.
        return name.equalsIgnoreCase("solidtango");
    }

    @Override
    public boolean isStreamify() {
        return name.equalsIgnoreCase("streamify");
    }
}
