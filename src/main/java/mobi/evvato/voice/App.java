/*
 * Application singleton that sets up process-wide services at startup and routes app-level bus
 * events. onCreate stores the instance in a static field, starts the dispatcher service once the
 * EULA flag is set, configures an analytics tracker, applies the saved locale, subscribes to bus
 * events, installs an uncaught-exception reporter and initialises the image loader. Static helpers
 * reach the running instance through that field, so they assume onCreate has run. UI helpers act
 * only through the activity references that screens register via the setters. Bus events lead to
 * re-authorisation, an update prompt or a service restart.
 */
package mobi.evvato.voice;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.evvato.voice.events.AuthStepRequest;
import mobi.evvato.voice.events.NeedUpdateEvent;
import mobi.evvato.voice.events.OnRegEvent;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.tool.Notificator;
import mobi.evvato.voice.tool.TManager;

/**
 * Receives registration, update and undelivered-event notices once registerEvents has subscribed
 * it.
 */
public class App extends Application implements Bus.Subscriber {
    /**
     * Set in onCreate; every static helper dereferences it.
     */
    private static App self;
    /**
     * Screen used for update prompts and network status, registered through setMainActivity.
     */
    private BaseActivity mainActivity;
    /**
     * Foreground screen used for toasts and analytics events; while null, those calls do nothing.
     */
    private BaseActivity currentActivity;
    public static TManager tm;
    private static Tracker tracker;
	private SharedPreferences pref;
	public static boolean isP24 = false;
    public static String authToken = null;
    public static String companyId = null;
	/**
	 * Built once when the class loads, from the external storage root.
	 */
	public static final String logFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/senderLog.txt";
	public static boolean CALL_TYPE_SENDER = false;
	public static boolean CALL_TYPE_HIDDEN = false;
	public static class EvtCategory {
		public static String REQUEST_ERR = "request_err";
		public static String INTERNAL_ERR = "internal_err";
		public static String UI = "ui";
	}
	
	/**
	 * Prints the stack, packs the message and the stack trace into ex_name and ex_trace, and sends
	 * them under INTERNAL_ERR with an empty label.
	 */
	public static void track(Throwable e) {
		e.printStackTrace();
		Map<String, String> params = new HashMap<String, String>();
		params.put("ex_name", e.getMessage());
		params.put("ex_trace", Arrays.toString(e.getStackTrace()));
		track(EvtCategory.INTERNAL_ERR, null, params);
	}
	/**
	 * Same packing as above, but filed under REQUEST_ERR with the request name as the label.
	 */
	public static void track(String req, Exception e) {
		e.printStackTrace();
		Map<String, String> params = new HashMap<String, String>();
		params.put("ex_name", e.getMessage());
		params.put("ex_trace", Arrays.toString(e.getStackTrace()));
		track(EvtCategory.REQUEST_ERR, req, params);
	}
	/**
	 * Null arguments get defaults so the builder always receives values: the category falls back
	 * to INTERNAL_ERR, the label to an empty string and the params to an empty map.
	 */
	public static void track(String category, String req, Map<String, String> params) {
		if (category == null)
			category = EvtCategory.INTERNAL_ERR;
		if (req == null)
			req = "";
		if (params == null)
			params = new HashMap<String, String>();
		// The device id is both the user id and the event action, so hits group per device;
		// 'udid_undef' marks a device with no stored id.
		String udid = self.pref.getString("udid", "udid_undef");
		tracker.send(new HitBuilders.EventBuilder().set("&uid", udid).setCategory(category).setAction(udid).setLabel(req).setAll(params).build());
		// Only the parameter keys are logged, not their values.
		log("sent to GA: " + udid + "|" + category + "|" + req + "|" + Arrays.toString(params.keySet().toArray()));
	}

    /**
     * @param eventName a tag which related with ui element, not to be localised, MUST BE CONSTANT (off course)
     * @param eventViewId eventviewid as a text description
     */
    public static void sendEvent(String eventName, int eventViewId) {
        // A negative id is not resolved as a resource, so it is sent as text such as 'id = -1';
        // other ids are turned into their resource name.
        if (self.currentActivity != null) {
	        self.currentActivity.sendEvent(eventName, eventViewId < 0 ? "id = " + eventViewId : self.currentActivity.getResources().getResourceName(eventViewId));
        }
	}
	/**
	 * @param eventName a tag which related with ui element, not to be localised, MUST BE CONSTANT (off course)
	 * @param oper eventviewid as a text description
	 */
	public static void sendActionEvent(String eventName, String oper, String clazzName) {
		if (self.currentActivity != null) {
			self.currentActivity.sendEvent(eventName, oper, clazzName);
		}
	}

    /**
     * @param eventName a tag which related with ui element, not to be localised, MUST BE CONSTANT (off course)
     * @param eventViewId eventviewid as a text description
     */
    public static void sendEvent(String eventName, String eventViewId) {
        if (self.currentActivity != null) {
            self.currentActivity.sendEvent(eventName, eventViewId);
        }
    }

    public static App getInstance() {
		return self;
	}	
	
	@Override
	public void onCreate() {
		
		// onTerminate calls end on this same manager.
		tm = TManager.getInstance();
		
		super.onCreate();
		// Must come before startDispatcher, which reaches the instance through getInstance.
		self = this;
		
		startDispatcher();

		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		tracker = ga.newTracker("UA-00000000-0");
        // Locally queued hits are dispatched every 1800 seconds, that is, every 30 minutes.
        ga.setLocalDispatchPeriod(1800);
		// pref is assigned only here; track and postNotification read it.
		pref = PreferenceManager.getDefaultSharedPreferences(self);
		tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
		
		// A saved locale preference wins; without one, the device language is used. Updating the
		// shared resources changes which strings later lookups return.
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", Locale.getDefault().getLanguage());
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang);
		res.updateConfiguration(conf, dm);
		
		registerEvents();
		
		// Wraps the previous default handler, so a crash is reported to analytics and then passed
		// on to that handler.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker,
			Thread.getDefaultUncaughtExceptionHandler(), self){
	
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// The parent reports and chains first; the stack print and the collection request
				// for OutOfMemoryError run after it returns.
				super.uncaughtException(t, e);
		        e.printStackTrace();
		        if (e instanceof OutOfMemoryError)
		        	Runtime.getRuntime().gc();
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		
		// Connect timeout is 15000 ms and read timeout 20000 ms. A response is processed only when
		// it declares a positive Content-Length, so replies of unknown length (-1) and empty ones
		// (0) are skipped.
		BaseImageDownloader bid = new BaseImageDownloader(this, 15000, 20000) {
			@Override
			protected boolean shouldBeProcessed(HttpURLConnection connection) throws IOException {
				return connection.getContentLength() > 0;
			}
		};
		
		// The memory cache holds up to 100 * 1024 * 1024 = 104857600 bytes, with images decoded at
		// most 600x600 for memory. Disk copies are limited to 480x800, and the disk cache has no
		// size limit. Six loader threads run one step below normal priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this))).memoryCache(new LruMemoryCache(100 * 1024 * 1024)).memoryCacheExtraOptions(600, 600).threadPoolSize(6).threadPriority(Thread.NORM_PRIORITY - 1).diskCacheExtraOptions(480, 800, null).imageDownloader(bid).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build()).build();
		ImageLoader.getInstance().init(config);
		
	}

	public static void postNotification(FMessage msg) {
		// no notification for "mute" or "invisible" state, when not authorised or notifications are off
		if (msg.getState().equals("mute") || msg.getState().equals("invisible") || !self.pref.getBoolean("is_auth", false) || !self.pref.getBoolean("notifications", true))
			return;
		Notificator.getInstance(self).addNotification(msg);
	}

	public static void startDispatcher() {
        // Starts the service when it is not running or has not registered with the bus under its
        // class name, but only after EULA acceptance; otherwise it does nothing.
        if (!SrvDispatcher.isRunning(App.getInstance()) || !Bus.getInstance().isRegistered(SrvDispatcher.class.getSimpleName())) {
            if (checkEula()) {
                getInstance().startService(new Intent(App.getInstance(), SrvDispatcher.class));
            }
        }
	}
	
	/**
	 * False until the eula_accepted preference has been stored as true.
	 */
	public static boolean checkEula() {
	    final SharedPreferences sharedPreferences =
	            PreferenceManager.getDefaultSharedPreferences(App.getInstance());
	    final boolean eulaAccepted = sharedPreferences.getBoolean(
	        "eula_accepted", false);
	    return eulaAccepted;
	}
	
	/**
	 * Subscriptions are keyed by simple class names, and onEvent then dispatches on the event
	 * type.
	 */
	private void registerEvents() {
		Bus.getInstance().register(this, OnRegEvent.class.getSimpleName());
		Bus.getInstance().register(this, NeedUpdateEvent.class.getSimpleName());
		Bus.getInstance().register(this, Bus.NotDeliveredEvent.class.getSimpleName());
	}
	
	@Override
	public void onTerminate() {
		tm.end();
		
		Bus.getInstance().unregister(this);
		super.onTerminate();
	}
	
	@Override
	public void onEvent(Bus.Event evt) {
		if (evt instanceof OnRegEvent)
			startRegEvent();
		else if (evt instanceof NeedUpdateEvent)
			needUpdateEvent();
		else if (evt instanceof Bus.NotDeliveredEvent) {
			Bus.NotDeliveredEvent event = (Bus.NotDeliveredEvent) evt;
			Bus.Event ev = event.getEvent();
			// Only an undelivered AuthStepRequest is retried: the dispatcher is started and the
			// same event is posted again. Other undelivered events are dropped here.
			if (AuthStepRequest.class.getSimpleName().equals(ev.getClass().getSimpleName())) {
				log("service not started, start and resend auth");
				startDispatcher();
				Bus.getInstance().post(ev);
			}
		}
	}
	
	public void startRegEvent() {
		// Already on the authorisation screen, so it is not restarted.
		if (currentActivity != null && currentActivity instanceof AcAuthorization) {
			return;
		}
		Notificator.getInstance(getApplicationContext()).removeNotifications();
		Intent intent;
		// Without EULA acceptance, the preloader opens instead of authorisation.
		if (checkEula()) {
			intent = new Intent(self, AcAuthorization.class);
		} else {
			intent = new Intent(self, AcPreloader.class);
		}
        // NEW_TASK is needed to start an activity from the application context; combined with
        // CLEAR_TASK it removes the existing back stack, so earlier screens cannot be returned to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getApplicationContext().startActivity(intent);
	}
	
	public void needUpdateEvent() {
		if (mainActivity != null) {
			// The toast and the store launch run on the main activity's UI thread.
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mainActivity, R.string.needUpdate, Toast.LENGTH_LONG).show();
					final String appPackageName = getPackageName();
				    // Falls back to the web store page when no app handles the market scheme.
				    try {
				        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				    } catch (ActivityNotFoundException anfe) {
				        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				    }
				}
			});
		}
	}
	
	public static void log(String text) {
		// All single-argument logging uses one fixed tag, at verbose level.
		log("zizzz", text);
	}
	
	public static void log(String TAG, String text) {
		Log.v(TAG, text);
	}
	
	public static void showNetworkStatus() {
		// Skipped when no main activity is set or when it is paused.
		if (getInstance().getMainActivity() != null && !getInstance().getMainActivity().isPause()) {
			getInstance().getMainActivity().displayNetwork();
		}
	}

	
	public static void hideNetworkStatus() {
		if (getInstance().getMainActivity() != null && !getInstance().getMainActivity().isPause()) {
			getInstance().getMainActivity().hideNetwork();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Runtime.getRuntime().gc();
	}
	
	public void showToast(final String string) {
		if (currentActivity != null) {
			// Built and shown on the current activity's UI thread, using the application context.
			currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(Toast.makeText(App.this, string, Toast.LENGTH_SHORT));
				}
			});
		}
	}

	public void showToast(final int stringId) {
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(Toast.makeText(App.this, stringId, Toast.LENGTH_SHORT));
				}
			});
		}
	}
	
	private void showToast(Toast toast) {
		// Checked again when the runnable runs, because the activity may have paused or been
		// cleared after the toast was posted.
		if (toast != null && currentActivity != null && !currentActivity.isPause()) {
			toast.show();
		}
	}
	public void setMainActivity(BaseActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	public BaseActivity getMainActivity() {
		return mainActivity;
	}
	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}
	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}
	
}
