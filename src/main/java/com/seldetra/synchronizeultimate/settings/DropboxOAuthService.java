/*
 * Gives ScribeJava the OAuth 2.0 endpoints for Dropbox through one shared instance that the holder
 * class creates lazily.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.builder.api.DefaultApi20;

public class DropboxOAuthService extends DefaultApi20 {

	protected DropboxOAuthService(){
		
	}
	
	public static DropboxOAuthService getInstance(){
		return DropboxHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		// The token URL already carries grant_type=authorization_code in its query string.
		return "https://api.dropbox.com/oauth2/token?grant_type=authorization_code";
	}
	
	@Override
	public Verb getAccessTokenVerb(){
		return Verb.POST;
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "https://www.dropbox.com/oauth2/authorize";
	}
	
	/**
	 * Built on the first getInstance call.
	 */
	private static class DropboxHolder {
	    private static final DropboxOAuthService instance = new DropboxOAuthService();
	  }
	
}
