/*
 * Registers under the name AndroidKeyStore an in-memory JCA provider. Its AES and EC generators
 * store each new key by its spec's alias, and its KeyStore reads and deletes from that same map.
 * install replaces any earlier provider, so each call starts with an empty map.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device keystore: an in-memory "AndroidKeyStore" JCA provider. Its KeyGenerator
 * "AES" and KeyPairGenerator "EC" store each new key under the alias of its KeyGenParameterSpec.
 * Keys are plain software keys from the JVM's other providers, so their AES/GCM and
 * SHA256withECDSA work on them.
 */
public final class AndroidKeyStoreProvider extends Provider {
  /** SecretKey or KeyPair by alias. */
  private final Map<String, Object> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
    putService(new Spi("KeyStore", "AndroidKeyStore", Store::new));
    putService(new Spi("KeyGenerator", "AES", AesGenerator::new));
    putService(new Spi("KeyPairGenerator", "EC", EcGenerator::new));
  }

  /** Registers an empty keystore, as the OS does on a device. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private final class Spi extends Service {
    private final Supplier<Object> factory;

    Spi(String type, String algorithm, Supplier<Object> factory) {
      super(AndroidKeyStoreProvider.this, type, algorithm, Spi.class.getName(), null, null);
      this.factory = factory;
    }

    @Override
    public Object newInstance(Object parameter) {
      return factory.get();
    }
  }

  /** Stands for the certificate the device keystore makes for a key pair: it carries the public key. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("AndroidKeyStore");
      this.key = key;
    }

    @Override
    public byte[] getEncoded() {
      return key.getEncoded();
    }

    @Override
    public void verify(PublicKey publicKey) {
      throw new UnsupportedOperationException("not signed");
    }

    @Override
    public void verify(PublicKey publicKey, String provider) {
      throw new UnsupportedOperationException("not signed");
    }

    @Override
    public String toString() {
      return "AndroidKeyStore certificate for " + key;
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }
  }

  private final class Store extends KeyStoreSpi {
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      Object key = keys.get(alias);
      if (key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) key);
      if (key instanceof KeyPair) {
        return new KeyStore.PrivateKeyEntry(((KeyPair) key).getPrivate(), engineGetCertificateChain(alias));
      }
      return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      Object key = keys.get(alias);
      return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[]{certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Object key = keys.get(alias);
      return key instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) key).getPublic()) : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Always null here, whereas the device keystore reports when the entry was created.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Importing keys is refused here, though the device keystore accepts key entries given with
      // KeyProtection parameters.
      throw new UnsupportedOperationException("keys are made by the keystore's generators");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the keystore's generators");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException("keys are made by the keystore's generators");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the device keystore is not exported");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  private final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new InvalidParameterException("KeyGenParameterSpec required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException("KeyGenParameterSpec required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
      random.nextBytes(bytes);
      // A plain software key whose bytes can be read, unlike device keystore keys, which are not
      // exportable.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      // Only the alias and key size are read from the spec. Its purposes and user-authentication
      // settings are not enforced, so keys work without any prompt, while the device keystore
      // enforces them.
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  private final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new InvalidParameterException("KeyGenParameterSpec required");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        keys.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }
}
