package com.seldetra.synchronizeultimate.settings;

import d.e.a.b.f.k_2;

/**
 * Single shared instance held by DropboxHolder and created on first use.
 */
public class DropboxOAuthService extends d.e.a.b.a.b.c_2 {

	protected DropboxOAuthService(){
		
	}
	
	public static DropboxOAuthService getInstance(){
		return DropboxHolder.instance;
	}
	
	@Override
	public String a(){
		// grant_type is already fixed in this URL's query string.
		return "https://api.dropbox.com/oauth2/token?grant_type=authorization_code";
	}
	
	@Override
	public k_2 c(){
		return k_2.POST;
	}
	
	@Override
	protected String d(){
		return "https://www.dropbox.com/oauth2/authorize";
	}
	
	private static class DropboxHolder {
	    private static final DropboxOAuthService instance = new DropboxOAuthService();
	  }
	
}
