/*
 * Generates an RSA key pair inside the Android KeyStore under a caller-chosen alias and returns
 * only the encoded public key, while the private key stays in the keystore under that alias.
 */
package app.keys;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500Principal;

/**
 * Class with static methods that uses the Android KeyStore API.
 */
public class AndroidKeyStoreHelper {

    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    public static byte[] generateRsaPublicKey(Context context, String alias) throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);

        // The certificate subject comes from the alias, so alias "door" gives subject CN=door; an
        // alias that does not form a valid X.500 name makes the X500Principal constructor throw
        // IllegalArgumentException.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
        generator.initialize(spec);

        KeyPair keyPair = generator.generateKeyPair();
        // getEncoded returns the public key in its standard X.509 encoding; the caller gets no
        // handle to the private key, and only the alias names it.
        return keyPair.getPublic().getEncoded();
    }
}
