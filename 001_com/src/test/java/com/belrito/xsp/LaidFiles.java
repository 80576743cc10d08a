package com.belrito.xsp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a test lays at the fixed platform paths: the files and the folders made for them, removed
 * afterwards in reverse order.
 */
public class LaidFiles
{
    private final List<File> laid = new ArrayList<File>();

    /**
     * Makes the missing folders above a file.
     *
     * @return the file
     */
    public File folderFor(File file)
    {
        List<File> missing = new ArrayList<File>();
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile())
            missing.add(0, dir);
        for (File dir : missing)
        {
            dir.mkdir();
            laid.add(dir);
        }
        laid.add(file);
        return file;
    }

    /**
     * Makes a JKS keystore with one self-signed key for localhost, with keytool.
     */
    public File keystore(File file, String password) throws Exception
    {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
            "-keystore", folderFor(file).getPath(), "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    public void remove()
    {
        for (int i = laid.size() - 1; i >= 0; i--)
            laid.get(i).delete();
        laid.clear();
    }
}
