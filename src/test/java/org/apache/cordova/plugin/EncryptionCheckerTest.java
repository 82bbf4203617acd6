package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EncryptionCheckerTest {

  private static void assertOnly(List<PluginResult> results, PluginResult.Status status, String message) {
    assertEquals(1, results.size());
    assertEquals(status.ordinal(), results.get(0).getStatus());
    assertEquals(message, results.get(0).getStrMessage());
  }

  @Test
  public void checkReportsTheStorageEncryptionStatus() throws Exception {
    CordovaHost host = new CordovaHost();
    DevicePolicyManager dpm = (DevicePolicyManager) host.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

    Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    assertOnly(host.exec("EncryptionChecker", "check", "[]"), PluginResult.Status.OK, "Active");

    Shadows.shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
    assertOnly(host.exec("EncryptionChecker", "check", "[]"), PluginResult.Status.ERROR, "Inactive");

    assertOnly(host.exec("EncryptionChecker", "status", "[]"), PluginResult.Status.ERROR, "FAILURE");
  }
}
