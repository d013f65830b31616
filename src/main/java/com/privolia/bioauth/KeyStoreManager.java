/*
 * Manages elliptic-curve signing keys held in a KeyStore from the provider passed to the
 * constructor. Every public key name is prefixed with appPrefix before it reaches the keystore,
 * and the prefix is stripped again when listing. The constructor loads the keystore once, and
 * every later call works on that shared instance. createKey stores a P-384 key that needs user
 * authentication, and sign hands back a Signature ready for that key. deleteKey and getKey call
 * hasKey first, and each method wraps its outcome in a Result of success flag, error code and
 * value.
 */
package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreManager {

  /**
   * Namespace joined to each key name, so this class only sees aliases that start with it.
   */
  static final String appPrefix = "com.jurassicfuels.connect:";
  private static final String ERROR_NONEXISTENT_KEY = "ERROR_NONEXISTENT_KEY";

  private KeyStore keyStore;
  private String provider;

  public KeyStoreManager(
    String provider
  )
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
  {
    this.provider = provider;
    this.keyStore = KeyStore.getInstance(this.provider);
    // A KeyStore must be loaded before any other call, and a provider-backed store such as
    // AndroidKeyStore is loaded with no input stream.
    this.keyStore.load(null);
  }

  private KeyGenParameterSpec getKeyGenParameterSpec(
    String alias,
    JSONObject options
  )
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
  {
    KeyGenParameterSpec.Builder builder;
    // DIGEST_NONE has to be allowed because sign() uses NONEwithECDSA, which the keystore rejects
    // for a key limited to SHA-256.
    builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp384r1"))
      .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true);

    // From API 28 the key can only be used while the device is unlocked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setUnlockedDeviceRequired(true);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // From API 24, enrolling a new biometric permanently invalidates the key.
      builder.setInvalidatedByBiometricEnrollment(true);
    }

    return builder.build();
  }

  public Result<KeyPair> createKey(
    String keyName
  )
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException, NoSuchProviderException
  {
    KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, this.provider);

    // Generating the pair through the keystore provider also stores it under the prefixed alias,
    // so no separate save step follows.
    keyGenerator.initialize(this.getKeyGenParameterSpec(KeyStoreManager.appPrefix + keyName, null));
    KeyPair kp = keyGenerator.generateKeyPair();
    return new Result<KeyPair>(true, "", kp);
  }

  public Result<Signature> sign(
    String keyName,
    byte[] data
  )
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeyException, SignatureException, UnrecoverableKeyException
  {
    // The Signature is only initialised and fed the data, which NONEwithECDSA treats as a digest
    // already computed. The caller produces the bytes with sign(), and because the key requires
    // user authentication, that call needs the user to authenticate first.
    Signature signature = Signature.getInstance("NONEwithECDSA");
    // An alias that is not present makes getKey return null, and initSign then throws.
    PrivateKey key = (PrivateKey)this.keyStore.getKey(KeyStoreManager.appPrefix + keyName, null);
    signature.initSign(key);

    signature.update(data);

    return new Result<Signature>(true, "", signature);
  }

  public Result<String[]> list()
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, ConcurrentModificationException
  {
    Enumeration<String> e = this.keyStore.aliases();
    ArrayList<String> cleanAliases = new ArrayList<String>();
    String alias;

    while (e.hasMoreElements()) {
      alias = e.nextElement();

      // Keep only this app's aliases, with the app prefix stripped
      if (alias.startsWith(KeyStoreManager.appPrefix)) {
        alias = alias.substring(KeyStoreManager.appPrefix.length());
        cleanAliases.add(alias);
      }
    }
    return new Result<String[]>(true, "", cleanAliases.toArray(new String[0]));
  }

  public Result<Boolean> hasKey(
    String keyName
  )
    throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
  {
    return new Result<Boolean>(true, "", this.keyStore.containsAlias(KeyStoreManager.appPrefix + keyName));
  }

  public Result<Boolean> deleteKey(
    String keyName
  )
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
  {
    // Checking first turns a missing key into a failed Result with ERROR_NONEXISTENT_KEY instead
    // of a silent no-op.
    Result<Boolean> hasResult = this.hasKey(keyName);

    if (!hasResult.isSuccessful()) {
      return hasResult;
    }

    if (hasResult.getResult()) {
      this.keyStore.deleteEntry(KeyStoreManager.appPrefix + keyName);
      return new Result<Boolean>(true, "", true);
    }
    return new Result<Boolean>(false, KeyStoreManager.ERROR_NONEXISTENT_KEY, false);
  }

  public Result<KeyInfo> getKey(
    String keyName
  )
    throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, NoSuchProviderException, InvalidKeySpecException, ClassCastException
  {
    Result<Boolean> hasResult = this.hasKey(keyName);

    if (!hasResult.isSuccessful()) {
      return new Result<KeyInfo>(false, hasResult.getError(), null);
    }

    if (hasResult.getResult()) {
      PrivateKey key = (PrivateKey)keyStore.getKey(KeyStoreManager.appPrefix + keyName, null);
      // The keystore's own KeyFactory turns the keystore-backed key into a KeyInfo that describes
      // its properties without exposing key material.
      KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
      KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
      return new Result<KeyInfo>(true, "", info);

    }
    return new Result<KeyInfo>(false, ERROR_NONEXISTENT_KEY, null);
  }

}
