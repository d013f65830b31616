/*
 * Imitates the AndroidKeyStore provider with a KeyStore, an EC key pair generator and an EC key
 * factory that share one static alias map.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the device's "AndroidKeyStore" provider, for Robolectric: keys live in
 * memory and nothing is enforced.
 */
public class AndroidKeyStoreStandIn extends Provider {

  static final Map<String, Object[]> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
    put("KeyFactory.EC", Factory.class.getName());
  }

  public static class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] password) {
      Object[] entry = keys.get(alias);
      return entry == null ? null : ((KeyPair)entry[0]).getPrivate();
    }
    public Certificate[] engineGetCertificateChain(String alias) { return null; }
    /**
     * Gives null, whereas the real keystore returns a certificate for a generated key pair.
     */
    public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Gives null, whereas the real keystore returns the entry's creation date.
     */
    public Date engineGetCreationDate(String alias) { return null; }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    public void engineSetCertificateEntry(String alias, Certificate cert) {}
    public void engineDeleteEntry(String alias) { keys.remove(alias); }
    public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    public int engineSize() { return keys.size(); }
    public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate cert) { return null; }
    public void engineStore(OutputStream stream, char[] password) {}
    public void engineLoad(InputStream stream, char[] password) {}
  }

  public static class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    public void initialize(int keySize, SecureRandom random) {}
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      this.spec = (KeyGenParameterSpec)params;
    }
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(this.spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        keys.put(this.spec.getKeystoreAlias(), new Object[] {pair, this.spec});
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class Factory extends KeyFactorySpi {
    public PublicKey engineGeneratePublic(KeySpec spec) { return null; }
    public PrivateKey engineGeneratePrivate(KeySpec spec) { return null; }
    public Key engineTranslateKey(Key key) { return key; }
    public <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) {
      for (Object[] entry : keys.values()) {
        KeyGenParameterSpec s = (KeyGenParameterSpec)entry[1];
        if (key.equals(((KeyPair)entry[0]).getPrivate())) {
          int size = ((ECKey)key).getParams().getCurve().getField().getFieldSize();
          // Always reports a software security level and no secure hardware, whereas the real
          // factory reports where the device actually holds the key.
          return type.cast(new KeyInfo(s.getKeystoreAlias(), false,
            KeyProperties.ORIGIN_GENERATED, size, s.getKeyValidityStart(),
            s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), s.getDigests(),
            s.getBlockModes(), s.isUserAuthenticationRequired(),
            s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(), false,
            s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(),
            s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
            s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
            s.getMaxUsageCount()));
        }
      }
      return null;
    }
  }
}
