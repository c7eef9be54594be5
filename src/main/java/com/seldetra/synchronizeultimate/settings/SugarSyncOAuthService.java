package com.seldetra.synchronizeultimate.settings;

import com.seldetra.synchronizeultimate.remote.SugarSyncProvider;
import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Overrides the request builder and the token parser. d() returns an empty string.
 */
public class SugarSyncOAuthService extends d.e.a.b.a.b.c_2 {
/**
 * Shared parser returned by b(). The token comes from a header, while only the lifetime comes from
 * the JSON body.
 */
public static class SugarSyncTokenParser implements d.e.a.b.c.i_2<d.e.a.b.f.d_2> {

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
    public d.e.a.b.f.d_2 a(d.e.a.b.f.i_2 response) throws IOException {
        String responseBody = response.a();
        d.e.a.b.k.b.a(responseBody, "Response body is incorrect. Can't extract a token from an empty string");

        String accessToken = "";
        Integer expiresIn = null;

        // Anything thrown below is swallowed. accessToken keeps the header value if it was read,
        // otherwise "", and expiresIn stays null.
        try {

            accessToken = response.a("Location");

            DataNode rootNode = JsonParser.parse(responseBody);
            String expiration = "";
            // A missing expiration leaves "", and the parse below then throws. The user lookup
            // result is discarded.
            try { expiration = ((DataNode) rootNode.getChildren().get("expiration")).getName(); } catch (Exception e) { }

            try { ((DataNode) rootNode.getChildren().get("user")).getName(); } catch (Exception e) { }

            // Z expects a numeric offset such as +0000. For example, an expiration at 10:00:00
            // with now at 09:00:00 gives 3600. A past time gives a negative value.
            SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            // seconds until the expiration time
            String expiresInText = (formatter.parse(expiration).getTime() / 1000) - (new Date().getTime() / 1000) + "";
            // A value outside int range fails to parse and leaves expiresIn null.
            if(expiresInText!=null) try { expiresIn = Integer.valueOf(expiresInText); } catch (NumberFormatException nfe) { }

        } catch (Exception e) {
        }

        // The raw body is passed as the last argument.
        return new d.e.a.b.f.d_2(accessToken, "Bearer", expiresIn, "", "", responseBody);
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

    @Override
    public SugarSyncTokenRequest a(String accessToken, String tokenSecret, String authHeader, String extra0, OutputStream output, String refer, String ownerGUID, String displayName, d.e.a.b.d.c_2 encoder, d.e.a.b.d.b signer) {
        // the output stream is not handed to the service
        SugarSyncTokenRequest request = new SugarSyncTokenRequest(this, accessToken, tokenSecret, authHeader, extra0, refer, ownerGUID, displayName, encoder, signer);
        return request;
    }

    @Override
    public d.e.a.b.c.i_2<d.e.a.b.f.d_2> b() {
        // Makes this service use the parser above.
        return SugarSyncTokenParser.getInstance();
    }

    @Override
    public String a() {
        return "https://api.sugarsync.com/authorization";
    }

    @Override
    protected String d() {
        return "";
    }

    @Override
    public d.e.a.b.h.a.a e() {
        return d.e.a.b.h.a.c_2.a();
    }



    /**
     * Request type returned by a(...) above.
     */
    private static class SugarSyncTokenRequest extends d.e.a.b.g.b
    {
        public SugarSyncTokenRequest(d.e.a.b.a.b.c_2 oauthservice, String accessToken, String tokenSecret, String authHeader, String extra0, String refer, String ownerGUID, String displayName, d.e.a.b.d.c_2 encoder, d.e.a.b.d.b signer) {
            super(oauthservice, accessToken, tokenSecret, authHeader, extra0, refer, ownerGUID, displayName, encoder, signer);
        }

        // adds the authorization header
        @Override
        public void a(d.e.a.b.f.d_2 accessToken, d.e.a.b.f.f_2 actualRequest) {
            // The token's b() value is sent as the Authorization header as it is.
            actualRequest.b("Authorization", accessToken.b());
        }

        // builds the XML request for a new access token
        @Override
        protected d.e.a.b.f.f_2 c(String ownerGUID) {
            // ownerGUID fills refreshToken. Every value is inserted as it is, so none may contain
            // XML markup characters.
            d.e.a.b.f.f_2 toReturn = new d.e.a.b.f.f_2(e().c(), e().a());

            String postData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
            postData += "<tokenAuthRequest>";
            postData += "<refreshToken>"+ownerGUID+"</refreshToken>";
            postData += "<accessKeyId>"+SugarSyncProvider.apiKey+"</accessKeyId>";
            postData += "<privateAccessKey>"+SugarSyncProvider.apiSecret+"</privateAccessKey>";
            postData += "</tokenAuthRequest>";

            // Matches the XML body built above.
            toReturn.b("Content-Type", "application/xml");

            toReturn.b(postData);

            return toReturn;
        }

    }
}
