/*
 * Unchecked exception whose message reports the request id, the response code and the response
 * body.
 */
package common.api;

public class ImportantApiException extends RuntimeException {
	
	public ImportantApiException(int responseCode, String response, int id) {
		super(String.format("Failed with request %d, responseCode: %d, response: %s", id, responseCode, response));
	}

}
