package com.seldetra.synchronizeultimate.settings;

/**
 * Single shared instance held by MeoCloudHolder and created on first use.
 */
public class MeoCloudOAuthService extends d.e.a.b.a.b.c_2 {

	protected MeoCloudOAuthService(){
		
	}
	
	public static MeoCloudOAuthService getInstance(){
		return MeoCloudHolder.instance;
	}
	
	@Override
	public String a(){
		return "https://meocloud.pt/oauth2/token";
	}
	
	@Override
	protected String d(){
		return "https://meocloud.pt/oauth2/authorize";
	}
	
	@Override
	public d.e.a.b.h.a.a e(){
	    // This uses c_2.a(), as SugarSync does, not b.a().
	    return d.e.a.b.h.a.c_2.a();
	  }
	
	private static class MeoCloudHolder {
	    private static final MeoCloudOAuthService instance = new MeoCloudOAuthService();
	  }
	
}
