package modules.web.service;

import java.util.Map;

public interface Service {
	/**
	 * Simple interface for services.
	 * @param resp Response builder.
	 * @param params Map of parameters.
	 */
	public void service(ServiceResponse resp, Map<String,String> params);
}
