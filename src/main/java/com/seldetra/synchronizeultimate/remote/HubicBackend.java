/*
 * Connects a Swift-style storage backend to an OAuth2 account API. The constructor builds the
 * OAuth2 service from built-in or per-account credentials. initialize then authenticates, fetches
 * the account record and calls checkConnection, which obtains a storage token and endpoint and
 * stores them in authToken and storageUrl. checkConnection reuses those credentials until shortly
 * before their expiry, so repeated calls make no request while they stay valid. getInfoList adds
 * account details to whatever the parent class lists.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.settings.HubicOAuthService;
import com.seldetra.synchronizeultimate.util.EventLogger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

public class HubicBackend extends SwiftStorage {

    public static String callbackUrl = "http://localhost/";
    public static String apiUrl = "https://api.hubic.com/1.0/";

    public static String scope = "usage.r,account.r,getAllLinks.r,credentials.r,activate.w,links.drw";
    public static String apiKey = "YOUR_API_KEY";
    public static String apiSecret = "YOUR_API_SECRET";

    /**
     * Expiry of the storage credentials in epoch milliseconds; 0 means none were fetched yet,
     * which forces checkConnection to request them.
     */
    public long tokenExpiry = 0L;

    public HubicBackend(Context mContext, EventLogger log, DataRemoteaccounts account) {
        super(mContext, log, account);

        // Built-in values are overridden only when the account enables a custom backend, and then
        // only field by field for non-empty values; an empty scope leaves the scope unset on the
        // builder.
        String let_api_key=apiKey;
        String let_api_secret=apiSecret;
        String let_api_scope=scope;
        String let_api_callback=callbackUrl;
        if (this.account._api_custombackend1) {
            if (!this.account._api_key.equals(""))
                let_api_key=this.account._api_key;
            if (!this.account._api_secret.equals(""))
                let_api_secret=this.account._api_secret;
            if (!this.account._api_scope1.equals(""))
                let_api_scope=this.account._api_scope1;
            if (!this.account._api_callback1.equals(""))
                let_api_callback=this.account._api_callback1;
        }

        ServiceBuilder httpClientFactory1 = new ServiceBuilder(let_api_key);
        httpClientFactory1.apiKey(let_api_key);
        httpClientFactory1.apiSecret(let_api_secret);
        if (!let_api_scope.equals(""))
            httpClientFactory1.scope(let_api_scope);
        httpClientFactory1.callback(let_api_callback);
        // The OAuth2 service sends its requests through client, the HTTP client this object
        // already holds.
        httpClientFactory1.httpClient(client);

        oauth2Service = httpClientFactory1.build(HubicOAuthService.getInstance());
    }

    @Override
    public boolean initialize() throws Exception {
        authenticate();

        // The account request checks that the token works: a non-2xx reply throws with its code
        // and message, and a body that isn't a JSON object makes JSONObject throw.
        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "account");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String reasonPhrase = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + reasonPhrase);
        }
        String httpresponse=response.getBody();
        String text1="output:" + httpresponse;
        JSONObject rp = new JSONObject(httpresponse);

        checkConnection();

        initialized=true;
        return isInitialized();
    }

    /**
     * Appends account details to the parent's list, adding a title entry first only when the
     * parent returned nothing. getString throws when any of the six keys is missing, so no partial
     * list is returned.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> list = super.getInfoList();

        authenticate();

        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "account");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String reasonPhrase = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + reasonPhrase);
        }
        String httpresponse=response.getBody();
        JSONObject rp = new JSONObject(httpresponse);

        if (list.size() < 1) {
            list.add(createTitleInfo("Server data"));
        }
        list.add(createInfo("Email", rp.getString("email")));
        list.add(createInfo("First name", rp.getString("firstname")));
        list.add(createInfo("Last name", rp.getString("lastname")));
        list.add(createInfo("Creation date", rp.getString("creationDate")));
        list.add(createInfo("Offer", rp.getString("offer")));
        list.add(createInfo("Language", rp.getString("language")));

        return list;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    @Override
    public boolean checkConnection() throws Exception {
        // Credentials are still valid for more than two seconds
        if (tokenExpiry > 1 && tokenExpiry - 2000 - new Date().getTime() > 0)
            return true;

        // Example: with tokenExpiry 5000 ms ahead of now, 5000 - 2000 = 3000 > 0 and the method
        // returns early; at 1500 ms ahead the margin is negative and fresh credentials are
        // requested.
        authenticate();

        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "account/credentials");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String reasonPhrase = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + reasonPhrase);
        }
        String httpresponse=response.getBody();
        String text1="output:" + httpresponse;
        JSONObject rp = new JSONObject(httpresponse);
            // Token and endpoint replace the previous ones, and a trailing slash is added so paths
            // can be appended directly: an endpoint ending in /v1/abc becomes /v1/abc/.
            authToken = rp.getString("token");
            storageUrl = rp.getString("endpoint");
            if (!storageUrl.endsWith("/"))
                storageUrl=storageUrl+"/";

        // The expires string is parsed by ParseUtils.parseDate and kept in milliseconds for the
        // early-return check above.
        tokenExpiry = ParseUtils.parseDate(rp.getString("expires")).getTime();
        return true;
    }

}
