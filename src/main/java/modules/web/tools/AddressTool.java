/*
 * Exposes address data for an entity, given either the entity itself or its numeric id, by
 * wrapping the entity in an EntityAddressWrapper and reading one field from it. The id-based
 * coordinate and street overloads resolve the entity through EntityFactory and then delegate to
 * the entity overload.
 */
package modules.web.tools;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityAddressWrapper;
import modules.web.core.impl.WebContext;

public class AddressTool {
  public AddressTool(WebContext webContext) {
    
  }
  
  public EntityAddressWrapper getAddress(Entity entity) {
    return new EntityAddressWrapper(entity);
  }
  
  public EntityAddressWrapper getAddress(int entityId) {
    return new EntityAddressWrapper(entityId);
  }

  /**
   * Builds one wrapper per coordinate. The result is a two-element array with latitude at index 0
   * and longitude at index 1.
   */
  public double[] getCoordinates(Entity entity) {
    double lat = getAddress(entity).getLatitude();
    double lng = getAddress(entity).getLongitude();
    return new double[] { lat, lng };
  }
  
  public double[] getCoordinates(int entityId) {
    return getCoordinates(EntityFactory.get(entityId));
  }

  public String getStreet(Entity e) {
    EntityAddressWrapper eaw = new EntityAddressWrapper(e);
    return eaw.getStreet();
  }

  public String getStreet(int entityId) {
    return getStreet(EntityFactory.get(entityId));
  }
  
  public int getNationId(Entity entity) {
    return new EntityAddressWrapper(entity).getNationId(); 
  }
}
