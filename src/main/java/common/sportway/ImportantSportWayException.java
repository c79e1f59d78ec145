/*
 * Unchecked failure whose message names the request id, the response code and the response text.
 */
package common.sportway;

public class ImportantSportWayException extends RuntimeException {

   public ImportantSportWayException(int responseCode, String response, int id) {
      super(String.format("Failed with request %d, responseCode: %d, response: %s", id, responseCode, response));
   }

}
