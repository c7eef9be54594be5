package com.seldetra.synchronizeultimate.settings;

import d.e.a.b.f.k_2;

/**
 * Extends b, so it also overrides g() and i(). Single shared instance created on first use.
 */
public class SmugMugOAuthService extends d.e.a.b.a.b.b {

	protected SmugMugOAuthService(){
		
	}
	
	public static SmugMugOAuthService getInstance(){
		return SmugMugHolder.instance;
	}
	
	@Override
	public String a(){
		return "https://api.smugmug.com/services/oauth/getAccessToken.mg";
	}
	
	@Override
	public k_2 c(){
		return k_2.GET;
		
	}
	
	@Override
	protected String d(){
		// The d() URL fixes Access=Full and Permissions=Modify in its query string.
		return "https://api.smugmug.com/services/oauth/authorize.mg?Access=Full&Permissions=Modify";
	}
	
	@Override
	public String g(){
		return "https://api.smugmug.com/services/oauth/getRequestToken.mg";
	}
	
	@Override
	public k_2 i(){
		return k_2.GET;
	}
	
	private static class SmugMugHolder {
	    private static final SmugMugOAuthService instance = new SmugMugOAuthService();
	  }
	
}
