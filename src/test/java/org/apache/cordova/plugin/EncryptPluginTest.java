package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.util.Base64;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptPluginTest {
  private static final String TEXTS = "[\"hello\",\"\",\"wörld\"]";

  private CordovaHost host;

  @Before
  public void startHost() throws Exception {
    host = new CordovaHost();
  }

  private void assertRoundTrip(String encrypt, String decrypt) throws Exception {
    JSONArray encrypted = new JSONArray(host.callOnce(PluginResult.Status.OK, "EncryptPlugin", encrypt, "[\"\"," + TEXTS + "]"));
    assertEquals("", encrypted.getString(1));
    String decrypted = host.callOnce(PluginResult.Status.OK, "EncryptPlugin", decrypt, "[\"\"," + encrypted + "]");
    assertEquals(new JSONArray(TEXTS).toString(), decrypted);
  }

  private static int keyBytes(SharedPreferences preferences) {
    return Base64.decode(preferences.getString("db_abcd6", ""), Base64.NO_WRAP).length;
  }

  @Test
  public void hashIsBase64OfSha1() {
    assertEquals("GpHWL3ymc5liWkNopqtdSjuqYHM=", host.callOnce(PluginResult.Status.OK, "EncryptPlugin", "hash", "[\"pw\"]"));
  }

  @Test
  public void encryptAndDecryptRoundTripWithA128BitKeyInTheActivityPreferences() throws Exception {
    assertRoundTrip("encrypt", "decrypt");
    assertEquals(16, keyBytes(host.activity.getPreferences(0)));
  }

  @Test
  public void encryptNewAndDecryptNewRoundTripWithA256BitKeyInEncPrefs() throws Exception {
    assertRoundTrip("encrypt_new", "decrypt_new");
    assertEquals(32, keyBytes(host.activity.getSharedPreferences("enc_prefs", 0)));
  }

  @Test
  public void encryptOldAndDecryptOldRoundTripWithTheKeyStoreKeyPair() throws Exception {
    assertRoundTrip("encrypt_old", "decrypt_old");
  }

  @Test
  public void decryptRefusesBadBase64() {
    assertEquals("Decryption error. Base64 is not valid. not*base64",
        host.callOnce(PluginResult.Status.ERROR, "EncryptPlugin", "decrypt", "[\"\",[\"not*base64\"]]"));
  }

  @Test
  public void unknownActionFails() {
    assertEquals("FAILURE rot13", host.callOnce(PluginResult.Status.ERROR, "EncryptPlugin", "rot13", "[\"\",[]]"));
  }
}
