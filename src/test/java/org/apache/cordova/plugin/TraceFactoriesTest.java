/*
 * Calls both overloads of m and checks that each returned object reports back the values it was
 * given, in the order they were passed.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.media.session.MediaSessionManager;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceFactoriesTest {

  @Test
  public void factoriesHandTheirArgumentsOnInOrder() {
    // Distinct pid and uid values make any swap between them show up.
    MediaSessionManager.RemoteUserInfo info = Trace$$ExternalSyntheticApiModelOutline0.m("com.example", 12, 34);
    assertEquals("com.example", info.getPackageName());
    assertEquals(12, info.getPid());
    assertEquals(34, info.getUid());
    assertEquals("data.bin", Trace$$ExternalSyntheticApiModelOutline0.m("data.bin").getFile());
  }
}
