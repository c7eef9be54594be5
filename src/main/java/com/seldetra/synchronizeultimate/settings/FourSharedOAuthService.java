package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.builder.api.DefaultApi10a;

/**
 * Extends DefaultApi10a rather than DefaultApi20, so it also overrides getRequestTokenEndpoint() and getRequestTokenVerb(). Single shared instance created on
 * first use.
 */
public class FourSharedOAuthService extends DefaultApi10a {

	protected FourSharedOAuthService(){
		
	}
	
	public static FourSharedOAuthService getInstance(){
		return FourSharedHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "https://api.4shared.com/v1_2/oauth/token";
	}
	
	@Override
	public Verb getAccessTokenVerb(){
		// Both getAccessTokenVerb() and getRequestTokenVerb() return GET here.
		return Verb.GET;
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "https://api.4shared.com/v1_2/oauth/authorize";
	}
	
	@Override
	public String getRequestTokenEndpoint(){
		return "https://api.4shared.com/v1_2/oauth/initiate";
	}
	
	@Override
	public Verb getRequestTokenVerb(){
		return Verb.GET;
	}
	
	private static class FourSharedHolder {
	    private static final FourSharedOAuthService instance = new FourSharedOAuthService();
	  }
	
}
