/*
 * Gives ScribeJava the three OAuth 1.0a endpoints for IDrive: request token, user authorization
 * and access token. ScribeJava calls them in that order during login. The holder class creates a
 * single instance lazily.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.builder.api.DefaultApi10a;

public class IdriveOAuthService extends DefaultApi10a {

	protected IdriveOAuthService(){
		
	}
	
	public static IdriveOAuthService getInstance(){
		return IdriveHolder.instance;
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "https://evs.idrive.com/evs/oauth/access_token";
	}
	
	@Override
	public Verb getAccessTokenVerb(){
		// getAccessTokenVerb() returns POST while getRequestTokenVerb() returns GET.
		return Verb.POST;
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "https://evs.idrive.com/evs/oauth/authorize";
	}
	
	/**
	 * First step of the 1.0a flow: the user then authorizes the temporary request token fetched
	 * here.
	 */
	@Override
	public String getRequestTokenEndpoint(){
		return "https://evs.idrive.com/evs/oauth/request_token";
	}
	
	@Override
	public Verb getRequestTokenVerb(){
		return Verb.GET;
	}
	
	private static class IdriveHolder {
	    private static final IdriveOAuthService instance = new IdriveOAuthService();
	  }
	
}
