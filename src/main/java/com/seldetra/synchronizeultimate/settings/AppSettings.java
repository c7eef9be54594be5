/*
 * Supplies a single DefaultApi20 through five static getters that all return the same object.
 */
package com.seldetra.synchronizeultimate.settings;

import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * The api the token-less backends (Pogoplug, Seafile, pCloud, PHP, Synology, Pydio, Swift, ...)
 * build their OAuth20Service from: they use the service only to send requests through the
 * account's http client and sign nothing, so no endpoint is ever called. Single shared instance.
 */
public class AppSettings extends DefaultApi20 {

	/**
	 * The constructor is protected, so outside this package only subclasses can create further
	 * instances.
	 */
	protected AppSettings(){
		
	}
	
	public static AppSettings getInstance(){
		return AppSettingsHolder.instance;
	}
	
	public static AppSettings getApi(){
		return getInstance();
	}
	
	public static AppSettings getDefaultApi(){
		return getInstance();
	}
	
	public static AppSettings getServiceApi(){
		return getInstance();
	}
	
	public static AppSettings getOAuthApi(){
		return getInstance();
	}
	
	@Override
	public String getAccessTokenEndpoint(){
		return "";
	}
	
	@Override
	protected String getAuthorizationBaseUrl(){
		return "";
	}
	
	/**
	 * The holder is initialised on the first getInstance call, so the instance is created lazily
	 * and once, under the JVM's class-initialisation lock.
	 */
	private static class AppSettingsHolder {
	    private static final AppSettings instance = new AppSettings();
	  }
	
}
