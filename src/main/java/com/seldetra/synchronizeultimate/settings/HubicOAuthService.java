package com.seldetra.synchronizeultimate.settings;

/**
 * Single shared instance held by HubicHolder. The trailing slashes in both URLs are part of the
 * values.
 */
public class HubicOAuthService extends d.e.a.b.a.b.c_2 {

	protected HubicOAuthService(){
		
	}
	
	public static HubicOAuthService getInstance(){
		return HubicHolder.instance;
	}
	
	@Override
	public String a(){
		return "https://api.hubic.com/oauth/token/";
	}
	
	@Override
	protected String d(){
		return "https://api.hubic.com/oauth/auth/";
	}
	
	@Override
	public d.e.a.b.h.a.a e(){
	    return d.e.a.b.h.a.b.a();
	  }
	
	private static class HubicHolder {
	    private static final HubicOAuthService instance = new HubicOAuthService();
	  }
	
}
