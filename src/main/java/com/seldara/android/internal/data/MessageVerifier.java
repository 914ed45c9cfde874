/*
 * Checks SHA1withRSA signatures over strings against one embedded public key. The constructor
 * Base64-decodes the key text, builds an X.509 key spec and prepares one Signature for verifying.
 * verify then feeds in the data and checks the Base64-decoded signature against it. A missing
 * algorithm makes construction fail with KeySetupException. A rejected key is only logged, and the
 * verifier then answers false to every call.
 */
package com.seldara.android.internal.data;

import android.util.Base64;

import com.seldara.android.internal.SeldaRaSdk;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import api.KeySetupException;

public final class MessageVerifier {
    private final static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb0kDNo34HMobS+mH1epdLFO95\n" +
            "1EhX5RUEJ9+7ZEjiJHnRHVCWtXkbcKMOYhHflMhkHDw1xTIQSelrbAaAOVbnhZ+5\n" +
            "EFvBCwl2NMTtu/wq1dgDWZSbid4hystLo0f2fSLJKCxpt151erkR+eWBSvaL8H3F\n" +
            "jose1UW71VxQ99uLJwIDAQAB";

    /**
     * Null when key setup failed. This one instance keeps state between update and verify, so
     * calls from several threads at once would mix their data.
     */
    private final Signature mSignature;

    public MessageVerifier() {
        final byte[] encodedKey = Base64.decode(PUBLIC_KEY,
                Base64.DEFAULT);

        Signature signature = null;
        try {
            signature = Signature.getInstance("SHA1withRSA");
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(encodedKey));
            signature.initVerify(publicKey);
        } catch (NoSuchAlgorithmException e) {
            // KeySetupException must be unchecked, since the constructor declares nothing. It is
            // also thrown when KeyFactory has no RSA.
            throw new KeySetupException("SHA1 algorithm not found", e);
        } catch (InvalidKeySpecException | InvalidKeyException e) {
            SeldaRaSdk.logError("Invalid key configuration!", e);
            // Logged rather than thrown, so construction still succeeds and later verify calls
            // report false.
            signature = null;
        }
        mSignature = signature;
    }

    /**
     * Returns true only if the key was set up and the signature matches the bytes of signedData,
     * taken in the platform default charset. A completed verify resets the Signature, so each call
     * checks only its own data.
     */
    public boolean verify(String signedData, String signature) {
        boolean result = mSignature != null;
        if (result) {
            try {
                mSignature.update(signedData.getBytes());
            } catch (SignatureException e) {
                result = false;
                SeldaRaSdk.logError("Could not verify signature", e);
            }

            if (result) {
                try {
                    return mSignature.verify(Base64.decode(signature,
                            Base64.DEFAULT));
                } catch (SignatureException e) {
                    SeldaRaSdk.logError("Could not verify signature", e);
                    result = false;
                }
            }
        }
        return result;
    }
}
