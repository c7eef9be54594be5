package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.builder.api.DefaultApi10a;

/**
 * Extends DefaultApi10a, so it also overrides getRequestTokenEndpoint() and getRequestTokenVerb(). Single shared instance created on first use.
 */
public class SmugMugOAuthService extends DefaultApi10a {

	protected SmugMugOAuthService(){
		
	}
	
	public static SmugMugOAuthService getInstance(){
		return SmugMugHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "https://api.smugmug.com/services/oauth/getAccessToken.mg";
	}
	
	@Override
	public Verb getAccessTokenVerb(){
		return Verb.GET;
		
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		// The getAuthorizationBaseUrl() URL fixes Access=Full and Permissions=Modify in its query string.
		return "https://api.smugmug.com/services/oauth/authorize.mg?Access=Full&Permissions=Modify";
	}
	
	@Override
	public String getRequestTokenEndpoint(){
		return "https://api.smugmug.com/services/oauth/getRequestToken.mg";
	}
	
	@Override
	public Verb getRequestTokenVerb(){
		return Verb.GET;
	}
	
	private static class SmugMugHolder {
	    private static final SmugMugOAuthService instance = new SmugMugOAuthService();
	  }
	
}
