/*
 * Exposes one Java security provider, or the default provider search when none is chosen, as name
 * lookups and cipher operations. A caller gets an instance from create, reads the cached hash,
 * signature and encryption name lists, checks requested names against them, then runs
 * certificate-key encryption, private-key decryption, symmetric cipher setup and certificate
 * validation. Every operation reads the shared provider field and falls back to the default
 * provider search when it is null. The encryption, decryption, cipher setup and validation methods
 * catch their failures and report them as null or 1 instead of throwing.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider {
    /**
     * Null means no provider was selected, so every getInstance call and algorithm listing uses
     * the default provider search instead.
     */
    public Provider provider;
    /**
     * These three arrays are caches filled on the first call to their getters and never rebuilt,
     * so changing provider afterwards leaves them stale.
     */
    public String[] hashAlgorithms;
    public String[] signAlgorithms;
    public String[] encryptAlgorithms;

    public CryptoProvider() {}

    @Keep
    public static CryptoProvider create(String name) {
        CryptoProvider instance = new CryptoProvider();
        // A null or empty name keeps the default-search instance; an unknown provider name makes
        // create return null instead of an instance.
        if ((name != null) && (name.length() > 0))
            if (!instance.useProvider(name))
                instance = null;
        return instance;
    }

    public final boolean useProvider(String name) {
        // Overwrites provider even on failure, so a missing name leaves the field null and the
        // object back on the default search.
        provider = Security.getProvider(name);
        return (provider != null);
    }

    // Matches "NAME", "NAME/MODE" or "NAME/MODE/NoPadding" transformations.
    public static boolean matchAlgorithm(String[] reqData, String algName, String algMode) {
        // Only single-token names and the exact NAME/MODE/NoPadding form match. For example, "AES"
        // alone matches any mode, "AES/CBC/NoPadding" matches mode CBC, and "AES/CBC/PKCS5Padding"
        // does not match.
        int lengthReq = 1;
        if (algName.compareToIgnoreCase(reqData[0]) == 0) {
            if (reqData.length == lengthReq) {
                return true;
            } else {
                if (algMode.compareToIgnoreCase(reqData[1]) == 0)
                    if (reqData.length == (lengthReq + 1) || "NoPadding".compareToIgnoreCase(reqData[2]) == 0) {
                        return true;
                    }
            }
        }
        return false;
    }

    @Keep
    public boolean setHashAlgorithm(String name) {
        boolean result = false;
        if ((name != null) && (name.length() > 0))
            try {
                // Only probes whether a digest can be created for this name; the instance is
                // discarded, and an empty or null name returns false.
                if (provider != null)
                    MessageDigest.getInstance(name, provider);
                else
                    MessageDigest.getInstance(name);
                result = true;
            } catch (NoSuchAlgorithmException ex) {
                result = false;
            }
        return result;
    }

    @Keep
    public String getName() {
        return (provider != null) ? provider.getName() : "Default";
    }

    @Keep
    public String[] getHashAlgorithms() {
        if (hashAlgorithms == null) {
            if (provider != null) {
                List<String> names = new ArrayList<>();
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("MessageDigest") == 0) {
                        String algorithm = service.getAlgorithm();
                        // The prefix test is case-sensitive, so "SHA-256" is kept while "MD5" or a
                        // lower-case "sha-1" alias is dropped.
                        if (algorithm.startsWith("SHA"))
                            names.add(algorithm);
                    }
                }
                hashAlgorithms = new String[names.size()];
                names.toArray(hashAlgorithms);
            } else {
                Set<String> algorithms = Security.getAlgorithms("MessageDigest");
                List<String> names = new ArrayList<>();
                for (String algorithm : algorithms) {
                    if (algorithm.startsWith("SHA"))
                        names.add(algorithm);
                }
                hashAlgorithms = new String[names.size()];
                names.toArray(hashAlgorithms);
            }
        }
        return hashAlgorithms;
    }

    @Keep
    public String[] getSignAlgorithms() {
        if (signAlgorithms == null) {
            boolean setDefault = false;
            if (provider != null) {
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("Signature") == 0)
                        if (service.getAlgorithm().toUpperCase().contains("WITHRSA")) {
                            setDefault = true;
                            break;
                        }
                }
            } else {
                for (String algorithm : Security.getAlgorithms("Signature")) {
                    if (algorithm.toUpperCase().contains("WITHRSA")) {
                        setDefault = true;
                        break;
                    }
                }
            }
            signAlgorithms = setDefault ? new String[]{"RSA"} : new String[]{};
        }
        return signAlgorithms;
    }

    @Keep
    public boolean setSignAlgorithm(String name) {
        boolean result = false;
        if ((name != null) && (name.length() > 0)) {
            // Matching is case-insensitive against the cached list, so with RSA available both
            // "rsa" and "RSA" return true.
            for (String item : getSignAlgorithms()) {
                if (name.compareToIgnoreCase(item) == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Keep
    public String[] getEncryptAlgorithms() {
        if (encryptAlgorithms == null) {
            Set<String> names = new HashSet<>();
            Set<String> algorithms;
            if (provider != null) {
                algorithms = new HashSet<>();
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().compareToIgnoreCase("Cipher") == 0) {
                        algorithms.add(service.getAlgorithm());
                    }
                }
            } else
                algorithms = Security.getAlgorithms("Cipher");
            // Provider names are translated to the caller-facing names listed below. For example,
            // a bare "AES" token matches both the CBC and ECB checks and adds all six AES entries,
            // while "DESEDE/CBC/NoPadding" adds only "3DES/CBC".
            for (String algorithm : algorithms) {
                String[] tokens = algorithm.split("/");
                if (matchAlgorithm(tokens, "DES", "CBC"))
                    names.add("DES/CBC");
                if (matchAlgorithm(tokens, "DES", "ECB"))
                    names.add("DES/ECB");

                if (matchAlgorithm(tokens, "DESEDE", "CBC"))
                    names.add("3DES/CBC");
                if (matchAlgorithm(tokens, "DESEDE", "ECB"))
                    names.add("3DES/ECB");

                if (matchAlgorithm(tokens, "AES", "CBC")) {
                    names.add("AES128/CBC");
                    names.add("AES192/CBC");
                    names.add("AES256/CBC");
                }
                if (matchAlgorithm(tokens, "AES", "ECB")) {
                    names.add("AES128/ECB");
                    names.add("AES192/ECB");
                    names.add("AES256/ECB");
                }
                // With an empty mode, only the single-token name "ARC4" can match, because a
                // second token never equals the empty string.
                if (matchAlgorithm(tokens, "ARC4", ""))
                    names.add("RC4");

                if (matchAlgorithm(tokens, "BLOWFISH", "CBC"))
                    names.add("Blowfish/CBC");
                if (matchAlgorithm(tokens, "BLOWFISH", "ECB"))
                    names.add("Blowfish/ECB");
            }
            // The names come from a HashSet, so the array order is not fixed between runs.
            encryptAlgorithms = new String[names.size()];
            names.toArray(encryptAlgorithms);
        }
        return encryptAlgorithms;
    }

    @Keep
    public boolean setEncryptAlgorithm(String name) {
        boolean result = false;
        if ((name != null) && (name.length() > 0)) {
            for (String item : getEncryptAlgorithms()) {
                if (name.compareToIgnoreCase(item) == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlike the operations below, this lets lookup failures propagate so callers can try an
     * alternative transformation name.
     */
    public final Cipher newCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return (provider != null) ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
    }

    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] edwc(byte[] data, byte[] certData) {
        byte[] result = null;
        try {
            // Encrypts data with the public key of the given certificate and returns null on any
            // failure, including a certificate that cannot be parsed.
            X509Certificate certificate = CryptoStore.parseCertificate(certData, provider);
            PublicKey key = certificate.getPublicKey();
            String algorithm = key.getAlgorithm();
            Cipher cipher = null;
            if (algorithm.compareToIgnoreCase("RSA") == 0) {
                // RSA is tried as "RSA/ECB/PKCS1Padding" first and then as
                // "RSA/NONE/PKCS1Padding", since providers may accept only one of these spellings.
                try {
                    cipher = newCipher("RSA/ECB/PKCS1Padding");
                } catch (Exception ex) {
                    cipher = newCipher("RSA/NONE/PKCS1Padding");
                }
            } else
                cipher = newCipher(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @SuppressLint("TrulyRandom")
    @Keep
    public byte[] ddwk(byte[] data, Object key) {
        byte[] result = null;
        try {
            // A key that is not a PrivateKey throws ClassCastException here, which the outer catch
            // turns into a null result.
            PrivateKey privateKey = (PrivateKey) key;
            String algorithm = privateKey.getAlgorithm();
            Cipher cipher;
            if (algorithm.compareToIgnoreCase("RSA") == 0) {
                try {
                    cipher = newCipher("RSA/ECB/PKCS1Padding");
                } catch (Exception ex) {
                    cipher = newCipher("RSA/NONE/PKCS1Padding");
                }
            } else
                cipher = newCipher(algorithm);
            try {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                result = cipher.doFinal(data);
            } catch (BadPaddingException ex) {
                // Retry without padding
                if (algorithm.compareToIgnoreCase("RSA") == 0) {
                    try {
                        cipher = newCipher("RSA/ECB/NoPadding");
                    } catch (Exception ex2) {
                        cipher = newCipher("RSA/NONE/NoPadding");
                    }
                } else
                    cipher = newCipher(algorithm);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                result = cipher.doFinal(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Keep
    public byte[] ende(Object cipher, byte[] data) {
        byte[] result = null;
        try {
            // Uses update rather than doFinal, so the cipher stays open for further chunks; output
            // for input still buffered inside the cipher is not returned by this call.
            result = ((Cipher) cipher).update(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Keep
    public Object gci(String algorithm, byte[] key, byte[] iv, boolean encrypt, boolean forceEcb) {
        Object result = null;
        try {
            // The key algorithm is the first token. For example, "AES/CBC/PKCS5Padding" gives key
            // algorithm "AES", and with forceEcb the transformation becomes "AES/ECB/NoPadding".
            String[] tokens = algorithm.split("/");
            String sKeyAlgo = tokens[0];
            SecretKeySpec secretKey = new SecretKeySpec(key, sKeyAlgo);
            // Either the requested transformation as is, or the key algorithm in ECB mode without padding
            String sAlgorithm = forceEcb ? sKeyAlgo + "/ECB/NoPadding" : algorithm;
            Cipher cipher = (provider != null) ? Cipher.getInstance(sAlgorithm, provider) : Cipher.getInstance(sAlgorithm);
            // The IV is used only in non-forced modes; with forceEcb, or a null iv, the cipher is
            // initialised from the key alone.
            if ((iv != null) && !forceEcb) {
                int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(cipherMode, secretKey, ivParameterSpec);
            } else {
                int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                cipher.init(cipherMode, secretKey);
            }
            // The initialised cipher is returned untyped so it can be passed back into ende for
            // the actual data processing; failures return null.
            result = cipher;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Keep
    public int vc(byte[] certData, boolean ignoreDate, boolean checkRevoke,
                  boolean allowRootCertificate, String storePassword) {
        try {
            // Validates a single-certificate chain through CertChainValidator and returns its code
            // unchanged.
            X509Certificate certificate = CryptoStore.parseCertificate(certData, provider);
            CertChainValidator chainValidator = new CertChainValidator(storePassword);
            return chainValidator.validateChain(new X509Certificate[]{certificate},
                    ignoreDate, checkRevoke, allowRootCertificate);
        } catch (Exception e) {
            // Any parsing or validation exception is reported as the code 1.
            return 1;
        }
    }
}
