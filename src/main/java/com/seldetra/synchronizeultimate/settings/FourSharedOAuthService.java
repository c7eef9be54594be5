package com.seldetra.synchronizeultimate.settings;

import d.e.a.b.f.k_2;

/**
 * Extends b rather than c_2, so it also overrides g() and i(). Single shared instance created on
 * first use.
 */
public class FourSharedOAuthService extends d.e.a.b.a.b.b {

	protected FourSharedOAuthService(){
		
	}
	
	public static FourSharedOAuthService getInstance(){
		return FourSharedHolder.instance;
	}
	
	@Override
	public String a(){
		return "https://api.4shared.com/v1_2/oauth/token";
	}
	
	@Override
	public k_2 c(){
		// Both c() and i() return GET here.
		return k_2.GET;
	}
	
	@Override
	protected String d(){
		return "https://api.4shared.com/v1_2/oauth/authorize";
	}
	
	@Override
	public String g(){
		return "https://api.4shared.com/v1_2/oauth/initiate";
	}
	
	@Override
	public k_2 i(){
		return k_2.GET;
	}
	
	private static class FourSharedHolder {
	    private static final FourSharedOAuthService instance = new FourSharedOAuthService();
	  }
	
}
