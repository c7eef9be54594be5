/*
 * Sends HTTP requests through OkHttp and wraps the JSON replies in WebResponse objects.
 * fetchLocation first loads a JSON index from baseUrl plus path and caches it while it reports
 * success. It then requests the URL found under data.locations for the given name. That request is
 * a multipart POST with params and files when params is non-empty, and otherwise a GET with the
 * query map. With no callback, the static requestGet and requestPost block and return a
 * WebResponse; with a callback, they enqueue the call and return null.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebRequests {
    String baseUrl = "https://location.api.example/";
    String path = "v1/apps/synchronize_ultimate_v1.html";

    /**
     * Sent as multipart parts, keyed by file name, only on the POST branch of fetchLocation.
     */
    HashMap<String,byte[]> files = new HashMap<String,byte[]>();
    /**
     * A non-empty params map switches fetchLocation to POST, including its index request.
     */
    HashMap<String,String> params = new HashMap<String,String>();
    /**
     * Appended as URL query parameters only on the GET branch of fetchLocation.
     */
    HashMap<String,String> query = new HashMap<String,String>();

    /**
     * Applied separately to the connect, write and read phases, so one request can take longer
     * than this in total.
     */
    int timeoutSeconds = 5;

    public WebRequests(Context c) {

    }

    /**
     * Receives the results of the asynchronous paths of requestGet and requestPost; OkHttp invokes
     * these on its background thread, not the UI thread.
     */
    public interface Callback {
        public void onDone(WebResponse result);
        public void onFailure(WebResponse result);
    }

    // cached response with the server locations
    WebResponse locationsResponse = null;




    /**
     * Builds a new client for each call, with all three timeouts set to timeoutSeconds. With a
     * null callback it blocks and always returns a non-null WebResponse; with a callback it
     * returns null and reports the result later.
     */
    public static WebResponse requestGet(String requestUrl, int timeoutSeconds, HashMap<String,String> params, final Callback callback) {
        String urlString = "";
        String message = "";
        String dataString = "";
        WebResponse webResponse = null;

        try {
            urlString = "requestGET - URL: "+requestUrl;

            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
            okHttpClientBuilder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
            okHttpClientBuilder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = okHttpClientBuilder.build();

            Uri.Builder builder = Uri.parse(requestUrl).buildUpon();
            // Each entry is appended as an encoded query parameter; the "" + concatenation turns a
            // null key or value into the text null.
            if (params != null && params.size()!=0) {
                for (Map.Entry<String, String> entry : params.entrySet())
                    builder.appendQueryParameter("" + entry.getKey(), "" + entry.getValue());
            }

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(builder.build().toString());
            Request request = requestBuilder.build();

            if (callback==null) {
                // synchronous
                Response response = okHttpClient.newCall(request).execute();

				webResponse = new WebResponse();
                // Code 0 is provisional: setData replaces it with status.code from a JSON body, or
                // with 1 when the body is not JSON. The HTTP status itself is not consulted on
                // this path.
                webResponse.setCode(0);
				
				dataString = response.body().string();
				webResponse.setData(dataString);
				
                message = "requestGET - Done: "+dataString;
                return webResponse;
            } else {
                // asynchronous
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback==null) return;

                        WebResponse webResponse = new WebResponse();
                        webResponse.setCode(1);
                        webResponse.setMessage(e.getMessage());

                        callback.onDone(webResponse);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (callback==null) return;

                        WebResponse webResponse = new WebResponse();
                        // The HTTP result sets the first code, which setData may then override
                        // from the body; the choice between onDone and onFailure below still
                        // follows the HTTP status alone.
                        webResponse.setCode((response.isSuccessful() ? 0 : 1));
                        webResponse.setMessage(response.message());
                        webResponse.setData(response.body().string());

                        if (response.isSuccessful())
                            callback.onDone(webResponse);
                        else
                            callback.onFailure(webResponse);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception, including a timeout or an unreachable host, falls through to the
            // generic failure below; an Error is caught without logging.
            Log.e("ClassWebRequests", "requestGET - Error", e);
        } catch (Error e) {
        }

        // Blocking callers get code 1 with the message Error, while asynchronous callers always
        // get null, even after a successful enqueue.
        if (callback==null) {
            try {
                WebResponse webResponse2 = new WebResponse();
                webResponse2.setCode(1);
                webResponse2.setMessage("Error");
                return webResponse2;
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same flow as requestGet, except that params become multipart form fields and each file
     * becomes a part named filename that carries the map key as its file name.
     */
    public static WebResponse requestPost(String inputURL, int timeoutSeconds, HashMap<String,String> params, HashMap<String,byte[]> files, final Callback callback) {
        String urlString = "";
        String message = "";
        String dataString = "";
        WebResponse webResponse = null;

        try {
            urlString = "requestPOST - URL: "+inputURL;

            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
            okHttpClientBuilder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
            okHttpClientBuilder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = okHttpClientBuilder.build();

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
            requestBodyBuilder.setType(MultipartBody.FORM);
            if (params!=null) {
                for (Map.Entry<String, String> entry : params.entrySet())
                    requestBodyBuilder.addFormDataPart("" + entry.getKey(), "" + entry.getValue());
            }
            if (files!=null) {
                for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                    RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), entry.getValue());
                    requestBodyBuilder.addFormDataPart("filename", entry.getKey(), fileBody);
                }
            }
            // MultipartBody needs at least one part, so a dummy field is added when both maps are
            // null. An empty but non-null params map with null files adds no part; build then
            // throws, and a blocking call ends with the code 1 Error response.
            if (params==null && files==null)
                requestBodyBuilder.addFormDataPart("temp", "1");
            MultipartBody requestBody = requestBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(inputURL);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            if (callback==null) {
                // synchronous
                Response response = okHttpClient.newCall(request).execute();

				webResponse = new WebResponse();
                webResponse.setCode(0);
				
				dataString = response.body().string();
				webResponse.setData(dataString);
				
                message = "requestPOST - Done: "+dataString;
                return webResponse;
            } else {
                // asynchronous
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback==null) return;

                        WebResponse webResponse = new WebResponse();
                        webResponse.setCode(1);
                        webResponse.setMessage(e.getMessage());

                        callback.onDone(webResponse);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (callback==null) return;

                        WebResponse webResponse = new WebResponse();
                        webResponse.setCode((response.isSuccessful() ? 0 : 1));
                        webResponse.setMessage(response.message());
                        webResponse.setData(response.body().string());

                        if (response.isSuccessful())
                            callback.onDone(webResponse);
                        else
                            callback.onFailure(webResponse);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("ClassWebRequests", "requestPOST - Error", e);
        } catch (Error e) {
        }

        if (callback==null) {
            try {
                WebResponse webResponse2 = new WebResponse();
                webResponse2.setCode(1);
                webResponse2.setMessage("Error");
                return webResponse2;
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Example: if the index body is {"status":{"code":0},"data":{"locations":{"sync":"..."}}},
     * then fetchLocation("sync") requests the string stored under sync. A missing name, an index
     * that is not JSON, or any other exception yields a bare code 1 response with an empty
     * message.
     */
    public WebResponse fetchLocation(String location) {
        try {
            String urlLocation = baseUrl+path;

            // The index is fetched again only when there is no cached copy or the cached one
            // failed, so one successful load serves every later call on this instance.
            if (locationsResponse==null || !locationsResponse.isSuccess()) {
                if (hasParams()) {
                    // This index POST carries no params or files, so its body is just the temp
                    // field added by requestPost.
                    locationsResponse = requestPost(urlLocation, timeoutSeconds, null, null, null);
                } else {
                    locationsResponse = requestGet(urlLocation, timeoutSeconds, null, null);
                }

                // A failed index response is returned unchanged, so the caller sees its code and
                // message.
                if (!locationsResponse.isSuccess())
                    return locationsResponse;
            }

            JSONObject object = locationsResponse.getDataObject();

            if (hasParams()) {
                // has params (POST)
                return requestPost(object.getJSONObject("locations").getString(location), timeoutSeconds, params, files, null);
            } else {
                // no params (GET)
                return requestGet(object.getJSONObject("locations").getString(location), timeoutSeconds, query, null);
            }
        } catch (Exception | Error e) {
            WebResponse webResponse2err = new WebResponse();
            webResponse2err.setCode(1);
            return webResponse2err;
        }
    }


    public WebResponse request(String location) {
        return fetchLocation(location);
    }

    public void setParams(HashMap<String,String> params) {
        this.params = params;
    }
    public boolean hasParams() {
        if (params==null || params.size()==0)
            return false;
        return true;
    }

    public static class WebResponse {
        /**
         * Starts at 1, so a response counts as a failure until a code is set.
         */
        int code = 1;
        String message = "";
        String data = "";
        JSONObject json = null;

        public void setCode(int code) {
            this.code = code;
        }

        public String getData() {
            return data;
        }
        /**
         * Stores the raw body and, when it parses as JSON, takes the code and message from its
         * status object. A body that is not JSON forces code 1. JSON without a status object
         * throws inside the try, which leaves the earlier code in place.
         */
        public void setData(String data_) {
            try {
                data = data_;
                String dataString = "setDataRough: "+ data_;

                parseJson();
                if (json==null) {
                    code = 1;
                } else {
                    // if JSON, fill in the fields
                    code = json.getJSONObject("status").getInt("code");
                    message = json.getJSONObject("status").getString("message");
                }
            } catch (Exception e2) {
            } catch (Error e2) {
            }
        }

        public void setMessage(String message) {
            this.message = message;
        }
        public String getMessage() {
            return message;
        }
        public String getErrorMessage() {
            return message;
        }
        /**
         * The status the server answered a failed request with; null on success and when no
         * answer came at all.
         */
        public JSONObject getError() {
            return isSuccess() ? null : json;
        }

        /**
         * Parses data once into the json field; after that, later calls return the stored object
         * without parsing again.
         */
        public JSONObject parseJson() {
            if (json!=null)
                return json;

            try {
                json = new JSONObject(data);
            } catch (Exception | Error e) {
                json = null;
            }
            return null;
        }

        /**
         * Returns null when there is no parsed JSON, or when data is absent or not an array.
         */
        public JSONArray getDataArray() {
            try {
                if (json==null)
                    return null;

                return json.getJSONArray("data");
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            return null;
        }

        /**
         * Returns null when there is no parsed JSON, or when data is absent or not an object;
         * fetchLocation reads its locations map from here.
         */
        public JSONObject getDataObject() {
            try {
                if (json==null)
                    return null;

                return json.getJSONObject("data");
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            return null;
        }

        /**
         * Only code 0 counts as success.
         */
        public boolean isSuccess() {
            if (code==0)
                return true;
            return false;
        }
    }

}
