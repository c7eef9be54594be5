package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a web service's OAuth 1.0a sign-in (request token, sign-in page, access token)
 * and checks that API requests carry an access token it gave out. Signatures are not checked.
 * The sign-in page signs in at once and sends the browser on to the callback with the request
 * token as oauth_token and as oauth_verifier (the 4shared editor reads the verifier from oauth_token).
 */
public class OAuth1StandIn {
	final Map<String, String> callbacks = new ConcurrentHashMap<>();
	final Set<String> signedIn = ConcurrentHashMap.newKeySet();
	final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	public void requestToken(HttpExchange exchange) throws Exception {
		String token = UUID.randomUUID().toString();
		callbacks.put(token, HttpsStandIn.oauth(exchange).getOrDefault("oauth_callback", "oob"));
		HttpsStandIn.send(exchange, 200, "application/x-www-form-urlencoded",
				("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true").getBytes());
	}

	public void signInPage(HttpExchange exchange) throws Exception {
		String token = HttpsStandIn.params(exchange).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null) {
			HttpsStandIn.send(exchange, 401, "text/plain", "unknown request token".getBytes());
			return;
		}
		signedIn.add(token);
		// A callback of oob is still used as a redirect target, while OAuth 1.0a has the provider
		// show the verifier to the user in that case.
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + token);
		HttpsStandIn.send(exchange, 302, null, new byte[0]);
	}

	public void accessToken(HttpExchange exchange) throws Exception {
		Map<String, String> oauth = HttpsStandIn.oauth(exchange);
		String token = oauth.get("oauth_token");
		if (token == null || !signedIn.remove(token) || !token.equals(oauth.get("oauth_verifier"))) {
			HttpsStandIn.send(exchange, 401, "text/plain", "request token not signed in".getBytes());
			return;
		}
		String access = UUID.randomUUID().toString();
		accessTokens.add(access);
		HttpsStandIn.send(exchange, 200, "application/x-www-form-urlencoded", ("oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID()).getBytes());
	}

	/** True when the request is signed with an access token given out here. */
	public boolean signed(HttpExchange exchange) throws Exception {
		String token = HttpsStandIn.oauth(exchange).get("oauth_token");
		return token != null && accessTokens.contains(token);
	}

	/** True when the request is signed with an access token given out here; else answers 401. */
	public boolean allowed(HttpExchange exchange) throws Exception {
		if (signed(exchange))
			return true;
		HttpsStandIn.send(exchange, 401, "text/plain", "not signed in".getBytes());
		return false;
	}
}
