/*
 * A case-insensitive map of serializable values, stored in the holder entity's setting under the
 * given key. Every key is lower-cased on put and lookup. The constructor deserializes the stored
 * map and reloads each entity value, dropping entries that no longer reload. Changes persist only
 * after save writes the whole map back.
 */
package common.imports;

import common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.impl.EntityImpl;

@SuppressWarnings("unchecked")
public class PersistantImportMap
{
  
  private String key;
  
  private Entity holder;
  
  private HashMap<String, Serializable> internalMap;
  
  public PersistantImportMap(Entity holder, String key) {
    this.holder = holder;
    this.key = key;
    
    Setting setting = holder.getSetting(key);
    if (setting.hasValue())
      internalMap = (HashMap<String, Serializable>) Util.toObject(setting.get());
    if (internalMap == null)
      internalMap = new HashMap<String, Serializable>();
    else {
      // Iterates over a copy of the key set, because entries are removed or replaced while
      // looping.
      for (String k : new ArrayList<String>(internalMap.keySet())) {
        Serializable s = internalMap.get(k);
        if (s instanceof EntityImpl) {
          s = EntityFactory.reload((Entity) s);
          if (s == null)
            internalMap.remove(k);
          else
            internalMap.put(k, s);
        }
      }
    }
  }
  
  public void save() {
    Setting nationKeySetting = holder.getSetting(key);
    nationKeySetting.set(Util.fromObject(internalMap));
  }
  
  public boolean containsKey(Object key) {
    // Concatenating with "" turns a null key into "null" instead of throwing.
    return internalMap.containsKey(("" + key).toLowerCase());
  }
  
  public Serializable get(Object key) {
    return internalMap.get(("" + key).toLowerCase());
  }
  
  public Serializable put(String key, Serializable value) {
    return internalMap.put(key.toLowerCase(), value);
  }
  
  public void putAll(Map<? extends String, ? extends Serializable> map) {
    for (Map.Entry<? extends String, ? extends Serializable> e : map.entrySet())
      internalMap.put(("" + e.getKey()).toLowerCase(), e.getValue());
  }
  
  /**
   * Returns the live map; writing to it directly bypasses the lower-casing.
   */
  public Map<String, Serializable> getInternalMap() {
    return internalMap;
  }
  
}
