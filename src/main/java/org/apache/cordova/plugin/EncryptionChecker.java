/*
 * Answers the "check" action with the device's storage encryption status from DevicePolicyManager.
 * It sends "Active" as success for any of the three active states and an error naming the status
 * for every other state.
 */
package org.apache.cordova.plugin;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EncryptionChecker extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if ("check".equals(action)) {
      Context context = cordova.getActivity().getApplicationContext();
      DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

      // If the policy service is unavailable, the status stays UNSUPPORTED and is reported as
      // "Unsupported".
      int status = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
      if (dpm != null) {
        status = dpm.getStorageEncryptionStatus();
      }
      if(status==DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || status==DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
          || status==DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER){
        callbackContext.success( "Active" );
        return true;
      } else if (status==DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
        callbackContext.error( "Activating" );
      } else if(status==DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE){
        callbackContext.error( "Inactive" );
      } else if(status==DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED){
        callbackContext.error( "Unsupported" );
      } else {
        callbackContext.error( "Not present " + status );
      }
      // Returns true for every status once "check" is handled, even after an error callback; only
      // other actions return false.
      return true;
    }
    callbackContext.error( "FAILURE" );
    return false;
  }
}
