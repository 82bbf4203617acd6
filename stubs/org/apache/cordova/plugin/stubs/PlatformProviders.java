/*
 * Stand-in for two security providers that Android registers before an app starts, for tests and the
 * example only: "AndroidKeyStore", the device's key store, here a plain in-memory store whose entries
 * last for the process, and "AndroidOpenSSL", Android's name for its Conscrypt provider, here the
 * Conscrypt that Robolectric brings, built under that name.
 */
package org.apache.cordova.plugin.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conscrypt.Conscrypt;

public final class PlatformProviders {

  private PlatformProviders() {
  }

  /** Registers both providers, as the platform does; a provider already registered stays. */
  public static void install() {
    Security.addProvider(new Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device's key store") {
      {
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi.class.getName());
      }
    });
    Security.addProvider(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
  }

  /** The key store: holds the entries that are set, whatever protection they are set with. */
  public static final class AndroidKeyStoreSpi extends KeyStoreSpi {
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Ignores the stream and password; the Android key store rejects any stream that is not null.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return ENTRIES.get(alias);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
      ENTRIES.put(alias, entry);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    /**
     * Throws here, where the Android key store removes the entry.
     */
    @Override
    public void engineDeleteEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> engineAliases() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int engineSize() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
