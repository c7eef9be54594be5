package com.seldetra.synchronizeultimate.settings;

import d.e.a.b.f.k_2;

/**
 * Extends b, like FourShared and SmugMug. Single shared instance created on first use.
 */
public class IdriveOAuthService extends d.e.a.b.a.b.b {

	protected IdriveOAuthService(){
		
	}
	
	public static IdriveOAuthService getInstance(){
		return IdriveHolder.instance;
	}
	
	@Override
	public String a(){
		return "https://evs.idrive.com/evs/oauth/access_token";
	}
	
	@Override
	public k_2 c(){
		// c() returns POST while i() returns GET.
		return k_2.POST;
	}
	
	@Override
	protected String d(){
		return "https://evs.idrive.com/evs/oauth/authorize";
	}
	
	@Override
	public String g(){
		return "https://evs.idrive.com/evs/oauth/request_token";
	}
	
	@Override
	public k_2 i(){
		return k_2.GET;
	}
	
	private static class IdriveHolder {
	    private static final IdriveOAuthService instance = new IdriveOAuthService();
	  }
	
}
