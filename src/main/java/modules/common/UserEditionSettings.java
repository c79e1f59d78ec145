/*
 * Stores named settings for each user and edition as JSON text. toJson adds the concrete class
 * name as a "class" property, and fromJson reads that property back to choose the class that plain
 * Gson then fills. getSetting reads the value for the user in Context. Its overload creates a
 * default instance when nothing usable is stored, but that default is not saved. cloneEdition
 * copies every user's settings from one edition to another through each setting's clone(from, to).
 */
package modules.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.lang.reflect.Type;

import modules.common.iface.UserEditionSetting;
import modules.cup.iface.Edition;

public class UserEditionSettings {

	@Cached(Taints.editionSettings)
	private static final Query query_get = new Query(UserEditionSettings.class, 0, "SELECT value FROM rel_userEditionSettings WHERE userId = %d AND editionId = %d AND name='%s'");
	@Taint(Taints.editionSettings)
	private static final Query query_set = new Query(UserEditionSettings.class, 1, "SELECT set_userEditionSetting(0,%d,%d,'%s','%s')");
	@Taint(Taints.editionSettings)
	private static final Query query_get_all = new Query(UserEditionSettings.class, 2, "SELECT name, value, userId FROM rel_userEditionSettings WHERE editionId = %d");

	/**
	 * Any failure, such as a missing "class" property, an unknown class name or bad JSON, yields
	 * null, which getSetting then treats the same as no stored setting.
	 */
	private static class SettingsJsonDeserializer implements JsonDeserializer<UserEditionSetting> {

		@Override
		public UserEditionSetting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			try {
				JsonObject object = (JsonObject)json;
	         Class<? extends UserEditionSetting> clazz = (Class<? extends UserEditionSetting>) Class.forName(object.get("class").getAsString());
	         // A fresh Gson with no adapters fills the concrete class, so this deserializer is not
	         // entered again.
	         Gson g = new Gson();
	         return g.fromJson(json, clazz);
			} catch (Exception e) {
				return null;
			}
		}

	}

	/**
	 * Serializes with a plain Gson so that this serializer does not call itself, then tags the
	 * tree with the runtime class name for fromJson to read.
	 */
	private static class SettingsJsonSerializer implements JsonSerializer<UserEditionSetting> {

		@Override
		public JsonElement serialize(UserEditionSetting src, Type typeOfSrc, JsonSerializationContext context) {
         Gson g = new Gson();
         JsonObject object = (JsonObject)g.toJsonTree(src);
         object.addProperty("class", ((Object)src).getClass().getName());

         return object;
		}

	}
	
	/**
	 * Reads the first column of the first matching row. The result type T is an unchecked cast, so
	 * a wrong T fails only where the caller uses the value.
	 */
	public static <T extends UserEditionSetting> T getSetting(Edition edition, String name) {
		DataSet ds = query_get.runQuery(Context.getContext().getUser(), edition, name);
		if (ds.next()) {
			return fromJson(ds.getString());
		} else return null;
	}
	
	/**
	 * The fallback needs a public no-argument constructor. Any reflection or defaultSettings
	 * failure is logged and rethrown unchecked.
	 */
	public static <T extends UserEditionSetting> T getSetting(Edition edition, String name, Class<T> defaultClass) {
		T setting = getSetting(edition, name);
		if (setting == null) {
			try {
				setting = defaultClass.getConstructor().newInstance();
				setting.defaultSettings(Context.getContext().getUser(), edition);
				return setting;
			} catch (Exception e) {
				Logga.Crash(e);
				throw new RuntimeException(e);
			}
		} else {
			return setting;
		}
	}
	
	public static void setSetting(Edition edition, String name, UserEditionSetting value) {
		query_set.runQuery(Context.getContext().getUser(), edition, name, toJson(value));
	}
	
	/**
	 * The user id comes from each row, not from Context, so every user's settings for the source
	 * edition are copied. A clone that returns null is passed on as null.
	 */
	public static void cloneEdition(Edition from, Edition to) {
		DataSet ds = query_get_all.runQuery(from);
		while (ds.next()) {
			int userId = ds.getInt("userId");
			String name = ds.getString("name");
			UserEditionSetting value = fromJson(ds.getString("value"));
			UserEditionSetting newValue = value.clone(from, to);
			query_set.runQuery(userId, to, name, newValue == null ? null : toJson(newValue));
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends UserEditionSetting> T fromJson(String json) {
      // The deserializer is registered for the interface type, and fromJson asks for that same
      // type so the adapter runs. For example, {"class":"x.Y", ...} loads x.Y and parses into it.
      GsonBuilder b = new GsonBuilder();
      b.registerTypeAdapter(UserEditionSetting.class, new SettingsJsonDeserializer());
      Gson gson = b.create();
      return (T) gson.fromJson(json, UserEditionSetting.class);
	}
	
	private static String toJson(UserEditionSetting value) {
      GsonBuilder b = new GsonBuilder();
      // The adapter is registered for the value's runtime class, the type that gson.toJson(Object)
      // uses, so the "class" property is always written.
      b.registerTypeAdapter(value.getClass(), new SettingsJsonSerializer());
      Gson gson = b.create();
      return gson.toJson(value);
	}
}
