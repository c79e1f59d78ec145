/*
 * Caches formatted entity names by entity id, then by language id and format string. On a miss it
 * builds the entity's Name through Nameable and formats it. Constructing the cache registers it
 * with CacheManager. A match_id taint clears one entity's entries, and reset drops every entity.
 * While the static active flag is false, fetch, save and handle return early, so each lookup falls
 * through to generation.
 */
package common.name;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.context.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;

public class NameCache implements CacheManagerListener {
    
    private static NameCache instance; 
    
    /**
     * Key within one entity's map. Equality and hash both use the language id and the format; for
     * example, language 2 with format "f" hashes to 2*131 + "f".hashCode().
     */
    private static class NameKey {
        public int languageId;
        public String format;
        
        public NameKey(int languageId, String format) {
            this.languageId = languageId;
            this.format = format;
        }
        
        @Override
        public int hashCode() {
            return languageId*131+format.hashCode();
        }
        
        @Override
        public boolean equals(Object object) {
            if (object instanceof NameKey) {
                NameKey key = (NameKey)object;
                return key.languageId == languageId && format.equals(key.format);
            }
            return false;
        }
    }
    
    /**
     * Creates the shared instance on the first call; construction registers it with CacheManager
     * at name priority.
     */
    public static NameCache me() {
        if (instance == null) {
            instance = new NameCache();
        }
        return instance;
    }
    
    /**
     * The outer key is the entity id; each inner map holds that entity's names for every language
     * and format pair.
     */
    private Map<Integer, Map<NameKey, String>> nameMap = new ConcurrentHashMap<>();
    
    public Map<Integer, Map<NameKey, String>> getLocalMap() {
        return nameMap;
    }
    
    private static boolean active = false;
    
    /**
     * Public, so instances other than the one from me() can be built, and each one registers its
     * own listener.
     */
    public NameCache() {
        init();
    }
    
    /**
     * Creates an empty inner map the first time an entity id is seen, so callers get a map to read
     * or fill.
     */
    private Map<NameKey, String> getLocalCache(int entityId) {
        if (!nameMap.containsKey(entityId)) {
            nameMap.put(entityId, new ConcurrentHashMap<>());
        }
        return nameMap.get(entityId);
    }
    
    private void init() {
        CacheManager.me().register(this, CacheManager.CacheListenerPriorities.name);
    }
    
    public void clear() {
    }

    /**
     * A null entity yields the placeholder "[Empty]" without touching the cache; lang must be
     * non-null because its id is read before the lookup.
     */
    public String getName(Entity e, Language lang, String format) {
        if (e == null) {
            return "[Empty]";
        }
        String name = fetchName(e.getId(), lang.getId(), format);
        if (name == null) {
            name = generateAndSaveName(e, lang, format);
        }
        return name;
    }
    
    /**
     * Loads the entity and language from their ids only on a cache miss.
     */
    public String getName(int entityId, int languageId, String format) {
        String name = fetchName(entityId, languageId, format);
        if (name == null) {
            name = generateAndSaveName(EntityFactory.get(entityId), (Language) LanguageImpl.SQL.getEntity(languageId), format);
        }
        return name;
    }
    
    /**
     * Same as the id-based lookup, but EntityFactory loads the entity as the given class.
     */
    public String getName(int entityId, Class<? extends EntityImpl> entityClass, int languageId, String format) {
        String name = fetchName(entityId, languageId, format);
        if (name == null) {
            name = generateAndSaveName(EntityFactory.get(entityId, entityClass), (Language) LanguageImpl.SQL.getEntity(languageId), format);
        }
        return name;
    }
    
    /**
     * Returns null both when caching is inactive and when the key is absent; callers treat either
     * case as a miss.
     */
    private String fetchName(int entityId, int languageId, String format) {
        if (!active) { return null; }
        Map<NameKey, String> names = getLocalCache(entityId);
        NameKey key = new NameKey(languageId, format);
        String name = names.get(key);
        if (name != null) {
            return name;
        }
        return null;
    }
    
    /**
     * Chooses the Format in priority order: the current context's cup, then the cup reached from
     * the entity through Nameable, then a fresh default. For example, with no context cup and an
     * entity whose cup has formats F, F is used. The text is resolved for lang and then stored.
     */
    public String generateAndSaveName(Entity e, Language lang, String format) {
        if (e == null) {
            // A null entity returns the literal string "null", which is not saved.
            return "null";
        }
        Nameable nameable = new Nameable(e);
        Format formats = null;
        if (Context.getContext().getCup() != null) {
            formats = Context.getContext().getCup().getFormats();
        }
        if (formats == null && nameable.getCup() != null) {
            formats = nameable.getCup().getFormats();
        }
        if (formats == null) {
            formats = new Format();
        }
        Text text = nameable.getName().format(format, formats);
        String name = text.get(lang);
        saveName(e, lang, format, name);
        return name;
    }
    
    public void saveName(Entity e, Language lang, String format, String name) {
        saveName(e.getId(), lang.getId(), format, name);
    }
    
    /**
     * Any exception from the put is rethrown unchecked.
     */
    public void saveName(int entityId, int languageId, String format, String name) {
        if (!active) { return; }
        try {
            getLocalCache(entityId).put(new NameKey(languageId, format), name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Only match_id taints have an effect: the id at position 0 of the key selects which entity's
     * names are dropped, and other taints are ignored.
     */
    @Override
    public void handle(CacheKey key) {
        if (!active) { return; }
        if (key.taint == Taints.match_id) {
            getLocalCache(key.getId(0)).clear();
        }
    }

    @Override
    public void reset() {
        nameMap.clear();
    }
    
}
