/*
 * Gives ScribeJava the OAuth 2.0 endpoints for MEO Cloud through one lazily created shared
 * instance.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.RequestBodyAuthenticationScheme;

public class MeoCloudOAuthService extends DefaultApi20 {

	protected MeoCloudOAuthService(){
		
	}
	
	public static MeoCloudOAuthService getInstance(){
		return MeoCloudHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "https://meocloud.pt/oauth2/token";
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "https://meocloud.pt/oauth2/authorize";
	}
	
	/**
	 * With this scheme ScribeJava puts client_id and client_secret as form fields in the token
	 * request body rather than in an Authorization header.
	 */
	@Override
	public ClientAuthentication getClientAuthentication(){
	    // This uses RequestBodyAuthenticationScheme, as SugarSync does, not HttpBasicAuthenticationScheme.
	    return RequestBodyAuthenticationScheme.instance();
	  }
	
	/**
	 * Built on the first getInstance call; JVM class initialization keeps that thread-safe.
	 */
	private static class MeoCloudHolder {
	    private static final MeoCloudOAuthService instance = new MeoCloudOAuthService();
	  }
	
}
