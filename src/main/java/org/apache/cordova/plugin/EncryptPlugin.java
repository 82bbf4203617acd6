/*
 * Handles Cordova calls that hash a string or encrypt and decrypt arrays of strings. Every action
 * other than "hash" first obtains an RSA key pair stored under alias db_abcd6 in the Android key
 * store, generating and importing a self-signed pair if it is absent. It then loads or creates an
 * AES key and IV kept in SharedPreferences, with the key wrapped by that RSA public key. The
 * "_old" actions apply RSA to each string directly, while the other actions use AES, with 128-bit
 * keys for "encrypt" and "decrypt" and 256-bit keys for the "_new" pair.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyStoreParameter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each execute call re-reads the key pair from the key store and the AES key and IV from
 * preferences; nothing computed in one call is cached for the next.
 */
public class EncryptPlugin extends CordovaPlugin {

  static String IV = "AAAAAAAAAAAAAAAA";

  /**
   * Returns true only after sending a success result, and each handled failure sends an error and
   * returns false; a JSON problem reading the hash argument is thrown to the caller instead.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    final Logger log = Logger.getLogger(EncryptPlugin.class.getName());
    log.info( "In execute");

    // Hashes the given password with SHA-1
    if ("hash".equals(action)) {
      String passwd1 = args.getString(0);
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        // Hashing the UTF-8 bytes keeps the result independent of the platform charset; the
        // 20-byte SHA-1 digest becomes one 28-character NO_WRAP Base64 string ending in a single
        // '='.
        byte[] input = digest.digest(passwd1.getBytes("UTF-8"));
        String rv = android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
        callbackContext.success(rv);
        return true;
      } catch (Exception e) {
        callbackContext.error("Hashing failure " + e.toString());
        return false;
      }

      // Decrypt or encrypt action sets up keys and ciphers as needed
    } else {
      KeyStore ks;
      try {
        ks = KeyStore.getInstance("AndroidKeyStore");
        // The key store must be loaded, here with null arguments, before containsAlias or
        // getEntry, which throw KeyStoreException on an unloaded store.
        ks.load(null, null);
      } catch (KeyStoreException kse) {
        callbackContext.error("KeyStore error: " + kse.toString());
        return false;
      } catch (CertificateException ce) {
        callbackContext.error("KeyStore certificate error: " + ce.toString());
        return false;
      } catch (NoSuchAlgorithmException nsae) {
        callbackContext.error("KeyStore algorithm error: " + nsae.toString());
        return false;
      } catch (IOException ioe) {
        callbackContext.error("KeyStore load error: " + ioe.toString());
        return false;
      }
      PrivateKey privateKey;
      PublicKey publicKey;
      try {
        KeyStore.ProtectionParameter params_out;
        params_out = new KeyStore.PasswordProtection("ho!@udAO(WasdS93".toCharArray());
        // The alias decides between reusing the stored pair and creating one; the same name also
        // keys the AES entries in preferences below.
        if (ks.containsAlias("db_abcd6")) {
          try {
            // The cast assumes the alias holds a private-key entry; any other entry type throws
            // ClassCastException, which is reported as a retrieval error.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry("db_abcd6", params_out);
            privateKey = entry.getPrivateKey();
            // The entry holds only the private key and its certificate chain, so the public key is
            // read from the certificate.
            publicKey = entry.getCertificate().getPublicKey();
          } catch (Exception e) {
            callbackContext.error("Key retrieval error: " + e.toString());
            return false;
          }
        } else {
          try {
            // Stores the key entry without requiring keystore encryption
            KeyStore.ProtectionParameter params_in;
            params_in = new KeyStoreParameter.Builder( cordova.getActivity().getApplicationContext() )
                    .setEncryptionRequired(false)
                    .build();
            int end_years = 50;
            final Calendar cal = Calendar.getInstance();
            cal.getTime();
            cal.add(Calendar.YEAR, end_years);
            cal.getTime();

            // The pair is generated in software by the Bouncy Castle provider and imported later;
            // its 2048-bit modulus makes every RSA block below 256 bytes, with at most 245 bytes
            // of input (256 minus 11).
            KeyPairGenerator kpg2 = KeyPairGenerator.getInstance("RSA", "BC");
            kpg2.initialize(2048, new SecureRandom());
            KeyPair kp2 = kpg2.generateKeyPair();

            Certificate[] certChain2 = new Certificate[1];

            X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);

            builder.addRDN(BCStyle.OU, "Example Institute");
            builder.addRDN(BCStyle.O, "ExampleOrg");
            builder.addRDN(BCStyle.CN, "SampleClient");

            X500Name cn = new X500Name("CN=SampleClient");
            PublicKey pub = kp2.getPublic();

            BigInteger bi = BigInteger.valueOf(new SecureRandom().nextLong());

            // Issuer and subject are the same name, so the certificate is self-signed; the start
            // is set 10,000 ms back so that the validity check run just afterwards falls inside
            // the window.
            X509v3CertificateBuilder certgen = new JcaX509v3CertificateBuilder(
                    cn,
                    bi,
                    new Date(System.currentTimeMillis() - 10000), //Start Date
                    new Date(System.currentTimeMillis() + 25032704),
                    cn,
                    pub);

            ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider("BC").build(kp2.getPrivate());
            X509Certificate cert2 = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certgen.build(sigGen));
            // Either check throws if the certificate is outside its dates or its signature fails,
            // and the outer catch reports this as a key preparation error.
            cert2.checkValidity(new Date());
            cert2.verify(cert2.getPublicKey());

            certChain2[0] = cert2;

            KeyStore.PrivateKeyEntry entry;

            try {
              entry = new KeyStore.PrivateKeyEntry(
                      kp2.getPrivate(),
                      certChain2);
            } catch (Exception e) {
              callbackContext.error("Private Key preparation error: " + e.toString());
              return false;
            }

            try {
              // A fresh key store instance is opened for the write; storing under db_abcd6 lets
              // later calls take the reuse branch above.
              ks = KeyStore.getInstance("AndroidKeyStore");
              ks.load(null, null);
              ks.setEntry("db_abcd6", entry, params_in);
              publicKey = kp2.getPublic();
              privateKey = kp2.getPrivate();

              // Falls back to other keystore names if the default one fails
            } catch (KeyStoreException e) {
              try {
                ks = KeyStore.getInstance("RCAndroidKeyStore");
                ks.load(null, null);
                ks.setEntry("db_abcd6", entry, params_in);
                publicKey = kp2.getPublic();
                privateKey = kp2.getPrivate();
              } catch (KeyStoreException e2) {
                try {
                  ks = KeyStore.getInstance("AndroidKeyStoreRC");
                  ks.load(null, null);
                  ks.setEntry("db_abcd6", entry, params_in);
                  publicKey = kp2.getPublic();
                  privateKey = kp2.getPrivate();
                } catch (Exception kge) {
                  callbackContext.error("Sorry, you cannot generate a key to use in encryption on this device.\n\nKey generation error (4): " + kge.toString());
                  return false;
                }
              } catch (Exception kge) {
                callbackContext.error("Key generation error (3): " + kge.toString());
                return false;
              }
            } catch(NullPointerException e) {
              callbackContext.error("Key preparation error (Null Pointer): " + e.toString());
              return false;
            }

          } catch (Exception e) {
            callbackContext.error("Key preparation error: " + e.toString());
            return false;
          }
        }
      } catch (KeyStoreException kse) {
        callbackContext.error("KeyStore.containsAlias error: " + kse.toString());
        return false;
      }
      String sfx = "_iv2";

      // Determines lengths for new keys (256 bits) or old (128 bits)
      int keyLength = 128;
      // keyLength also sizes the salt and sets the threshold that tells a wrapped stored key from
      // a raw one.
      if ("decrypt_new".equals(action) || "encrypt_new".equals(action) ) {
        keyLength = 256;
      }

      // Sets up symmetric key for all AES encryption
      SecretKey secKey;
      IvParameterSpec ivSpec;
      try {
        SharedPreferences shpr;

        // New actions use the shared "enc_prefs" file; other actions use the activity's preferences.
        if ("decrypt_new".equals(action) || "encrypt_new".equals(action) ) {
          shpr = cordova.getActivity().getApplicationContext().getSharedPreferences("enc_prefs", Context.MODE_PRIVATE);
        } else {
          shpr = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
        }
        // The key and the IV must both be present; if either is missing, a new pair is generated
        // and overwrites both, so text encrypted earlier under this preference file can no longer
        // be decrypted.
        if (shpr.contains("db_abcd6") && shpr.contains("db_abcd6" + sfx)) {
          String b64key = shpr.getString("db_abcd6", "");
          byte[] decodedKey = android.util.Base64.decode(b64key, android.util.Base64.NO_WRAP);
          // Unwraps the key with the key store's private key; a key stored before keys were wrapped is read as it is
          if (decodedKey.length > keyLength / 8) {
            // A value wrapped with the 2048-bit key is 256 bytes, above the 16 or 32 raw key
            // bytes, so it is unwrapped; a raw 16-byte key stored for keyLength 128 is used as it
            // is.
            final Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            unwrap.init(Cipher.DECRYPT_MODE, privateKey);
            decodedKey = unwrap.doFinal(decodedKey);
          }
          secKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

          String b64iv = shpr.getString("db_abcd6" + sfx, "");
          byte[] decodedIV = android.util.Base64.decode(b64iv, android.util.Base64.NO_WRAP);
          // AES/CBC needs a 16-byte IV; a stored IV of any other length makes cipher.init fail
          // later in the encrypt or decrypt branch.
          ivSpec = new IvParameterSpec(decodedIV);
        } else {

          // PBKDF2 turns the password and a random salt into keyLength bits, 16 bytes for 128 or
          // 32 for 256; the salt is not stored, so the wrapped copy saved below is the only way to
          // get this key back.
          int iterationCount = 1000;
          String password = "ajkbsdjkb";

          byte[] salt = new byte[keyLength / 8];
          Random r = new SecureRandom();
          r.nextBytes(salt);

          KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength);
          SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
          byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
          secKey = new SecretKeySpec(keyBytes, "AES");

          byte[] realIV = new byte[16];
          r.nextBytes(realIV);
          ivSpec = new IvParameterSpec(realIV);

          // Stores the key, wrapped with the key store's public key, and the IV for later runs
          final Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
          wrap.init(Cipher.ENCRYPT_MODE, publicKey);
          SharedPreferences.Editor ed;
          ed = shpr.edit();

          ed.putString("db_abcd6", android.util.Base64.encodeToString(wrap.doFinal(secKey.getEncoded()), android.util.Base64.NO_WRAP));
          ed.putString("db_abcd6" + sfx, android.util.Base64.encodeToString(realIV, android.util.Base64.NO_WRAP));


          // commit writes synchronously, so the next call finds both entries and reuses this key
          // instead of generating another.
          ed.commit();
        }
      } catch (Exception e) {
        callbackContext.error("SecKey generation error: " + e.toString());
        return false;
      }

      // The cipher is initialised once, and doFinal resets it to the same key and IV, so each
      // element of args[1] is decrypted on its own.
      if ("decrypt".equals(action) || "decrypt_new".equals(action)) {
        try {
          JSONArray strs = args.getJSONArray(1);
          String decrypts[] = new String[strs.length()];
          int strs_len = strs.length();
          final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "AndroidOpenSSL");
          cipher.init(Cipher.DECRYPT_MODE, secKey, ivSpec);
          for (int i = 0; i < strs_len; i = i + 1) {
            // Empty input maps to empty output, keeping the result aligned index by index with the
            // input.
            if (strs.getString(i).equals("")) {
              decrypts[i] = "";
            } else {
              // The pattern accepts padded standard Base64 of at least four characters in whole
              // groups of four: "QUJD" passes, while "QUJ" or text containing '-' or '_' is
              // rejected before decoding.
              if (!Pattern.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$", strs.getString(i))) {
                callbackContext.error("Decryption error. Base64 is not valid. " + strs.getString(i));
                return false;
              } else {
                try {
                  // new String uses the platform default charset, which is UTF-8 on Android,
                  // matching the UTF-8 bytes the encrypt branches encrypt.
                  decrypts[i] = new String( cipher.doFinal(android.util.Base64.decode(strs.getString(i), android.util.Base64.NO_WRAP)) );
                } catch (Exception e) {
                  callbackContext.error("Decryption failure (" + keyLength + ", " + action + ") " + e.toString() + " " + strs.getString(i));
                  return false;
                }
              }
            }
          }
          callbackContext.success( new JSONArray(decrypts).toString() );
          return true;
        } catch (Exception e) {
          callbackContext.error("Decryption setup failure " + e.toString());
          return false;
        }
      } else if ("decrypt_old".equals(action)) {
        try {
          JSONArray strs = args.getJSONArray(1);
          String decrypts[] = new String[strs.length()];
          int strs_len = strs.length();
          final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
          cipher.init(Cipher.DECRYPT_MODE, privateKey);
          for (int i = 0; i < strs_len; i = i + 1) {
            if (strs.getString(i).equals("")) {
              decrypts[i] = "";
            } else {
              if (!Pattern.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$", strs.getString(i))) {
                callbackContext.error("Decryption error. Base64 is not valid. " + Integer.toString(i) + " " + strs.getString(i) + " - " + strs.length() + " " + strs.optString(i + 1));
                return false;
              } else {
                try {
                  decrypts[i] = new String( cipher.doFinal(android.util.Base64.decode(strs.getString(i), android.util.Base64.NO_WRAP)) );
                } catch (Exception e) {
                  callbackContext.error("Decryption failure " + e.toString() + " " + strs.getString(i));
                  return false;
                }
              }
            }
          }
          callbackContext.success( new JSONArray(decrypts).toString() );
          return true;
        } catch (Exception e) {
          callbackContext.error("Decryption setup failure " + e.toString());
          return false;
        }
      } else if ("encrypt_old".equals(action)) {
        log.info( "In encrypt" );
        try {
          String ds = "";
          JSONArray strs = args.getJSONArray(1);
          String encrypts[] = new String[strs.length()];
          int strs_len = strs.length();
          final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
          try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
          } catch (Exception e) {
            callbackContext.error("Cipher initiation failure " + e.toString());
            return false;
          }
          for (int i = 0; i < strs_len; i = i + 1) {
            if (strs.getString(i).equals("")) {
              encrypts[i] = "";
            } else {
              try {
                encrypts[i] = android.util.Base64.encodeToString(cipher.doFinal(strs.getString(i).getBytes("UTF-8")), android.util.Base64.NO_WRAP);
              } catch (Exception e) {
                callbackContext.error("Encryption/Base64 failure " + e.toString());
                return false;
              }
              if (!Pattern.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$",encrypts[i])) {
                callbackContext.error("Encryption error. Base64 is not valid. " + strs.getString(i) + "\n" + encrypts[i]);
                return false;
              }
            }
            // JSONObject.quote of an empty string gives a quoted pair of marks rather than an
            // empty string, so an empty first element still starts the list: inputs ["", "a"] give
            // [ "","<Base64>" ].
            if ("".equals(ds)) {
              ds = JSONObject.quote(encrypts[i]);
            } else {
              ds = ds + "," + JSONObject.quote(encrypts[i]);
            }
          }
          // With no elements ds stays empty and the result is "[  ]", which still parses as an
          // empty JSON array.
          callbackContext.success( "[ " + ds + " ]");
          return true;
        }  catch (Exception e) {
          callbackContext.error("Encryption failure " + e.toString() + " " + publicKey.getAlgorithm() + " " + publicKey.getEncoded().toString() + " " + publicKey.getFormat());
          return false;
        }
      } else if ("encrypt".equals(action) || "encrypt_new".equals(action)) {
        log.info( "In encrypt" );
        try {
          String ds = "";
          JSONArray strs = args.getJSONArray(1);
          String encrypts[] = new String[strs.length()];
          int strs_len = strs.length();
          final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "AndroidOpenSSL");
          try {
            cipher.init(Cipher.ENCRYPT_MODE, secKey, ivSpec);
          } catch (Exception e) {
            callbackContext.error("Cipher initiation failure " + e.toString() + " " + ivSpec.getIV().length);
            return false;
          }
          for (int i = 0; i < strs_len; i = i + 1) {
            if (strs.getString(i).equals("")) {
              encrypts[i] = "";
            } else {
              try {
                // PKCS5 padding always adds at least one byte and rounds up to a 16-byte block:
                // "hello" becomes 16 bytes and 24 Base64 characters, while a 16-byte input becomes
                // 32 bytes and 44 characters.
                encrypts[i] = android.util.Base64.encodeToString(cipher.doFinal(strs.getString(i).getBytes("UTF-8")), android.util.Base64.NO_WRAP);
              } catch (Exception e) {
                callbackContext.error("Encryption/Base64 failure " + e.toString());
                return false;
              }
              if (!Pattern.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$",encrypts[i])) {
                callbackContext.error("Encryption error. Base64 is not valid. " + strs.getString(i) + "\n" + encrypts[i]);
                return false;
              }
            }
            if ("".equals(ds)) {
              ds = JSONObject.quote(encrypts[i]);
            } else {
              ds = ds + "," + JSONObject.quote(encrypts[i]);
            }
          }
          callbackContext.success( "[ " + ds + " ]");
          return true;
        }  catch (Exception e) {
          callbackContext.error("Encryption failure " + e.toString() + " " + publicKey.getAlgorithm() + " " + publicKey.getEncoded().toString() + " " + publicKey.getFormat());
          return false;
        }
      }
      // Unrecognised actions reach this line only after the key setup above, so they may still
      // create the key store entry and the preference values.
      callbackContext.error("FAILURE " + action);
      return false;
    }
  }
}
