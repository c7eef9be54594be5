package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a web service's OAuth 2.0 sign-in (sign-in page, token endpoint) and checks that
 * API requests carry an access token it gave out. The sign-in page signs in at once and sends the
 * browser on to redirect_uri with a code (and the state it was given); the token endpoint trades
 * that code, or a refresh token it gave out, for a bearer token. Client ids and secrets are not checked.
 */
public class OAuth2StandIn {
	final Set<String> codes = ConcurrentHashMap.newKeySet();
	final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	public void authorize(HttpExchange exchange) throws Exception {
		Map<String, String> q = HttpsStandIn.params(exchange);
		String callback = q.get("redirect_uri"), code = UUID.randomUUID().toString();
		if (callback == null || !"code".equals(q.get("response_type"))) {
			HttpsStandIn.send(exchange, 400, "text/plain", "redirect_uri and response_type=code wanted".getBytes());
			return;
		}
		codes.add(code);
		String state = q.containsKey("state") ? "&state=" + java.net.URLEncoder.encode(q.get("state"), "UTF-8") : "";
		// redirect_uri is followed as given and never matched against an address registered for
		// the client.
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "code=" + code + state);
		HttpsStandIn.send(exchange, 302, null, new byte[0]);
	}

	public void token(HttpExchange exchange) throws Exception {
		Map<String, String> q = HttpsStandIn.params(exchange);
		String grant = q.get("grant_type");
		boolean ok = "authorization_code".equals(grant) ? codes.remove(q.get("code"))
				: "refresh_token".equals(grant) && refreshTokens.contains(q.get("refresh_token"));
		if (!ok) {
			HttpsStandIn.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes());
			return;
		}
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		accessTokens.add(access);
		refreshTokens.add(refresh);
		// Access tokens never expire here; they keep working past the expires_in of 3600 seconds
		// announced in this reply.
		HttpsStandIn.send(exchange, 200, "application/json", ("{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
				+ "\",\"token_type\":\"bearer\",\"expires_in\":3600}").getBytes());
	}

	/** True when the request carries a bearer token (header, or access_token parameter) given out here. */
	public boolean signed(HttpExchange exchange) throws Exception {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Bearer "))
			return accessTokens.contains(header.substring(7).trim());
		String query = exchange.getRequestURI().getRawQuery();
		return query != null && query.matches("(.*&)?access_token=[^&]+.*")
				&& accessTokens.contains(query.replaceAll("(.*&)?access_token=([^&]+).*", "$2"));
	}

	/** True when the request is signed with an access token given out here; else answers 401. */
	public boolean allowed(HttpExchange exchange) throws Exception {
		if (signed(exchange))
			return true;
		// No WWW-Authenticate header is sent with this 401, which RFC 6750 requires of a resource
		// server.
		HttpsStandIn.send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes());
		return false;
	}
}
