/*
 * Callback contract through which a worker hands back the parsed response, one of these status
 * strings and the caller's key.
 */
package fidel.com.myrakshak.Communication;

import org.json.JSONException;

public interface CommunicationWorkerDelegate {

    String RESPONSE_SUCCESS = "Success";
    String RESPONSE_EXCEPTION = "Exception";
    String RESPONSE_FAIL = "Fail";
    String RESPONSE_TIMEOUT = "Timeout";

    void gotResponse(Object response, String status, String key) throws JSONException;

}
