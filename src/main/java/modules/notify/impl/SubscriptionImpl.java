/*
 * Provides the shared base for rows of public.subscriptions: the constructor copies the row's
 * columns into fields, and each setter updates its field and writes the same column back through
 * set. The data column holds a typed payload T as Base64 text of Java serialization. setData(T)
 * encodes an object and getDataObject decodes it, and both go through the string form of data. The
 * static queries load subscriptions by id, by exact request text or by exact address.
 */
package modules.notify.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.notify.iface.Subscription;

import org.apache.commons.lang.StringUtils;
import org.postgresql.util.Base64;

@Taint(Taints.subscription)
@Cached(Taints.subscription)
@EntityTable("public.subscriptions")
public abstract class SubscriptionImpl<T extends Serializable> extends EntityImpl
		implements Subscription {
	private static final long serialVersionUID = 5707455161724258344L;

	@Cached(Taints.subscription)
	public static final Query SQL = new Query(SubscriptionImpl.class, 1,
			"SELECT * FROM entityView_subscriptions WHERE id = %d");

	/**
	 * The static byRequest method below shares this name and fills the '%s' placeholder with its
	 * argument, so a request matches only when the whole stored text is equal.
	 */
	@Cached(Taints.subscription)
	public static final Query byRequest = new Query(SubscriptionImpl.class, 2,
			"SELECT * FROM entityView_subscriptions WHERE request = '%s'");

	@Cached(Taints.subscription) private static final Query byAddress = new Query(SubscriptionImpl.class,
			3,
			"SELECT * FROM entityView_subscriptions WHERE address = '%s'");

	public static List<Subscription> byRequest(String request) {
		return byRequest.getEntities(Subscription.class, request);
	}

	public static List<Subscription> byAddress(String address) {
		return byAddress.getEntities(Subscription.class, address);
	}

	private boolean expired;
	private String request;
	private String data;
	private String address;
	private String method;
	private int languageId;

	/**
	 * Reads every column once at load time, so later getters return these cached values rather
	 * than querying the row again.
	 */
	public SubscriptionImpl(DataSet rs) {
		super(rs);
		expired = rs.isTrue("expired");
		request = rs.getString("request");
		data = rs.getString("data");
		address = rs.getString("address");
		method = rs.getString("method");
		languageId = rs.getInt("languageId");
	}

	@Override
	public boolean isExpired() {
		return expired;
	}

	@Override
	public void setExpired() {
		expired = true;
		set("public.subscriptions", "expired", expired);
	}

	@Override
	public void unsetExpired() {
		expired = false;
		set("public.subscriptions", "expired", expired);
	}

	protected String getRequest() {
		return request;
	}

	@Override
	public String getData() {
		return data;
	}

	/**
	 * Writes the column only when the text actually changes; StringUtils.equals treats two nulls
	 * as equal, so clearing an already empty value causes no write.
	 */
	protected void setData(String s) {
		if (!StringUtils.equals(data, s)) {
			data = s;
			set("public.subscriptions", "data", data);
		}
	}

	/**
	 * Decodes the current payload and compares it with newData first, so saving an unchanged
	 * object causes no encoding and no database write; a changed one is serialized, Base64-encoded
	 * and handed to the string setter.
	 */
	protected void setData(T newData) {
		try {
			if (!Util.equals(getDataObject(), newData)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(newData);
				setData(Base64.encodeBytes(baos.toByteArray()));
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns null for a blank column and also when decoding fails for any reason, after logging
	 * the exception, so callers get null in both cases instead of an exception.
	 */
	public T getDataObject() {
		try {
			String data = getData();
			if (StringUtils.isBlank(data))
				return null;
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(data)));
			return (T) ois.readObject();
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public DeliveryMethod getMethod() {
		// Enum valueOf needs the stored text to be exactly a constant name; any other value, or
		// null, throws instead of returning a default.
		return DeliveryMethod.valueOf(method);
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
		set("public.subscriptions", "address", address);
	}

	@Override
	public void setMethod(DeliveryMethod method) {
		// Stores toString of the constant, which getMethod reads back with valueOf, so the two
		// must stay in step.
		this.method = method.toString();
		set("public.subscriptions", "method", this.method);
	}

	@Override
	public Language getLanguage() {
		// Looks the language up by its stored id on every call rather than holding the entity.
		return LanguageImpl.SQL.getEntity(languageId);
	}

	@Override
	public void setLanguage(Language lang) {
		languageId = lang.getId();
		set("public.subscriptions", "languageId", languageId);
	}

}
