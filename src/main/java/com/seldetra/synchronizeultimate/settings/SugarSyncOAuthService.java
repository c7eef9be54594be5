/*
 * Adapts ScribeJava's OAuth 2.0 flow to the SugarSync token API. createService returns a custom
 * service whose refresh request posts an XML body holding the refresh token plus the apiKey and
 * apiSecret fields of SugarSyncProvider. The same service's signRequest puts the raw token in the
 * Authorization header. Token responses go through SugarSyncTokenParser, which takes the token
 * from the Location header and turns the JSON expiration timestamp into a lifetime in seconds. The
 * service description and the parser are each a single instance created lazily.
 */
package com.seldetra.synchronizeultimate.settings;

import com.seldetra.synchronizeultimate.remote.SugarSyncProvider;
import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.extractors.TokenExtractor;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.RequestBodyAuthenticationScheme;
import com.github.scribejava.core.utils.Preconditions;

/**
 * Overrides the request builder and the token parser. getAuthorizationBaseUrl() returns an empty string.
 */
public class SugarSyncOAuthService extends DefaultApi20 {
/**
 * Shared parser returned by getAccessTokenExtractor(). The token comes from a header, while only the lifetime comes from
 * the JSON body.
 */
public static class SugarSyncTokenParser implements TokenExtractor<OAuth2AccessToken> {

    protected SugarSyncTokenParser() {
    }

    public static SugarSyncTokenParser getInstance() {
      return SugarSyncParserHolder.instance;
    }

    /**
     * Builds a token from a response: the access token is taken from the Location header,
     * the lifetime from the expiration field of the body.
     *
     * @param response the authorization response
     */
    @Override
    public OAuth2AccessToken extract(Response response) throws IOException {
        String responseBody = response.getBody();
        // This check sits outside the try, so a null or empty body makes extract throw to the
        // caller instead of returning a token.
        Preconditions.checkEmptyString(responseBody, "Response body is incorrect. Can't extract a token from an empty string");

        String accessToken = "";
        Integer expiresIn = null;

        try {

            // Read first, so the token is kept even if parsing the body or the date fails below.
            accessToken = response.getHeader("Location");

            DataNode rootNode = JsonParser.parse(responseBody);
            String expiration = "";
            // A missing expiration child leaves the empty string, so the date parse throws and
            // expiresIn stays null.
            try { expiration = rootNode.getChildren().get("expiration").getName(); } catch (Exception e) { }

            try { rootNode.getChildren().get("user").getName(); } catch (Exception e) { }

            // The pattern needs milliseconds and a numeric zone offset such as +0000 after the
            // seconds.
            SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            // seconds until the expiration time
            String expiresInText = (formatter.parse(expiration).getTime() / 1000) - (new Date().getTime() / 1000) + "";
            // An expiration one hour ahead gives "3600" and expiresIn 3600; an expiration already
            // past gives a negative lifetime, not null.
            if(expiresInText!=null) try { expiresIn = Integer.valueOf(expiresInText); } catch (NumberFormatException nfe) { }

        } catch (Exception e) {
        }

        // The token type is fixed to Bearer, the refresh token and scope are empty, and the raw
        // body is kept on the token.
        return new OAuth2AccessToken(accessToken, "Bearer", expiresIn, "", "", responseBody);
    }

    private static class SugarSyncParserHolder {
        private static final SugarSyncTokenParser instance = new SugarSyncTokenParser();
    }
}


    private static class SugarSyncHolder {
        private static final SugarSyncOAuthService instance = new SugarSyncOAuthService();
    }

    protected SugarSyncOAuthService() {

    }

    public static SugarSyncOAuthService getInstance() {
        return SugarSyncHolder.instance;
    }

    /**
     * Overrides ScribeJava's service factory so every service built from this API is a
     * SugarSyncTokenRequest, with its own signing and refresh request; the arguments are passed on
     * in the same order.
     */
    @Override
    public SugarSyncTokenRequest createService(String accessToken, String tokenSecret, String authHeader, String extra0, OutputStream output, String refer, String ownerGUID, String displayName, HttpClientConfig encoder, HttpClient signer) {
        // the output stream is not handed to the service
        SugarSyncTokenRequest request = new SugarSyncTokenRequest(this, accessToken, tokenSecret, authHeader, extra0, refer, ownerGUID, displayName, encoder, signer);
        return request;
    }

    @Override
    public TokenExtractor<OAuth2AccessToken> getAccessTokenExtractor() {
        // Sends every token response through the header-based parser instead of ScribeJava's
        // default JSON extractor.
        return SugarSyncTokenParser.getInstance();
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.sugarsync.com/authorization";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return "";
    }

    @Override
    public ClientAuthentication getClientAuthentication() {
        return RequestBodyAuthenticationScheme.instance();
    }



    /**
     * Request type returned by createService(...) above.
     */
    private static class SugarSyncTokenRequest extends OAuth20Service
    {
        public SugarSyncTokenRequest(DefaultApi20 oauthservice, String accessToken, String tokenSecret, String authHeader, String extra0, String refer, String ownerGUID, String displayName, HttpClientConfig encoder, HttpClient signer) {
            super(oauthservice, accessToken, tokenSecret, authHeader, extra0, refer, ownerGUID, displayName, encoder, signer);
        }

        // adds the authorization header
        @Override
        public void signRequest(OAuth2AccessToken accessToken, OAuthRequest actualRequest) {
            // The token's getAccessToken() value is sent as the Authorization header as it is.
            actualRequest.addHeader("Authorization", accessToken.getAccessToken());
        }

        // builds the XML request for a new access token
        @Override
        protected OAuthRequest createRefreshTokenRequest(String ownerGUID) {
            // This class does not override the access-token verb, so it comes from DefaultApi20,
            // which makes it POST.
            OAuthRequest toReturn = new OAuthRequest(getApi().getAccessTokenVerb(), getApi().getAccessTokenEndpoint());

            String postData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
            postData += "<tokenAuthRequest>";
            // The value passed as ownerGUID is sent as the refresh token, and the key and secret
            // come from static fields of SugarSyncProvider.
            postData += "<refreshToken>"+ownerGUID+"</refreshToken>";
            postData += "<accessKeyId>"+SugarSyncProvider.apiKey+"</accessKeyId>";
            postData += "<privateAccessKey>"+SugarSyncProvider.apiSecret+"</privateAccessKey>";
            postData += "</tokenAuthRequest>";

            // Matches the XML payload set below.
            toReturn.addHeader("Content-Type", "application/xml");

            toReturn.setPayload(postData);

            return toReturn;
        }

    }
}
