package com.belrito.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Signs jar files with a key of a keystore, on the JDK's jar signer.
 */
public class BwJarSigner
{
    private BwJarSigner()
    {
    }

    /**
     * Signs a jar.
     *
     * @param in the jar to sign
     * @param out where the signed jar is written
     * @param keystore the keystore's path
     * @param alias the alias of the key and its certificate chain
     * @param storePass the keystore's password
     * @param keyPass the key's password
     * @param signManifest true to sign the whole manifest as well as each of its sections
     */
    public static void signFile(File in, File out, String keystore, String alias, char[] storePass, char[] keyPass,
        boolean signManifest) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream ksIn = new FileInputStream(keystore))
        {
            ks.load(ksIn, storePass);
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyPass);
        Certificate[] chain = ks.getCertificateChain(alias);
        if (key == null || chain == null)
        {
            throw new Exception("No key and certificate chain under alias " + alias + " in " + keystore);
        }
        CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));

        JarSigner signer = new JarSigner.Builder(key, certPath).setProperty("sectionsonly", String.valueOf(!signManifest))
            .build();
        try (ZipFile jar = new ZipFile(in); OutputStream signed = new FileOutputStream(out))
        {
            signer.sign(jar, signed);
        }
    }
}
