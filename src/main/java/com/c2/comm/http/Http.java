/*
 * Sends Request objects over HttpURLConnection on AsyncTask's thread pool, returns a Response
 * through the request, and manages the cloud host name and its login cookie. send and
 * SendAndReturn start a RequestTask. Its doInBackground calls attemptConnection, which opens the
 * connection via openConnection, writes a JSON or raw body, reads the body on 200/201 and maps
 * status codes to ResponseCode. onPostExecute then passes the result to request.handleResponse on
 * the main thread. openConnection routes IP-address hosts over a connected Wi-Fi network and
 * installs an accept-all host name verifier and socket factory for some HTTPS hosts. The cloud
 * host comes from shared preferences with a built-in default, and loggedIn and logout read and
 * clear its "auth" cookie in the default CookieManager.
 */
package com.c2.comm.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Patterns;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Templates;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.cloud.LogoutRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.Response.ResponseCode;
import com.c2.comm.responses.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

public class Http {
	
    /**
     * Sent as the User-Agent header on every request; empty until assigned.
     */
    public static String USER_AGENT = "";
    /**
     * Preferences file and key that hold the cloud host override written by setCloudLocation.
     */
    private static final String KEY_HTTP_PREFS = "HTTP_PREFS";
    private static final String KEY_CLOUD_LOCATION = "CLOUD_LOCATION";

    // Accepts any host name.
    private static final HostnameVerifier DO_NOT_VERIFY = (hostname, session) -> {
        return true;
    };
	
	/**
	 * Returns the stored host if setCloudLocation was called; otherwise it returns a default
	 * chosen by M.MYAI. Callers test hosts, cookie domains and URLs by substring against this
	 * value, so changing it changes what counts as the cloud.
	 */
	public static String CLOUD_LOCATION( Context context ) {
		SharedPreferences preferences = context.getSharedPreferences(KEY_HTTP_PREFS, Context.MODE_PRIVATE);
		if (M.MYAI)
			return preferences.getString(KEY_CLOUD_LOCATION,"my.aquaillumination.com");

		return preferences.getString(KEY_CLOUD_LOCATION,"cloud.mobius.app");
	}

	/**
	 * Host fragments that, together with the cloud host, keep an https URL on the platform's
	 * default HTTPS handling in openConnection.
	 */
	private static final String NEST_LOCATION = "nest.com";
	private static final String DROPCAM_LOCATION = "dropcam.com";
	private static final String ZENDESK_LOCATION = "aquaillumination.zendesk.com";
	
	/**
	 * apply writes to disk in the background, but later CLOUD_LOCATION reads already see the new
	 * value.
	 */
	public static void setCloudLocation( Context context, String location ) {
		SharedPreferences preferences = context.getSharedPreferences(KEY_HTTP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_CLOUD_LOCATION, location);
		editor.apply();
	}
	
	Http(){}
	
	/**
	 * Fire-and-forget. With the thread pool executor, several requests may run in parallel and
	 * finish in any order.
	 */
	public static void send( Request request ) {
        new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
	
	/**
	 * Same as send, but returns the task so the caller can wait on it or cancel it.
	 */
	public static RequestTask SendAndReturn( Request request ) {
		RequestTask task =  new RequestTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		return task;
	}
	
	
	/** 
	 * Opens an HttpsURLConnection, or HttpURLConnection for http:// URLs. Requests to an IP address go over a
	 * connected Wi-Fi network when one is found. https:// requests to hosts outside of the cloud and the known
	 * services use the all trusting SocketFactory and host name verifier.
	 * 
	 * @param url
	 * @return HttpURLConnection - could be HttpsURLConnection
	 * @throws IOException
	 */
	public static HttpURLConnection openConnection( URL url ) throws IOException {
        // Only the exact protocol "http" is treated as plain. Any other URL is opened as an
        // HttpsURLConnection.
        boolean useHTTP = url.getProtocol().equals("http");

        // The url is an ip address, so the connection is made over the connected Wi-Fi network if there is one.
        boolean isIpAddress = Patterns.IP_ADDRESS.matcher(url.getHost()).matches();

        // The first connected Wi-Fi network found is used. Network.openConnection binds the socket
        // to it, so local device addresses are reached over Wi-Fi even when another network is the
        // default.
        if( isIpAddress ) {
            Network chosen = null;
            ConnectivityManager connectivityManager = (ConnectivityManager) Comm.context().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
                        chosen = network;
                        break;
                    }
                }
            }
            // With no connected Wi-Fi, the URL falls through to the host rule below.
            if( chosen != null ) {
                if( !useHTTP ) {
                    HttpsURLConnection connection = (HttpsURLConnection) chosen.openConnection(url);
                    connection.setHostnameVerifier(DO_NOT_VERIFY);
                    connection.setSSLSocketFactory(CustomTrustManager.getTrustAllHostSocketFactory());
                    // Disables keep-alive, so each request to a device uses a fresh connection.
                    connection.setRequestProperty("Connection", "close");
                    return connection;
                } else {
                    HttpURLConnection connection = (HttpURLConnection) chosen.openConnection(url);
                    connection.setRequestProperty("Connection", "close");
                    return connection;
                }
            }
        }

        // https:// request to a host outside of the cloud and the known services.
		if( !useHTTP && !(url.getHost().contains(CLOUD_LOCATION(Comm.context())) || url.getHost().contains("aquaillumination")
				|| url.getHost().contains(DROPCAM_LOCATION) || url.getHost().contains(NEST_LOCATION)
				|| url.getHost().contains(ZENDESK_LOCATION)) ) {
			// Matching uses contains on the host string, so any host that includes one of the
			// listed fragments counts as known and skips this branch.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setHostnameVerifier(DO_NOT_VERIFY);
			connection.setSSLSocketFactory(CustomTrustManager.getTrustAllHostSocketFactory());
			return connection;
		} else {
			// Plain http, or https to a known host, with the platform's default verification.
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * Returns true if any unexpired "auth" cookie has a domain containing the cloud host. Expired
	 * ones are removed as a side effect. Returns false when no default CookieHandler is installed,
	 * and assumes an installed one is a CookieManager.
	 */
	public static boolean loggedIn() {
		boolean loggedIn = false;
		CookieHandler cookieHandler = CookieHandler.getDefault();

		if( cookieHandler != null ) {
			CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

			CookieStore cookieStore =  cookieManager.getCookieStore();
			List<HttpCookie> cookies = cookieStore.getCookies();

			for (HttpCookie cookie : cookies) {
				if (cookie.getDomain().contains(CLOUD_LOCATION(Comm.context()))) {
					if (cookie.getName().equals("auth")) {
						if (!cookie.hasExpired()) {
							loggedIn = true;
						} else {
							cookieStore.remove(URI.create("https://" + CLOUD_LOCATION(Comm.context()) + "/api/login"), cookie);
						}
					}
				}
			}
		}
		return loggedIn;
	}
	
	/**
	 * Overloads that clear storage by default and ignore the logout response.
	 */
	public static void logout() {
		logout(true, new ResponseListener() {
			@Override
			public void handleResponse(Response response) {}
		});
	}
	
	public static void logout( boolean clearStorage ) {
		logout(clearStorage, new ResponseListener() {
			@Override
			public void handleResponse(Response response) {}
		});
	}
	
    /**
     * Clears activity stats, account settings and cloud cookies, then sends the logout request,
     * then empties the tank list, the sync flags and the templates. The listener receives the
     * logout response.
     */
    public static void logout(boolean clearStorage, ResponseListener listener) {
        Context context = Comm.context();

        // Clear Current Activity stats.
        FileSync.clearStats();

        // Clear SharedPrefs
        AccountSettings settings = AccountSettings.getInstance(context);
        settings.clear(context);

        // Clear CookieStore
        CookieStore cookieStore =  ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        // Iterates over a copy so that removing cookies does not change the list being walked.
        List<HttpCookie> cookies = new java.util.ArrayList<>(cookieStore.getCookies());

        for(HttpCookie cookie : cookies) {
            if (cookie.getDomain().contains(CLOUD_LOCATION(context))) {
                cookieStore.remove(URI.create("https://" + CLOUD_LOCATION(context) + "/api/login"), cookie);
            }
        }

        Comm.sendRequest(context, new LogoutRequest(listener));

        TankList tankList = TankList.list(context);
        tankList.clear(context);
        TankList.isSynced = false;
        TankList.offlineMode = false;

        Templates tempList = Templates.list(context);
        tempList.templates.clear();
    }

	/**
	 * Runs one request. The fields are filled during doInBackground and read in onPostExecute.
	 */
	public static class RequestTask extends AsyncTask<Request, Void, ResponseCode> {

        Request request;

        /**
         * Stays null unless a status code was read, and is passed on to the Response as is.
         */
        Integer httpResult = null;
        /**
         * Replaced by the server's headers only on 200/201; otherwise it stays empty.
         */
        Map<String, List<String>> httpHeaders = new HashMap<>();
        /**
         * Set only on 200/201; otherwise the Response gets null data.
         */
        byte[] returnData;

        @Override
        protected ResponseCode doInBackground(Request... params) {
        	// With no request, onPostExecute sees request null and calls no handler.
        	if(params.length == 0) {
                return ResponseCode.GENERAL_ERROR;
            }
            
            request = params[0];

        	ResponseCode responseCode = ResponseCode.GENERAL_ERROR;
        	boolean tryAgain = false;

        	// Only ConnectException leads to a retry; every other failure returns at once.
        	// ConnectException is a SocketException, so it must be caught before that clause to
        	// reach the retry path.
        	try {
                responseCode = attemptConnection(request, false);
            } catch( MalformedURLException exception) {
                return ResponseCode.BAD_REQUEST;
            } catch ( ConnectTimeoutException exception ) {
                return ResponseCode.CONNECTION_TIMEOUT;
            } catch ( SocketTimeoutException exception ) {
                return ResponseCode.CONNECTION_TIMEOUT;
            } catch ( ConnectException exception ) {
                tryAgain = true;
                responseCode = ResponseCode.FAILED_TO_CONNECT;
            } catch( UnknownHostException exception) {
                return ResponseCode.CANNOT_FIND_HOST;
            } catch ( SocketException sockExc ) {
                return ResponseCode.SOCKET_EXCEPTION;
            } catch( SSLHandshakeException handshakeException ) {
                return ResponseCode.SSL_EXCEPTION;
            } catch( IOException io) {
                io.printStackTrace();
                return ResponseCode.GENERAL_ERROR;
            }

            // If the connection failed and the request is not for the cloud, try again over http.
            if( tryAgain && !request.getUrl().contains(CLOUD_LOCATION(Comm.context()))) {
                try {
                    responseCode = attemptConnection(request, true);
                } catch (MalformedURLException exception) {
                    // A bad URL on the retry is kept and returned below rather than returned here.
                    responseCode = ResponseCode.BAD_REQUEST;
                } catch (ConnectTimeoutException exception) {
                    return ResponseCode.CONNECTION_TIMEOUT;
                } catch (SocketTimeoutException exception) {
                    return ResponseCode.CONNECTION_TIMEOUT;
                } catch (ConnectException exception) {
                    return ResponseCode.FAILED_TO_CONNECT;
                } catch (UnknownHostException exception) {
                    return ResponseCode.CANNOT_FIND_HOST;
                } catch( SocketException sockExc ) {
                    return ResponseCode.SOCKET_EXCEPTION;
                } catch( SSLHandshakeException handshakeException ) {
                    return ResponseCode.SSL_EXCEPTION;
                } catch (IOException io) {
                    return ResponseCode.GENERAL_ERROR;
                }
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(ResponseCode responseCode) {
            if (request != null) {
                request.handleResponse(new Response(request.getTarget(),  responseCode, returnData, httpResult, httpHeaders));
            }
        }

        /**
         * Performs one HTTP exchange and fills httpResult, and on success also httpHeaders and
         * returnData. It returns the mapped ResponseCode and lets I/O exceptions propagate to
         * doInBackground.
         */
        private ResponseCode attemptConnection( Request request, boolean forceHttp ) throws IOException {

            ResponseCode responseCode = ResponseCode.GENERAL_ERROR;

            URL url = new URL(request.getUrl());
            // If we choose to force this request down http then we convert it over.
            if( forceHttp ) {
                url = new URL(request.getUrl().replace("https", "http"));
            }
            System.out.println(request.method.toString()+" "+ url);

            HttpURLConnection urlConnection = openConnection(url);



            // "{}" marks an empty JSON body. Output is enabled when either body is present, and
            // the JSON body wins when both are.
            if (!request.jsonObject.toString().equals("{}") || request.getDataObject().length > 0){
                urlConnection.setDoOutput(true);
            }
            urlConnection.setRequestMethod(request.method.string());
            urlConnection.setUseCaches(false);
            // A connect or read that takes over 10 seconds throws SocketTimeoutException, which
            // becomes CONNECTION_TIMEOUT.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);


            if (!request.jsonObject.toString().equals("{}")) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }

            // Sets the Host header from request.host rather than leaving it to the URL.
            urlConnection.setRequestProperty("Host", request.host);
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);

            // The body is written after connecting, through the connection's output stream.
            urlConnection.connect();

            if ( !request.jsonObject.toString().equals("{}") ) {
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(request.jsonObject.toString());
                out.close();
            } else if( request.getDataObject().length > 0 ) {
                try {
                    DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                    dos.write(request.getDataObject());
                    dos.close();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            httpResult = urlConnection.getResponseCode();

            // Only 200 and 201 read headers and body. The body is read in 16 KB chunks until end
            // of stream. Codes not mapped below, such as 400, stay GENERAL_ERROR, while httpResult
            // still carries the real code.
            if (httpResult == HttpURLConnection.HTTP_OK || httpResult == HttpURLConnection.HTTP_CREATED) {
                httpHeaders = urlConnection.getHeaderFields();
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int nRead;
                while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, nRead);
                }
                returnData = byteArrayOutputStream.toByteArray();

                responseCode = ResponseCode.NO_ERROR;
            } else if ( httpResult == 503) {
                responseCode = ResponseCode.DEVICE_OFFLINE;
            } else if( httpResult == 401 ) {
                responseCode = ResponseCode.NOT_AUTHORIZED;
            } else if( httpResult == 404 ) {
                 responseCode = ResponseCode.NOT_FOUND;
            } else if( httpResult == 204 ) {
                // A 204 maps to DUPLICATE_FILE.
                responseCode = ResponseCode.DUPLICATE_FILE;
            } else if( httpResult == 500 ) {
                responseCode = ResponseCode.INTERNAL_SERVER_ERROR;
            }

            // Releases the connection after the body has been read or skipped.
            urlConnection.disconnect();
            return responseCode;
        }
    }
}
