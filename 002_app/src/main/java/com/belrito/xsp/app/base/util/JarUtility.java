/*
 * Runs the JDK jarsigner tool as an external process to sign, verify and check signature expiry of
 * jar files. It also rewrites a jar without its META-INF entries so it can be signed again.
 * Verification and expiry checks run the jarsigner found under the fixed JDK_PATH directory, while
 * signing runs whichever jarsigner is on the process PATH. Results come from scanning the tool's
 * standard output for keywords or from its exit code, and progress is logged to the request
 * context when one is given or to standard output otherwise.
 */
package com.belrito.xsp.app.base.util;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.app.base.IXSPAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class JarUtility {

    public static final int SIGNED = 1;
    public static final int UNSIGNED = 0;
    public static final int EXPIRED = -1;
    public static final int TAMPERED = -2;
    
	/**
	 * Windows-style directory used as the prefix for the jarsigner executable in the verify and
	 * expiry commands.
	 */
	private static String JDK_PATH = "C:\\Progra~1\\Java\\jdk1.6.0_23\\bin";
    static final String COMPONENT = "JarUtility";
    
    /**
     * Returns true as soon as any line of jarsigner's verbose verify output contains the substring
     * "expired". This method does not wait for the process before reading.
     */
    public static boolean isJarSignatureExpired(File jarFile)
            throws Exception
        {
                boolean isExpired = false;
                ProcessBuilder processBuilder = new ProcessBuilder(new String[] {
                        JDK_PATH +"\\jarsigner", "-verify",  "-certs", "-verbose", jarFile.getAbsolutePath() });
                Process p = processBuilder.start();
                InputStream in = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader bipfr = new BufferedReader(isr);
                String str = null;
                // The loop ends at the first match or when the process closes its output stream; a
                // process that never ends its output blocks here.
                while ((str = bipfr.readLine()) != null) {
                    if (str.contains("expired")) {
                        isExpired = true;
                        break;
                    }
                }
                return isExpired;
        }
    
    /**
     * Waits for jarsigner to exit before reading its output. It returns true only if some output
     * line contains "verified"; the exit code is not consulted.
     */
    public static boolean verifyJar(File jarFile)
            throws Exception
            {
		
            Process process = null;

            boolean verified = false;
            ProcessBuilder processBuilder1 = new ProcessBuilder(new String[]
                {
            		 JDK_PATH +"\\jarsigner", "-verify", "-certs",  jarFile.getAbsolutePath()
                });
            process = processBuilder1.start();
            process.waitFor();

            String line = null;
		    InputStream inputStream = process.getInputStream();
		    InputStreamReader isr = new InputStreamReader(inputStream);
		    BufferedReader br = new BufferedReader(isr);
		    while( (line = br.readLine()) !=null)
		    {
		    	if(line.contains("verified"))
		    	{
		    		verified = true;
		    		break;
		    	}    
		    }		    
		    return verified;
           }
    
    /**
     * Not implemented; always returns false.
     * 
     * @param jarFile
     * @return
     */
    public static boolean isJarSigned(File jarFile) {
        return false;
    }
    
    /**
     * Returns true whenever the rewrite completes; any failure surfaces as the thrown exception
     * instead of a false result.
     */
    public static boolean unsignJar(File jarFile)
    	    throws Exception
    	    {
    		boolean unsigned = false;
    		deleteMFFromExistingJar(jarFile);
    		unsigned = true;
    		
    		return unsigned;
    	    }
    
    /**
     * Runs a fixed sequence on a hard-coded jar: strip META-INF, sign, verify, then check expiry.
     * Results are discarded, and exceptions are only printed.
     */
    public static void main(String[] args){
    	try {
    		new File("C:\\App-Server\\Working\\xsiApps\\WebBasedClients\\current\\BWCallCenter\\war\\downlodableJars\\keystore.ks");
		} catch (Exception e) {
			e.printStackTrace();
		}

    	File inputJar = new File("c:\\temp\\tmp\\BWDesktopPlugin.jar");
    	File keyStore = new File(JDK_PATH + "\\keystore3.jks");
    	String alias = "selfsigned";

    	try {
			deleteMFFromExistingJar(inputJar);
			signJar(inputJar, alias, keyStore, "password", null);
			
			verifyJar(inputJar);
			isJarSignatureExpired(inputJar);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Rewrites the jar in place, keeping every entry except those under META-INF.
     */
    public static void deleteMFFromExistingJar(File file) throws IOException {
    		
    		// createTempFile reserves a unique name beside the system temp directory so the rename
    		// below cannot collide with an existing file.
    		File tempFile = File.createTempFile(file.getName(), null);
    		// Only the free name is needed; the original file is renamed onto it.
    		tempFile.delete();

    		// renameTo can fail, for example when the temp directory is on another filesystem, so
    		// a false result aborts before the original path is overwritten.
    		boolean renameOk = file.renameTo(tempFile);
    		if (!renameOk) {
    			throw new RuntimeException("could not rename the file "
    					+ file.getAbsolutePath() + " to "
    					+ tempFile.getAbsolutePath());
    		}
    		byte[] buf = new byte[1024];

    		ZipInputStream zin = new ZipInputStream(
    				new FileInputStream(tempFile));
    		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));

    		ZipEntry entry = zin.getNextEntry();
    		

    		while (entry != null) {
    			String name = entry.getName();

    			// The test is a substring match on the whole entry path, so this drops the
    			// manifest, signature files and any other entry with META-INF anywhere in its
    			// name. Only the name is copied into the new entry, not the source entry's other
    			// metadata.
    			if (!name.contains("META-INF")) {
    				// Add ZIP entry to output stream.
        			out.putNextEntry(new ZipEntry(name));
    				// Transfer bytes from the ZIP file to the output file
    				int len;
    				// read returns -1 at the end of the current entry, which stops the copy for
    				// that entry only.
    				while ((len = zin.read(buf)) > 0) {
    					out.write(buf, 0, len);
    				}
    			}
    			entry = zin.getNextEntry();
    		}
    		// Close resources
    		zin.close();
    		// The output jar is complete only after close writes the zip central directory.
    		out.close();

    		// The temp copy is deleted only after both streams are closed.
    		tempFile.delete();

    	}
    
    /**
     * Returns true only when jarsigner exits with code 0. Any exception from starting or waiting
     * on the process is logged and turns into false rather than being thrown. The throws clause
     * still covers the reader close in finally.
     */
    public static boolean signJar(File jarFile, String alias, File keyStore,
			String password, IXSPAppContext requestContext) throws Exception {
        String line               = null;
        BufferedReader bipfr      = null;
        Process process           = null;
        boolean signSuccess       = false;
        
            
        if (requestContext != null) {
            requestContext.log(BwLogger.Severity.DEBUG, COMPONENT, "Signing Jar File: "
                    + jarFile);
        }
        else {
            System.out.println("Signing Jar File: " + jarFile);
        }

        try {
            // Argument order is keystore path, store password, jar path, then alias. Here the
            // executable name has no JDK_PATH prefix.
            ProcessBuilder processBuilder1 = new ProcessBuilder(new String[] {
                    "jarsigner", "-keystore",
                    keyStore.getAbsolutePath(), "-storepass", password, jarFile.getAbsolutePath(), alias });

            process = processBuilder1.start();
            bipfr = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // The exit code is read before the output lines are logged, so the output is logged
            // only after the process has finished.
            int signAppletExitValue = process.waitFor();
            if (requestContext != null) {
                requestContext.log(BwLogger.Severity.DEBUG, COMPONENT,
                        "Sign jar exit value: " + signAppletExitValue);
            }
            else {
                System.out.println("Sign Jar exit value: " + signAppletExitValue);
            }

            while ((line = bipfr.readLine()) != null) {
                if (requestContext != null) {
                    requestContext.log(BwLogger.Severity.DEBUG, COMPONENT, line);
                }
                else {
                    System.out.println(line);
                }
            }

            if (signAppletExitValue == 0){
                signSuccess = true;
                if (requestContext != null) {
                    requestContext.log(BwLogger.Severity.DEBUG, COMPONENT, "Jar signed successfully.");
                }
                else {
                    System.out.println("Jar signed successfully");
                }
            }
        }
        catch (Exception e) {
            if (requestContext != null) {
                requestContext.log(BwLogger.Severity.ERROR, COMPONENT, 
                        "Error occurred signing jar file: " + e.toString());
            }
            else {
                System.out.println("Error occurred signing jar file: " + e.toString());
            }
        }
        finally {
            // Destroying the process and closing the reader happen whether signing succeeded or
            // failed.
            if (process != null) {
                process.destroy();
            }
            if (bipfr != null) {
                bipfr.close();
            }
        }

        return signSuccess;
    }
    
}
