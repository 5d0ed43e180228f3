package com.drarivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.drarivio.entities.SecurityToken;
import com.drarivio.http.HttpDelete;
import com.drarivio.http.HttpFactory;
import com.drarivio.http.HttpGet;
import com.drarivio.http.HttpPost;
import com.drarivio.http.HttpPut;
import com.drarivio.http.HttpRequest;
import com.drarivio.http.HttpResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The manager that is responsible for keeping a single set of all services cached. 
 */
public class ServiceManager {
	/**
	 * Enumeration class if the environment to work in.
	 * 
	 * TESTING represents the sandbox environment.
	 * 
	 * PRODUCTION represents the production environment.
	 */
	public enum Environment {
		TESTING,
		PRODUCTION
	}
	
	private static final String SDK_VERSION = "1.1";
	
	/**
	 * The URL that represents the protocol for the testing environments. 
	 */
	private static final String TESTING_PROTOCOL = System.getProperty("drarivio.testing.protocol", "https");
	/**
	 * The URL that represents the host for the testing environments. 
	 */
	private static final String TESTING_HOST = System.getProperty("drarivio.testing.host", "sandbox.example");
	/**
	 * The URL that represents the port for the testing environments. 
	 */
	private static final String TESTING_PORT = System.getProperty("drarivio.testing.port", "");
	/**
	 * The URL that represents the path for the testing environments. 
	 */
	private static final String TESTING_PATH = "services/v%d";

	/**
	 * The URL protocol used to access the PRODUCTION environment.
	 * 
	 * Default 'https'.
	 */
	private static final String PRODUCTION_PROTOCOL = "https";
	/**
	 * The URL host name used to access the PRODUCTION environment.
	 */
	private static final String PRODUCTION_HOST = "services.example";
	/**
	 * The URL port used to access the PRODUCTION environment.
	 * 
	 * Default ''
	 */
	private static final String PRODUCTION_PORT = "";
	/**
	 * The URL path used to access the PRODUCTION environment.
	 * 
	 * Default 'services/v%d'
	 */
	private static final String PRODUCTION_PATH = "services/v%d";
	
	/**
	 * The key used to retrieve a copy of the user service.
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)} 
	 */
	public static final String USER_SERVICE = "drarivio-user-service";
	
	/**
	 * The key used to retrive a copy of the setting service
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)}
	 */
	public static final String SETTINGS_SERVICE = "drarivio-settings-service";
	
	/**
	 * The key used to retrive  copy of the metrics service
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)}
	 */
	public static final String METRICS_SERVICE = "drarivio-metrics-service";
	
	/**
	 * The key used to retrieve a copy of the location service.
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)}
	 */
	public static final String LOCATION_SERVICE = "drarivio-location-service";
	
	/**
	 * The key used to retrieve a copy of the media service.
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)}
	 */
	public static final String MEDIA_SERVICE = "drarivio-media-service";
	
	/**
	 * The key used to retrieve a copy of the push service.
	 * 
	 * @see {@link com.drarivio.services.ServiceManager#getService(String) getService(String service)}
	 */
	public static final String PUSH_SERVICE = "drarivio-push-service";
	
	public static final String REWARDS_SERVICE = "drarivio-rewards-service";
	
	public static final String DEALS_SERVICE = "drarivio-deals-service";
	
	public static final String EVENTS_SERVICE = "drarivio-events-service";
	
	public static final String AFFINITY_SERVICE = "drarivio-affinity-service";
	
	//SharedPreferences key for the application level token.
	private static final String KEY_TOKEN_APP = "drarivio-services_app_token";
	//SharedPreferences key for the user level token.
	private static final String KEY_TOKEN_USER = "drarivio-services_user_token";
	
	/**
	 * volatile so the unlocked check in services() never sees a partly built instance.
	 */
	private static volatile ServiceManager sInstance = null;
	
	private Context mContext;
	private String mAPIKey = null;
	private HttpFactory mHttpFactory;
	private int mVersion;
	private String mUsername;
	private String mPassword;
	
	private SharedPreferences mPrefs;
	private volatile ServiceHandler mHandler;
	/**
	 * Runs every RequestExecution call. A cached pool creates threads as needed, so concurrent
	 * requests do not wait behind each other.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
	private HashMap<String, BaseServices> mServices;
	
	private SecurityToken mUserToken;
	private SecurityToken mAppToken;
	
	/**
	 * Private so services() is the only way to get an instance. The service map stays empty until
	 * init runs.
	 */
	private ServiceManager() {
		mServices = new HashMap<String, BaseServices>();
	}
	
	/**
	 * Does a double check for a ServiceManager using monitors to ensure that only a
	 * single instance of the ServiceManager exists.
	 * @return The current ServiceManager instance.
	 */
	public static ServiceManager services() {
		// The unlocked check skips the lock once the instance exists. The second check inside the
		// lock stops two threads that both saw null from each creating one.
		if(sInstance == null) {
			synchronized (ServiceManager.class) {
				if(sInstance == null) {
					sInstance = new ServiceManager();
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * Initializes the Drarivio ServiceManager.
	 * 
	 * @param context	The application context. Use Activity.getApplicationContext() to supply the correct context.
	 * @param apikey	The API key as supplied when the application was registered.
	 * @param environment The environment to connect to.
	 * @param version	The version of the Drarivio API you wish to use.
	 */
	public void init(Context context, String apikey, Environment environment, int version) {
		// A non-null API key marks the manager as initialized. A second call throws instead of
		// replacing the services and tokens.
		if(mAPIKey != null) {
			throw new IllegalStateException("ServiceManager has already been initilized you cannot initialize again.");
		}
		
		mAPIKey = apikey;
		mContext = context;
		mVersion = version;
		
		// The preferences file is named after this class, so both tokens persist across launches
		// in one private file.
		mPrefs = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
		
		//Retrieve existing tokens, if they exist.
		String app_token = mPrefs.getString(KEY_TOKEN_APP, null);
		String user_token = mPrefs.getString(KEY_TOKEN_USER, null);
		
		if(app_token != null) {
			mAppToken = deserializeToken(app_token);
		}
		
		if(user_token != null) {
			mUserToken = deserializeToken(user_token);
		}
		
		// The no-argument Handler binds to the calling thread's Looper. init must therefore run on
		// a thread that has one, and queued responses are delivered on that thread.
		mHandler = new ServiceHandler();
		
		// Each key maps to one shared instance. The typed accessors below cast on these keys, so
		// each key and its class must stay paired.
		mServices.put(USER_SERVICE, new UserServices());
		mServices.put(SETTINGS_SERVICE, new SettingsServices());
		mServices.put(METRICS_SERVICE, new MetricsServices());
		mServices.put(LOCATION_SERVICE, new LocationServices());
		mServices.put(PUSH_SERVICE, new PushServices());
		mServices.put(MEDIA_SERVICE, new MediaServices());
		mServices.put(REWARDS_SERVICE, new RewardsServices());
		mServices.put(DEALS_SERVICE, new DealsServices());
		mServices.put(EVENTS_SERVICE, new EventServices());
		mServices.put(AFFINITY_SERVICE, new AffinityServices());
		
		//Configure the HttpFactory. switchEnvironment drops the tokens and their stored copies, so
		//the ones restored above are set again afterwards.
		SecurityToken appToken = mAppToken;
		SecurityToken userToken = mUserToken;
		switchEnvironment(environment);
		setUserToken(userToken);
		setAppToken(appToken);
	}
	
	/**
	 * Rebuilds the HttpFactory and drops all credentials and tokens. It needs mVersion, mContext
	 * and mPrefs set first, which is why init calls it after them. Only API version 4 is accepted; with
	 * 4 the path becomes "services/v4".
	 */
	public void switchEnvironment(Environment environment) {
		if(getApiVersion() != 4) {
			throw new IllegalArgumentException(String.format("Version %d is not supported at this time.", getApiVersion()));
		}
		
		// A null environment throws NullPointerException here, as a Java switch does on a null
		// enum.
		switch(environment) {
			case TESTING:
				mHttpFactory = new HttpFactory(TESTING_PROTOCOL, TESTING_HOST, TESTING_PORT, String.format(TESTING_PATH,getApiVersion()),mContext);
				break;
			case PRODUCTION:
				mHttpFactory = new HttpFactory(PRODUCTION_PROTOCOL, PRODUCTION_HOST, PRODUCTION_PORT, String.format(PRODUCTION_PATH,getApiVersion()),mContext);
				break;
		}
		
		//Opt out of HTTP keep-alive.
		mHttpFactory.addHeader("Connection", "close");
		
		//Reset the authentication for the new environment.
		setUser(null, null);
		// Clearing goes through setUser and setAppToken so the Authorization header and the stored
		// preference copies are removed along with the fields. This needs mHttpFactory already
		// built above.
		setAppToken(null);
	}
	
	/**
	 * Retrieves this service's API key.
	 * @return	The raw API key.
	 */
	public String getAPIKey() {
		return mAPIKey;
	}
	
	/**
	 * The Drarivio API version.
	 * @return	The current API version.
	 */
	public int getApiVersion() {
		return mVersion;
	}
	
	/**
	 * Configures the username/password combination to use when the ServiceManager 
	 * authenticates against the Drarivio services.
	 * 
	 * <p>
	 * If this method is not configured before authenticating against the services, then 
	 * the Drarivio services will attempt to do an application only authentication.
	 * </p>
	 * 
	 * @param username	The username to be used for authentication.
	 * @param password	The password to go with the supplied username.
	 */
	public void setUser(String username, String password) {
		// An empty username is treated as no user. The password is kept as given.
		username = (username != null && "".equals(username)) ? null : username;
		
		mUsername = username;
		mPassword = password;
		
		// Changing credentials drops any user token, its header and its stored copy.
		setUserToken(null);
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	/**
	 * Retrieves a cached instance of the specified service. 
	 * @param service	The name of the Service to be returned. Must be a constant name represented in the ServiceManager class.
	 * @return	The cached instance of the service requested.
	 */
	public BaseServices getService(String service) {
		// Returns null for an unknown key, and for every key before init.
		return mServices.get(service);
	}
	
	/**
	 * Replaces any service already stored under that key. Putting a different class under a
	 * built-in key makes its typed accessor throw ClassCastException.
	 */
	public void addService(String service, BaseServices injection) {
		mServices.put(service, injection);
	}
	
	/**
	 * The service that can access User based methods.
	 * @return	The User Services Instance.
	 */
	public UserServices user() {
		return (UserServices)getService(USER_SERVICE);
	}
	
	/**
	 * The service that can access Setting configurations methods.
	 * @return	The Settings Services instance.
	 */
	public SettingsServices settings() {
		return (SettingsServices)getService(SETTINGS_SERVICE);
	}
	
	/**
	 * The service that can access Metrics based methods. 
	 * @return	The Metrics Services instance.
	 */
	public MetricsServices metrics() {
		return (MetricsServices)getService(METRICS_SERVICE);
	}
	
	/**
	 * The service that can access Location based methods.
	 * @return	The Locations Services instance.
	 */
	public LocationServices locations() {
		return (LocationServices)getService(LOCATION_SERVICE);
	}
	
	/**
	 * The service that can access Push Methods
	 * @return The Push Services Instance
	 */
	public PushServices push() {
		return (PushServices)getService(PUSH_SERVICE);
	}
	
	/**
	 * The service that can access Media based methods. 
	 * @return	The Media Services Instance. 
	 */
	public MediaServices media() {
		return (MediaServices)getService(MEDIA_SERVICE);
	}
	
	public RewardsServices rewards() {
		return (RewardsServices)getService(REWARDS_SERVICE);
	}
	
	public DealsServices deals() {
		return (DealsServices)getService(DEALS_SERVICE);
	}
	
	public EventServices events() {
		return (EventServices)getService(EVENTS_SERVICE);
	}
	
	public AffinityServices affinities() {
		return (AffinityServices)getService(AFFINITY_SERVICE);
	}
	
	/**
	 * Provides a factory for building all service requests to the server. 
	 * 
	 * @return	The HttpFactory instance.
	 */
	public HttpFactory getHttpFactory() {
		return mHttpFactory;
	}
	
	/**
	 * Builds and returns a properly configured HttpGet object.
	 * 
	 * @param resource	The resource uri after the module that should be contacted.
	 * @param params	The parameters to be passed on the query string.
	 * @return An HttpGet object cabable of executing the request to the services.
	 */
	public HttpGet requestHttpGet(String resource, HashMap<String, String> params) {
		// The User-Agent is rebuilt before each request because network, carrier and locale can
		// change. It is set on the shared factory, so it also applies to every later request.
		addUserAgent();
		return mHttpFactory.buildHttpGet(resource, params);
	}
	
	/**
	 * Builds and returns a properly configured HttpPost object.
	 * 
	 * @param resource	The resource uri after the version number that should be contacted.
	 * @param params	The parameters to be passed.
	 * @return An HttpPost object capable of executing the request to the services.			
	 */
	public HttpPost requestHttpPost(String resource, HashMap<String, String> params) {
		addUserAgent();
		return mHttpFactory.buildHttpPost(resource, params);
	}
	
	/**
	 * Builds and returns a properly configured HttpDelete object.
	 * 
	 * @param resource	The resource uri after the version number that should be contacted.
	 * @param params	The parameters to be passed.
	 * @return An HttpDelete object capable of executing the request to the services.
	 */
	public HttpDelete requestHttpDelete(String resource, HashMap<String,String> params) {
		addUserAgent();
		return mHttpFactory.buildHttpDelete(resource, params);
	}
	
	/**
	 * Builds and returns a properly configured HttpPut object.
	 * 
	 * @param resource	The resource uri after the version number that should be contacted.
	 * @param params	The parameters to be passed.
	 * @return An HttpPut object capable of executing the request to the services.
	 */
	public HttpPut requestHttpPut(String resource, HashMap<String, String> params) {
		addUserAgent();
		return mHttpFactory.buildHttpPut(resource, params);
	}
	
	/**
	 * Executes the given request asynchronously and delivers the results to the callback.
	 * 
	 * @param request	The HttpRequest to be executed.
	 * @param callback	The ServiceCallback to receive the response.
	 */
	public void RequestExecution(HttpRequest request, ServiceCallbacks callback) {
		// The request runs on a pool thread; HttpRunnable shows which thread the callback runs on.
		mThreadPool.execute(new HttpRunnable(request, callback));
	}
	
	SharedPreferences getPreferences() {
		return mPrefs;
	}
	
	ServiceHandler getHandler() {
		return mHandler;
	}
	
	/**
	 * Both token setters write the same Authorization header, so requests carry whichever token
	 * was set last. commit() writes synchronously before returning.
	 */
	void setUserToken(SecurityToken token) {
		mUserToken = token;
		
		addTokenHeader(token);
		
		//Store the token for later usage.
		if(token != null) {
			mPrefs.edit().putString(KEY_TOKEN_USER, token.toString()).commit();
		} else {
			mPrefs.edit().remove(KEY_TOKEN_USER).commit();
		}
	}
	
	/**
	 * An expired token is reported as null but stays in memory and in preferences.
	 */
	SecurityToken getUserToken() {
		if(validateToken(mUserToken)) {
			return mUserToken;
		}
		
		return null;
	}
	
	void setAppToken(SecurityToken token) {
		this.mAppToken = token;
		
		addTokenHeader(token);
		
		//Store the token for later usage.
		if(token != null) {
			mPrefs.edit().putString(KEY_TOKEN_APP, token.toString()).commit();
		} else {
			mPrefs.edit().remove(KEY_TOKEN_APP).commit();
		}
	}
	
	SecurityToken getAppToken() {
		if(validateToken(mAppToken)) {
			return mAppToken;
		}
		
		return null;
	}
	
	/**
	 * Adds the token to the header to be passed on each request.
	 * @param token	The SecurityToken to be use. If null, the 'Authorization' header is removed.
	 */
	void addTokenHeader(SecurityToken token) {
		if(token != null) {
			// A token value "abc" gives the header "Token token=abc".
			getHttpFactory().addHeader("Authorization", String.format("Token token=%s", token.getToken()));
		} else {
			getHttpFactory().getHeaders().remove("Authorization");
		}
	}
	
	void addUserAgent() {
		// Any of these system services may be null. Each missing value appears as "null" in the
		// header, since String.format prints null that way.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		String version = SDK_VERSION;
		String deviceName = android.os.Build.DEVICE;
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String carrier = tm != null ? tm.getNetworkOperatorName() : null;
		// The active network's type name and subtype name joined by "/"; null when there is no
		// active network.
		String network = (cm != null && cm.getActiveNetworkInfo() != null) ? (cm.getActiveNetworkInfo().getTypeName() + "/" + cm.getActiveNetworkInfo().getSubtypeName()) : null;
		String window = wm != null ? (wm.getDefaultDisplay().getWidth() + "x" + wm.getDefaultDisplay().getHeight()) : null;
		String OSVersion = android.os.Build.VERSION.RELEASE;
		// Language and country joined by "_", e.g. "en_US".
		String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

		// Resulting shape: "Drarivio SDK 1.1 (device: model: manufacturer: WxH; Android release)
		// carrier/network; locale".
		getHttpFactory().addHeader("User-Agent", String.format("Drarivio SDK %s (%s: %s: %s: %s; Android %s) %s/%s; %s", version, deviceName, model, manufacturer, window, OSVersion, carrier, network, locale));
	}
	
	boolean validateToken(SecurityToken token) {
		if(token == null) {
			return false;
		}
		
		// Expiry must be in epoch milliseconds to compare with currentTimeMillis. A token expiring
		// exactly now counts as expired.
		if(token.getTokenExpiry() > System.currentTimeMillis()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts a JSON string to a SecurityToken object.
	 * @param response	The JSON string representing a SecurityToken.
	 * @return	The SecurityToken that was deserialized.
	 */
	static SecurityToken deserializeToken(String response) {
		// Stored tokens are written with SecurityToken.toString(), so that output must be JSON
		// this can read back.
		Gson g = new Gson();
		return g.fromJson(response, SecurityToken.class);
	}
	
	/**
	 * Sends one request and reports the result straight to the callback.
	 */
	private static class HttpRunnable implements Runnable {
		private HttpRequest mRequest;
		private ServiceCallbacks mCallback;
		
		public HttpRunnable(HttpRequest request, ServiceCallbacks callback) {
			mRequest = request;
			mCallback = callback;
		}
		
		@Override
		public void run() {
			// send() blocks this pool thread until the response is in.
			HttpResponse response = mRequest.send();
					
			// Called on the pool thread, not through ServiceHandler, and always with a null
			// object. Callers that need the UI thread must hand off themselves.
			mCallback.onRequestReturned(null, response);
		}
		
	}
	
	/**
	 * Three parallel queues kept in lockstep: the nth callback, response and object belong to one
	 * result. Each sendCompleteMessage posts exactly one message, and each handleMessage removes
	 * exactly one triple.
	 */
	static class ServiceHandler extends Handler {
		private LinkedList<ServiceCallbacks> mCallbacks = new LinkedList<ServiceCallbacks>();
		private LinkedList<HttpResponse> mResponses = new LinkedList<HttpResponse>();
		private LinkedList<Object> mObjects = new LinkedList<Object>();
		
		public ServiceHandler() {
			
		}
		
		/**
		 * Posts the current state to an event list for handler.
		 * @param responseObject	The serialized object that the JSON string represents.
		 * @param response			The HttpResponse that was serialized.
		 * @param callback			The callbacks that receives the response.
		 */
		public void sendCompleteMessage(Object responseObject, HttpResponse response, ServiceCallbacks callback) {
			// Producers run on worker threads while handleMessage runs on the handler's thread.
			// Both sides lock the same monitor to keep the three lists aligned.
			synchronized(this) {
			
				try {
					mCallbacks.add(callback);
					mResponses.add(response);
					mObjects.add(responseObject);
				} catch(IllegalStateException ex) {
					throw ex;
				}
			}
			
			// Posted after the lock is released. The message carries nothing because the data is
			// already queued.
			this.sendEmptyMessage(0);
		}
		
		@Override
		public void handleMessage(Message msg) {
			//Deliver the oldest queued response to its callback.
			synchronized(this) {
			
				try {
					// remove() takes from the head, so results are delivered in the order they
					// were queued. On an empty queue it throws NoSuchElementException, which is
					// caught below.
					ServiceCallbacks callback = mCallbacks.remove();
					HttpResponse httpresponse = mResponses.remove();
					Object obj = mObjects.remove();
					
					// A null callback still consumes its triple, so the queues stay aligned.
					if(callback != null) {
						callback.onRequestReturned(obj, httpresponse);
					}
				} catch(NoSuchElementException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
