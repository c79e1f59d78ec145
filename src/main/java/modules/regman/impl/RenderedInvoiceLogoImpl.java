/*
 * Stores a cup's invoice logo as base64 text plus a MIME type, and serves it as a data URL that
 * can be embedded directly. construct reads an input stream, encodes its bytes and records both
 * values through easySet. The DataSet constructor reloads the same two values from a row, and
 * getUrl joins them into the URL.
 */
package modules.regman.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.regman.iface.RenderedInvoiceLogo;

import org.postgresql.util.Base64;

@EntityTable(value="regman.renderedInvoiceLogos")
@Taint(Taints.invoice_logo)
@Cached(Taints.invoice_logo)
public class RenderedInvoiceLogoImpl extends EntityImpl implements RenderedInvoiceLogo {
	private static final long serialVersionUID = 3113812969997017164L;
	
	private int cupId;
	private String base64content;
	private String mimeType;
	
	
	/**
	 * Buffers the entire stream in memory before encoding, so memory use grows with the image
	 * size. The new entity is built with cupId as its construction argument.
	 */
	public static RenderedInvoiceLogo construct(int cupId, InputStream stream, String mimeType) throws IOException {
		RenderedInvoiceLogoImpl logo = EntityFactory.construct(RenderedInvoiceLogoImpl.class, cupId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Util.copyStream(stream, baos);
		byte[] buffer = baos.toByteArray();
		logo.easySet("base64content", Base64.encodeBytes(buffer));
		logo.easySet("mimeType", mimeType);
		return logo;
	}
	

	public RenderedInvoiceLogoImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		base64content = rs.getString("base64content");
		mimeType = rs.getString("mimeType");
	}


	@Override
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}


	@Override
	public String getUrl() {
		// For example, mimeType image/png with content AAAA gives data:image/png;base64,AAAA.
		return String.format("data:%s;base64,%s", mimeType, base64content);
	}


}
