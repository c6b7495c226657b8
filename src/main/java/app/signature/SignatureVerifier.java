/*
 * Checks a SHA1withRSA signature over a string against a Base64-encoded X.509 RSA public key.
 * verify returns false for an empty argument, a signature that fails Base64 decoding, an unusable
 * key or a mismatch. A key that decodes but isn't a valid key spec raises IOException from getKey.
 * A missing algorithm is rethrown unchecked.
 */
package app.signature;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static boolean verify(String publicPemKey, String data, String signature) throws IOException {
        boolean result = false;
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(publicPemKey) && !TextUtils.isEmpty(signature)) {
            // The key is parsed before the signature is decoded, so a bad key throws IOException
            // even if the signature would also fail.
            PublicKey key = SignatureVerifier.getKey(publicPemKey);
            byte[] signatureBytes;
            try {
                signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return false;
            }
            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                // The bytes come from the platform default charset, so the signer must have used
                // the same encoding for non-ASCII data.
                sig.update(data.getBytes());
                if (sig.verify(signatureBytes)) {
                    result = true;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                // an unusable key counts as a failed verification
            } catch (SignatureException e) {
                // a malformed signature counts as a failed verification
            }
        }

        return result;
    }

    private static PublicKey getKey(String publicPemKey) throws IOException {
        // The string is decoded as Base64 of an X.509 SubjectPublicKeyInfo encoding.
        byte[] encoded = Base64.decode(publicPemKey, Base64.DEFAULT);

        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }
}
