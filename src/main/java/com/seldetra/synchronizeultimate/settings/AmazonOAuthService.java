package com.seldetra.synchronizeultimate.settings;

/**
 * Single shared instance. The holder class creates it on the first getInstance call, and class
 * initialization runs only once.
 */
public class AmazonOAuthService extends d.e.a.b.a.b.c_2 {

    protected AmazonOAuthService()
    {

    }

    public static AmazonOAuthService getInstance()
    {
        return AmazonHolder.instance;
    }

    @Override
    public String a()
    {
        return "https://api.amazon.com/auth/o2/token";
    }

    @Override
    protected String d()
    {
        return "https://www.amazon.com/ap/oa";
    }

    /**
     * This uses b.a(), as Hubic does; MeoCloud and SugarSync use c_2.a().
     */
    @Override
    public d.e.a.b.h.a.a e()
    {
        return d.e.a.b.h.a.b.a();
    }

    private static class AmazonHolder
    {
        private static final AmazonOAuthService instance = new AmazonOAuthService();
    }
}
