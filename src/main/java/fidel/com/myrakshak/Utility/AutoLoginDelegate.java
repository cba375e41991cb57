package fidel.com.myrakshak.Utility;

import org.json.JSONException;

public interface AutoLoginDelegate {

    //response status
    String RESPONSE_SUCCESS = "Success";
    String RESPONSE_FAIL = "Fail";
    String RESPONSE_EXCEPTION = "Exception";
    String RESPONSE_TIMEOUT = "Timeout";

    /**
     *
     * @param response : object from response
     * @param response_status : response status either success or fail
     * @param method : method calling from
     * @throws JSONException
     */
    void onResponseReceived(Object response, String response_status, String method) throws JSONException;
}
