/*
 * Gives ScribeJava the OAuth 2.0 authorization and token endpoints for hubiC through one lazily
 * created shared instance.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.HttpBasicAuthenticationScheme;

public class HubicOAuthService extends DefaultApi20 {

	protected HubicOAuthService(){
		
	}
	
	public static HubicOAuthService getInstance(){
		return HubicHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "https://api.hubic.com/oauth/token/";
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "https://api.hubic.com/oauth/auth/";
	}
	
	/**
	 * With HTTP Basic, ScribeJava sends the client id and secret base64-encoded in the
	 * Authorization header of token requests, not in the form body.
	 */
	@Override
	public ClientAuthentication getClientAuthentication(){
	    return HttpBasicAuthenticationScheme.instance();
	  }
	
	private static class HubicHolder {
	    private static final HubicOAuthService instance = new HubicOAuthService();
	  }
	
}
