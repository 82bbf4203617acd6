/*
 * Checks that EncryptionChecker's check action turns the storage encryption status, set through
 * Robolectric's DevicePolicyManager shadow, into a result. Both active states give OK with Active,
 * and inactive gives ERROR with Inactive.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EncryptionCheckerTest {

  @Test
  public void checkReportsTheStorageEncryptionStatus() throws Exception {
    CordovaHost host = new CordovaHost();
    DevicePolicyManager dpm = (DevicePolicyManager) host.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

    Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    assertEquals("Active", host.callOnce(PluginResult.Status.OK, "EncryptionChecker", "check", "[]"));

    // Per-user encryption also counts as active.
    Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
    assertEquals("Active", host.callOnce(PluginResult.Status.OK, "EncryptionChecker", "check", "[]"));

    Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
    assertEquals("Inactive", host.callOnce(PluginResult.Status.ERROR, "EncryptionChecker", "check", "[]"));

    // Any other action gives ERROR with FAILURE alone, without the action name that EncryptPlugin
    // appends.
    assertEquals("FAILURE", host.callOnce(PluginResult.Status.ERROR, "EncryptionChecker", "status", "[]"));
  }
}
