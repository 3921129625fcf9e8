/*
 * Runs one HTTP GET or POST per Loader on its own background thread, moves to the next configured
 * server when a try fails, and hands the parsed JSON reply to a ResultHandler. The constructor
 * resolves the URL and server list and rebuilds the static client settings. run() calls
 * startRequest, whose thread sends the request with a uuid cookie, reads the possibly gzipped body
 * into stringresponse and coderesponse, then runs postExec. Network and read failures go through
 * runFailedExec, which either points _url at the next server and starts another thread or stores
 * the exception and runs failedExec. When an activity is set, both runnables run on its UI thread;
 * otherwise they run on the worker thread.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * http(s) access class
 */
public class Loader {
	/** timeout for http connection, in milliseconds */
	public static int HTTP_TIMEOUT = 8000; // in ms
	
	/**
	 * These are static, so each new Loader overwrites them for every instance. A request reads
	 * httpParameters only when its thread builds the client.
	 */
	private static HostnameVerifier hostnameVerifier;
	private static HttpParams httpParameters;
	private static SchemeRegistry registry;
	private static SSLSocketFactory socketFactory;
	/**
	 * Response of the latest attempt, written by the worker thread and read right after in the
	 * same thread.
	 */
	private HttpResponse xresponse;

	private ResultHandler _handler;
	
	/**
	 * dopost chooses POST over GET in doInBackground. doupload additionally skips setting the form
	 * entity on the POST.
	 */
	private boolean dopost = false;
    private boolean doupload = false;
    /**
     * Index into ips of the server the current attempt targets. It is also the domain given to the
     * uuid cookie.
     */
    private int used_ip = 0;
    /**
     * The URL as passed to the constructor. Fallback URLs are rebuilt from it, and runFailedExec
     * compares it with _url.
     */
    private String call_url;
    /**
     * Counts failed attempts of this Loader across retries. Fallback stops once it reaches
     * ips.size(), so each server gets one try.
     */
    private int failed_reqs = 0;
    
    /** URL of the service, ip can change on fallback */
    private String _url;
    /**
     * Form fields for a POST, encoded as UTF-8 into the body.
     */
    private List<NameValuePair> params;
    /**
     * Exception handed to failedExec after the last allowed attempt.
     */
    private Exception _lastE;
    private Activity _activity;

    /** array list of backup ips to be used when main one fails */
    private ArrayList<String> ips;
    
    /** http status code of the response */
    private int coderesponse;
    
    /** string representation of the response */
    public String stringresponse;

    /** runnable executed on completion of request, in UI thread when an activity is set */
	public Runnable postExec = new Runnable() {			

		@Override
		public void run() {
			// A null body becomes a JSONException, so it takes the same path as unparsable text
			// and reaches _handler.failed.
			try {
				String xresp = stringresponse;
				if(xresp==null) {
					throw new JSONException("");
				} else {
					ALog.l("X",xresp);
				}
				JSONTokener jsonParser = new JSONTokener(xresp);
				final JSONObject json = new JSONObject(jsonParser);
				// The handler gets the JSON and the status code for any status. Non-2xx codes are
				// not treated as failures here.
				if(_handler!=null) {
					_handler.handle(json,coderesponse);
				}
				// toast if provided
				if(json.has("toast")) {
					// The toast is posted to the main handler, so it shows on the UI thread even
					// when postExec ran on the worker thread. It appears after the handler has
					// been given the result.
					final String toaststr = json.getString("toast");
                    App.getApp().main_handler.post(new Runnable() {					
						@Override
						public void run() {
							Toast.makeText(App.context, toaststr, Toast.LENGTH_LONG).show();											
						}
					});
				}
			} catch (JSONException e) {
                ALog.l("req err",stringresponse==null?"null":stringresponse);
                ALog.l("req err",e.toString());
    			if(_handler!=null) {
    				_handler.failed(e);
    			}							
			}
		}
	};
	
	/** runnable executed on failed completion of request, in UI thread when an activity is set */	
	public Runnable failedExec = new Runnable() {			

		@Override
		public void run() {
			if(_handler!=null) {
    			_handler.failed(_lastE);
    		}			
		}
	};

	/** interface to be implemented for results processing */
	public interface ResultHandler {
		/** process result JSONObject of successfully completed request*/
		public void handle(JSONObject result, Integer responsecode);
		/** process exception of failed request*/
		public void failed(Exception e);
	};

	/**
	 * instantiate a Loader
	 * @param url call url
	 * @param ret reference to ResultHandler for processing results
	 */
	public Loader(String url, ResultHandler ret) {
        ALog.l("loader","new "+url);
        call_url = url;
        
		// base url + protocol
		if(url.startsWith("http://")||url.startsWith("https://")) {
			_url = url;
			// its host is the only server: it takes the uuid cookie, and a failure is final
			ips = new ArrayList<String>();
			ips.add(Uri.parse(url).getHost());
		} else {
            // For a relative path, servers come from the comma-separated pref_servers setting,
            // defaulting to App.URL_BASE. For "a,b" the list is [a, b] and _url becomes
            // URL_PROTOCOL + "a/" + url.
            SharedPreferences prefs = App.getApp().getSharedPreferences(MainService.PKG_BASE + "_preferences",
                    Activity.MODE_MULTI_PROCESS);
            String prefips = prefs.getString("pref_servers",App.URL_BASE);
            ips = new ArrayList<String>();
            String[] splitips = prefips.split(",");
            for(int i=0;i<splitips.length;i++) {
            	ips.add(splitips[i]);
            }

            _url = App.URL_PROTOCOL+ips.get(0)+"/"+url;
		}		
		// The separator depends on whether a query exists: "x?y=1" becomes "x?y=1&debug=1", while
		// "x" becomes "x?debug=1". URLs rebuilt in runFailedExec come from call_url without this
		// flag.
		if(App.log_enabled) {
			if(_url.contains("?")) {
				_url+="&debug=1";
			} else {
				_url+="?debug=1";
			}
		}
        ALog.l("loader","new "+_url);
		_handler = ret;
		
		// Connect and read timeouts are both HTTP_TIMEOUT, which is 8000 ms unless changed before
		// construction.
		hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
        registry = new SchemeRegistry();
        socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
	}

	/**
	 * set activity reference
	 * @param act
	 * @return this
	 */
	public Loader setActivity(Activity act) {
		_activity = act;
		return this;
	}

	/**
	 * run POST/GET request
	 * @return this
	 */
	public Loader run() {
		// Returns at once; the outcome arrives later through the handler.
		startRequest();
		return this;
	}

	/**
	 * execute failed completion
	 * performs fallback to next server ip if exists
	 * @param e Exception to pass to processing
	 */
	public void runFailedExec(Exception e) {
		// With three servers, the first failure gives 1 < 3 and moves to ip #1, and the second
		// gives 2 < 3 and moves to ip #2. The third gives 3, which is not below 3, so that failure
		// is reported.
		failed_reqs++;
		// For an absolute URL ips holds one host, so failed_reqs, at least 1, is never below its
		// size and the first failure is final.
		if(failed_reqs<ips.size() && !call_url.equals(_url)) { 
			// if can do fallback
					
			used_ip++;
			if(used_ip>=ips.size()) {
				used_ip=0;
			}
			_url = App.URL_PROTOCOL+ips.get(used_ip)+"/"+call_url;									
            ALog.l("loader","run with ip #"+used_ip+" : "+ips.get(used_ip));

            // Only connect and read timeouts wait 3 s on the worker thread before the next server.
            // Other errors retry immediately.
            if(e.getClass().equals(ConnectTimeoutException.class) || e.getClass().equals(SocketTimeoutException.class)) {
            	ALog.l("loader","thread sleep for "+e.getClass().toString());
            	try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {					
					e1.printStackTrace();
				}
            }

            
			// run() without resetting failed_reqs
			startRequest();
		} else {
			// Final failure: the exception is kept for failedExec, which passes it to the handler.
			_lastE = e;
			if(_activity!=null) {
				_activity.runOnUiThread(failedExec);
			} else {
				failedExec.run();
			}
		}	
	}
	/**
	 * Each call starts a new thread for one attempt. A retry from runFailedExec runs inside the
	 * failing thread and starts yet another one.
	 */
	private void startRequest()	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null when the request threw inside doInBackground, which has run the failure path.
				xresponse = doInBackground();
				if(xresponse==null) {
					return;
				}
		        try {
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                  
                        InputStream instream = xresponse.getEntity().getContent();
                        Header contentEncoding = xresponse.getFirstHeader("Content-Encoding");
                        // The body is decompressed only when the server marks it gzip, in answer
                        // to the Accept-Encoding header sent with the request.
                        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            instream = new GZIPInputStream(instream);
                        }
                        
                        // readLine drops line breaks, so the body is joined into one line. JSON
                        // needs no newlines between tokens.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(instream), 65728);
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        runFailedExec(e);
                        return;
                    }
                    stringresponse = stringBuilder.toString();
                    // The status is recorded only after the whole body has been read.
                    coderesponse = xresponse.getStatusLine().getStatusCode();
		        } catch (ParseException e) {	
					runFailedExec(e);
		            e.printStackTrace();
		            return;
				} catch(NullPointerException e) {
					runFailedExec(e);
					e.printStackTrace();
					return;
				} catch (IllegalStateException e) {					
					runFailedExec(e);
					e.printStackTrace();
					return;
				}
		        
				// Reached only after a body was read; parse errors are then handled inside
				// postExec, not by fallback.
				if(_activity!=null) {
					_activity.runOnUiThread(postExec);
				} else {
					postExec.run();
				}
			}
			
		    // Builds a fresh client for each attempt against the current _url. After any exception
		    // it calls runFailedExec and returns null, which stops the calling thread.
		    protected HttpResponse doInBackground() {
		        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		        HttpPost post = null;
		        HttpGet get = null;
		        if(dopost) {
		            post = new HttpPost(_url);
		            post.addHeader("Accept-Encoding", "gzip");
		        } else {
			        get = new HttpGet(_url);
                    get.addHeader("Accept-Encoding", "gzip");

		        }
                // The compatibility policy makes the client accept and send cookies in the lenient
                // browser style.
                client.getParams().setParameter("http.protocol.cookie-policy", "compatibility");


                CookieStore cookieStore = new BasicCookieStore();
                // The uuid cookie is scoped to the server of this attempt, so it is sent to
                // whichever host the fallback chose.
                BasicClientCookie cookie1 = new BasicClientCookie("uuid",App.getApp().uuid);
                cookie1.setDomain(ips.get(used_ip));
                cookie1.setPath("/");
                cookieStore.addCookie(cookie1);
                client.setCookieStore(cookieStore);
		        
		        try {
		        	// The form entity is attached only for a POST that is not an upload.
		        	if(!doupload && dopost) {
                        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,"UTF-8");
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(ent.getContent()));
                        } catch (IOException e1) {

                            e1.printStackTrace();
                        }
                        String line;
                        StringBuilder out = new StringBuilder();
                        try {
                            while ((line = reader.readLine()) != null) {
                                out.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

			            post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		        	}
		        } catch (UnsupportedEncodingException e1) {					
					e1.printStackTrace();
				}
		        
		        try {
		        	HttpResponse res;
		            if(dopost) {
		                res= client.execute(post);
		            } else {			            
			            res = client.execute(get);
		            }
           
		            return res;
		        } catch (ClientProtocolException e) {					
		            e.printStackTrace();
		            runFailedExec(e);
		        } catch (IOException e) {					
		            e.printStackTrace();
		            runFailedExec(e);
		        } catch(Throwable e) {
		        	e.printStackTrace();
		        	runFailedExec(new Exception(e));
		        }
		        return null;
		    }
		}).start();
		
	}
	
}
