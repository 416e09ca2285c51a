/*
 * Requests a group's details with getGroup and turns the JSON reply into GroupChatThreadData.
 * Built from an id alone, it creates a new data object. Built from existing data, it updates that
 * object through updateData and returns what updateData gives back.
 */
package unique.packagename.messages.groupchat.action;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

public class GcGetStatusAction extends GroupChatBaseAction {
   /**
    * mGcId is always set. mData stays null after the id-only constructor, and that null selects
    * the newInstance path in getActionResponse.
    */
   private String mGcId;
   private GroupChatThreadData mData;

   public GcGetStatusAction(@NonNull String gcId) {
      this.mGcId = gcId;
   }

   public GcGetStatusAction(@NonNull GroupChatThreadData data) {
      this.mGcId = data.getGcId();
      this.mData = data;
   }

   public String getMethod() {
      return "getGroup";
   }

   public JSONObject getRequestParams() {
      JSONObject object;

      try {
         object = new JSONObject();
         // Only the id is sent, with no display name.
         object.put("id", Long.parseLong(this.mGcId) );
      } catch (JSONException e1) {
         Log.d(TAG, "", e1);
         object = null;
      }
      return object;
   }

   public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
      HttpActionResponse response;
      try
      {
         if(this.mData != null) {
            response = new HttpActionResponse(HttpActionResponse.Status.OK, 
                                             this.mData.updateData(new JSONObject(responseBody)));
         } else {
            response = new HttpActionResponse(HttpActionResponse.Status.OK, 
                                             GroupChatThreadData.newInstance(this.mGcId, new JSONObject(responseBody)));
         }
      }
      catch (JSONException e1)
      {
         // Parse failures are logged at error level, then mapped to a code: a body of "404" gives
         // FAIL 404, and any other text gives 999.
         Log.e(TAG, "", e1);

         try
         {
            response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
         }
         catch (NumberFormatException e2)
         {
            response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
         }
      }
      return response;
   }
}
