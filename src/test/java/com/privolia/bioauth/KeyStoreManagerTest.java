/*
 * Tests KeyStoreManager under Robolectric against an in-memory provider registered under the
 * "AndroidKeyStore" name. Each test creates keys through the manager, then checks them through the
 * manager's Result values or directly through the JCA. Every test uses its own aliases because
 * setUp never clears the provider's static key map.
 */
package com.privolia.bioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

  private KeyStoreManager manager;

  @Before
  public void setUp() throws Exception {
    // addProvider does nothing when a provider with the same name is already installed, so
    // repeating it in each setUp adds no second copy.
    Security.addProvider(new AndroidKeyStoreStandIn());
    this.manager = new KeyStoreManager("AndroidKeyStore");
  }

  @Test
  public void createKeyMakesAP384Pair() throws Exception {
    Result<KeyPair> created = this.manager.createKey("create");
    assertTrue(created.isSuccessful());
    // A field size of 384 shows the generated EC key lies on a 384-bit curve.
    assertEquals(384, ((ECPublicKey)created.getResult().getPublic()).getParams().getCurve().getField().getFieldSize());
  }

  @Test
  public void signVerifiesWithItsOwnPublicKeyOnly() throws Exception {
    KeyPair mine = this.manager.createKey("signer").getResult();
    KeyPair other = this.manager.createKey("other").getResult();
    byte[] digest = MessageDigest.getInstance("SHA-384").digest("hello".getBytes());
    // The SHA-384 digest, 48 bytes, is passed already hashed; sign() on the returned object yields
    // the signature bytes.
    byte[] signed = this.manager.sign("signer", digest).getResult().sign();

    // NONEwithECDSA does not hash its input again, so this passes only if the manager signed the
    // digest bytes themselves.
    Signature verifier = Signature.getInstance("NONEwithECDSA");
    verifier.initVerify(mine.getPublic());
    verifier.update(digest);
    assertTrue(verifier.verify(signed));
    // initVerify resets the verifier, so the digest is fed in again before the second check.
    verifier.initVerify(other.getPublic());
    verifier.update(digest);
    assertFalse(verifier.verify(signed));

    // An unknown alias makes sign throw instead of returning an unsuccessful Result.
    assertThrows(Exception.class, () -> this.manager.sign("missing", digest));
  }

  @Test
  public void listGivesOnlyThisAppsKeysWithoutThePrefix() throws Exception {
    this.manager.createKey("listed");
    // A key made straight through the provider, without the app prefix, stands for another app's
    // entry that list must leave out.
    KeyPairGenerator foreign = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
    foreign.initialize(new KeyGenParameterSpec.Builder("foreign", KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
    foreign.generateKeyPair();

    List<String> names = Arrays.asList(this.manager.list().getResult());
    assertTrue(names.contains("listed"));
    assertFalse(names.contains("foreign"));
    assertFalse(names.contains(KeyStoreManager.appPrefix + "listed"));
  }

  @Test
  public void hasKeyAnswersForPresentAndMissingNames() throws Exception {
    this.manager.createKey("present");
    assertTrue(this.manager.hasKey("present").getResult());
    assertFalse(this.manager.hasKey("absent").getResult());
  }

  @Test
  public void deleteKeyRemovesItThenFailsOnTheMissingKey() throws Exception {
    this.manager.createKey("deleted");
    assertTrue(this.manager.deleteKey("deleted").getResult());
    assertFalse(this.manager.hasKey("deleted").getResult());

    // Unlike sign, a repeated delete reports failure through its Result instead of throwing.
    Result<Boolean> again = this.manager.deleteKey("deleted");
    assertFalse(again.isSuccessful());
    assertEquals("ERROR_NONEXISTENT_KEY", again.getError());
  }

  @Test
  public void getKeyReadsTheKeyInfoOrFailsOnAMissingKey() throws Exception {
    this.manager.createKey("info");
    KeyInfo info = this.manager.getKey("info").getResult();
    // The stored alias keeps the prefix that list strips.
    assertEquals(KeyStoreManager.appPrefix + "info", info.getKeystoreAlias());
    assertEquals(384, info.getKeySize());
    assertTrue(info.isUserAuthenticationRequired());
    assertTrue(info.isUnlockedDeviceRequired());
    assertTrue(info.isInvalidatedByBiometricEnrollment());

    Result<KeyInfo> missing = this.manager.getKey("nothing");
    assertFalse(missing.isSuccessful());
    assertEquals("ERROR_NONEXISTENT_KEY", missing.getError());
  }

}
