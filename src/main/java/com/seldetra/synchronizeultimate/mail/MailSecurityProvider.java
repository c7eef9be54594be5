/*
 * A java.security.Provider whose entries map JSSE service names to implementation class names. The
 * security framework looks these up by string when a TLS context or an X509 key or trust factory
 * is requested.
 */
package com.seldetra.synchronizeultimate.mail;

import java.security.Provider;

/**
 * The JSSE provider Mailer registers for its SMTPS sessions (TLS context and X509 key and trust
 * managers).
 */
public final class MailSecurityProvider extends Provider {

    public MailSecurityProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
        // This alias makes a request for TLSv1 resolve to the same class as SSLContext.TLS.
        put("Alg.Alias.SSLContext.TLSv1", "TLS");
        put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
        put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
    }
}
