/*
 * Connects the sync app to a remote file server's REST API under an api2 path, where each
 * top-level folder is a library with its own repo id and everything below is a path inside one
 * library. initialize must run first: it builds baseUrl from the account template, pings the
 * server, trades the username and password for a token, and checks that token, after which
 * authorize puts it on each request. Every request is built in the shared tokenHolder field and
 * run by oauth2Service. On HTTP 429 a method sleeps the seconds the server announces and reruns
 * itself from the start, up to three times, counted in throttleRetries. Without a default repo id,
 * the first path part names the library and the rest is the repo path; with one, the whole path
 * lies inside that repo. Listings key each entry by its full path.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.scribejava.core.builder.ServiceBuilder;

public class SeafileConnection extends RemoteClient {

	/**
	 * Builds the request service on the inherited HTTP client, so shutdown and isAvailable close
	 * both the service and that same client.
	 */
	public SeafileConnection(Context mContext2, EventLogger eventLog, DataRemoteaccounts mAccount2) {
		super(mContext2, eventLog, mAccount2);

		ServiceBuilder ob = new ServiceBuilder("a");
		ob.apiKey("a"); ob.callback("b");
		ob.httpClient(client); oauth2Service = ob.build(AppSettings.getApi());
	}

	/**
	 * Counts consecutive 429 retries across all methods, and each successful response resets it to
	 * 0. Once it reaches 3, a further 429 is thrown as an error (or returns false in canRead)
	 * instead of being retried.
	 */
	public int throttleRetries = 0;
	/**
	 * Set by initialize to scheme, host, port and the api2 path, ending in a slash; every endpoint
	 * is appended to it directly, as in baseUrl + "repos/".
	 */
	public String baseUrl = "";
	/**
	 * Token returned by the auth-token call in initialize; authorize sends it as "Token " followed
	 * by this value.
	 */
	public String authToken = "";

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	/**
	 * Adds the JSON Accept header and the token header to the shared tokenHolder, not to the
	 * argument, and returns the argument untouched. Every caller passes tokenHolder itself, so
	 * tokenHolder must already hold the request being built.
	 */
	public OAuthRequest authorize(OAuthRequest request) throws Exception {
		tokenHolder.addHeader("Accept", "application/json; charset=utf-8; indent=4");
		tokenHolder.addHeader("Authorization", "Token " + authToken);
		return request;
	}

	/**
	 * Derives baseUrl, then runs three requests in order: an unauthenticated ping, the token
	 * fetch, and an authenticated ping that proves the token. Any failure other than a retried 429
	 * throws with code, message and body. A retry reruns everything from the URL building on.
	 */
	@Override
	public boolean initialize() throws Exception {
		//prepare the base url
		//fill in the correct details
		String new_SERVER_PATH = account._dest_host;
		// Template tokens in the host are replaced by trimmed account values, or removed when the
		// value is null, so %username% becomes the trimmed login name.
		if (account._login_username != null) { new_SERVER_PATH = new_SERVER_PATH.replace("%username%", account._login_username.trim()); } else { new_SERVER_PATH = new_SERVER_PATH.replace("%username%", ""); }
		if (account._login_password != null) { new_SERVER_PATH = new_SERVER_PATH.replace("%password%", account._login_password.trim()); } else { new_SERVER_PATH = new_SERVER_PATH.replace("%password%", ""); }
		if (account._login_id != null) { new_SERVER_PATH = new_SERVER_PATH.replace("%id%", account._login_id.trim()); } else { new_SERVER_PATH = new_SERVER_PATH.replace("%id%", ""); }
		if (account._dest_domain != null) { new_SERVER_PATH = new_SERVER_PATH.replace("%domain%", account._dest_domain.trim()); } else { new_SERVER_PATH = new_SERVER_PATH.replace("%domain%", ""); }

		if (!new_SERVER_PATH.startsWith("http")) {
			if (account._connection_protocol1.equals("https"))
				new_SERVER_PATH = "https://"+new_SERVER_PATH;
			else
				new_SERVER_PATH = "http://"+new_SERVER_PATH;
		}

		// The trailing slash guarantees that the port step below finds a slash after the host.
		if (!new_SERVER_PATH.endsWith("/"))
			new_SERVER_PATH = new_SERVER_PATH + "/";

		if (new_SERVER_PATH.indexOf(":", new_SERVER_PATH.indexOf("://")+4)==-1) {
			//add port
			int posi = new_SERVER_PATH.indexOf("/", new_SERVER_PATH.indexOf("://")+4);
			new_SERVER_PATH = new_SERVER_PATH.substring(0, posi) + ":" + account._dest_port1 + new_SERVER_PATH.substring(posi, new_SERVER_PATH.length());
		}

		if (!new_SERVER_PATH.contains("/api")) {
			if (new_SERVER_PATH.endsWith("/")) {
				new_SERVER_PATH = new_SERVER_PATH + "api2/";
			} else {
				new_SERVER_PATH = new_SERVER_PATH + "/api2/";
			}
		}

		baseUrl = new_SERVER_PATH;

		//ping the server
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "ping/");
		ParseUtils.applyCharset(this, tokenHolder);
		Response response = null;
		// This first ping carries no token, since none exists yet.
		response = oauth2Service.execute(tokenHolder);
		int in_response_code = response.getCode();
		String in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					// The wait comes from the x-throttle-wait-seconds header. A missing, empty or
					// non-numeric value leaves 0, so the 429 is thrown instead of retried.
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						// Sleeps the header value times 1000 ms, so a header of 5 waits 5000 ms;
						// an interrupt is swallowed and the retry still runs.
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return initialize();
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		// Success resets the shared retry count, so the next request starts with three fresh
		// retries.
		throttleRetries=0;
		// The ping body is read and dropped; only the status decides.
		response.getBody();
		//done pinging the server



		//get the auth token
		tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "auth-token/");
		ParseUtils.applyCharset(this, tokenHolder);
		// Login name and password go out as form parameters. A body that is not JSON or has no
		// token field makes JSONObject or getString throw out of initialize.
		tokenHolder.addBodyParameter("username", account._login_username);
		tokenHolder.addBodyParameter("password", account._login_password);
		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return initialize();
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		throttleRetries=0;
		String in_content = response.getBody();
		JSONObject in_jsonMain = new JSONObject(in_content);
		authToken = in_jsonMain.getString("token");
		//done getting the auth token



		//test authentication
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "auth/ping/");
		ParseUtils.applyCharset(this, tokenHolder);
		// This is the first request carrying the new token, so a rejected token fails here rather
		// than in a later file call.
		authorize(tokenHolder);
		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return initialize();
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		throttleRetries=0;
		in_content = response.getBody();



		// initialized becomes true only after all three requests succeed; shutdown clears it.
		initialized = true;

		return(isInitialized());
	}

	@Override
	public boolean shutdown() throws Exception {
		// Close errors are ignored, so initialized is always cleared and true returned.
		try { oauth2Service.close();  } catch (Exception e) { }
		try { client.close();  } catch (Exception e) { }
		initialized = false;
		return true;
	}

	/**
	 * With a default repo id, the full file path is the repo path; otherwise the repo path comes
	 * from getPathPartAndNext(2). toRootPath then adds a leading slash when it is missing.
	 */
	public String getRepoPath(DataRemoteaccountsFiles file) throws Exception {
		if (!account._connection_default_id.trim().equals(""))
			return toRootPath(file.getPath());
		else
			return toRootPath(file.getPathPartAndNext(2));
	}

	/**
	 * Finds the repo id for a path string: the account default when one is set, otherwise a
	 * listing and name lookup in findIdByPath. Both branches call registerPassword, so an
	 * encrypted repo is unlocked before the caller uses the id.
	 */
	public String resolveDefaultRepo(String path, boolean forWrite) throws Exception {
		if (!account._connection_default_id.trim().equals("")) {
			registerPassword(account._connection_default_id);
			return account._connection_default_id;
		}

		String repoId = findIdByPath(path, forWrite);
		registerPassword(repoId);
		return repoId;
	}

	/**
	 * Like resolveDefaultRepo, but starts from a file object, whose stored ID is used when it is
	 * not empty.
	 */
	public String getRepoId(DataRemoteaccountsFiles file) throws Exception {
		if (!account._connection_default_id.trim().equals("")) {
			registerPassword(account._connection_default_id);
			return account._connection_default_id;
		}

		String repoId = resolveId(file);
		registerPassword(repoId);
		return repoId;
	}

	/**
	 * Repo ids that have already been sent the encryption password. An id is added before the
	 * request goes out, so each repo is tried once per connection even when the unlock fails.
	 */
	ArrayList<String> unlockedRepoIds = new ArrayList<String>();
	/**
	 * Posts the account's private key as the password to repos/<id>/, but only when a non-blank
	 * key is set. The response is not checked and any exception is swallowed.
	 */
	public void registerPassword(String repoId) {
		if (account._connection_encryption_key_private.trim().equals(""))
			return;

		if (unlockedRepoIds.contains(repoId))
			return;

		unlockedRepoIds.add(repoId);

		try {
			tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + repoId + "/");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addBodyParameter("password", account._connection_encryption_key_private.trim());
			authorize(tokenHolder);

			oauth2Service.execute(tokenHolder);
		} catch (Exception e) {
		}
	}

	/**
	 * A non-empty stored ID is returned as is; only an empty one triggers a path search.
	 */
	public String resolveId(DataRemoteaccountsFiles file) throws Exception {
		if (!file.getID().equals(""))
			return file.getID();
		return findIdByPath(file.getPath(), file.isDirectory());
	}

	/**
	 * Lists the folder named by path part 0 through listFolderByPath and returns the ID of the
	 * child stored under path part 1. Zero parts return "", and an empty listing or a missing
	 * child throws.
	 */
	public String findIdByPath(String path, boolean includeLast) throws Exception {
		int totalParts = FileUtils.countPathParts(path);
		if (totalParts == 0)
			return "";

		String pathRest = "";

		pathRest = "didn't find existing, searching: " + path;

		if (1 > totalParts)
			throw new Exception("Couldn't find ID for object, ended unexpectedly.");

		String name = FileUtils.getPathPart(path,1);
		HashMap<String, DataRemoteaccountsFiles> children = listFolderByPath(FileUtils.getPathPart(path,0), "");
		if(children.size() == 0) {
			throw new Exception("Couldn't find ID for folder (1) - "+name);
		}

		DataRemoteaccountsFiles folder = children.get(name);
		if (folder == null)
			throw new Exception("Couldn't find ID for folder (2) - " + name);

		if (1 < totalParts) {
			pathRest = 1+":"+folder.getID();
			return folder.getID();
		}

		pathRest = 1+":"+folder.getID();
		return folder.getID();
	}

	/**
	 * Strips one double quote from each end after trimming, so "\"abc\"" becomes abc. It is
	 * applied to the upload-link and file-link response bodies before they are used as URLs.
	 */
	public String unquote(String value) {
		value = value.trim();
		if (value.startsWith(""+'"'))
			value = value.substring(1);

		if (value.endsWith(""+'"'))
			value = value.substring(0, value.length()-1);

		return value;
	}

	/**
	 * Returns what follows the first count-1 parts. Example: "/lib/a/b" with count 2 has 3 parts;
	 * position starts at 1, the loop jumps past "lib/" to index 5, and the result is "a/b". A
	 * count above the part count gives "", so "/lib" with 2 gives "".
	 */
	public String skipPathParts(String path, int count) {
		int path_parts = countPathParts(path);
		if (count>path_parts)
			return "";

		int position = 0;
		if (path.startsWith("/")) {
			position = 1;
		}

		for (int i=1;i<count;i++) {
			int p = path.indexOf("/", position);
			position = p+1;
		}

		String result = path.substring(position, path.length());
		return result;
	}

	/**
	 * Trims and adds a missing leading slash, so "a/b" becomes "/a/b" and "" becomes "/".
	 */
	public String toRootPath(String path) {
		path = path.trim();
		if (!path.startsWith("/"))
			path = "/" + path;
		return path;
	}

	/**
	 * A single-part path is a whole library and is removed with DELETE on repos/<id>/. Deeper
	 * paths use DELETE on the dir endpoint with p set to the repo path. A 429 reruns the whole
	 * method, including getRepoId.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles dirfile) throws Exception {
		if(dirfile.isDirectory() == false)
			throw new Exception("Delete error: Not a directory.");

		Response response;
		String in_content;
		int in_response_code = 0;
		String in_response_body = "";


		String repo_id = getRepoId(dirfile);

		if (dirfile.getPathPartAmount() == 1) {
			//this is a library
			tokenHolder = new OAuthRequest(Verb.DELETE, baseUrl + "repos/" + repo_id + "/");
			ParseUtils.applyCharset(this, tokenHolder);
			authorize(tokenHolder);

			response = null;
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			in_response_body = response.getMessage();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return deleteDirectory(dirfile);
						}
					}
				}
				throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
			}
			throttleRetries=0;
			in_content = response.getBody();
		} else {
			String path = getRepoPath(dirfile);
			String message = ">3:"+path+"<";
			tokenHolder = new OAuthRequest(Verb.DELETE, baseUrl + "repos/" + repo_id + "/dir/");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addQuerystringParameter("p", getRepoPath(dirfile));
			authorize(tokenHolder);

			response = null;
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			in_response_body = response.getMessage();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return deleteDirectory(dirfile);
						}
					}
				}
				throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
			}
			throttleRetries=0;
			in_content = response.getBody();
		}

		return true;
	}

	/**
	 * Renames in place: only dirTo's name is sent as newname, and dirTo's parent is not used.
	 */
	public boolean renameDirectory(DataRemoteaccountsFiles dirFrom, DataRemoteaccountsFiles dirTo) throws Exception {
		if (!dirFrom.isDirectory()) {
			throw new Exception("Rename error, not a directory.");
		}

		// Libraries (one path part) are refused before any request is sent.
		if (dirFrom.getPathPartAmount()==1)
			throw new Exception("Rename error, not allowed for libraries.");

		String repo_id = getRepoId(dirFrom);

		tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + repo_id + "/dir/");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("p", getRepoPath(dirFrom));
		tokenHolder.addBodyParameter("operation", "rename");
		tokenHolder.addBodyParameter("newname", dirTo.getName());
		authorize(tokenHolder);

		Response response = null;
		response = oauth2Service.execute(tokenHolder);
		int in_response_code = response.getCode();
		String in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return renameDirectory(dirFrom, dirTo);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;

		String in_content = response.getBody();

		return true;
	}

	/**
	 * Reads account/info/ and returns a title row, the email, and three storage sizes. Each size
	 * appears both as a formatted display row and as a raw keyed entry. A missing email makes
	 * getString throw out of the method.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> returnme = new ArrayList<DataOther>();

		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "account/info/");
		ParseUtils.applyCharset(this, tokenHolder);
		authorize(tokenHolder);

		Response response = null;
		response = oauth2Service.execute(tokenHolder);
		int in_response_code = response.getCode();
		String in_response_body = response.getMessage();

		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return getInfoList();
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		throttleRetries=0;


		String in_content = response.getBody();
		JSONObject in_jsonMain = new JSONObject(in_content);

		String output = "output:"+in_content;

		returnme.add(createTitleInfo("Server data"));

		returnme.add(createInfo("Email", ""+in_jsonMain.getString("email")));

		// Missing or non-numeric quota fields stay 0.
		long quota_total = 0;
		try { quota_total = in_jsonMain.getLong("total"); } catch (Exception e2) { }

		long quota_used = 0;
		try { quota_used = in_jsonMain.getLong("usage"); } catch (Exception e2) { }

		// Free space is derived: total 1000 and usage 250 give 750, while total 0 with any usage
		// gives a negative value.
		long quota_free = quota_total - quota_used;

		returnme.add(createInfo("Storage total", FileUtils.formatSize(quota_total)));
		returnme.add(createInfoEntry("quota_total","",""+quota_total,false));
		returnme.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
		returnme.add(createInfoEntry("quota_free","",""+quota_free,false));
		returnme.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
		returnme.add(createInfoEntry("quota_used","",""+quota_used,false));

		return returnme;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles toFile) throws Exception {
		return true;
	}

	/**
	 * Probes read access to a directory. A library is fetched as a JSON object from repos/<id>/,
	 * and a deeper folder is listed as a JSON array from the dir endpoint. A failed repo lookup,
	 * an error status or an unparsable body returns false rather than throwing; a non-directory
	 * argument throws.
	 */
	@Override
	public boolean canRead(DataRemoteaccountsFiles toFile) throws Exception {
		if(toFile.isDirectory() == false)
			throw new Exception("Check error: Not a directory.");

		String repo_id = "";
		try {
			repo_id = getRepoId(toFile);
		} catch (Exception e) {
			return false;
		}

		Response response;
		String in_content;
		int in_response_code = 0;


		if (toFile.getPathPartAmount()==1) {
			//this is a library
			tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/" + repo_id + "/");
			ParseUtils.applyCharset(this, tokenHolder);
			authorize(tokenHolder);
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return canRead(toFile);
						}
					}
				}
				// Non-429 errors return false, and so does a 429 once retries are used up or when
				// no wait was announced.
				return false;
			}
			throttleRetries=0;

			try {
				in_content = response.getBody();
				JSONObject mainObj = new JSONObject(in_content);
			} catch (Exception e) {
				return false;
			}
		} else {
			tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/" + repo_id + "/dir/");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addQuerystringParameter("p", getRepoPath(toFile));
			authorize(tokenHolder);
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return canRead(toFile);
						}
					}
				}
				return false;
			}
			throttleRetries=0;

			try {
				in_content = response.getBody();
				JSONArray mainObj = new JSONArray(in_content);
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * null is allowed; otherwise only entries below the library level (more than one path part)
	 * qualify, so libraries and the root return false.
	 */
	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles aFile1, DataRemoteaccountsFiles aFile2) throws Exception {
		if (aFile1 == null)
			return true;

		if (aFile1.getPathPartAmount() > 1)
			return true;

		return false;
	}

	/**
	 * Uses the same rule as canRenameFile.
	 */
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles aFile1, DataRemoteaccountsFiles aFile2) throws Exception {
		if (aFile1 == null)
			return true;

		if (aFile1.getPathPartAmount()>1)
			return true;

		return false;
	}

	/**
	 * Sends DELETE on repos/<id>/file/ with p set to the file's repo path; canDeleteFile calls it
	 * for every non-directory.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles toCreate) throws Exception {
		if(toCreate.isFile() == false)
			throw new Exception("Delete error: Not a file.");

		Response response;
		String in_content;
		int in_response_code = 0;
		String in_response_body = "";

		String repo_id = getRepoId(toCreate);

		String message = "p1:>"+getRepoPath(toCreate)+"<";
		String message2 = "p2:>"+toCreate.getPathPartAndNext(2)+"<";

		tokenHolder = new OAuthRequest(Verb.DELETE, baseUrl + "repos/" + repo_id + "/file/");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("p", getRepoPath(toCreate));
		authorize(tokenHolder);

		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canCreateFile(toCreate);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;
		String message3 = "response:>"+response.getBody()+"<";
		in_content = response.getBody();

		return true;
	}

	/**
	 * Routes directories and libraries to deleteDirectory and files to canCreateFile, which sends
	 * the file DELETE.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles delFile) throws Exception {
		if (delFile.isDirectory()) {
			return deleteDirectory(delFile);
		} else {
			return canCreateFile(delFile);
		}
	}

	/**
	 * String counterpart of getRepoPath. Without a default repo, the library part is cut off by
	 * skipPathParts(path, 2), so "/lib/a/b" becomes "/a/b" and "/lib" becomes "/".
	 */
	public String toRepoPath(String path) throws Exception {
		if (!account._connection_default_id.trim().equals(""))
			return toRootPath(path);

		return toRootPath(skipPathParts(path,2));
	}

	/**
	 * Creates a directory. A single path part makes a new library with POST to repos/; deeper
	 * paths POST operation mkdir on the dir endpoint of the parent's repo.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles newFile) throws Exception {
		if(newFile.isDirectory() == false)
			throw new Exception("Create directory error: Not a directory.");

		Response response;
		String in_content;
		int in_response_code = 0;
		String in_response_body = "";

		if (newFile.getPathPartAmount() == 1) {
			//this is a new libary
			tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addBodyParameter("name", newFile.getName());
			// The key goes out as passwd only when the encryption flag is on, and untrimmed,
			// unlike in registerPassword.
			if (account._connection_encryption_key_private_enabled)
				tokenHolder.addBodyParameter("passwd", account._connection_encryption_key_private);
			authorize(tokenHolder);

			response = null;
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			in_response_body = response.getMessage();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return canWrite2(newFile);
						}
					}
				}
				throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
			}
			throttleRetries=0;
			in_content = response.getBody();
		} else {
			//this is a new path
			String repo_id = resolveDefaultRepo(newFile.getParent(), true);

			// The repo comes from the parent path, while p is the new folder's own repo path.
			tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + repo_id + "/dir/");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addQuerystringParameter("p", getRepoPath(newFile));
			tokenHolder.addBodyParameter("operation", "mkdir");
			authorize(tokenHolder);

			response = null;
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			in_response_body = response.getMessage();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return canWrite2(newFile);
						}
					}
				}
				throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
			}
			throttleRetries=0;
			in_content = response.getBody();
		}

		return true;
	}

	/**
	 * Uploads the local file at toUpload's path into the remote folder currentFile. It fetches an
	 * upload link for currentFile's repo, posts a multipart form to it with progress reporting,
	 * then renames the file when a temporary name was used. Both the repo id and parent_dir come
	 * from currentFile, not from toUpload.
	 */
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles toUpload) throws Exception {
		Response response;
		String in_content;
		int in_response_code = 0;
		String in_response_body = "";

		if (!toUpload.isFile()) {
			throw new Exception("Upload error: Not a file.");
		}

		String repo_id = getRepoId(currentFile);

		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/" + repo_id + "/upload-link/");
		ParseUtils.applyCharset(this, tokenHolder);
		authorize(tokenHolder);
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canRefreshFile(toUpload);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;
		String in_content_upload = response.getBody();


		// The upload link arrives as a quoted string and is unquoted before being used as the POST
		// target.
		String uploadurl = unquote(in_content_upload);



		//real uploading

		//names containing ';' are uploaded under a temporary name and renamed afterwards
		String fileName = toUpload.getName();
		// Example: "a;b.txt" is sent as, for instance, "42_ab.txt", with a random prefix from 1 to
		// 5000.
		if (fileName.contains(";")) {
			Random rand1 = new Random();
			int n1 = rand1.nextInt(5000) + 1;
			fileName = n1+"_"+fileName.replace(";","");
		}

		tokenHolder = new OAuthRequest(Verb.POST, uploadurl);
		ParseUtils.applyCharset(this, tokenHolder);

		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
		multipartBuilder.setType(MultipartBody.FORM);
		// The filename field carries the temporary name, while the file part keeps the original
		// name. Its content is read from the local path with a MIME type from
		// RemoteClient.getMimeType.
		multipartBuilder.addFormDataPart("filename", fileName);
		multipartBuilder.addFormDataPart("parent_dir", getRepoPath(currentFile));
		multipartBuilder.addFormDataPart("file",toUpload.getName(),RequestBody.create(MediaType.parse(RemoteClient.getMimeType(toUpload.getPath())),new File(toUpload.getPath())));
		MultipartBody multipartBody = multipartBuilder.build();

		// The request goes through executeRaw with tokenHolder's headers, verb and full URL,
		// carrying this counting body rather than a body set on tokenHolder.
		ProgressRequestBody countingBody = new ProgressRequestBody(multipartBody, progressListener);

		// Token headers must be on tokenHolder before executeRaw copies its headers.
		authorize(tokenHolder);

		reportStartTime();
		Response response2 = executeRaw(getAppId(),tokenHolder.getHeaders(),tokenHolder.getVerb(),tokenHolder.getCompleteUrl(),countingBody);

		// The listener is detached once executeRaw returns, and reportEnd receives the local
		// file's length.
		countingBody.setProgressListener((ProgressListener) null);
		reportEnd(toUpload.length());

		in_response_code = response2.getCode();
		in_response_body = response2.getMessage();

		String message1 = "response:"+response2.getBody();

		if(!response2.isSuccessful())
		{
			// A 429 here reruns the whole method, which fetches a new upload link and, for names
			// containing ';', picks a new random name.
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response2.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canRefreshFile(toUpload);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body);
		}
		throttleRetries=0;
		in_content = response2.getBody();

		// Tests the original name, not fileName, so only uploads that used a temporary name are
		// renamed. A 429 on this rename reruns the whole method and so uploads the file again.
		if (toUpload.getName().contains(";")) {
			//rename file
			tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + repo_id + "/dir/");
			ParseUtils.applyCharset(this, tokenHolder);

			// The source is the temporary name joined onto currentFile's path and mapped through
			// toRepoPath; newname restores the original.
			tokenHolder.addQuerystringParameter("p", toRepoPath(FileUtils.joinPath(currentFile.getPath(), fileName)));
			tokenHolder.addBodyParameter("operation", "rename");
			tokenHolder.addBodyParameter("newname", toUpload.getName());
			authorize(tokenHolder);

			response = null;
			response = oauth2Service.execute(tokenHolder);
			in_response_code = response.getCode();
			in_response_body = response.getMessage();
			if (!response.isSuccessful()) {
				if (in_response_code==429) {
					//throttled by the server, wait the announced number of seconds
					if (throttleRetries<3) {
						long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
						if (wait_time_int>0) {
							//sleep this many seconds, then try again
							throttleRetries++;
							try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

							//try again, but keep track of retries!
							return canRefreshFile(toUpload);
						}
					}
				}
				throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
			}
			throttleRetries=0;
			in_content = response.getBody();
		}

		return true;
	}

	/**
	 * The root (a directory with zero parts) is refused and null is allowed. After that, any
	 * directory, or any file more than one part deep, returns true; a file directly at the top
	 * level returns false.
	 */
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles createLinkAFile) throws Exception {
		if (createLinkAFile != null && createLinkAFile.isDirectory() && createLinkAFile.getPathPartAmount()==0)
			return false;
		if (createLinkAFile == null)
			return true;

		if (!createLinkAFile.isFile() || createLinkAFile.getPathPartAmount()>1)
			return true;

		return false;
	}

	/**
	 * Renames either kind: directories go to renameDirectory and files to canSyncFiles, and both
	 * keep the item in place under toFile's name.
	 */
	@Override
	public boolean canVerify(DataRemoteaccountsFiles fromFile, DataRemoteaccountsFiles toFile) throws Exception {
		if (fromFile.isDirectory()) {
			return renameDirectory(fromFile, toFile);
		} else {
			return canSyncFiles(fromFile, toFile);
		}
	}

	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}

	/**
	 * Renames one file with POST operation rename on the file endpoint; only objectTo's name is
	 * sent.
	 */
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles temp_obj2, DataRemoteaccountsFiles objectTo) throws Exception {
		if(temp_obj2.isFile() == false)
			throw new Exception("Rename error: Not a file.");

		Response response;
		String in_content;
		int in_response_code = 0;
		String in_response_body = "";

		String repo_id = getRepoId(temp_obj2);

		tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + repo_id + "/file/");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("p", getRepoPath(temp_obj2));
		tokenHolder.addBodyParameter("operation", "rename");
		tokenHolder.addBodyParameter("newname", objectTo.getName());
		authorize(tokenHolder);

		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canSyncFiles(temp_obj2, objectTo);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;
		in_content = response.getBody();

		return true;
	}

	/**
	 * Reports true without any request, as do the next two checks.
	 */
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles fromFile, DataRemoteaccountsFiles toFile) throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles toObject) throws Exception {
		return true;
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles toObject) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles createLinkAFile) throws Exception {
		return true;
	}

	/**
	 * Closes the service and the HTTP client as shutdown does, but leaves initialized unchanged
	 * and always reports true.
	 */
	@Override
	public boolean isAvailable() throws Exception {
		try { oauth2Service.close();  } catch (Exception e) { }
		try { client.close();  } catch (Exception e) { }
		return true;
	}

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	@Override
	public boolean isPaused() throws Exception {
		return true;
	}

	/**
	 * Strips one leading and one trailing slash, then splits on a literal slash. "/a/b/" gives 2,
	 * "/" and "" give 0, and "a//b" gives 3 because the empty middle part counts.
	 */
	public int countPathParts(String path) {
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		if (path.endsWith("/"))
			path = path.substring(0, path.length()-1);
		if (path.equals(""))
			return 0;

		return path.split(Pattern.quote("/")).length;
	}

	/**
	 * Lowercases each map key and compares it to key_val as given, so key_val must already be
	 * lowercase. Keys are walked in the map's own order and the first non-empty match wins. ""
	 * means not found or empty, which the callers' parseInt turns into no retry.
	 */
	@SuppressLint("DefaultLocale")
    public String findValueIgnoreCase(Map<String, String> map_val, String key_val) {
		for (Object key : map_val.keySet())
		{
			if (key != null && !key.equals("") && key.toString().toLowerCase().equals(key_val)) {
				String value = map_val.get(key.toString());
				if (value != null && !value.equals(""))
					return value;
			}
		}
		return "";
	}

	/**
	 * Copies on the server, with no transfer through the device: POST fileops/copy on the source
	 * repo, with p as the source repo path and dst_repo resolved from toFile's parent path.
	 */
	@Override
	public boolean copyFile(DataRemoteaccountsFiles fromFile, DataRemoteaccountsFiles toFile) throws Exception {

		DataRemoteaccountsFiles from_file = fromFile;
		DataRemoteaccountsFiles to_file = toFile;

		String temp_to_dir = resolveDefaultRepo(toFile.getParent(), true);
		String temp_from_dir = getRepoId(from_file);

		Response response;
		int in_response_code = 0;
		String in_response_body = "";



		tokenHolder = new OAuthRequest(Verb.POST, baseUrl + "repos/" + temp_from_dir + "/fileops/copy/");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("p", getRepoPath(from_file));
		tokenHolder.addBodyParameter("dst_repo", temp_to_dir);
		// dst_dir comes from toFile's getPathPartAndNext(2), and file_names holds only the source
		// name; toFile's own name is not sent.
		tokenHolder.addBodyParameter("dst_dir", to_file.getPathPartAndNext(2));
		tokenHolder.addBodyParameter("file_names", from_file.getName());
		authorize(tokenHolder);

		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return copyFile(fromFile, toFile);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;
		String message = "response:"+response.getBody();

		return true;
	}

	/**
	 * Downloads a remote file into the local file at toFile1's path. The file endpoint first
	 * returns a link, which is unquoted and fetched with the same token headers, and the stream is
	 * then copied to disk. A 429 at either step reruns the whole method and fetches a fresh link.
	 */
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles fromFile1, DataRemoteaccountsFiles toFile1) throws Exception {
		DataRemoteaccountsFiles from_file = fromFile1;
		DataRemoteaccountsFiles to_file = toFile1;

		if (!from_file.isFile()) {
			throw new Exception("Download error: Not a file.");
		}

		int in_response_code = 0;
		String in_response_body = "";

		String downloadurl = "";
		//get the download link
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/" + getRepoId(from_file) + "/file/");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("p", getRepoPath(from_file));
		authorize(tokenHolder);
		Response response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canCopyFile(fromFile1, toFile1);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + "->" + response.getBody());
		}
		throttleRetries=0;

		String temp = response.getBody();
		// The link body is a quoted string; unquote turns it into a usable URL.
		downloadurl = unquote(temp);
		//done getting the download link




		//get the file
		tokenHolder = new OAuthRequest(Verb.GET, downloadurl);
		ParseUtils.applyCharset(this, tokenHolder);
		// The download link is also sent with the token headers.
		authorize(tokenHolder);
		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return canCopyFile(fromFile1, toFile1);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body);
		}
		throttleRetries=0;

		// Opening the output creates or truncates the local file before any byte is read.
		FileOutputStream out = new FileOutputStream(to_file.getPath());
		InputStream in = response.getStream();
		byte[] buf = new byte[1024];
		int len;

		long count_num = 0;
		if (hasListener()) {
			long progress_log_time_last = new Date().getTime();
			// The progress total is whatever to_file.length() returns at this point, not the
			// stream's size.
			long progress_log_size_total = to_file.length();

			reportFinishTime();
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				count_num += len;

				// Reports only when more than 2000 ms have passed since the last report, so reads
				// every 500 ms report on every fifth read.
				if (new Date().getTime() - 2000 > progress_log_time_last) {
					reportProgress(count_num, progress_log_size_total);
					progress_log_time_last = new Date().getTime();
				}
			}
			// After the loop, progress is forced to its full total, whatever the last timed report
			// showed.
			reportElapsed(progress_log_size_total);
			reportProgress(progress_log_size_total, progress_log_size_total);
		} else {
			reportFinishTime();
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			reportElapsed(to_file.length());
		}
		try { in.close(); } catch (Exception e) {}
		try { out.flush(); } catch (Exception e) {}
		try { out.close(); } catch (Exception e) {}
		//done getting the file

		return true;
	}

	/**
	 * Lists currentFile, which listContents also uses for its path.
	 */
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		return(listContents(currentFile));
	}

	/**
	 * Fetches the whole repos/ list and turns every library into a directory entry whose ID is its
	 * repo id, keyed by its full path from appendPath. Missing optional fields stay unset; an
	 * entry without name or id is logged and skipped.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listLibraries(String path, String repo_id) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> gtl = new HashMap<String, DataRemoteaccountsFiles>();

		Response response;
		String in_content;
		JSONArray in_jsonLibs;
		int in_response_code = 0;
		String in_response_body = "";



		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/");
		ParseUtils.applyCharset(this, tokenHolder);
		authorize(tokenHolder);
		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return listLibraries(path, repo_id);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		throttleRetries=0;
		in_content = response.getBody();
		// A body that is not an array throws out of the method; failures inside the loop only drop
		// that entry.
		in_jsonLibs = new JSONArray(in_content);

		for (int i=0; i<in_jsonLibs.length();i++) {
			JSONObject in_jsonSingleLib = in_jsonLibs.getJSONObject(i);
			try {
				DataRemoteaccountsFiles tempobj = new DataRemoteaccountsFiles();

				tempobj.setName(in_jsonSingleLib.getString("name"));
				tempobj.setID(in_jsonSingleLib.getString("id"));
				try {
					// mtime arrives in seconds and is stored in milliseconds, so 1 becomes 1000.
					tempobj.setLastModified(in_jsonSingleLib.getLong("mtime")*1000);
				} catch (Exception e2) {}

				try {
					tempobj.setOwnerName(in_jsonSingleLib.getString("owner"));
				} catch (Exception e2) {}

                try {
                    tempobj.setLength(in_jsonSingleLib.getLong("size"));
                } catch (Exception e2) {}

				try {
					tempobj.setIsEncrypted(in_jsonSingleLib.getBoolean("encrypted"));
				} catch (Exception e2) {}

				tempobj.setIsDir(true);

				if (tempobj.isFile() == false && tempobj.isDirectory() == false)
					tempobj.setIsFile(true);

				if (tempobj.isDirectory() == true)
					tempobj.setPath(FileUtils.appendPath(path, tempobj.getName()));
				else
					tempobj.setPath(FileUtils.joinPath(path, tempobj.getName()));

				gtl.put(tempobj.getPath(), tempobj);

				// Encrypted libraries are unlocked during the listing, which happens only when the
				// account has a key.
				if (tempobj.isEncrypted())
					registerPassword(tempobj.getID());
			} catch (Exception e) {
				Log.e("error list", "err", e);
			}
		}

		return gtl;
	}

	/**
	 * Lists one folder inside repo_id. A type of "dir" makes a directory, and any other type makes
	 * a file. Directories get paths from appendPath and files from joinPath, and the map is keyed
	 * by that path.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listDirectory(String path, String repo_id) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> gtl = new HashMap<String, DataRemoteaccountsFiles>();

		Response response;
		String in_content;
		JSONArray in_jsonLibs;
		int in_response_code = 0;
		String in_response_body = "";


		tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "repos/" + repo_id + "/dir/");
		ParseUtils.applyCharset(this, tokenHolder);
		// Without a default repo, "p" is sent only when the path goes below the library. For
		// "/lib" or "/lib/" the repo root is listed.
		if (!account._connection_default_id.trim().equals("") || !skipPathParts(path,2).equals(""))
			tokenHolder.addQuerystringParameter("p", toRepoPath(path));
		authorize(tokenHolder);
		response = null;
		response = oauth2Service.execute(tokenHolder);
		in_response_code = response.getCode();
		in_response_body = response.getMessage();
		if (!response.isSuccessful()) {
			if (in_response_code==429) {
				//throttled by the server, wait the announced number of seconds
				if (throttleRetries<3) {
					long wait_time_int = 0; try { wait_time_int = Integer.parseInt(findValueIgnoreCase(response.getHeaders(), "x-throttle-wait-seconds")); } catch (Exception e) { }
					if (wait_time_int>0) {
						//sleep this many seconds, then try again
						throttleRetries++;
						try { Thread.sleep(wait_time_int*1000); } catch (Exception | Error e) { }

						//try again, but keep track of retries!
						return listDirectory(path, repo_id);
					}
				}
			}
			throw new Exception("Received error code " + in_response_code + ": " + in_response_body + ": " + response.getBody());
		}
		throttleRetries=0;
		in_content = response.getBody();
		in_jsonLibs = new JSONArray(in_content);

		for (int i=0; i<in_jsonLibs.length();i++) {
			JSONObject in_jsonSingleLib = in_jsonLibs.getJSONObject(i);
			try {
				DataRemoteaccountsFiles tempobj = new DataRemoteaccountsFiles();

				tempobj.setName(in_jsonSingleLib.getString("name")); //fileName
				// Stores the repo id, not an item id, so getRepoId on a listed entry returns the
				// repo without a path search.
				tempobj.setID(repo_id);

				try {
					tempobj.setLastModified(in_jsonSingleLib.getLong("mtime")*1000); //fileModification
				} catch (Exception e2) {}

				try {
					tempobj.setOwnerName(in_jsonSingleLib.getString("owner")); //fileOwner
				} catch (Exception e2) {}

				try {
					tempobj.setLength(in_jsonSingleLib.getLong("size")); //fileSize
				} catch (Exception e2) {}

				try {
					// A missing type throws inside this try, sets neither flag, and is then
					// handled by the file fallback below.
					if (in_jsonSingleLib.getString("type").equals("dir")) {
						tempobj.setIsDir(true); //fileType
					} else {
						tempobj.setIsFile(true); //fileType
					}
				} catch (Exception e2) {}

				if (tempobj.isFile() == false && tempobj.isDirectory() == false)
					tempobj.setIsFile(true);

				if (tempobj.isDirectory() == true)
					tempobj.setPath(FileUtils.appendPath(path, tempobj.getName()));
				else
					tempobj.setPath(FileUtils.joinPath(path, tempobj.getName()));

				gtl.put(tempobj.getPath(), tempobj);
			} catch (Exception e) {
				Log.e("error list", "err", e);
			}
		}

		return gtl;
	}

	/**
	 * Picks the listing for a path string. With a default repo, every path is listed inside it;
	 * otherwise a zero-part path lists libraries, and any deeper path first resolves its repo by
	 * path.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolderByPath(String path, String filter) throws Exception {
		if (!account._connection_default_id.trim().equals(""))
			return listDirectory(path, account._connection_default_id);

		if (countPathParts(path) == 0)
			return listLibraries(path, "");
		else
			return listDirectory(path, resolveDefaultRepo(path, true));
	}

	/**
	 * Makes the same choice as listFolderByPath but is driven by currentFile, whose path and part
	 * count pick the listing; only the repo id is taken from folder.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listContents(DataRemoteaccountsFiles folder) throws Exception {
		if (!account._connection_default_id.trim().equals(""))
			return listDirectory(currentFile.getPath(), account._connection_default_id);

		if (currentFile.getPathPartAmount() == 0)
			return listLibraries(currentFile.getPath(), "");
		else {
			String repo_id = getRepoId(folder);
			return listDirectory(currentFile.getPath(), repo_id);
		}
	}
}
