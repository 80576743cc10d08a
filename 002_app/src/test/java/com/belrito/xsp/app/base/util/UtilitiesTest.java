/*
 * Builds a one-entry jar in a temporary directory and creates an RSA key pair with the JDK's
 * keytool. It checks that JarUtility signs the jar, adding a signature file under META-INF, and
 * that unsigning leaves only the original entry. It also checks that text survives a round trip
 * through SymmetricEncryptDecrypt for every AlgorithmType.
 */
package com.belrito.xsp.app.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The application framework's jar signing (with the JDK's jarsigner) and symmetric encryption.
 */
public class UtilitiesTest
{
    /**
     * Reads the names and closes the jar before returning, so the file is not held open while
     * signJar or unsignJar rewrites it.
     */
    private static List<String> entries(File jar) throws Exception
    {
        try (JarFile file = new JarFile(jar))
        {
            return Collections.list(file.entries()).stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.toList());
        }
    }

    @Test
    public void jarSignedAndUnsigned() throws Exception
    {
        File dir = Files.createTempDirectory("jars").toFile();
        File jar = new File(dir, "plugin.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)))
        {
            out.putNextEntry(new ZipEntry("a/Plugin.txt"));
            out.write("plugin".getBytes());
        }
        File keystore = new File(dir, "keystore.jks");
        // keytool creates a new keystore; the alias and the store and key passwords must match
        // what signJar is given below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
            "selfsigned", "-keyalg", "RSA", "-dname", "CN=plugin", "-validity", "2", "-keystore", keystore.getPath(),
            "-storepass", "password", "-keypass", "password").redirectErrorStream(true).start();
        // Drains keytool's merged output so the process cannot stall on a full pipe before
        // waitFor.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        assertTrue(JarUtility.signJar(jar, "selfsigned", keystore, "password", null));
        List<String> signed = new ArrayList<String>(entries(jar));
        // jarsigner names the signature file after the alias, upper-cased and cut to eight
        // characters, so selfsigned becomes SELFSIGN.
        assertTrue(signed.toString(), signed.contains("META-INF/SELFSIGN.SF"));

        assertTrue(JarUtility.unsignJar(jar));
        // After unsigning, the jar lists exactly the one entry written above, with no META-INF
        // entries left.
        assertEquals(Collections.singletonList("a/Plugin.txt"), entries(jar));
    }

    @Test
    public void textEncryptedAndDecryptedWithDesAndAes() throws Exception
    {
        for (SymmetricEncryptDecrypt.AlgorithmType type : SymmetricEncryptDecrypt.AlgorithmType.values())
        {
            SymmetricEncryptDecrypt cipher = new SymmetricEncryptDecrypt(type);
            String secret = cipher.encrypt("the text, é");
            // The same text must encrypt to a different string each time, yet still decrypt back;
            // the accented character checks that non-ASCII text survives.
            assertNotEquals(secret, cipher.encrypt("the text, é"));
            assertEquals(type.getName(), "the text, é", cipher.decrypt(secret));
        }
    }
}
