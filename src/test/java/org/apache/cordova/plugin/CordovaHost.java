package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.plugin.stubs.PlatformProviders;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does what a Cordova app does for the plug-ins and no more: an activity, the features of plugin.xml,
 * a web view whose plug-in manager runs each call, and the results where the web view receives them.
 */
public class CordovaHost {
  public final Activity activity;
  private final List<PluginResult> results = new ArrayList<>();
  private final CordovaWebViewImpl webView;
  private int calls;

  public CordovaHost() throws Exception {
    // Registered before the web view is built so that the plug-ins it starts can already find
    // "AndroidKeyStore" and "AndroidOpenSSL".
    PlatformProviders.install();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ConfigXmlParser config = new ConfigXmlParser();
    // Read from the working directory, so the tests must run from the folder that holds
    // plugin.xml.
    try (Reader pluginXml = new FileReader("plugin.xml")) {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(pluginXml);
      config.parse(parser);
    }
    webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
      @Override
      public void sendPluginResult(PluginResult result, String callbackId) {
        results.add(result);
      }
    };
    webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
  }

  /** Makes one call as a page's cordova.exec does; gives every result that reached the web view. */
  public List<PluginResult> exec(String service, String action, String rawArgs) {
    // Only results sent before the manager's exec returns are given back.
    results.clear();
    // The callback id is the service plus a running count, such as "EncryptPlugin1" and then
    // "EncryptPlugin2", so no two calls share one.
    webView.getPluginManager().exec(service, action, service + ++calls, rawArgs);
    // A copy, so the next call's clear leaves the returned list as it was.
    return new ArrayList<>(results);
  }

  /** Makes one call that must give one result only, with the status given; gives its message. */
  public String callOnce(PluginResult.Status status, String service, String action, String rawArgs) {
    List<PluginResult> results = exec(service, action, rawArgs);
    assertEquals(1, results.size());
    // getStatus gives an int, so the status is compared by its ordinal. The message is the
    // assertion text, so a failure shows what the plug-in said.
    assertEquals(results.get(0).getStrMessage(), status.ordinal(), results.get(0).getStatus());
    return results.get(0).getStrMessage();
  }
}
