/*
 * Signs a JAR supplied as a stream by spooling it to a temporary file, signing that into a second
 * temporary file with BwJarSigner, and streaming the signed bytes to the caller's output. The key
 * comes from a default keystore unless the deployed web app contains a custom-signature marker
 * entry. The web app may be a .war archive or an exploded directory under the active webapps
 * directory. With the marker, the keystore path and alias are built from the servlet context name
 * and a version looked up through JNDI. Failures are logged and reported as a false return rather
 * than thrown, and deletion of both temporary files is attempted on every path.
 */
package com.belrito.xsp;

import com.belrito.util.BwJarSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.jar.JarFile;

import javax.naming.InitialContext;

public class BwSignedJarMgr {
    private static final String SIGNATURE = "BwSignedJarMgr";
    private static final String TMP_FILE_EXTENSION = ".jar";
    private static final String TMP_FILE_NAME = "fileToSign";
    private static final String WAR_FILE_EXTENSION = ".war";
    /**
     * Yields ".jar.signed", so the signed temporary file gets a different suffix from the unsigned
     * one.
     */
    private static final String TMP_FILE_SIGNED_EXTENSION = TMP_FILE_EXTENSION + ".signed";
    private static final int COPY_BUFFER_SIZE = 4096;
    private static final String ENV_WEBAPP_VERSION = "java:comp/env/webAppVersion";
    private static final String WEBAPP_ROOT_CONTEXT_NAME = "/ROOT";
    private static final String WEBAPP_ACTIVE_DIRECTORY = "/usr/local/broadworks/webapps/active";
    private static final String WEBAPP_CUSTOM_SIGNATURE = "jarsToBeSigned/.customSignature";

    private static final String DEFAULT_KEYSTORE_LOCATION = "/var/broadworks/ssl/keystore/belrito.ks";
    private static final String DEFAULT_ALIAS = "belrito";
    private static final String DEFAULT_PWD = "<default-keystore-password>";
    
    /**
     * Filled with the context name, then the version: name "app" and version "2" give an
     * "app_2.ks" keystore and, through WEBAPP_ALIAS, the alias "webappapp_2".
     */
    private static final String WEBAPP_KEYSTORE_LOCATION = "/var/broadworks/ssl/keystore/%s_%s.ks";
    private static final String WEBAPP_ALIAS = "webapp%s_%s";
    private static final String WEBAPP_PWD = "<webapp-keystore-password>";

    
    private BwCommunicationMgr mgr = null;
    private String contextPath = null;
    private String contextName = null;
    
    private String keystore = null;
    private String alias = null;
    private char[] pwd = null;
    
    /**
     * Reads the context path and name once from the manager's servlet context. The root context
     * reports an empty path, which is mapped to "/ROOT" so that isCustomCertificate looks for
     * "active/ROOT.war" rather than "active.war".
     */
    protected BwSignedJarMgr(BwCommunicationMgr mgr) {
        this.mgr = mgr;
        this.contextPath = mgr.getContext().getContextPath();
        this.contextName = mgr.getContext().getServletContextName();
        if("".equals(this.contextPath)) {
            this.contextPath = WEBAPP_ROOT_CONTEXT_NAME;
        }
    }
    
    /**
     * Returns true only after the signed bytes were fully copied to os; on any later failure os
     * may already hold partial output. Null arguments throw before any file is created, and
     * neither caller stream is closed here.
     */
    public boolean sign(String filename, InputStream is, OutputStream os ) {
        if(is == null || os == null || filename == null)
            throw new IllegalArgumentException("null argument");
        
        FileOutputStream tmpOriginal = null;
        FileInputStream tmpSigned = null;
        File tmpOriginalFile = null;
        File tmpSignedFile = null;
        boolean toReturn = false;
        
        try {

            // The keystore, alias and password are chosen on the first call that selects them
            // fully and reused for every later call on this instance.
            if(keystore == null){
                String selectedKeystore = DEFAULT_KEYSTORE_LOCATION;
                this.alias = DEFAULT_ALIAS;
                this.pwd = DEFAULT_PWD.toCharArray();
                if(isCustomCertificate()) {
                    // If this lookup throws, the exception is caught below while keystore is still
                    // null, so the next call repeats the selection.
                    String version = (String)new InitialContext().lookup(ENV_WEBAPP_VERSION);
                    selectedKeystore = String.format(WEBAPP_KEYSTORE_LOCATION, contextName, version);
                    this.alias = String.format(WEBAPP_ALIAS, contextName, version);
                    this.pwd = WEBAPP_PWD.toCharArray();
                }
                // Assigned last because a non-null keystore is what marks the selection as
                // complete.
                this.keystore = selectedKeystore;
            }
            
            tmpOriginalFile = File.createTempFile(TMP_FILE_NAME, TMP_FILE_EXTENSION);
            tmpSignedFile = File.createTempFile(TMP_FILE_NAME, TMP_FILE_SIGNED_EXTENSION);

            mgr.logger.log(BwLogger.Severity.INFO, SIGNATURE, "Signing " + filename + " using " + this.keystore + " and tmp " + tmpOriginalFile.getAbsolutePath() );

            tmpOriginal = new FileOutputStream(tmpOriginalFile);
            copy(is, tmpOriginal);
            // Closed before signing so the signer reads a fully written file, and nulled so the
            // finally block does not close it again.
            tmpOriginal.close();
            tmpOriginal = null;
            
            // The same password is passed for both the keystore and the key.
            BwJarSigner.signFile(tmpOriginalFile, tmpSignedFile, keystore, alias, pwd, pwd, true);
            
            tmpSigned = new FileInputStream(tmpSignedFile);
            copy(tmpSigned,os);
            toReturn = true;
        }
        catch(Exception e) {
            toReturn = false;
            StringWriter sw = new StringWriter(); 
            e.printStackTrace(new PrintWriter(sw));
            mgr.logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Failed to dynamically sign file: " + sw.toString() );
        } finally {
            if(tmpOriginal != null) {
                try {
                    tmpOriginal.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(tmpSigned != null) {
                try {
                    tmpSigned.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs after both streams are closed above; the result of delete is ignored.
            if(tmpOriginalFile != null) {
                tmpOriginalFile.delete();
            }
            if(tmpSignedFile != null) {
                tmpSignedFile.delete();
            }
        }
        return toReturn;
    }
    
    /**
     * Writes only the count each read returned and stops at -1; it neither flushes nor closes
     * either stream.
     */
    private void copy( InputStream is, OutputStream os ) throws Exception { 
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int readbytes = 0;
        while((readbytes = is.read(buffer)) != -1) {
            os.write(buffer,0,readbytes);
        }
    }
    
    private boolean isCustomCertificate() {
        // The archive is preferred: path "/ROOT" first tries "ROOT.war", then the "ROOT"
        // directory.
        File basePath = new File(WEBAPP_ACTIVE_DIRECTORY + this.contextPath + WAR_FILE_EXTENSION);
        if(!basePath.exists()) {
            basePath = new File(WEBAPP_ACTIVE_DIRECTORY + this.contextPath);
        }
        
        if(basePath.isDirectory()) {
            return new File(basePath.getAbsolutePath() + "/" + WEBAPP_CUSTOM_SIGNATURE).exists();
        } else {
            JarFile jar = null;

            try {
                jar = new JarFile(basePath);
                return jar.getEntry(WEBAPP_CUSTOM_SIGNATURE) != null;
            } catch (Exception e) {
                StringWriter sw = new StringWriter(); 
                e.printStackTrace(new PrintWriter(sw));
                mgr.logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Failed to inspect " +  basePath.getAbsolutePath() + "\r\n" + sw.toString() );
            } finally {
                if(jar != null) {
                    try {
                        jar.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }
    }
}
