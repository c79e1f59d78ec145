/*
 * Binds a GoogleMap widget to a latitude/longitude setting on object templates, keeping one marker
 * for each object keyed by the object's id. templateChanged first drops markers whose ids are not
 * in the collection. It then shows either a single draggable marker zoomed in, or a non-draggable
 * marker for every object at a wider zoom. updateValue reads each object's marker position back
 * and merges the controller's per-object results into one map. allowEdit always returns true, and
 * getValue returns null.
 */
package renterio.settings.object;

import com.google.common.base.Supplier;

import common.Tuple;
import common.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import renterio.gmaps.GLatLng;
import renterio.gmaps.GMarker;
import renterio.gmaps.GoogleMap;

public class ObjectMapSettingListener<S extends ObjectTemplate> implements IObjectSettingListener<S, Tuple<Double,Double>, GoogleMap>
{
	/**
	 * Builds a new (0.0, 0.0) tuple on each get, so no two callers share one default instance.
	 */
	private Supplier<? extends Tuple<Double,Double>> defaultValue =
		new Supplier<Tuple<Double,Double>>()
		{
			@Override public Tuple<Double, Double> get() { return Tuple.create(0.0, 0.0); }
		};
	private IObjectController< ? super S, ? super Tuple<Double,Double>> controller;

	@Override
	public void setController(IObjectController< ? super S, ? super Tuple<Double,Double>> controller)
	{
		this.controller = controller;
	}

	@Override
	public void setDefaultValue(Supplier<? extends Tuple<Double,Double>> defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean allowEdit(Collection<? extends S> object, String name)
	{
		return true;
	}

	@Override
	public void templateChanged(Collection<? extends S> objects, String name, GoogleMap control)
	{
		// The ids of the current objects are passed to removeOther before any marker is added or
		// shown.
		control.removeOther(
				Util.convertList(objects,
						 new Util.Converter<S,Integer>()
						 {
							 @Override
							 public Integer convert(S t) { return t.id; }
						 }));

		// With exactly one object the marker can be dragged and the map zooms to level 15. With
		// zero or several objects dragging is off and the zoom is 12.
		if (objects.size() == 1)
		{
			control.enableDrag(true);
			control.setZoomLevel(15);

			S object = objects.iterator().next();
			Tuple<Double,Double> value = controller.getObjectValue(objects, name, defaultValue.get());
			// In the single-object case, a null position removes that object's marker instead of
			// placing it at the default.
			if (value == null)
				control.remove(object.id);
			else
			{
				GMarker marker = control.add(object.id,object.toString(),new GLatLng(value));
				marker.show(true);
			}
		}
		else
		{
			control.enableDrag(false);
			control.setZoomLevel(12);

			for (S object : objects)
			{
				// Each object is queried on its own through a singleton collection, so the
				// controller returns that object's own position.
				Tuple<Double,Double> value = controller.getObjectValue(Collections.singleton(object), name, defaultValue.get());
				GMarker marker = control.add(object.id,object.toString(),new GLatLng(value));
				marker.show(false);
			}
		}
	}

	@Override
	public void init(GoogleMap control)
	{

	}

	@Override
	public Tuple<Double,Double> getValue(GoogleMap control)
	{
		return null;
	}

	@Override
	public <T extends S> Map<T, Tuple<Double,Double>> updateValue(Collection<T> objects, String name, GoogleMap control)
	{
		Map<T,Tuple<Double,Double>> map = new HashMap<T,Tuple<Double,Double>>();

		for (T object : objects)
		{
			// control.get must find a marker for every object, which templateChanged's add calls
			// provide. Each position is written through its own singleton call, and the results
			// are merged into map.
			GMarker marker = control.get(object.id);
			GLatLng latlng = marker.getLatLng();
			map.putAll(controller.setObjectValue(Collections.singleton(object), name, latlng.getLatLng(), defaultValue.get()));
		}
		return map;
	}
}
