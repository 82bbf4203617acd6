/*
 * Drives EncryptPlugin through a CordovaHost that is built fresh before each test, making calls
 * the way a page would and checking that each call gives one result with the expected status. Each
 * of the three encrypt and decrypt pairs round-trips the same array of texts. For two of those
 * pairs, keyBytes then unwraps the stored AES key with the key store's private key and checks its
 * length. The other tests cover hash, a key stored unwrapped, bad Base64 and an unknown action.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptPluginTest {
  /**
   * The texts include an empty one and a non-ASCII one, so the round trip covers both.
   */
  private static final String TEXTS = "[\"hello\",\"\",\"wörld\"]";

  private CordovaHost host;

  @Before
  public void startHost() throws Exception {
    // Key store entries sit in a static map, so they carry over between tests in one process.
    host = new CordovaHost();
  }

  private void assertRoundTrip(String encrypt, String decrypt) throws Exception {
    // The second argument is the texts array, and the result's message is itself a JSON array of
    // ciphertexts, one per text.
    JSONArray encrypted = new JSONArray(host.callOnce(PluginResult.Status.OK, "EncryptPlugin", encrypt, "[\"\"," + TEXTS + "]"));
    // The empty text at index 1 must stay empty rather than turn into ciphertext.
    assertEquals("", encrypted.getString(1));
    // The decrypted message must match JSONArray's own serialization of TEXTS, so both order and
    // the non-ASCII text must survive.
    String decrypted = host.callOnce(PluginResult.Status.OK, "EncryptPlugin", decrypt, "[\"\"," + encrypted + "]");
    assertEquals(new JSONArray(TEXTS).toString(), decrypted);
  }

  /** The length of the AES key kept in the preferences, which only the key store's private key unwraps. */
  private static int keyBytes(SharedPreferences preferences) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    // The alias db_abcd6 names both the key store's key pair and the preference that holds the
    // RSA-wrapped AES key.
    cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) keyStore.getEntry("db_abcd6", null)).getPrivateKey());
    return cipher.doFinal(Base64.decode(preferences.getString("db_abcd6", ""), Base64.NO_WRAP)).length;
  }

  @Test
  public void hashIsBase64OfSha1() {
    assertEquals("GpHWL3ymc5liWkNopqtdSjuqYHM=", host.callOnce(PluginResult.Status.OK, "EncryptPlugin", "hash", "[\"pw\"]"));
  }

  @Test
  public void encryptAndDecryptRoundTripWithA128BitKeyInTheActivityPreferences() throws Exception {
    assertRoundTrip("encrypt", "decrypt");
    // 16 bytes is a 128-bit key, kept in the activity's own preferences.
    assertEquals(16, keyBytes(host.activity.getPreferences(Context.MODE_PRIVATE)));
  }

  @Test
  public void encryptNewAndDecryptNewRoundTripWithA256BitKeyInEncPrefs() throws Exception {
    assertRoundTrip("encrypt_new", "decrypt_new");
    // 32 bytes is a 256-bit key, kept in the enc_prefs file instead.
    assertEquals(32, keyBytes(host.activity.getSharedPreferences("enc_prefs", Context.MODE_PRIVATE)));
  }

  @Test
  public void aTextEncryptedWithAKeyStoredBeforeKeysWereWrappedStillDecrypts() throws Exception {
    String zeros = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    // Writes a raw, unwrapped key and IV straight into the preferences, so decrypt must accept a
    // key that is not RSA-wrapped.
    host.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("db_abcd6", zeros).putString("db_abcd6_iv2", zeros).commit();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
    // Encrypts the text with AES-CBC under that same key and IV, so only the plugin's use of the
    // stored pair can give it back.
    String encrypted = Base64.encodeToString(cipher.doFinal("hello".getBytes("UTF-8")), Base64.NO_WRAP);
    assertEquals("[\"hello\"]", host.callOnce(PluginResult.Status.OK, "EncryptPlugin", "decrypt", "[\"\",[\"" + encrypted + "\"]]"));
  }

  @Test
  public void encryptOldAndDecryptOldRoundTripWithTheKeyStoreKeyPair() throws Exception {
    // Only the round trip is checked for this pair.
    assertRoundTrip("encrypt_old", "decrypt_old");
  }

  @Test
  public void decryptRefusesBadBase64() {
    // The message echoes the rejected input after a fixed prefix, since * is not a Base64
    // character.
    assertEquals("Decryption error. Base64 is not valid. not*base64",
        host.callOnce(PluginResult.Status.ERROR, "EncryptPlugin", "decrypt", "[\"\",[\"not*base64\"]]"));
  }

  @Test
  public void unknownActionFails() {
    // An action the plugin does not know gives ERROR, with FAILURE followed by the action's name.
    assertEquals("FAILURE rot13", host.callOnce(PluginResult.Status.ERROR, "EncryptPlugin", "rot13", "[\"\",[]]"));
  }
}
