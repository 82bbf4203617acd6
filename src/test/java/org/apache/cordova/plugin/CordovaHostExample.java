package org.apache.cordova.plugin;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run example: sets up the host as an app does and, for the texts given in -Dtexts, makes the calls
 * that a page would, printing one line per result: service, action, status, message.
 * mvn -B -q test -Dtest=CordovaHostExample -Dtexts='["hello","wörld"]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {
  private CordovaHost host;

  /**
   * Gives the last result's message, or null when no result came.
   */
  private String call(String service, String action, String rawArgs) {
    String message = null;
    for (PluginResult result : host.exec(service, action, rawArgs)) {
      message = result.getStrMessage();
      System.out.println(service + " " + action + " " + PluginResult.StatusMessages[result.getStatus()] + " " + message);
    }
    return message;
  }

  @Test
  public void run() throws Exception {
    host = new CordovaHost();
    // Without -Dtexts, only "hello" is used; only the first text is hashed.
    JSONArray texts = new JSONArray(System.getProperty("texts", "[\"hello\"]"));
    call("EncryptionChecker", "check", "[]");
    call("EncryptPlugin", "hash", new JSONArray().put(texts.getString(0)).toString());
    for (String kind : new String[] {"", "_new", "_old"}) {
      // The encrypted message, a JSON array, is spliced raw into the decrypt arguments. If encrypt
      // gives no result, decrypt gets null there.
      String encrypted = call("EncryptPlugin", "encrypt" + kind, new JSONArray().put("").put(texts).toString());
      call("EncryptPlugin", "decrypt" + kind, "[\"\"," + encrypted + "]");
    }
  }
}
