/*
 * Posts a scanned QR string as JSON to the server on a background thread and logs the outcome.
 * sendQRCode starts the thread, send builds and posts the request, convertToJson parses the body
 * and handleResponse reads its result flag. Nothing is reported back to the caller.
 */
package unique.packagename.features.qrCode;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;

class QrLoginConnector
{
    private FastPostHttp.FullResponse send(String qrRequest){
        FastPostHttpUserAuth post = new FastPostHttpUserAuth();
        // Returned unchanged if building or posting the request throws; the exception is only
        // logged.
        FastPostHttp.FullResponse fullResponse = FastPostHttp.FullResponse.getEmptyResponse();
        try
        {
            ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
            headers.add(new FastPostHttpHeader("content-type", "application/json"));
            JSONObject jsonObject = new JSONObject();
            // The body is {"data": <qr text>}, encoded as UTF-8 and posted to the METHOD path with
            // a JSON content-type header.
            jsonObject.put("data",qrRequest);
            fullResponse = post.requestFullResponse(new StringEntity(jsonObject.toString(), "UTF-8"), METHOD, headers);
        }catch(Exception e){
            Log.d("Vup connector send exception ", e);    
        }
        return fullResponse;
    }
    private static final String METHOD = "/send";
    private static final String ADDRESS = "/send";
    void sendQRCode(final String qrCodeString)
    {
        new Thread(new Runnable() {
            
            @Override
            public void run()
            {
                FastPostHttp.FullResponse response = send(qrCodeString);
                Log.d("Vup connector qr send method response: " + response.toString());
                // Runs on the worker thread; the parsed reply only drives log output.
                handleResponse(convertToJson(response.response));
                
            }
        }).start();
        
    }
    private void handleResponse(JSONObject response)
    {
        if(response != null){
            // A missing "result" counts as failure. The failure reason comes from error.message
            // and falls back to "Unknown".
            boolean isOk = response.optBoolean("result", false);
            if(isOk){
                Log.d("Vup connector qr passed: true");
            }
            else{
                JSONObject error = response.optJSONObject("error");
                String reason = "Unknown";
                if(error != null){
                    reason = error.optString("message", reason);
                }
                Log.d("Vup connector qr error: "+ reason);
            }
        }
        
    }
    private JSONObject convertToJson(String response)
    {
        JSONObject result = null;
        // Bodies of three characters or fewer are not parsed and yield null, as do bodies that
        // fail to parse; handleResponse then does nothing.
        if(response.length() > 3)
        try {
            result = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
