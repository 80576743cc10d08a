package com.belrito.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import com.belrito.xsp.BwLogger;

/**
 * Key manager of the platform's TLS links: hands each call to the key manager it wraps,
 * so that it can serve an SSLEngine as well as a socket, and logs the alias chosen.
 */
public class BWX509KeyManager extends X509ExtendedKeyManager
{
    private final X509KeyManager keyManager;
    private final String componentName;
    private final BwLogger logger;

    /**
     * @param keyManager the key manager that does the work
     * @param componentName the component named in the log, may be null
     * @param logger the logger, may be null
     */
    public BWX509KeyManager(X509KeyManager keyManager, String componentName, BwLogger logger)
    {
        this.keyManager = keyManager;
        this.componentName = componentName;
        this.logger = logger;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return logAlias(keyManager.chooseClientAlias(keyType, issuers, socket));
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return logAlias(keyManager.chooseServerAlias(keyType, issuers, socket));
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager.getPrivateKey(alias);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        if (keyManager instanceof X509ExtendedKeyManager)
        {
            return logAlias(((X509ExtendedKeyManager) keyManager).chooseEngineClientAlias(keyType, issuers, engine));
        }
        return chooseClientAlias(keyType, issuers, null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        if (keyManager instanceof X509ExtendedKeyManager)
        {
            return logAlias(((X509ExtendedKeyManager) keyManager).chooseEngineServerAlias(keyType, issuers, engine));
        }
        return chooseServerAlias(keyType, issuers, null);
    }

    private String logAlias(String alias)
    {
        if (logger != null)
        {
            logger.log(BwLogger.Severity.DEBUG, componentName, "TLS key alias chosen: " + alias);
        }
        return alias;
    }
}
