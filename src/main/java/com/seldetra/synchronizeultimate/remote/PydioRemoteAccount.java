/*
 * Connects to a remote file server's HTTP API with basic authentication and maps its repositories
 * and folders onto DataRemoteaccountsFiles entries keyed by path. The constructor builds an OkHttp
 * client that adds the account's credentials to requests, turns the configured host into apiUrl,
 * and wraps the client in a ScribeJava service that runs most requests. Before most operations,
 * resolveId turns a path into server IDs by listing one path level at a time through listChildren.
 * Request URLs are built as apiUrl, then a repository ID, then an action, then a node ID. Replies
 * pass through checkResponseError, which throws on a server error message, and are then trimmed
 * and reshaped before JsonParser reads them. Each operation overwrites the shared tokenHolder
 * field with the request it is building, so calls on one instance must not overlap.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

public class PydioRemoteAccount  extends RemoteClient {
	/**
	 * Base URL of the API, built once in the constructor and always ending in "/", so action paths
	 * can be appended to it directly.
	 */
	String apiUrl = "";
	/**
	 * Trimmed repository ID from the account. When it is non-empty, listings stay inside that
	 * repository and the path-depth limits in the can* checks do not apply. When it is empty, the
	 * top level lists the server's repositories instead.
	 */
	String repository = "";
	
	public PydioRemoteAccount(Context ctx, EventLogger logger, DataRemoteaccounts account) {
		super(ctx, logger, account);

		OkHttpClient.Builder builder = createClientBuilder();
		// OkHttp calls this when the server answers 401. The loop counts the current response plus
		// each earlier response in its chain: the first 401 gives 1 and the second gives 2, and
		// both are retried with credentials. The third gives 3 and returns null, which ends the
		// retries instead of looping on bad credentials.
		builder.authenticator(new Authenticator() {
			@Override
			public Request authenticate(Route route, okhttp3.Response response) throws IOException {
				okhttp3.Response prior = response;
				int responseCount = 1;
				while ((prior = prior.priorResponse()) != null) {
					responseCount++;
				}
				// Give up, we've already attempted to authenticate.
				if (responseCount >= 3)
					return null;

				String credential = Credentials.basic(account._login_username, account._login_password);
				return response.request().newBuilder().header("Authorization", credential).build();
			}
		});
		// Adds basic credentials to every request before it is sent, so most calls succeed without
		// a 401 round trip; header() replaces any Authorization value already set.
		builder.addInterceptor(new Interceptor() {
			@Override
			public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
				String credentials = Credentials.basic(account._login_username, account._login_password);
				Request.Builder builder = chain.request().newBuilder();
				builder.header("Authorization", credentials);
				return chain.proceed(builder.build());
			}
		});
		
		OkHttpClient client1 = builder.build();
		
		// Both fields hold the same OkHttp client, so its interceptor and authenticator apply
		// whichever of them is used to send a request.
		this.client = new OkHttpHttpClient(client1);
		this.okHttpClient = client1;
		
		String hostHTTP = account._dest_host;
		// startsWith("http") also matches "https", so a host that already has either scheme keeps
		// it, and the protocol setting is used only when no scheme is present.
		if (!hostHTTP.startsWith("http")) {
			if (account._connection_protocol1.equals("https")) hostHTTP = "https://" + hostHTTP; else hostHTTP = "http://" + hostHTTP;
		}
		if (!hostHTTP.endsWith("/")) hostHTTP = hostHTTP + "/";
		// "/api" is added only if it appears nowhere in the URL yet, so a host that already
		// includes it is left as is.
		if (!hostHTTP.contains("/api"))	hostHTTP = hostHTTP + "api/";

		//keep standard ports out of the url
		if (hostHTTP.startsWith("https://") && account._dest_port1 == 443) {
		} else if (hostHTTP.startsWith("http://") && account._dest_port1 == 80) {
		} else {
			//check if we have a port in the url
            if (hostHTTP.indexOf(":", hostHTTP.indexOf("://") + 4) == -1) {
    			int start = hostHTTP.indexOf("/", hostHTTP.indexOf("://") + 4);
    			String t1 = hostHTTP.substring(0, start);
    			String t2 = hostHTTP.substring(start, hostHTTP.length());
    			hostHTTP = t1 + ":" + account._dest_port1 + encodePath(t2);
            }
		}
		
		// Guarantees the trailing slash even after the port was inserted, so the URL
		// concatenations in the request methods need no separator.
		apiUrl = hostHTTP;
		if (!apiUrl.endsWith("/"))
			apiUrl = apiUrl + "/";
		

        repository = account._other_repository.trim();

		
		// The service runs on the shared client, so every request it executes carries the
		// basic-auth header from the interceptor.
		ServiceBuilder factory = new ServiceBuilder("empty");
		factory.apiKey("empty");
		factory.httpClient(client);
		oauth2Service = factory.build(AppSettings.getOAuthApi());

	}
	
	
	/**
	 * Cuts from the first occurrence of start through the end of the first occurrence of end, only
	 * when both are found. Example: "a<p x/>b" with start "<p " and end "/>" gives "ab". The end
	 * marker is searched from the start of the string, not after start. Any exception leaves the
	 * input unchanged.
	 */
	public String removeBetween(String body, String start, String end) {
		String body1 = body;
		try {
            int hps1 = body1.indexOf(start);
            if (hps1 != -1) {
            	int hps2 = body1.indexOf(end);
            	if (hps2 != -1) {
            		String t1 = body1.substring(0, hps1);
            		String t2 = body1.substring( hps2 + end.length(), body1.length() );
            		body1 = t1 + t2;
               	}
            }
		} catch (Exception e) {

		}
		return body1;
	}

	@Override
	public boolean isAvailable() throws Exception {
		try {
			oauth2Service.close();		
		} catch (Exception e) {
		}
		try {
			client.close();		
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Copies a node inside the server. It resolves the source's ID, then resolves the ID of the
	 * target's parent folder, and posts a copy request in the source's repository with the source
	 * as nodes[] and file and that folder as dest.
	 */
	@Override
	public boolean copyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
		DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)source.clone();
		t = resolveId(t);
		
		//get target parent
		DataRemoteaccountsFiles tt = new DataRemoteaccountsFiles();
		tt.setIsDir(true);		tt.setIsFile(false);
		// Clearing the ID after setting the path makes resolveId look the folder up by path
		// instead of returning at once with an ID it already holds.
		tt.updateFromPath(target.getParent());
		tt.setID("");
		tt = resolveId(tt);

        //get the Parent Path ID
        DataRemoteaccountsFiles ttt = new DataRemoteaccountsFiles();
        ttt.setIsDir(true);        ttt.setIsFile(false);
        ttt.updateFromPath(t.getParent());
        ttt.setID("");
        ttt = resolveId(ttt);

		//now copy
		String fullUrl = apiUrl + t.getParentID() + "/copy/";
		tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("nodes[]", t.getID());
		tokenHolder.addQuerystringParameter("file", t.getID());
		tokenHolder.addQuerystringParameter("dest", tt.getID());
		
		Response response = oauth2Service.execute(tokenHolder);
		
		int responseCode = response.getCode();
		String responseMessage = response.getMessage();
		// The body is checked before the status, so a server error message is thrown in place of
		// the generic status-code message.
		checkResponseError(response.getBody());
		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + responseCode + ": " + responseMessage);
		}
		String json = response.getBody();

        DataNode q = JsonParser.parse(trimTreeResponse(json));

		return true;
	}

	/**
	 * Throws for anything but a directory; otherwise returns whether the path resolves to a server
	 * node, as exists does.
	 */
	@Override
	public boolean canRead(DataRemoteaccountsFiles obj) throws Exception {
		if (!obj.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
		}
		
		boolean b = exists(obj);
		
		if (b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Downloads the server file for source into the local file at target's path. The source's ID
	 * is resolved first, and the download is posted to the source's repository with the node in
	 * both the URL and nodes[].
	 */
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
		if (!source.isFile()) {
			throw new Exception("Download error: Not a file.");
		}
		
		DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)source.clone();
		t = resolveId(t);

        String fullUrl = apiUrl + t.getParentID() + "/download" + encodePath(t.getID());
        tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("nodes[]", t.getID());

        Response response = oauth2Service.execute(tokenHolder);

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        // On a failed status the body is checked first, so a server error message takes precedence
        // over the status-code message.
        if (!response.isSuccessful()) {
            String res1 = response.getBody();
            checkResponseError(res1);
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }


        FileOutputStream destFis = new FileOutputStream(target.getPath());
        InputStream srcInp = response.getStream();
        int read = 0;
        byte[] buffer = new byte[1024];
        // With a listener attached, progress is reported at most once per two seconds. Example:
        // after a report at time t, the next one comes with the first chunk written after t + 2000
        // ms, and a final report follows the loop.
        if (hasListener()) {
            long timeUpdate = new Date().getTime();
            long fileSize = target.length();
            long startValue = 0;
            reportFinishTime();
            while ((read = srcInp.read(buffer)) != -1) {
                destFis.write(buffer, 0, read);
                startValue = startValue + read;
                if (new Date().getTime() - 2000 > timeUpdate) {
                    reportProgress(startValue, fileSize);
                    timeUpdate = new Date().getTime();
                }
            }
            reportElapsed(fileSize);
            reportProgress(fileSize, fileSize);
        } else {
            reportFinishTime();
            while ((read = srcInp.read(buffer)) != -1) {
                destFis.write(buffer, 0, read);
            }
            reportElapsed(target.length());
        }
        // Each close sits in its own try, so a failure closing the input stream does not skip
        // flushing and closing the output file.
        try {
            srcInp.close();
        } catch (Exception e) {
        }
        try {
            destFis.flush();
        } catch (Exception e) {
        }
        try {
            destFis.close();
        } catch (Exception e) {
        }

		return true;
	}

	/**
	 * With a configured repository it lists that repository's root; without one it lists the
	 * server's repositories. A successful, error-free reply is enough to set initialized.
	 */
	@Override
	public boolean initialize() throws Exception {
		String fullUrl = "";
        if (!repository.equals("")) {
            fullUrl = apiUrl + repository + "/ls/";
        } else {
            fullUrl = apiUrl + "ajxp_conf/ls/data/repositories/";
        }

		tokenHolder = new OAuthRequest(Verb.GET, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);
		
		int responseCode = response.getCode();
		String responseMessage = response.getMessage();
        checkResponseError(response.getBody());
		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + responseCode + ": " + responseMessage);
		}

		// If parsing throws, the exception propagates before initialized is set, so the instance
		// stays uninitialized.
		DataNode q = JsonParser.parse(fixTreeXml(trimTreeResponse(response.getBody())));
		initialized = true;
		
		return isInitialized();
	}

	/**
	 * Creates the folder described by destination. A clone is pointed at destination's parent path
	 * with its ID cleared, so resolveId looks that parent up by path. The mkdir request then
	 * targets the parent's ID with destination's name appended, in the parent's repository.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles destination) throws Exception {
		if (!destination.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
		}
		
		DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)destination.clone();
		t.setIsDir(true);
		t.setIsFile(false);
		t.updateFromPath(destination.getParent());
		t.setID("");
		
		t = resolveId(t);

        //now create the path
        String fullUrl = apiUrl + t.getParentID() + "/mkdir" + encodePath(FileUtils.appendPath(t.getID(), destination.getName()));
        tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);


		Response response = oauth2Service.execute(tokenHolder);
		
		int responseCode = response.getCode();
		String responseMessage = response.getMessage();
		checkResponseError(response.getBody());
		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + responseCode + ": " + responseMessage);
		}
		String json = response.getBody();

		DataNode q = JsonParser.parse(trimTreeResponse(json));

		return true;
	}

	/**
	 * With no configured repository, the first path part is a repository entry, as
	 * listRepositories builds them. Paths with zero or one parts, meaning the root or a repository
	 * itself, return false. Deeper paths and a null source return true. The same rule is used by
	 * canRenameFile, canSetTimes, canSetPermissions, canGetSize and canCompare.
	 */
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	/**
	 * Closes the service and the client, ignoring errors from either, and clears initialized so
	 * isInitialized reports false afterwards.
	 */
	@Override
	public boolean shutdown() throws Exception {
		try {
			oauth2Service.close();		
		} catch (Exception e) {
		}
		try {
			client.close();		
		} catch (Exception e) {
		}
		initialized = false;
		return true;
	}

	/**
	 * Directories pass through deleteDirectory and files go straight to canCreateFile; both paths
	 * end in the same delete request.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles destination) throws Exception {
		if (destination.isDirectory()) {
			return deleteDirectory(destination);
		} else {
			return canCreateFile(destination);
		}
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	/**
	 * Sends a delete request for the resolved node, with its ID in the URL path and in both the
	 * file and nodes[] parameters, inside the node's repository.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles destination) throws Exception {
		DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)destination.clone();
		t = resolveId(t);

        String fullUrl = apiUrl + t.getParentID() + "/delete" + encodePath( t.getID() );
        tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("file", t.getID());
        tokenHolder.addQuerystringParameter("nodes[]", t.getID());

        Response response = oauth2Service.execute(tokenHolder);
		
		int responseCode = response.getCode();
		String responseMessage = response.getMessage();
		checkResponseError(response.getBody());
		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + responseCode + ": " + responseMessage);
		}
		String json = response.getBody();

		DataNode q = JsonParser.parse(trimTreeResponse(json));

		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles destination) throws Exception {
		return true;
	}

	/**
	 * Works on a clone so that resolveId, which sets the ID on the object it resolves, leaves
	 * currentFile unchanged.
	 */
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		return listChildren(resolveId((DataRemoteaccountsFiles)currentFile.clone()));
	}

    /**
     * Parses the body with the same cleanup as the listings and reads its "message" child. If that
     * child's type attribute is "ERROR", it throws with the message text. A null or empty body, a
     * parse failure, or a missing message or type is treated as no error.
     */
    public void checkResponseError(String msg) throws Exception {
        if (msg == null || msg.equals("")) {
            return;
        }

        String messageToReturn;
        try {
            DataNode message = JsonParser.parse(fixTreeXml(trimTreeResponse(msg).replace("int(6)", ""))).getChildren().get("message");
            String isError = message.getAttributes().get("type");

            if (isError.equals("ERROR")) {
                messageToReturn = message.getName();
            } else {
                messageToReturn = "";
            }
        } catch(Exception e) {
            //actually, we don't know if we have an error
            messageToReturn = "";
        }

        if (!messageToReturn.equals("")) {
            //tell we have an error
            throw new Exception(messageToReturn);
        }
    }

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles source) throws Exception {
		return true;
	}

    /**
     * Renames only the outermost element: the first "<tree " and the last "</tree" become "<trees
     * " and "</trees". Example: "<tree a><tree b/></tree>" becomes "<trees a><tree b/></trees>".
     * An opening "<tree>" with no attributes has no space and is not matched. Any exception
     * returns the input unchanged.
     */
    public String fixTreeXml(String msg) {
        String temp = msg;
        try {
            int hps1 = temp.indexOf("<tree ");
            if (hps1 != -1) {
                int hps2 = temp.lastIndexOf("</tree");
                if (hps2 != -1) {
                    String t1 = temp.substring(0, hps1);
                    String t2 = temp.substring(hps1 + 6, hps2);
                    String t3 = temp.substring(hps2 + 6, temp.length());
                    temp = t1 + "<trees " + t2 + "</trees" + t3;
                }
            }
        } catch (Exception e) {
        }
        return temp;
    }

	/**
	 * Keeps the text through the first "</tree>" (7 characters) and drops whatever follows it. A
	 * reply without that tag is returned unchanged.
	 */
	public String trimTreeResponse(String msg) {
		int position = msg.indexOf("</tree>");
		if (position != -1) {
            msg = msg.substring(0, position + 7);
		}
		return msg; 
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles source) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles source) throws Exception {
        if (!repository.equals("")) {
		    return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null) {
                if (source.getPathPartAmount() <= 1) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
	}

	/**
	 * Returns a title row followed by the computed API URL.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> dd = new ArrayList<DataOther>();
		dd.add(createTitleInfo("Server data"));
		
		dd.add(createInfo("API Url", apiUrl));
		
		return dd;
	}

    /**
     * With no configured repository, the root directory (zero path parts) and files at one part or
     * less return false. Everything else, including a null source, returns true.
     */
    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles source) throws Exception {
        if (!repository.equals("")) {
            return true;
        } else {
            if (source != null && source.isDirectory() && source.getPathPartAmount() == 0) {
                return false;
            } else if (source != null && source.isFile() && source.getPathPartAmount() <= 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Both branches end in the same rename request; renameDirectory only adds a directory check in
     * front of it.
     */
    @Override
    public boolean canVerify(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (source.isDirectory()) {
            return renameDirectory(source, target);
        } else {
            return canSyncFiles(source, target);
        }
    }

    /**
     * Uploads the local file at obj's path. The server node comes from resolving currentFile,
     * while obj supplies only the local path, the name sent in X-File-Name, and the length
     * reported at the end.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles obj) throws Exception {
        if (!obj.isFile()) {
            throw new Exception("Upload error: Not a file.");
        }

        DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)currentFile.clone();
        t = resolveId(t);

        String fullUrl = apiUrl + t.getParentID() + "/upload/input_stream" + encodePath(t.getID());
        tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("node[]", t.getID());
        tokenHolder.addQuerystringParameter("input_upload", "false");
        tokenHolder.addQuerystringParameter("auto_rename", "false");
        tokenHolder.addHeader("X-File-Name", obj.getName());
        Response response;

        MediaType type = MediaType.parse( getMimeType(obj.getPath()) );
        RequestBody requestBody = RequestBody.create(type, new File(obj.getPath()));
        // The counting wrapper passes byte counts to progressListener while the body is written,
        // and the listener is detached once the call returns.
        ProgressRequestBody countingRequestBody = new ProgressRequestBody(requestBody, progressListener);
        reportStartTime();
        // The verb, headers and complete URL with its query string are taken from tokenHolder and
        // sent together with the counting file body through executeRaw.
        response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), countingRequestBody);
        countingRequestBody.setProgressListener( (ProgressListener) null);
        reportEnd(obj.length());

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        checkResponseError(response.getBody());
        if (!response.isSuccessful()) {
            // Unlike the other requests, the error for a failed upload also carries the reply
            // body.
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + "\n\n" + response.getBody());
        }

        String res = response.getBody();

        //check/parse for error
        res = trimTreeResponse(res);
        String output = "output:" + res;
        DataNode q = JsonParser.parse(res);

        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        // Renames the source in place. Only target's name is sent as filename_new, and its parent
        // is not used, so the node keeps its folder.
        DataRemoteaccountsFiles t = (DataRemoteaccountsFiles)source.clone();
        t = resolveId(t);

        //now rename
        String fullUrl = apiUrl + t.getParentID() + "/rename/";
        tokenHolder = new OAuthRequest(Verb.POST, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("file", t.getID());
        tokenHolder.addQuerystringParameter("filename_new", target.getName());

        Response response = oauth2Service.execute(tokenHolder);

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        checkResponseError(response.getBody());
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }
        String json = response.getBody();

        DataNode q = JsonParser.parse(trimTreeResponse(json));

        return true;
    }

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}
	

	/**
	 * Returns false when resolving throws or yields null. An object that already has a non-empty
	 * ID counts as existing without any network call, because resolveId returns it unchanged.
	 */
	public boolean exists(DataRemoteaccountsFiles destination) throws Exception {
		DataRemoteaccountsFiles t = null;
		try {
			t = resolveId(destination);
		} catch (Exception e) {
			return false;
		}
		if (t == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	/**
	 * Rejects non-directories, then sends the same delete request that files use.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles obj) throws Exception {
		if (!obj.isDirectory()) {
			throw new Exception("Delete error: Not a directory.");
		}

		return canCreateFile(obj);
	}

	/**
	 * The root path with no configured repository lists repositories. Otherwise, a configured
	 * repository is written into destination's parent ID before its contents are listed, so this
	 * call changes the object passed in.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listChildren(DataRemoteaccountsFiles destination) throws Exception {
        if (destination.getPathPartAmount() == 0 && repository.equals("")) {
            return listRepositories(destination);
        } else {
            if (!repository.equals("")) {
                destination.setParentID(repository);
            }
            return listRepositoryContents(destination);
        }
	}

    /**
     * Lists a folder by its ID inside the repository given by destination's parent ID. The reply
     * is trimmed, cleaned, its outer element renamed, and the pagination and client_configs
     * sections removed before parsing. Each child node becomes an entry keyed by its full path.
     */
    public HashMap<String, DataRemoteaccountsFiles> listRepositoryContents(DataRemoteaccountsFiles destination) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> out = new HashMap<String, DataRemoteaccountsFiles>();

        String fullUrl = apiUrl + destination.getParentID() + "/ls" + encodePath(destination.getID());
        tokenHolder = new OAuthRequest(Verb.GET, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        checkResponseError(response.getBody());
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }

        String res;
        res = response.getBody();
        res = trimTreeResponse(res);
        res = res.replace("int(6)", "");
        res = fixTreeXml(res);
        res = removeBetween(res, "<pagination ", "/>");
        res = removeBetween(res, "<client_configs>", "</client_configs>");

        DataNode q = JsonParser.parse(res);

        try {
            List<DataNode> qTree = q.getChildNodes();

            for (DataNode dir : qTree) {
                try {
                    DataRemoteaccountsFiles temp = new DataRemoteaccountsFiles();
                    temp.setName(dir.getAttributes().get("text"));
                    if (!repository.equals("")) {
                        temp.setParentID(repository);
                    } else {
                        temp.setParentID(destination.getParentID());
                    }
                    temp.setID(dir.getAttributes().get("filename"));
                    temp.setHidden(false);
                    // Each attribute is read in its own try, so a missing or malformed attribute
                    // leaves only that field at its default; an entry that fails as a whole is
                    // logged and skipped.
                    try {
                        String ttt1 = dir.getAttributes().get("is_file");
                        // Only the exact value "false" marks a directory; any other value marks a
                        // file.
                        if (ttt1.equals("false")) {
                            temp.setIsDir(true);
                        } else {
                            temp.setIsFile(true);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        temp.setType(dir.getAttributes().get("accessType"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        temp.setOwnerID(dir.getAttributes().get("file_owner"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        temp.setGroupID(dir.getAttributes().get("file_group"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        String ttt2 = dir.getAttributes().get("file_perms");
                        temp.setPermissionsReadable(ttt2);
                    } catch (Exception | Error e) {
                    }
                    try {
                        temp.setContentType(dir.getAttributes().get("ajxp_mime"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        String ttt3 = dir.getAttributes().get("bytesize");
                        temp.setLength( Long.parseLong(ttt3) );
                    } catch (Exception | Error e) {
                    }
                    try {
                        String ttt4 = dir.getAttributes().get("ajxp_modiftime");
                        // The server value is in seconds and is stored in milliseconds; for
                        // example, 90 becomes 90000.
                        temp.setLastModified(Long.parseLong(ttt4) * 1000);
                    } catch (Exception | Error e) {
                    }

                    // An entry without a usable is_file attribute ends up with neither flag set,
                    // and is then treated as a file.
                    if (!temp.isFile() && !temp.isDirectory()) temp.setIsFile(true);
                    if (temp.isDirectory()) {
                        temp.setPath(FileUtils.appendPath(destination.getPath(), temp.getName()));
                    } else {
                        temp.setPath(FileUtils.joinPath(destination.getPath(), temp.getName()));
                    }

                    // Entries are keyed by path, so a later entry with the same path replaces an
                    // earlier one.
                    out.put(temp.getPath(), temp);
                } catch (Exception e) {
                    Log.e("error list", "err", e);
                }
            }
        } catch (Exception e) {
        }



        return out;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * Rejects non-directories, then sends the same rename request that files use.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles target) throws Exception {
        if (!source.isDirectory()) {
            throw new Exception("Rename error: Not a directory.");
        }

        return canSyncFiles(source, target);
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    /**
     * Lists the server's repositories as top-level directories under destination's path. Each
     * entry gets the ID "/" for the repository root, and its parent ID is the repository ID unless
     * a repository is configured.
     */
    public HashMap<String, DataRemoteaccountsFiles> listRepositories(DataRemoteaccountsFiles destination) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> out = new HashMap<String, DataRemoteaccountsFiles>();

        String fullUrl = apiUrl + "ajxp_conf/ls/data/repositories/";
        tokenHolder = new OAuthRequest(Verb.GET, fullUrl);
        ParseUtils.applyCharset(this, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        checkResponseError(response.getBody());
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }

        String res;
        res = response.getBody();
        res = trimTreeResponse(res);
        res = res.replace("int(6)", "");
        res = fixTreeXml(res);
        res = removeBetween(res, "<pagination ", "/>");
        res = removeBetween(res, "<client_configs>", "</client_configs>");

        DataNode q = JsonParser.parse(res);

        try {
            List<DataNode> qTree = q.getChildNodes();

            for (DataNode dir : qTree) {
                try {
                    try {
                        // Entries whose accessType is anything other than "fs" are skipped. An
                        // entry with no accessType throws here, the exception is caught, and the
                        // entry is kept.
                        if (!dir.getAttributes().get("accessType").equals("fs")) { continue; }
                    } catch (Exception e) { }

                    DataRemoteaccountsFiles temp = new DataRemoteaccountsFiles();
                    temp.setName(dir.getAttributes().get("text"));
                    temp.setID(dir.getAttributes().get("repository_id"));
                    if (!repository.equals("")) {
                        temp.setParentID(repository);
                    } else {
                        temp.setParentID(dir.getAttributes().get("repository_id"));
                    }
                    temp.setID("/");
                    temp.setHidden(false);
                    temp.setIsDir(true);

                    try {
                        temp.setType(dir.getAttributes().get("accessType"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        temp.setOwnerID(dir.getAttributes().get("owner"));
                    } catch (Exception | Error e) {
                    }
                    try {
                        temp.setContentType(dir.getAttributes().get("ajxp_mime"));
                    } catch (Exception | Error e) {
                    }

                    if (!temp.isFile() && !temp.isDirectory()) temp.setIsFile(true);
                    if (temp.isDirectory()) {
                        temp.setPath(FileUtils.appendPath(destination.getPath(), temp.getName()));
                    } else {
                        temp.setPath(FileUtils.joinPath(destination.getPath(), temp.getName()));
                    }

                    out.put(temp.getPath(), temp);
                } catch (Exception e) {
                    Log.e("error list root", "err", e);
                }
            }
        } catch (Exception e) {
        }



        return out;
    }


    /**
     * A non-empty ID is returned as is, without a lookup. An empty ID starts a walk down the path,
     * which sets the ID on the object passed in.
     */
    public DataRemoteaccountsFiles resolveId(DataRemoteaccountsFiles destination) throws Exception {
		if (!destination.getID().equals("")) {
			return destination;
		} else {
			return resolvePathIds(destination);
		}
	}

	/**
	 * Walks the path one level at a time, with one listing request per level. Example with three
	 * parts: the first step lists the root and finds the one-part prefix, the second lists that
	 * entry and finds the two-part prefix, and the third finds the full path and returns that
	 * listing entry. The listing's keys must equal the prefixes built by FileUtils.getPathPrefix.
	 */
	public DataRemoteaccountsFiles resolvePathIds(DataRemoteaccountsFiles destination) throws Exception {
		DataRemoteaccountsFiles tempDest = destination;
		int pathAmount = destination.getPathPartAmount();
		String targetPath = destination.getPath();

		// A path with no parts is the root, which gets the ID "/" without any request.
		if (pathAmount == 0) {
			destination.setID("/");
			return destination;
		}
		
		// The first step clones destination, so setting "/" here makes that clone list the root.
		destination.setID("/");
		for (int i = 1; i <= pathAmount; i++) {
			String targetFolderPath = FileUtils.getPathPrefix(targetPath, i);
			String targetFolderParentPath = FileUtils.getPathPrefix(targetPath, i-1);

            // start from the folder found in the previous step so its IDs are used for the listing
            DataRemoteaccountsFiles temp = (DataRemoteaccountsFiles)tempDest.clone();
			temp.updateFromPath(targetFolderParentPath);
			
			HashMap<String, DataRemoteaccountsFiles> out = listChildren(temp);
			// An empty listing and a missing child produce different messages, so a failed lookup
			// shows which case happened.
			if (out.size() == 0) {
				throw new Exception("Couldn't find ID for folder (1): " + targetPath);
			}
			
			//now again visit the target folder and check if we find the folder
			DataRemoteaccountsFiles childForPath = out.get(targetFolderPath);
			if (childForPath == null) {
				throw new Exception("Couldn't find ID for folder (2): " + targetPath);
			}
			
			if (i >= pathAmount) return childForPath;

			String foundMessage = "1:" + childForPath.getID();
			tempDest = childForPath;
		}
		
		throw new Exception("Couldn't find ID for object, ended unexpectedly.");
	}

}
