/*
 * Answers the OAuth steps through OAuth2StandIn and, once a request is allowed, the account and
 * credentials calls. Credentials hand out a fresh token from the shared SwiftServer together with
 * its storage URL, expiring one day later.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for the hubiC API 1.0 (api.hubic.com/1.0/) and its OAuth 2.0 sign-in
 * (api.hubic.com/oauth/auth/, token at api.hubic.com/oauth/token/) as remote/HubicBackend uses them:
 * account and account/credentials, whose token and endpoint open the Swift storage, a SwiftServer
 * on the same folder (real files; containers are its folders).
 */
public class HubicServer {
	final OAuth2StandIn oauth = new OAuth2StandIn();
	final SwiftServer swift;

	public HubicServer(File root) throws Exception {
		swift = new SwiftServer(root, null, null);
		HttpsStandIn.serve("api.hubic.com", this::handle);
	}

	void handle(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath();
		if (p.equals("/oauth/auth/"))
			oauth.authorize(x);
		else if (p.equals("/oauth/token/"))
			oauth.token(x);
		else if (!oauth.allowed(x))
			return;
		else if (p.equals("/1.0/account"))
			HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("email", "user@example.com").put("firstname", "Hubi").put("lastname", "User")
					.put("creationDate", "2014-01-01T00:00:00+01:00").put("offer", "25g").put("language", "en").toString().getBytes(StandardCharsets.UTF_8));
		else if (p.equals("/1.0/account/credentials"))
			HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("token", swift.newToken()).put("endpoint", swift.storageUrl)
					.put("expires", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() + 86400000L)))
					.toString().getBytes(StandardCharsets.UTF_8));
		else
			HttpsStandIn.send(x, 404, "application/json", "{\"error\":\"not_found\"}".getBytes());
	}
}
