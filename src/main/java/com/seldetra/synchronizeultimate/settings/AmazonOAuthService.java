/*
 * Gives ScribeJava the OAuth 2.0 authorization and token endpoints for Amazon login, from which
 * the library builds the authorization URL and the token request.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.HttpBasicAuthenticationScheme;

public class AmazonOAuthService extends DefaultApi20 {

    /**
     * Protected, so callers go through getInstance rather than creating their own copies.
     */
    protected AmazonOAuthService()
    {

    }

    public static AmazonOAuthService getInstance()
    {
        return AmazonHolder.instance;
    }

    @Override
    public String getAccessTokenEndpoint()
    {
        return "https://api.amazon.com/auth/o2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl()
    {
        return "https://www.amazon.com/ap/oa";
    }

    /**
     * This uses HttpBasicAuthenticationScheme, as Hubic does; MeoCloud and SugarSync use RequestBodyAuthenticationScheme.
     */
    @Override
    public ClientAuthentication getClientAuthentication()
    {
        return HttpBasicAuthenticationScheme.instance();
    }

    /**
     * Holder class: the JVM creates the single instance the first time getInstance touches it, and
     * class initialization makes that thread-safe.
     */
    private static class AmazonHolder
    {
        private static final AmazonOAuthService instance = new AmazonOAuthService();
    }
}
