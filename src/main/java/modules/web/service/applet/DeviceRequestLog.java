/*
 * Static helpers that tie an applet service request to a device, found from the deviceId or id
 * parameter, and to a request id taken from reqId. isDeviceService is the gate: the other methods
 * use the device without a null check, so they rely on it having returned true. logRequest asks
 * the device whether the request id may proceed, and setResponse replays the stored response or
 * answers with status 429.
 */
package modules.web.service.applet;

import common.Util;

import java.io.IOException;

import modules.common.iface.Device;
import modules.common.impl.DeviceImpl;
import modules.web.core.WebRequest;

public class DeviceRequestLog {

	public static boolean isDeviceService(WebRequest wr) {
		if (wr.getIds().isService() && getRequestId(wr) != null && getDevice(wr) != null) {
			String arg = Util.join(wr.getArgs(), "/");
			// Joining by slash and then swapping slashes for dots turns args applet, get into
			// "applet.get", so any applet path passes.
			arg = arg.replace("/", ".");
			if (arg.startsWith("applet.")) {
				return true;
			}
		}
		return false;
	}

	private static Device getDevice(WebRequest wr) {
		return DeviceImpl.SQL.getEntity(Util
				.coalesce(new String[] { wr.getParam("deviceId"), wr.getParam("id") }));
	}

	private static String getRequestId(WebRequest wr) {
		return wr.getParam("reqId");
	}

	public static boolean logRequest(WebRequest wr) {
		Device d = getDevice(wr);
		return d.allowRequest(getRequestId(wr), "" + wr.getRequest().getRequestURL());
	}

	public static String getResponse(WebRequest wr) {
		Device d = getDevice(wr);
		return d.getResponse(getRequestId(wr));
	}

	public static void setResponse(WebRequest wr) throws IOException {
		String response = getResponse(wr);
		if (!Util.isNullOrEmpty(response)) {
			wr.getResponse().setContentType("text/xml");
			wr.getResponse().getOutputStream().write(response.getBytes());
		} else {
			wr.getResponse().setStatus(429);
		}
	}

	public static void saveResponse(WebRequest wr, String status, String response) {
		Device d = getDevice(wr);
		d.setResponse(getRequestId(wr), status, response);
	}

}
