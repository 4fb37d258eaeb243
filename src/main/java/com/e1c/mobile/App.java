/*
 * Hosts the application's single activity and bridges it to the native runtime: on first creation
 * it shows a splash, loads the native libraries on a background thread and then initialises the
 * runtime on the UI thread, after which showContent swaps the splash for the native-built view
 * tree. Static methods marked @Keep are entry points the native side calls to start other
 * activities, share data, request permissions, download files and control orientation or sensors,
 * and most of them go through the static sActivity, so they need a live instance. Results come
 * back through onActivityResult and onRequestPermissionsResult, which match request codes against
 * the token rings and the pendingPermissionRequests queue and report to native with the saved
 * token, while blocking callers park on an ActivityLatch until the UI thread releases it.
 * Lifecycle, rotation, media-store and locale changes are forwarded to native only once content is
 * shown.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Implements Runnable so the same instance can serve as the body of the startup thread; when the
 * system recreates the activity, the new instance takes over the views, listeners and the static
 * sActivity from the old one and finishes it.
 */
public class App extends Activity implements Runnable {

	/**
	 * Receives the activity's lifecycle callbacks in registration order; listeners survive
	 * activity recreation because onCreate moves them from the old instance to the new one, and
	 * onRotate fires only when the configuration orientation actually changes.
	 */
	public static interface LifecycleListener
	{
		void onPause();
		void onResume();
		void onStop();
		void onStart();
		void onDestroy();
		void onRotate();
	}
	
	/**
	 * Installed through setNfcTagHandler; onNewIntent calls it with the tag and NDEF message
	 * extras for the three NFC discovery actions, and never when no handler is set.
	 */
	public static interface NfcTagHandler
	{
		void handleTag(Tag tag, Parcelable[] messages);
	}

	/**
	 * Entry in pendingPermissionRequests: the request code pairs it with the system result, the
	 * token is what gets reported to native, and the callback, which may be null, receives the
	 * Boolean outcome.
	 */
	public interface PermissionRequest
	{
		int getRequestCode();
		long getToken();
		Consumer getCallback();
	}

	/**
	 * Request code for the blocking startIntent path; its result fills activityResultCode,
	 * activityResultData and activityResultExtras, which the caller reads after the latch is
	 * released.
	 */
	public static final int DEFAULT_REQUEST_CODE = 2000;
	public static final int FILE_REQUEST_CODE = 3000;
	public static final int MULTIMEDIA_REQUEST_CODE = 7000;
	public static final int MULTIMEDIA_RESULT_CODE = 8000;
	public static final int MEDIA_PICKER_REQUEST_CODE = 9000;
	public static final int RESULT_DOWNLOAD_FILE = 15002;

	/**
	 * The one live instance every static entry point works through; it is replaced when the
	 * activity is recreated and cleared in onDestroy of the current instance, so static calls made
	 * before onCreate or after teardown either check for null or fail.
	 */
	@SuppressLint("StaticFieldLeak")
	@Keep
	public static App sActivity;
	/**
	 * Holds the statistics object created reflectively in onCreate; it stays null when that class
	 * is absent, and once set it is not created again by a recreated activity.
	 */
	@Keep
	public static Object sStatisticsAppMetricaObject;
	/**
	 * Hands the request code from the calling thread to the UI-thread runnable in startIntent,
	 * which reads it back through getStartRequestCode.
	 */
	public static int startRequestCode;
	/**
	 * Written by the UI-thread runnable when the start throws, and read by the waiting thread
	 * after the latch releases it.
	 */
	public static boolean startActivityFailed = false;
	public static final ActivityLatch activityLatch = new ActivityLatch();

	// Lets a worker thread wait until the UI thread reports an activity result
	public static class ActivityLatch
	{
		/**
		 * True between arm and the matching release; because release clears it before notifying
		 * and await only waits while it is set, a release that happens before await makes await
		 * return at once instead of waiting for a notify that already passed.
		 */
		public boolean signaled;

		/**
		 * Must be called before the action that will eventually call release; otherwise release
		 * does nothing and a later await returns immediately.
		 */
		public synchronized void arm()
		{
			signaled = true;
		}

		public synchronized void release()
		{
			if (signaled)
			{
				signaled = false;
				super.notify();
			}
		}

		/**
		 * Blocks only while armed; an interrupt ends the wait early, and the latch is disarmed
		 * either way so it can be armed again for the next request.
		 */
		public synchronized void await()
		{
			if (signaled)
			{
				try
				{
					super.wait();
				}
				catch (InterruptedException e)
				{
				}
				signaled = false;
			}
		}
	}

	/**
	 * Ring of 100 cookies for openURLWithType: slot i is started with request code 1000 + i and
	 * onActivityResult reads it back, so the 101st outstanding start reuses slot 0 and overwrites
	 * its cookie.
	 */
	public final long[] activityResultTokens = new long[100];
	public int activityResultIndex;
	/**
	 * Same kind of ring for startDeviceApplicationAsync, using request codes 10000 to 10099
	 * (DEFAULT_REQUEST_CODE + 8000 + slot), a range that does not touch any fixed code handled in
	 * onActivityResult.
	 */
	public final long[] deviceAppResultTokens = new long[100];
	public int deviceAppResultIndex;
	public static int activityResultCode;
	public static String activityResultData;
	public static Bundle activityResultExtras;
	public static int pickerResultCode;
	public static Intent pickerResultIntent;
	/**
	 * -1 means not yet known; getDeviceOrientation fills it lazily from the current orientation,
	 * and RotationListener overwrites it with the debounced sensor orientation.
	 */
	public static int deviceOrientation = -1;
	public RotationListener orientationListener;
	/**
	 * Latest orientation reported by the sensor but not yet applied; it becomes deviceOrientation
	 * only after staying unchanged for more than 555 ms.
	 */
	public static int pendingOrientation = -1;
	public boolean rotationLocked;
	/**
	 * Watches the system auto-rotate setting, where 0 means auto-rotate off and is treated as
	 * locked, and switches the sensor listener off or on when it flips; nothing happens until
	 * onCreate has built the listener.
	 */
	public ContentObserver rotationObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (orientationListener != null)
			{
				boolean nowRotationLocked = Settings.System.getInt(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				if (rotationLocked != nowRotationLocked)
				{
					rotationLocked = nowRotationLocked;
					if (rotationLocked)
						orientationListener.disable();
					else
						orientationListener.enable();
				}
			}
		}
	};
	/**
	 * Image and video store changes reach native as type 0 and audio changes as type 2, and only
	 * once content is shown, since before that the native runtime has not been initialised.
	 */
	public ContentObserver imageVideoObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (contentView != null)
			{
				onMediaContentChanged(0);
			}
		}
	};
	public ContentObserver audioObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (contentView != null)
			{
				onMediaContentChanged(2);
			}
		}
	};
	public static long orientationChangeTime;
	public static Intent pendingIntent;
	/**
	 * Outstanding permission requests, matched by request code when a result arrives; an entry is
	 * removed once its result is reported, so a request whose result never comes stays queued.
	 */
	public static ArrayList pendingPermissionRequests = new ArrayList();
	/**
	 * From API 33 the split media permissions are required; older versions grant media access
	 * through read external storage, so both this array and audioPermissions collapse to that one
	 * permission there.
	 */
	public static final String[] imageVideoPermissions = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU 
			? new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}
			: new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
	public static final String[] audioPermissions = 
			new String[] 
				{  
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU 
					? "android.permission.READ_MEDIA_AUDIO" 
					: "android.permission.READ_EXTERNAL_STORAGE"
				};
	public static final String[] storagePermissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", 
			"android.permission.READ_EXTERNAL_STORAGE"};
	/**
	 * Set when background location must be requested after the foreground location answer with
	 * code 12349 comes back; cleared after every handled permission result.
	 */
	public static boolean backgroundLocationPending;
	/**
	 * On API 30 and later this starts true and turns false only when the user cancels the
	 * all-files dialog or the settings screen returns without access; while false,
	 * requestExternalStoragePermission reports refusal without asking again.
	 */
	public static boolean allFilesAccessGranted = true;
	public NfcTagHandler nfcTagHandler;
	
	public View actionModeView;
	public ViewTreeObserver.OnPreDrawListener preDrawListener;
	public ActionModeSession actionModeSession;
	public ActionModeOverlay actionModeOverlay;
	
	public View splashView;
	
	public ViewGroup contentView;
	
	public UIView rootView;
	
	public ArrayList lifecycleListeners = new ArrayList();
	public int lastOrientation;
	public Locale lastLocale;
	/**
	 * True between onStart and onStop; showContent passes it to native so the first state reported
	 * matches the activity's current visibility.
	 */
	public boolean foreground;
	
	@Keep
	public static int getDeviceOrientation() {
		
		if (deviceOrientation == -1)
			deviceOrientation = Utils.currentOrientation();
		
		return deviceOrientation;
	}
	
	@Keep
	public static boolean isInterfaceOrientationSupported(int orientation) {
		
		// The requested orientation is not examined; any value is accepted whenever an activity
		// exists.
		return sActivity != null;
	}
		
	/**
	 * Does nothing when no activity exists.
	 */
	@Keep
	public static void setInterfaceOrientation(int orientation) {
		
		if (isInterfaceOrientationSupported(orientation)) {
			sActivity.setRequestedOrientation(orientation);
		}
	}
	
	public static long lastBatteryCheckTime;
	public static float lastBatteryLevel;

	public native static boolean NativeLoadLibs(); 	

	public static native void NativeOnActivityResult(long token, boolean started, int resultCode, String data, String type, String packageName, Bundle extras, ClipData clipData);

	public native static void NativeUnLoadLibs(); 	
	
	public static native void NativeAppInit(String pendingAction);
	public static native void NativeAppTerm();
	
	public static native void NativeOnBack();
	public static native void NativeOnLowMemory();
	public static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int statusBarHeight);
	
	public static native void NativeOnKeyEvent(int action, int keyCode, int metaState, int unicodeChar);
	private static native void NativeApplicationStateChanged(boolean foreground);
	public static native void NativeOnOrientationChanged(int orientation);
	public static native void NativeOnProximityStateChanged(boolean near);
	public static native void NativeSetProcessResult(long cookie, int resultCode);
	public static native void NativeOnLocaleChanged();
	private static native void NativeOnMultimediaContentChanged(int type);
	private static native void NativeDownloadTaskComplete(long downloadId);
	private static native void NativeApplicationDestroy();

	/**
	 * The IView passed in must also be a ViewGroup, and a live activity is required.
	 */
	@Keep
	public static void show(IView view) {
		
		sActivity.showContent((ViewGroup) view);
	}

	/**
	 * Sizes the splash to the work area; when Utils.chooseSplash finds an image for those
	 * dimensions it is shown in a UIView, otherwise a black text view is used. The explicit layout
	 * gives the view its size immediately, which showContent later reads to size the first
	 * content.
	 */
	public static View createSplashView(Activity context)
	{
		Rect r = Utils.getWorkArea();
		assert r != null;
		final int width = r.width();
		final int height = r.height();
		
		String splash = Utils.chooseSplash(width, height);
		
		if (splash != null)
	    {		
			UIView view = (UIView) UIView.create(0L);
			view.setContentImage(Utils.loadBitmap(context, splash));
			view.flags = 13;
	        view.layout(0, 0, width, height);
	        return view; 
	    }
		
		TextView v = new TextView(context);
		v.setText("There is no logo image.");
		v.setBackgroundColor(Color.BLACK);
		v.setTextColor(Color.WHITE);
		v.layout(0, 0, width, height);
		return v;
	}

	/**
	 * Loads an optional library: a missing one is only logged and startup goes on without it,
	 * unlike the required libraries loaded directly in run.
	 */
	public final void loadNativeLibrary(String libraryName)
	{
		try
		{
			System.loadLibrary(libraryName);
			return;
		}
		catch (UnsatisfiedLinkError e)
		{
			Utils.logDebug("Exception loading library " + libraryName + ": " + e);
		}
	}

	@Keep
	public static void exit()
	{
		// Teardown runs on the UI thread in a fixed order: native termination first while the
		// libraries are still loaded, then the executor, the libraries themselves, the graphics
		// pool and finally the activity.
		final Activity sActivity = App.sActivity;
		if (sActivity != null)
			sActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					NativeAppTerm();
					UIThread.shutdownExecutor();
					NativeUnLoadLibs();
					GraphicsImpl.clearPool();
					App.sActivity.finish(); 
					UIEdit.sCurrentEdit = null;
				}
			});
	}

	/**
	 * When aWaitForResult is set this blocks the caller until onActivityResult releases
	 * activityLatch or the start fails, so it must run off the UI thread: there the posted start
	 * runs inline and the wait would block the very thread that delivers the result. Returns false
	 * only when the start threw.
	 */
	public static boolean startIntent(Intent aIntent, boolean aWaitForResult, int aRequestCode)
	{
		startActivityFailed = false;

		if (aWaitForResult)
		{
			// Passed to the UI thread through static fields, so only one blocking start can be in
			// flight at a time.
			pendingIntent = aIntent;
			startRequestCode = aRequestCode;
			
			final ActivityLatch latch = activityLatch;			
			// Armed before posting, so a failure that releases the latch before this thread
			// reaches await is not lost.
			latch.arm();
			sActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						sActivity.startActivityForResult(pendingIntent, getStartRequestCode());
					}
					catch (Throwable t)
					{
						System.out.println("Activity not found: " + pendingIntent);	     
						System.out.println("error: " + t);
		    	   
						setActivityStartFailed(true);		 				     
						latch.release(); 
					}
					// Cleared after the start attempt whichever way it went.
					pendingIntent = null;
				}
			});
			
			latch.await();
		}
		else
		{
			try
			{
				sActivity.startActivity(aIntent);
				// With no result to wait for, a successful start is reported as result code 1.
				activityResultCode = 1;
			}
			catch (ActivityNotFoundException e)
			{
		       System.out.println("Activity not found: " + aIntent);

		       startActivityFailed = true;
			}			
		}	
		
		return startActivityFailed ? false : true;
	}
	
	/**
	 * Starts a viewer or dialer for aUrl without blocking and returns whether the start succeeded;
	 * the outcome arrives later in onActivityResult, which passes the result code to native
	 * together with cookie.
	 */
	@SuppressLint("DefaultLocale")
	@Keep
	public static boolean openURLWithType(String aUrl, String aType, long cookie)
	{
		Utils.logDebug("FormImpl.openURLWithType( " + aUrl + ", " + aType + " )");
		
		if (sActivity != null)
		{
			Intent intent = new Intent();
	
			// A type of tel, in any case, opens the dialer; every other type opens a view action.
			intent.setAction(aType.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_GRANT_READ_URI_PERMISSION 
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
			// The URI comes from ExFileProvider for every type, and read and write URI grants are
			// set on the intent.
			Uri uri = ExFileProvider.getShareableUri(sActivity, aUrl);
			
		    if (aType.equalsIgnoreCase("file")) {
		    	
		    	// The extension is the text after the last dot, lower-cased, so report.PDF gives
		    	// pdf and the MIME type is looked up from it. A name with no dot, or whose only
		    	// dot is the first character, is sent with data alone.
		    	int dot = aUrl.lastIndexOf('.');
		    	if (dot > 0) {
		    		
					String extension = aUrl.substring(dot + 1).toLowerCase();
					
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					
					intent.setDataAndType(uri, mimeType);
					
					Utils.logDebug("Launching viewer for: " + uri + ", and type: " + mimeType);
		    	}
		    	else
		    		intent.setData(uri);
		    }
		    else
		    	intent.setData(uri);
			
			try
			{
				sActivity.activityResultTokens[sActivity.activityResultIndex] = cookie;
				
				// Request code 1000 + slot lets onActivityResult find the cookie again; the index
				// advances only after a successful start, so a failed start leaves its slot to be
				// reused.
				sActivity.startActivityForResult(intent, sActivity.activityResultIndex + 1000);
				
				sActivity.activityResultIndex = (sActivity.activityResultIndex + 1) % sActivity.activityResultTokens.length;
					
				return true;
			}
			catch (Throwable t)
			{
		       System.out.println("Activity not found: " + pendingIntent);     
		       System.out.println("error: " + t);
			}			
		}
		
		return false;		
	}
	
	/**
	 * Returns the bundle's keys as an array so native code can enumerate it and fetch each value
	 * with getElementValue.
	 */
	@Keep
	public static String[] getElementsKeys(Bundle bundle) {
		
		Set<String> keys = bundle.keySet();
		String[] list = new String[keys.size()];
		keys.toArray(list);
		return list;
	}
	
	@Keep
	public static Object getElementValue(Bundle bundle, String elementKey) {
		
		return bundle.get(elementKey);
	}	
	
	/**
	 * Classifies a bundle value for native code: 0 to 14 for single values, 20 to 28 for primitive
	 * and string arrays, 29 to 33 for parcelable arrays by their first element, 34 for NDEF record
	 * arrays and 40 to 45 for array lists by their first element. Uri is matched with instanceof
	 * because Uri is abstract, so no instance's class equals it. Anything else, including an empty
	 * array or list, gives -1; a null value throws on getClass.
	 */
	@Keep 
	public static int getElementTypeCode(Object value)
	{
		final int ANDROID_TYPE_CODE_BASE = 10;
		Class<?> objClass = value.getClass();

		if (objClass.equals(Byte.class))
			return 0;
		else if (objClass.equals(Character.class))
			return 1;
		else if (objClass.equals(Double.class))
			return 2;
		else if (objClass.equals(Float.class))
			return 3;
		else if (objClass.equals(Integer.class))
			return 4;
		else if (objClass.equals(Long.class))
			return 5;
		else if (objClass.equals(Short.class))
			return 6;
		else if (objClass.equals(Boolean.class))
			return 7;
		else if (objClass.equals(String.class))
			return 8;
		else if (objClass.equals(Bundle.class))
			return 9;
		else if (value instanceof Uri)
			return 10;
		else if (objClass.equals(Bitmap.class))
			return 11;
		else if (objClass.equals(Account.class))
			return 12;
		else if (objClass.equals(Address.class))
			return 13;
		else if (objClass.equals(Location.class))
			return 14;
		else if (objClass.equals(byte[].class))
			return 20;
		else if (objClass.equals(char[].class))
			return 21;
		else if (objClass.equals(double[].class))
			return 22;
		else if (objClass.equals(float[].class))
			return 23;
		else if (objClass.equals(int[].class))
			return 24;
		else if (objClass.equals(long[].class))
			return 25;
		else if (objClass.equals(short[].class))
			return 26;
		else if (objClass.equals(boolean[].class))
			return 27;
		else if (objClass.equals(String[].class))
			return 28;
		else if (objClass.equals(Parcelable[].class))
		{
			// Only the first element is inspected, so a mixed array is classified by whatever
			// comes first, and a first element of any other type falls through to -1.
			Parcelable[] parcelableArray = (Parcelable[]) value;
			if (parcelableArray.length > 0)
			{
				Parcelable first = parcelableArray[0];

				if (first instanceof Uri)
					return ANDROID_TYPE_CODE_BASE + 19;
				else if (first instanceof Bitmap)
					return ANDROID_TYPE_CODE_BASE + 20;
				else if (first instanceof Account)
					return ANDROID_TYPE_CODE_BASE + 21;
				else if (first instanceof Address)
					return ANDROID_TYPE_CODE_BASE + 22;
				else if (first instanceof Location)
					return ANDROID_TYPE_CODE_BASE + 23;
			}
		}
		else if (objClass.equals(InternalRecordNdef[].class))
		{
			return ANDROID_TYPE_CODE_BASE + 24;
		}
		else if (value instanceof ArrayList && !((ArrayList) value).isEmpty())
		{
			// As with arrays, only the first element decides; a list of an unlisted type also
			// returns -1.
			Object first = ((ArrayList) value).get(0);
			
			if (first instanceof String)
				return ANDROID_TYPE_CODE_BASE + 30;
			else if (first instanceof Uri)
				return ANDROID_TYPE_CODE_BASE + 31;
			else if (first instanceof Bitmap)
				return ANDROID_TYPE_CODE_BASE + 32;
			else if (first instanceof Account)
				return ANDROID_TYPE_CODE_BASE + 33;
			else if (first instanceof Address)
				return ANDROID_TYPE_CODE_BASE + 34;
			else if (first instanceof Location)
				return ANDROID_TYPE_CODE_BASE + 35;
		}
		return -1;
	}	
	
	/**
	 * Both getters return what onActivityResult wrote for DEFAULT_REQUEST_CODE;
	 * startDeviceApplication clears them first, so they stay null when the started activity
	 * returned no intent.
	 */
	@Keep
	public static Bundle getActivityResultExtrasData() {
		
		return activityResultExtras;
	}
	
	@Keep
	public static String getActivityResultData() {
		
		return activityResultData;
	}

	/**
	 * Blocking variant: the previous result is cleared first, so a failed or impossible start
	 * reports RESULT_CANCELED with null data. When waiting, it returns the code the started
	 * activity returned; without waiting, a successful start returns 1.
	 */
	@Keep
	public static int startDeviceApplication(final Intent intent, boolean aWaitForResult) {
		
		activityResultCode = RESULT_CANCELED;
		activityResultData = null;
		activityResultExtras = null;
		
		if (sActivity != null) {
			
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);	
		
			if (startIntent(intent, aWaitForResult, DEFAULT_REQUEST_CODE)) {
				return activityResultCode;
			}
		}
		
		return RESULT_CANCELED;
	}	
	
	/**
	 * Non-blocking variant: the token comes back through NativeOnActivityResult, with true and the
	 * returned intent's fields when the activity finishes, or with false and RESULT_CANCELED when
	 * it cannot be started. Example: slot 3 starts with request code 10003 and its result reads
	 * deviceAppResultTokens[3].
	 */
	@Keep
	public static void startDeviceApplicationAsync(final Intent intent, final long token) {
		
		if (sActivity != null) {

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			sActivity.runOnUiThread(() -> 
			{
				try {

					sActivity.deviceAppResultTokens[sActivity.deviceAppResultIndex] = token;
					
					sActivity.startActivityForResult(intent, sActivity.deviceAppResultIndex + DEFAULT_REQUEST_CODE + 8000);
					
					sActivity.deviceAppResultIndex = (sActivity.deviceAppResultIndex + 1) % sActivity.deviceAppResultTokens.length;					
					
				}
				catch (Throwable t)
				{
			       System.out.println("error: " + t);   
			       
			       NativeOnActivityResult(token, false, RESULT_CANCELED, null, null, null, null, null);			       
				}	
			});			
		}
	}
	
	/**
	 * dataAddresses and aIsText are parallel arrays: text entries go to EXTRA_TEXT, other entries
	 * are treated as file paths and go to EXTRA_STREAM as shareable URIs. One item is put as a
	 * single extra and several as a list, and more than one of either kind switches to the
	 * multiple-send action. Returns false when there is no activity or no chooser can be started.
	 */
	@Keep
	public static boolean shareData(String[] dataAddresses, boolean[] aIsText, String aMimeType, String aTitle)
	{
		if (sActivity != null) {
			
			Intent intent = new Intent();
	
			ArrayList<String> dataList = new ArrayList<String>();
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			
			ArrayList<String> extensions = new ArrayList<String>();
			
			for (int i = 0; i < dataAddresses.length; i++) {
				
				if (aIsText[i])
					dataList.add(dataAddresses[i]);
				else
					try {

						// A path whose shareable URI cannot be made is dropped from the share; its
						// extension, if it has one, is recorded before that step.
						String filePath = dataAddresses[i];
						
						int dot = filePath.lastIndexOf('.');
						if (dot > 0) {
							
							String extension = filePath.substring(dot + 1).toLowerCase();
							extensions.add(extension);
						}
						
						uriList.add(ExFileProvider.getShareableUri(sActivity, filePath));
						
					} catch (Exception e) {
					}
			}
			
			if (dataList.size() > 1)
				intent.putStringArrayListExtra(Intent.EXTRA_TEXT, dataList);
			else if (dataList.size() == 1)
				intent.putExtra(Intent.EXTRA_TEXT, dataList.get(0));
			
			if (uriList.size() > 1)
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			else if (uriList.size() == 1)
				intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
			
			if (aMimeType.trim().length() == 0) {

				if (!extensions.isEmpty())
					aMimeType = Utils.commonMimeType(extensions);
				else
				if (dataList.size() > 0)
					aMimeType = "text/plain";
				else
					aMimeType = "*/*";
			}
			
			String action = (dataList.size() > 1 || uriList.size() > 1) ?
					Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
				
			intent.setAction(action);
			
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			intent.setType(aMimeType);
			
			try
			{
				// An empty aTitle gives a chooser with no title.
				Intent openInIntent = Intent.createChooser(intent, aTitle.length() > 0 ? aTitle : null);
				openInIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				sActivity.startActivity(openInIntent);
				return true;
			}
			catch (ActivityNotFoundException e)
			{
		       System.out.println("Activity not found: " + e);
			}
			catch (Exception error) {
				error.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns false and leaves focus alone when no activity or root view exists yet. The root is
	 * made focusable so it can take focus itself once view gives it up.
	 */
	public static boolean clearFocusForView(View view)
	{
		if (sActivity != null && sActivity.rootView != null)
		{
			UIView rootView = sActivity.rootView;
			
			rootView.setFocusableInTouchMode(true);
			rootView.setFocusable(true);
			
			// block descendants for a moment so the focus does not jump to another child
			int descendantFocusability = rootView.getDescendantFocusability();
			rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			view.clearFocus();
			// The previous descendant focusability is restored straight away, so only this one
			// clearFocus call is affected.
			rootView.setDescendantFocusability(descendantFocusability);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Draws the current content into a new ARGB_8888 bitmap of the content's size; returns null
	 * when there is no activity, no content yet, or the content has not been laid out to a
	 * positive size.
	 */
	@Keep
	public static Bitmap createSnapshot() {
		
		if (sActivity != null) {

			View content = sActivity.contentView;
			if (content != null) {
				
				Utils.logDebug("App.createSnapshot() content = " + content);
				
				int width = content.getWidth();
				int height = content.getHeight();
				
				if (width > 0 && height > 0) {
					
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					content.draw(canvas);					
					return bitmap;
				}
			}
		}
		return null;
	}	

	/**
	 * Reads the battery state at most once per 30 seconds and caches level / scale; for level 10
	 * and scale 100 the cached 0.10 is at or below 0.11, so the battery counts as low.
	 * lastBatteryLevel starts at 0, so the method reports true until a first reading succeeds, and
	 * an invalid reading keeps the previous value.
	 */
	@Keep
	public static boolean isLowBattery() {
		
		long curTime = System.currentTimeMillis(); 
		
		if (sActivity != null && (lastBatteryCheckTime == 0 || curTime - lastBatteryCheckTime >= 30000)) {
			
			// Registering a null receiver only returns the last sticky battery-changed broadcast,
			// so nothing has to be unregistered afterwards.
			Intent batteryStatus = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			if (batteryStatus != null) {

				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);				

				if (level >= 0 && scale >= 0) {
					
					lastBatteryLevel = (float)level / scale;
					lastBatteryCheckTime = curTime;
					
					Utils.logDebug("App.isLowBattery() sLastBatteryPercent = " + lastBatteryLevel);
				}
			}
		}	
		
		return lastBatteryLevel <= 0.11f;	    
	}
	
	@Keep
	public static void hideContextMenu() {
		
		final App app = sActivity;
		if (app != null)
			app.finishActionMode();

	}	

	public static native void NativeOnPermission(long token, boolean granted);
	
	/**
	 * Below API 23 permissions are granted at install, so this returns true; an empty array also
	 * returns true.
	 */
	public static boolean hasPermissions(String[] array) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			for (int i = 0; i < array.length; i++) {
				
				String permission = array[i];
				
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					return false;	
			
			}			
		}
		
		return true;		
	}
	
	/**
	 * True when the system would show a rationale for any permission in the array; always false
	 * below API 23.
	 */
	public static boolean shouldShowRationale(String[] array) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			for (int i = 0; i < array.length; i++) {
				
				String permission = array[i];
				
				if (sActivity.shouldShowRequestPermissionRationale(permission))
					return true;
			}				
		}
		
		return false;		
	}

	/**
	 * Returns true only when every permission is already granted and, with saveToPreferences, also
	 * recorded by Utils.hasPreferenceKeys; the caller then gets no later callback. Otherwise it
	 * queues a PermissionRequest under code and returns false, and for a system request the answer
	 * arrives in onRequestPermissionsResult, which reports token to native and passes the result
	 * to callback. Below API 23 it always returns true.
	 */
	public static boolean requestPermissionsWithCallback(
			final long token, 
			final String[] array, 
			final String rationale, 
			final int code, 
			boolean saveToPreferences,
			final Consumer callback) {
		
		boolean success = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			boolean shouldShowRationale = false;
			
			for (int i = 0; i < array.length; i++) {
				
				String permission = array[i];
				
				// Every permission is checked, so shouldShowRationale becomes true if any missing
				// permission would get a rationale.
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	
					success = false;

					if (sActivity.shouldShowRequestPermissionRationale(permission))
						shouldShowRationale = true;
				}
			}

			if (saveToPreferences && success && !Utils.hasPreferenceKeys(array))
			{
				// granted by the system, but not yet confirmed in the saved preferences
				Utils.logDebug("App.requestPermission() granted && !Utils.checkSavedPermissions(aPermissions)");
				
				// Reported as not granted, so the caller waits for the confirmation step, which
				// runs on the UI thread with the same queued request and callback.
				success = false;
				
				final PermissionRequest permissionRequest = new PermissionRequest() 
				{
					@Override
					public int getRequestCode()
					{
						return code;
					}

					@Override
					public long getToken()
					{
						return token;
					}

					@Override
					public Consumer getCallback()
					{
						return callback;
					}
				};
				
				pendingPermissionRequests.add(permissionRequest);
				
				sActivity.runOnUiThread(new PermissionRequestRunnable(rationale, array, code, token, permissionRequest, callback));
			}
			else if (!success) {

				final PermissionRequest permissionRequest = new PermissionRequest() 
				{
					@Override
					public int getRequestCode()
					{
						return code;
					}

					@Override
					public long getToken()
					{
						return token;
					}

					@Override
					public Consumer getCallback()
					{
						return callback;
					}
				};
				
				// Queued before the request is made, so the answer cannot arrive before its entry
				// exists.
				pendingPermissionRequests.add(permissionRequest);
				
				// With a rationale, the system request is left to the dialog's button handler, and
				// the dialog cannot be dismissed without pressing that button.
				if (shouldShowRationale) {
					
					Utils.logDebug("App.requestPermission() shouldShowRequestPermissionRationale = true");
					
					sActivity.runOnUiThread(() -> 
					{
						Utils.logDebug("creating AlertDialog");

						AlertDialog dialog = new AlertDialog.Builder(sActivity)
						    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
						    .setMessage(rationale)
						    .setPositiveButton(
						    		Utils.NativeLoadString("IDS_OK"), 
						    		new PermissionRationaleListener(array, code))
						    .setCancelable(false)
						    .create();

						dialog.show();		        		
					});
				}
				else
				{
					Utils.logDebug("App.requestPermission() shouldShowRequestPermissionRationale = false");
					sActivity.requestPermissions(array, code);
				}
			}
		}
		
		return success;		
	}	
	
	public static boolean requestPermissionsWithoutCallback(
			long token, 
			String[] array, 
			String rationale, 
			int code, 
			boolean saveToPreferences
			) {
		return requestPermissionsWithCallback(token, array, rationale, code, saveToPreferences, null);
	}		
	
	// waits until the user answers the permission request
	public static boolean requestPermissionsBlocking(String[] array, String rationale, int code, boolean saveToPreferences) {
	
		// One-element array so the anonymous callback can hand its result back to this frame.
		final boolean[] result = new boolean[1];
		result[0] = true;
		
		// A fresh latch per call, armed before the request so a callback that fires first still
		// leaves await returning at once. Token 0 is passed because this caller waits for the
		// callback instead of a native report.
		final ActivityLatch latch = new ActivityLatch();			
		latch.arm();
		
		boolean success = requestPermissionsWithCallback(0, array, rationale, code, saveToPreferences, new Consumer() 
		{
			public void setResult(Boolean success)
			{
				result[0] = success;
				latch.release();
			}
			
			@Override
			public void accept(Object value) {
			
				setResult((Boolean) value);				
			}	
		});
		
		// Waits only while the request is outstanding; like startIntent it must run off the UI
		// thread, because the answer is delivered there.
		if (!success) {
			
			latch.await();
			return result[0];
		}
		
		return true;
	}		

    /**
     * Looks up an application string resource by name; getIdentifier gives 0 when there is none,
     * which yields null so callers can fall back to the native string table.
     */
    public static String getOptionalString(String name) {
		
		Resources res = sActivity.getResources();
		
		String packageName = sActivity.getPackageName();
		int resId = res.getIdentifier(name, "string", packageName);
		
		return resId > 0 ? res.getString(resId) : null;
	}	
	
	public static String getLocalizedString(String resourceName, String stringId) {
		
		String description = getOptionalString(resourceName);
		
		if (description == null)
			description = Utils.NativeLoadString(stringId);
		
		return description;
	}	
	
	/**
	 * Each request method uses its own request code so onRequestPermissionsResult can pair the
	 * answer with its queued entry; true means already granted, otherwise the answer arrives later
	 * through NativeOnPermission.
	 */
	@Keep
	public static boolean requestCameraPermission(long token) {
		
		return requestPermissionsWithoutCallback(
				token, 
				new String[] {Manifest.permission.CAMERA}, 
				getLocalizedString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"),
				12345,
				false);
	}
	
	@Keep
	public static boolean requestMicrophonePermission(long token) {

		return requestPermissionsWithoutCallback(
				token, 
				new String[] {Manifest.permission.RECORD_AUDIO}, 
				getLocalizedString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE"),
				12346,
				false);
	}		
	
	/**
	 * Below API 31 these Bluetooth permissions are not requested at runtime, so true is returned
	 * and nothing is asked.
	 */
	@Keep
	public static boolean requestBluetoothPrintersPermission(long token) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		
			return requestPermissionsWithoutCallback(
					token, 
					new String[] {"android.permission.BLUETOOTH_CONNECT", Manifest.permission.BLUETOOTH_SCAN}, 
					getLocalizedString("permission_request_bluetooth_printers", "IDS_PERMISSION_REQUEST_BLUETOOTH_PRINTERS"),
					12360,
					false);
		}	
		
		return true;
	}		
	
	/**
	 * Blocking variant with no token; on API 31 and later it waits for the user's answer.
	 */
	public static boolean requestBluetoothConnectPermission() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			
			return requestPermissionsBlocking(
					new String[] {"android.permission.BLUETOOTH_CONNECT"}, 
					Utils.NativeLoadString("IDS_PERMISSION_REQUEST_BLUETOOTH_CONNECT"),
					12360,
					false);			
		}	
		
		return true;		
	}
	
	@Keep
	public static boolean requestCalendarPermission(long token) {

		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS}, 
				getLocalizedString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR"),
				12347,
				false);
	}
	
	@Keep
	public static boolean requestContactsPermission(long token) {
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 
				getLocalizedString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS"),
				12348,
				false);
	}
	
	@Keep
	public static boolean requestGeolocationPermission(long token) {
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"}, 
				getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"),
				12349,
				false);
	}
	
	/**
	 * Below API 29 background location comes with the foreground grant, so true is returned.
	 */
	public static boolean hasBackgroundLocationPermission() {
				
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				||
				sActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}
		
	/**
	 * Uses code 12350, whose answer onRequestPermissionsResult always reports to native as
	 * granted.
	 */
	public static boolean requestBackgroundLocation(long token) {
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 
				getLocalizedString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"),
				12350,
				false);
	}
	
	/**
	 * On API 29 background and foreground location are requested together under code 12349. From
	 * API 30 the foreground grant must come first: if it is already there the background request
	 * starts now, otherwise backgroundLocationPending makes the foreground answer chain into
	 * requestBackgroundLocation with the same token. Below API 29 only foreground location is
	 * requested.
	 */
	@Keep
    public static boolean requestBackgroundGeolocationPermission(long token) {
        
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {			

			return requestPermissionsWithoutCallback(
					token,
					new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 
					getLocalizedString("permission_request_background_geolocation", "IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"),
					12349,
					false);
		} 

        boolean granted = requestGeolocationPermission(token);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        		        	
        	if (granted) {					
				return requestBackgroundLocation(token);
        	}
        	
        	// the background request follows once foreground location is granted
			backgroundLocationPending = true;
        }
        
        return granted;
    }
	
    /**
     * Shared SMS request used when the app defines a permission_request_sms string; it asks for
     * all three SMS permissions at once and records them in the preferences.
     */
    public static boolean requestSmsPermission(long token, String description) {
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 
				description,
				12358,
				true);
	}		
	
    /**
     * Without the app's own SMS text, only SEND_SMS is requested, under its own code and with the
     * native text.
     */
    @Keep
    public static boolean requestSendSMSPermission(long token) {
    	
    	String description = getOptionalString("permission_request_sms");

		if (description != null) {
			
			return requestSmsPermission(token, description);
		}    	
    	
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.SEND_SMS}, 
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS"),
				12355,
				true);
	}
    
    /**
     * Same pattern as the send request, falling back to RECEIVE_SMS alone.
     */
    @Keep
    public static boolean requestReceiveSMSPermission(long token) {
    	
    	String description = getOptionalString("permission_request_sms");

		if (description != null) {
			
			return requestSmsPermission(token, description);
		}    	
    	
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.RECEIVE_SMS}, 
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS"),
				12356,
				true);
	}
    
    @Keep
    public static boolean requestReadSMSLogPermission(long token) {
    	
    	String description = getOptionalString("permission_request_sms");

		if (description != null) {
			
			return requestSmsPermission(token, description);
		}    	
    	
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_SMS}, 
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG"),
				12357,
				true);
	}
    
    /**
     * Shared call-log request used when the app defines a permission_request_call_log string.
     */
    public static boolean requestCallLogPermission(long token, String description) {
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 
				description,
				12359,
				true);
	}		
	
    /**
     * The app's own text is preferred and the native string is the fallback.
     */
    @Keep
    public static boolean requestDialNumberPermission(long token) {
    	
    	String description = getOptionalString("permission_request_phone");
		if (description == null)
			description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.CALL_PHONE}, 
				description,
				12352,
				true);
	}       
    
    /**
     * Both paths ask for the same three permissions and differ only in text and request code.
     */
    @Keep
    public static boolean requestHandlePhoneCallsPermission(long token) {
    	
    	String description = getOptionalString("permission_request_call_log");    	

		if (description != null) {
			
			return requestCallLogPermission(token, description);
		}
		
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS"),
				12353,
				true);
	}
    
    @Keep
    public static boolean requestReadCallLogPermission(long token) {
    	
    	String description = getOptionalString("permission_request_call_log");
    	
		if (description != null) {
			
			return requestCallLogPermission(token, description);
		}    	
    	
		return requestPermissionsWithoutCallback(
				token,
				new String[] {Manifest.permission.READ_CALL_LOG}, 
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG"),
				12354,
				true);
	}    
    
    /**
     * Only checks; it never prompts.
     */
    @Keep
	public static boolean imageAndVideoLibrariesPermissionGranted() {
		
		return hasPermissions(imageVideoPermissions);
	}    
	
    @Keep
	public static boolean requestImageAndVideoLibrariesPermission(long token) {
		
    	String description = getOptionalString("permission_request_image_video");

		if (description == null)
			description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
			
		return requestPermissionsWithoutCallback(
				token,
				imageVideoPermissions, 
				description,
				12361,
				false);
	}	
	
    /**
     * When the system can still show its own dialog, the normal request is made. Otherwise the
     * user is offered the app details settings screen under code 9501, and onActivityResult checks
     * imageVideoPermissions again when it returns. Always returns false; the answer goes through
     * NativeOnPermission.
     */
    @Keep
	public static boolean forceRequestImageAndVideoLibrariesPermission(final long token) {
		
		final boolean show = shouldShowRationale(imageVideoPermissions);
		
		if (show) {
		
			return requestImageAndVideoLibrariesPermission(token);
		}
		else {
			
			// the system will not ask again, so offer the application settings instead
			sActivity.runOnUiThread(() -> 
			{

				String description = getOptionalString("permission_request_image_video");
	
				if (description == null)
					description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");						
	    			
				AlertDialog dialog = new AlertDialog.Builder(sActivity)
				    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
				    .setMessage(description)
				    .setPositiveButton(
			    		Utils.NativeLoadString("IDS_SETTINGS"), 
			    		new AlertDialog.OnClickListener() 
			    		{
				        	@Override
				        	public void onClick(DialogInterface dialog, int which) {
				        		
			    				// Queued only once the user chooses settings, so cancelling leaves
			    				// nothing pending, and a failed start reports refusal at once.
			    				final SettingsPermissionRequest permissionRequest = new SettingsPermissionRequest(token);
			    				
			    				pendingPermissionRequests.add(permissionRequest);				        		
			    				
				        		try {
				        			
				        			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + sActivity.getPackageName()));
				        			
				        			sActivity.startActivityForResult(intent, 9501);
				        		}
				        		catch (Exception e)
				        		{
				        			NativeOnPermission(token, false);
				        		}
				        	}
		    	})
		    	.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new AlertDialog.OnClickListener() 
			    	{
				        	@Override
				        	public void onClick(DialogInterface dialog, int which) {
				        		
				        		NativeOnPermission(token, false);
				        	}
				})
			    .setCancelable(false)
			    .create();
	
				dialog.show();		        		
			});
		}

		return false;
	}	
	
    @Keep
	public static boolean requestAudioLibraryPermission(long token) {
		
		String description = getOptionalString("permission_request_audio");

		if (description == null)
			description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MUSIC_LIBRARY");
			
		return requestPermissionsWithoutCallback(
				token,
				audioPermissions, 
				description,
				12362,
				false);
	}
    
    /**
     * Below API 30 the classic storage permissions decide; from API 30 all-files access decides,
     * and a grant seen through isExternalStorageManager is remembered in allFilesAccessGranted.
     */
    @Keep
	public static boolean externalStoragePermissionGranted() {
		
		boolean result = false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		
			result = hasPermissions(storagePermissions);
		}
		else {
			
			if (android.os.Environment.isExternalStorageManager())
				allFilesAccessGranted = true;

			result = allFilesAccessGranted;
		}		
		
		return result;
	}    
    
    /**
     * Below API 30 this is a normal runtime request under code 12351. From API 30: with all-files
     * access already held, native is told true at once; if the user has not refused yet, a dialog
     * offers the all-files settings screen under code 9500 and false is returned; if the user
     * already refused, native is told false at once and true is returned.
     */
    @Keep
	public static boolean requestExternalStoragePermission(final long token) {

		boolean result = false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		
			result = requestPermissionsWithoutCallback(
					token,
					storagePermissions, 
					Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE"),
					12351,
					false);
		}
		else {
			
			if (android.os.Environment.isExternalStorageManager()) {
				
				allFilesAccessGranted = true;
				NativeOnPermission(token, true);
				
				return true;
			}
			else if (allFilesAccessGranted) {
		
				sActivity.runOnUiThread(() -> {
			
					String description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
		    			
					AlertDialog.Builder builder = new AlertDialog.Builder(sActivity)
					    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
					    .setMessage(description);
					    
					builder
				    	.setPositiveButton(
				    		Utils.NativeLoadString("IDS_SETTINGS"), 
				    		new AlertDialog.OnClickListener() 
				    		{
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		
				    				final AllFilesPermissionRequest permissionRequest = new AllFilesPermissionRequest(token);
				    				
				    				pendingPermissionRequests.add(permissionRequest);
				    				
				    				try {
				    					
				    					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				    					
				    		            intent.addCategory(Intent.CATEGORY_DEFAULT);
				    		            intent.setData(Uri.parse(String.format("package:%s", sActivity.getApplicationContext().getPackageName())));		    		            				
				    					
				    		            sActivity.startActivityForResult(intent, 9500);				    					
				    				}
				    				catch (Exception e) {
				    					
			    						// When the per-app settings screen cannot be opened, the
			    						// general all-files access list is opened under the same
			    						// code.
			    						Intent intent = new Intent();
			    						intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
			    						sActivity.startActivityForResult(intent, 9500);		    					
				    				}
					        	}
			    	})
				    .setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new AlertDialog.OnClickListener() 
				    	{
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		
				        			// Records the refusal so later calls report false without
				        			// showing the dialog again.
				        			allFilesAccessGranted = false;
									NativeOnPermission(token, false);
					        	}
					});
	
					AlertDialog dialog = builder
				   .setCancelable(false)
				   .create();
	
					dialog.show();		        		
				});					
			}
			else {
				
				NativeOnPermission(token, false);
				
				return true;
			}
		}		
		
		return result;
	}       
	
	/**
	 * Below API 33 notifications need no runtime permission, so true is returned.
	 */
	@Keep
	public static boolean requestPostNotificationPermission(long token) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			
			String description = getOptionalString("permission_post_notifications");

			if (description == null)
				description = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_POST_NOTIFICATIONS");	
			
			return requestPermissionsWithoutCallback(
					token, 
					new String[] {Manifest.permission.POST_NOTIFICATIONS}, 
					description,
					12363,
					false);
		}    
		
		return true;
	}  	
    
	public static void onMediaContentChanged(int type) {
		
		NativeOnMultimediaContentChanged(type);
	}
	
	/**
	 * Read inside the UI-thread runnable of startIntent.
	 */
	public static int getStartRequestCode() {
		
		return startRequestCode;
	}
	
	public static boolean setActivityStartFailed(boolean failed) {
		
		startActivityFailed = failed;
		return failed;
	}
	
	/**
	 * Used by downloadReceiver, which synchronizes on the returned list just as
	 * downloadFileWithUrl does.
	 */
	public static List getPendingDownloads() {
		
		return pendingDownloads;
	}
	
	public static void onDownloadComplete(long downloadId) {
		
		NativeDownloadTaskComplete(downloadId);
	}
	
    /**
     * Static helpers the callback wrapper calls to clear the activity's action-mode state when a
     * mode ends.
     */
    public static ActionModeSession setActionModeSession(App activity, ActionModeSession actionModeSession) {
		
    	activity.actionModeSession = actionModeSession;
    	return actionModeSession;
	}

	public static void dismissActionMode(App activity) {

		activity.releaseActionModeResources();		
	}

	/**
	 * Each part is nulled after release, so a repeated call does nothing further; the pre-draw
	 * listener is removed from the same view it was added to.
	 */
	public final void releaseActionModeResources()
    {
    	if (actionModeOverlay != null)
    	{
    		actionModeOverlay.dismiss();
    		actionModeOverlay = null;
    	}
    	
    	if (actionModeView != null)
    	{
            if (preDrawListener != null)
                actionModeView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    		preDrawListener = null;
    		actionModeView = null;
    	}
    }

	@Keep
	public static void keepScreenOn(boolean on) {
		
		if (on)
			sActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			sActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Values other than 0 do nothing.
	 */
	@Keep
	public static void openSystemSetting(int setting) {
		
		if (setting == 0) {
			
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getPackageName());
			sActivity.startActivity(intent);
		}
	}
    
	/**
	 * Returns true when a session was finished; onBackPressed relies on this so Back closes an
	 * open context menu before native sees it.
	 */
	public boolean finishActionMode()
	{		
		if (actionModeSession != null)
		{
			actionModeSession.finish();
			actionModeSession = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Leaves a session anchored to a UIWeb view open.
	 */
	public void finishActionModeUnlessWeb()
	{
		if (actionModeSession != null && !(actionModeView instanceof UIWeb))
		{
			finishActionMode();
		}
	}	

	/**
	 * Makes content the single child of rootView, creating the root on first use. On the first
	 * call the root replaces the splash as the window's content view and the splash, which must
	 * still be set, is re-parented into content at its old size; later calls simply replace the
	 * child.
	 */
	public void showContent(ViewGroup content)
	{
		Animation animation;
		// A running animation on the outgoing content is cancelled before that content is removed.
		if (contentView != null && (animation = contentView.getAnimation()) != null)
			animation.cancel();
		
		if (rootView == null)
		{
			rootView = (UIView) UIView.create(0L);
			rootView.setScrollContainer(true);
			rootView.isRootView = true;
			rootView.flags = 4096;
			rootView.setClipChildren(true);
		}
		
		rootView.removeAllViews();
		rootView.addView(content);
		
		if (contentView == null)
		{
			// the splash stays on top of the new content until it is covered
			setContentView(rootView);
			content.layout(0, 0, splashView.getWidth(), splashView.getHeight());
			content.addView(splashView);
			splashView.layout(0, 0, splashView.getWidth(), splashView.getHeight());
			splashView = null;
		}
		
		contentView = content;
		
		// Tells native the current visibility now that content exists, since onStart and onStop
		// skip that report while contentView is null.
		if (content != null)
			NativeApplicationStateChanged(foreground);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Utils.logDebug("" + this + ".onCreate() " + intent);
		
		// Handled before anything else so an action carried by the launch intent is pending before
		// the runtime starts.
		Starter.handleIntent(intent);

		Configuration configuration = getResources().getConfiguration();
		lastOrientation = configuration.orientation;
		lastLocale = configuration.locale;
		
		// First creation shows the splash and loads native code on a new thread running run.
		// Recreation inherits the previous instance's splash, root and content, moves its
		// lifecycle listeners here and finishes it.
		final App activity = sActivity;
			if (activity == null)
			{
				sActivity = this;
				
				// An uncaught error shows its stack on the error screen before the process ends.
				final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
					startActivity(new Intent(this, ErrorActivity.class).putExtra("stack", android.util.Log.getStackTraceString(error)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					if (crashHandler != null)
						crashHandler.uncaughtException(thread, error);
				});
				
				splashView = createSplashView(this);
				setContentView(splashView);
				
				new Thread(this).start();
			}
			else
			{
				// Giving the old window a blank view detaches rootView from it, so the root can be
				// added to this activity's window; a view can have only one parent.
				activity.setContentView(new View(activity));
				
				splashView = activity.splashView;
				
				rootView = activity.rootView;
				contentView = activity.contentView;
				sActivity = this;	
				
				// With a root view, content has already been shown, so the notification intent is
				// stored and pending actions dispatched now; otherwise the splash is shown again
				// until startup finishes.
				if (rootView != null)
				{
					setContentView(rootView);					
					
					PushNotificationService.storeIntentNotification(getIntent());
					
					Starter.dispatchPending(false);
				}
				else
				{
					setContentView(splashView);
				}
				
				// Iterates over a copy because removeLifecycleListener changes the old instance's
				// list.
				for (LifecycleListener l : new ArrayList<LifecycleListener>((ArrayList<LifecycleListener>) activity.lifecycleListeners))
				{
					activity.removeLifecycleListener(l);
					addLifecycleListener(l);
				}				

				activity.finish();
			}

		// Built after sActivity is settled; its constructor also requests the current orientation
		// and registers rotationObserver.
		orientationListener = new RotationListener(this);

		ContentResolver cr = getContentResolver();
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageVideoObserver);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, imageVideoObserver);
		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
		
		// Created only once per process; when the class is missing the failure is ignored and the
		// field stays null.
		if (sStatisticsAppMetricaObject == null)
		{
			try
			{
				Class<?> appMetricaStatClass = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica");
				
				sStatisticsAppMetricaObject = appMetricaStatClass.getDeclaredConstructor(new Class[] { Activity.class }).newInstance(new Object[] { this });
				
				Method startMethod = appMetricaStatClass.getMethod("start", new Class[0]);
				startMethod.invoke(sStatisticsAppMetricaObject, new Object[0]);
			}
			catch (Throwable t) {}
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Utils.logDebug(this + ".onNewIntent() " + intent);
		
		try
		{
			// A call into native code that serves only as a probe for whether the libraries are
			// loaded.
			PushNotificationService.NativeFake();
			
		}
		catch (Throwable t)
		{
			// native part is not loaded: restart with this intent
			setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
			return;
		}
		super.onNewIntent(intent);
		PushNotificationService.processIntentNotification(intent);

		Starter.handleIntent(intent);
		
		// Pending actions are dispatched now only when content exists; otherwise they wait for the
		// dispatch at the end of startup.
		if (contentView != null)
			Starter.dispatchPending(false);
		
		// All three NFC discovery actions are forwarded the same way; the message array is null
		// when the intent carries none.
		if (nfcTagHandler != null)
		{
			if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
				Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");				
				
	            this.nfcTagHandler.handleTag(tag, messages);
			}
			else if ("android.nfc.action.TECH_DISCOVERED".equals(intent.getAction()))
			{
		        Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
		        Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
		        
		        this.nfcTagHandler.handleTag(tag, messages);
			}
			else if ("android.nfc.action.TAG_DISCOVERED".equals(intent.getAction()))
			{
		        Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
		        Parcelable[] messages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
		        
		        this.nfcTagHandler.handleTag(tag, messages);
			}
		}
	}

	/**
	 * Listeners are told before the superclass pauses, and in onResume after it resumes.
	 */
	@Override
	public void onPause()
	{
		
		for (LifecycleListener l : (ArrayList<LifecycleListener>) lifecycleListeners)
			l.onPause();
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		for (LifecycleListener l : (ArrayList<LifecycleListener>) lifecycleListeners)
			l.onResume();		
	}

	/**
	 * The sensor listener is off while stopped and switched on again in onStart, where its enable
	 * still honours the rotation lock.
	 */
	@Override
	public void onStop()
	{
		if (orientationListener != null)
			orientationListener.disable();
		
		for (LifecycleListener l : (ArrayList<LifecycleListener>) lifecycleListeners)
			l.onStop();
		
		// Cleared even before content exists, so showContent later reports the right state.
		foreground = false;
		if (contentView != null)
			NativeApplicationStateChanged(false);
		
		super.onStop();
	}
	
	@Keep
	public boolean isActive() {
		
		return foreground;		
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		
		for (LifecycleListener l : (ArrayList<LifecycleListener>) lifecycleListeners)
			l.onStart();		
		
		if (orientationListener != null)
			orientationListener.enable();
		foreground = true;
		
		// The download manager handle is refreshed on every start; downloadFileWithUrl depends on
		// it being set.
		sDownloadManager = (DownloadManager) sActivity.getSystemService(DOWNLOAD_SERVICE);
		
		if (contentView != null)
			NativeApplicationStateChanged(true);
	}

	/**
	 * Only the current instance runs the shared teardown; an instance finished during recreation
	 * has already been replaced in sActivity and skips it. Observers are unregistered by every
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if (orientationListener != null)
			orientationListener.disable();
		orientationListener = null;
		
		getContentResolver().unregisterContentObserver(rotationObserver);
		getContentResolver().unregisterContentObserver(imageVideoObserver);
		getContentResolver().unregisterContentObserver(audioObserver);
		
		if (sActivity == this)
		{
			// A copy: a listener may unregister itself on destroy (AudioTrackImpl does).
			for (LifecycleListener l : new ArrayList<LifecycleListener>((ArrayList<LifecycleListener>) lifecycleListeners))
				l.onDestroy();
			
			if (contentView != null)
			NativeApplicationDestroy();			
			
			TelephonyToolsImpl.unregisterAll();
			CryptoStore.reset();
			HTTPConnectionImpl.clearSslCache();
			
			// The download receiver is registered only while downloads are pending, so it is
			// unregistered only in that case.
			if (!pendingDownloads.isEmpty())
				sActivity.unregisterReceiver(downloadReceiver);
			
			sActivity = null;
		}
		
		super.onDestroy();
		
		// When no instance remains after teardown, the process exits; a recreated activity has set
		// sActivity to itself and so avoids this.
		if (sActivity == null) 
			try {
				
				System.exit(0);
				
			} catch (Throwable e) {}
	}

	/**
	 * Result of the last ACTION_DOWN, used to mark its ACTION_UP as handled too.
	 */
	public boolean keyDownHandled;
	
	/**
	 * The view hierarchy gets the event first, and only events nobody handled go to
	 * NativeOnKeyEvent. Events with the 0x40000000 flag bit are returned unchanged and never reach
	 * native, and actions other than down and up count as handled. Example: a down handled by a
	 * view sets keyDownHandled, so its up is reported handled and not forwarded even if no view
	 * took it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		boolean res = super.dispatchKeyEvent(event);
		
		Utils.logDebug("" + this + ".dispatchKeyEvent(" + event + "), res = " + res);
		
		if ((event.getFlags() & 0x40000000) != 0)
			return res;			
		
		// an up event belongs to the handler of its down event
		if (action == KeyEvent.ACTION_DOWN)
		{
			keyDownHandled = res;
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			if (keyDownHandled)
			{
				res = true;
				keyDownHandled = false;
			}
		}			
		else
			res = true;
		
		if (!res)
			NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
		
		return res;
	}	
	
	/**
	 * Back first closes an open action mode, and only otherwise, once content exists, goes to
	 * native. The superclass is never called, so Back does not finish the activity here.
	 */
	@Override
	public void onBackPressed()
	{
		if (!finishActionMode() && contentView != null) {
			
			NativeOnBack();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Before content exists the splash is rebuilt so it matches the new screen dimensions.
		if (contentView == null)
		{
			splashView = createSplashView(this);
			setContentView(splashView);			
		}
		
		if (lastOrientation != newConfig.orientation) {
			
			for (LifecycleListener l : (ArrayList<LifecycleListener>) lifecycleListeners)
				l.onRotate();
			
			lastOrientation = newConfig.orientation;
		}
		
		// lastLocale is captured in onCreate; a null value just skips the check.
		if (lastLocale != null && !lastLocale.equals(newConfig.locale)) {
			
			lastLocale = newConfig.locale;
			NativeOnLocaleChanged();
		}
	}
	
	public void addLifecycleListener(LifecycleListener l) {
		
		lifecycleListeners.add(l);
	}
	
	public void removeLifecycleListener(LifecycleListener l) {
		
		lifecycleListeners.remove(l);
	}
	
	/**
	 * Only one handler is kept; a new one replaces the previous.
	 */
	@Keep
	public void setNfcTagHandler(NfcTagHandler handler)
	{
		this.nfcTagHandler = handler;
	}
	
	@Keep
	public void removeNfcTagHandler()
	{
		this.nfcTagHandler = null;
	}		
	
	/**
	 * Posted to the UI thread because it is called from the startup thread.
	 */
	public void reportStartupFailure() {
		
		runOnUiThread(new StartupFailureRunnable(this));
	}

	/**
	 * Body of the startup thread started in onCreate. Required libraries are loaded with
	 * System.loadLibrary, so a missing one throws and ends in reportStartupFailure, while the rest
	 * go through loadNativeLibrary and may be absent. After loading it posts runtime
	 * initialisation to the UI thread and waits on lock until that runnable notifies.
	 */
	@Override
	public void run() {
		
		try 
		{
			Thread.sleep(100L);	    		
		} catch (InterruptedException e1) {}	    		

		try
		{
			System.loadLibrary("c++_shared");
			System.loadLibrary("starter");
			// NativeLoadLibs must succeed before the main library is loaded; on false, startup
			// stops with a failure report.
			if (!NativeLoadLibs()) {
				
				reportStartupFailure();
				return;
			}
			
			System.loadLibrary("1cem");	

			loadNativeLibrary("mmui");
			loadNativeLibrary("stts");
			loadNativeLibrary("ads");
	    	loadNativeLibrary("inappbilling");
			loadNativeLibrary("uitest");
			loadNativeLibrary("nfc"); 	

			loadNativeLibrary("recogn"); 	
			loadNativeLibrary("speechtotext");			
			
		    final Object lock = new Object();  	  
		    runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The executor exists before NativeAppInit runs, and Starter.pendingAction
						// is cleared right after so it is handed to native only once.
						UIThread.createExecutor();
						NativeAppInit(Starter.pendingAction);
						Starter.pendingAction = null;
						
						PushNotificationService.storeIntentNotification(getIntent());
						
						Starter.dispatchPending(true); 						
						
						// Two advertising implementations are tried by class name in order; the
						// second is tried only when the first is missing, fails or returns false,
						// and all failures are ignored.
						boolean advertisingInitialized = false;
						
						try {
							
							Class<?> adsClass = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
							advertisingInitialized = (Boolean) adsClass.getDeclaredMethod("initialize", new Class[] { Activity.class }).invoke(adsClass, new Object[] { App.sActivity });
							
						} catch (Throwable t) {}
						
						if (!advertisingInitialized)
							try {
								
								Class<?> adsClass = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");
								advertisingInitialized = (Boolean) adsClass.getDeclaredMethod("initialize", new Class[] { Activity.class }).invoke(adsClass, new Object[] { App.sActivity });
														
							} catch (Throwable t) {}		

						if (advertisingInitialized)
							Utils.logDebug("AdvertisingManagerImpl has been initialized.");
						
				        synchronized (lock) 
				        {
				        	lock.notify();
				        }							
					}
				});
		    
	    	synchronized (lock) 
	        {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}        		
	        }					
		}
		catch (Throwable e) 
		{   	    			
			reportStartupFailure();
		}
	}

	/**
	 * Dispatches by request code. The two token rings return early; every other result falls
	 * through to the reflective billing hook, which may consume it, and otherwise releases
	 * activityLatch so a thread blocked in startIntent resumes. Example: code 1005 reads
	 * activityResultTokens[5] and code 10003 reads deviceAppResultTokens[3].
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode >= 1000 && requestCode < 1000 + activityResultTokens.length)
		{
			long cookie = activityResultTokens[requestCode - 1000];
			
			NativeSetProcessResult(cookie, resultCode);
			return;
		}
		else if (requestCode >= DEFAULT_REQUEST_CODE + 8000 && requestCode < DEFAULT_REQUEST_CODE + 8000 + deviceAppResultTokens.length)
		{
			long cookie = deviceAppResultTokens[requestCode - (DEFAULT_REQUEST_CODE + 8000)];
			
			if (data != null)
			{
				NativeOnActivityResult(cookie, true, resultCode, data.getDataString(), data.getType(), data.getPackage(), data.getExtras(), data.getClipData());
			}
			else
				NativeOnActivityResult(cookie, true, resultCode, null, null, null, null, null);
			return;
		}		
		else if (requestCode == 9500) {
			
			// Pending requests with code 9500 get the current all-files state, which is also
			// stored in allFilesAccessGranted; below API 30 this code is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				
				for (PermissionRequest request : new ArrayList<PermissionRequest>(pendingPermissionRequests)) 
				{
					if (requestCode == request.getRequestCode()) {

						allFilesAccessGranted = android.os.Environment.isExternalStorageManager();
						NativeOnPermission(request.getToken(), allFilesAccessGranted);
						
						pendingPermissionRequests.remove(request);
					}
				}		
			}	
		}
		else if (requestCode == 9501) {
			
			// On return from the app settings screen the media permissions are checked again and
			// the result reported under the saved token.
			for (PermissionRequest request : new ArrayList<PermissionRequest>(pendingPermissionRequests)) 
			{
				if (requestCode == request.getRequestCode()) {

					boolean result = hasPermissions(imageVideoPermissions);
					
					NativeOnPermission(request.getToken(), result);
					
					pendingPermissionRequests.remove(request);
				}
			}				
		}
		else if (requestCode == DEFAULT_REQUEST_CODE)
		{
			// Data and extras are written only when an intent came back; startDeviceApplication
			// cleared them beforehand.
			activityResultCode = resultCode;
			if (data != null)
			{
				activityResultData = data.getDataString();
				activityResultExtras = data.getExtras();
			}
		}
		else if (requestCode == FILE_REQUEST_CODE)
		{
			BluetoothConnection.onSearchStopped();
		}
		else if (requestCode == 6000)
		{
			Biometrics.handleCredentialResult(data, resultCode);
		}
		else if (requestCode == OAuth2LoginImpl.LOGIN_REQUEST_CODE)
		{
			if (data != null) {
				
				try {
					
					Class<?> loginClass = OAuth2LoginImpl.class;
					loginClass.getMethod("onLoginResult", new Class[] { int.class, Intent.class }).invoke(null, new Object[] { 
							resultCode, data });
				}
				catch (Throwable t) {}
			}
		}		
		else if (requestCode == MULTIMEDIA_REQUEST_CODE || requestCode == MULTIMEDIA_RESULT_CODE)
		{
			FilePicker.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == MEDIA_PICKER_REQUEST_CODE)
		{
			// Stored in static fields before activityLatch is released below.
			pickerResultCode = resultCode;
			pickerResultIntent = data;
		}
		else if (requestCode == RESULT_DOWNLOAD_FILE)
		{
			System.out.println("requestCode == 15002, resultCode = " + resultCode);
		}		

		try {
			
			Class<?> cls1 = Class.forName("com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl");
			
			if ((Boolean) cls1.getDeclaredMethod("onActivityResult", new Class[] { int.class, Intent.class }).invoke(cls1, new Object[] { requestCode, data }))
				return;
			
		} catch (Throwable t) {}
		
		activityLatch.release();
	}
	
	/**
	 * Native is told before the superclass handles low memory.
	 */
	@Override
	public void onLowMemory()
	{
		NativeOnLowMemory();
		super.onLowMemory();
	}
	
	/**
	 * Turns raw sensor angles into screen orientations and applies a new one only after it has
	 * held steady. It is created in onCreate, stays disabled while auto-rotate is off, and the
	 * rotationLocked flag that rotationObserver updates gates every enable call.
	 */
	public class RotationListener extends OrientationEventListener
	{
		public RotationListener(Activity activity)
		{
			 super(activity);

			 // Pending and applied orientation start equal and that orientation is requested, so
			 // the screen stays as it is until the sensor reports a change.
			 pendingOrientation = deviceOrientation = Utils.currentOrientation();
			 setRequestedOrientation(deviceOrientation);
			
			rotationLocked = Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
			if (rotationLocked)
				disable();
			
		}
		
		@Override
		public void onOrientationChanged(int orientation)
		{
			if (orientation != ORIENTATION_UNKNOWN)
			{
				// The angle is shifted by 45 degrees and cut into quarters: 316 to 45 gives 0, 46
				// to 135 gives 3, 136 to 225 gives 2 and 226 to 315 gives 1. For example 100 gives
				// (405 - 100) % 360 / 90 = 305 / 90 = 3.
				int calcOrientation = Utils.toScreenOrientation(((405 - orientation) % 360) / 90);

				if (pendingOrientation != calcOrientation) {
					
					// Each change of the pending value restarts the stability timer.
					pendingOrientation = calcOrientation;
					orientationChangeTime = System.currentTimeMillis();
				}
			}
			else
			{
				// An unknown angle, as when the device lies flat, pulls the pending value back to
				// the applied one.
				if (pendingOrientation != deviceOrientation)
				{
					pendingOrientation = deviceOrientation;
					orientationChangeTime = System.currentTimeMillis();
				}
			}
	
			// apply the new orientation only after it has been stable for a while
			if (orientationChangeTime != 0 
					&& 
				System.currentTimeMillis() - orientationChangeTime > 555)
			{
				// The check runs only on sensor events, so the new value is applied on the first
				// event more than 555 ms after the last change: with content it is passed to
				// native, before content it becomes the activity's requested orientation.
				orientationChangeTime = 0L; 
				
				if (deviceOrientation != pendingOrientation)
				{					
					UIView.desktopAreaPending = true;	
									
					if (contentView != null) {
						
						deviceOrientation = pendingOrientation;
						NativeOnOrientationChanged(deviceOrientation);
					}
					else {
						
						deviceOrientation = pendingOrientation;
						setInterfaceOrientation(deviceOrientation);					
					}
				}					
			}
		}
		
		/**
		 * Ignores enable while rotation is locked, so lifecycle code can call it unconditionally.
		 */
		@Override
		public void enable()
		{
			if (!rotationLocked)
				super.enable();
		}
	}

	/**
	 * Handles the first pending request with this code and returns; a code with no entry goes to
	 * the superclass. The answer counts as granted only when the result array is non-empty and
	 * every entry is granted, so a cancelled request, which arrives with empty arrays, is a
	 * refusal.
	 */
	@Override
	public void onRequestPermissionsResult(
		    int requestCode,
		    String[] permissions,
		    int[] grantResults) 
	{
		for (PermissionRequest request : (ArrayList<PermissionRequest>) pendingPermissionRequests) {
			
			if (requestCode == request.getRequestCode()) {
				
				long token = request.getToken();
				
				boolean result = grantResults.length > 0 ? true : false;
				
				for (int i = 0; i < grantResults.length; i++) {
					
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						
						result = false;
						break;
					}
				}
				
				// Granted permissions are recorded in the preferences and refused ones removed,
				// which is what the saveToPreferences check in requestPermissionsWithCallback reads.
				if (result)
					Utils.savePreferenceKeys(permissions);				
				else
					Utils.removePreferenceKeys(permissions);
				
				// A granted foreground request with background pending chains into the background
				// request with the same token, so native hears nothing until that second answer;
				// code 12350 is always reported as granted.
				if (result && backgroundLocationPending && requestCode == 12349) {
					
					requestBackgroundLocation(token);
				}
				else if (requestCode == 12350) {

					NativeOnPermission(token, true);
				}
				else {
					
					NativeOnPermission(token, result);
				}

				// Removed before the callback runs; backgroundLocationPending is reset whichever
				// branch ran.
				pendingPermissionRequests.remove(request);
				
				Consumer callback = request.getCallback();
				if (callback != null)
					callback.accept(result);

				backgroundLocationPending = false;
				
				return;
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Replaces any open session: the old one is finished and its overlay and listener released
	 * before the new session is built. The session is kept only if the wrapped callback's
	 * onCreateActionMode accepts it, and then an overlay over rootView is attached and a pre-draw
	 * listener re-anchors it before every frame. Returns null when refused.
	 */
	public ActionMode startContextualActionMode(View v, final ActionMode.Callback callback)
	{
    	final ActionModeCallbackWrapper callbackWrapper = new ActionModeCallbackWrapper(callback);
    	
		Window w = getWindow();
		
		boolean isDestroyed = false;
		try {
			
			// isDestroyed is looked up by reflection; if the lookup or call fails the window is
			// treated as live.
			Method isDestroyedMethod = Window.class.getMethod("isDestroyed");
			isDestroyed = (Boolean) isDestroyedMethod.invoke(w);
			
		} catch (Throwable t) {}
		
		if (actionModeSession != null)
		{
			actionModeSession.finish();
		}

		releaseActionModeResources();
		
		final ActionModeSession session = new ActionModeSession(this, callbackWrapper, v);
		ActionMode result = session;
		actionModeView = v;
		
		preDrawListener = new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				session.updateAnchorPosition();
				return true;
			}
		};
		
		if (callbackWrapper.onCreateActionMode(session, session.getMenu()))
		{
			actionModeSession = session;
			
	        actionModeOverlay = new ActionModeOverlay(this, w, rootView);
	        
			actionModeSession.attach(actionModeOverlay);

			actionModeSession.invalidate();

			actionModeView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
		else
			result = null;
		
		// The window callback hears of the started mode only for a live window; an
		// AbstractMethodError from an implementation lacking the method is ignored.
		if (result != null && w.getCallback() != null && !isDestroyed) {
			
			try
			{
				w.getCallback().onActionModeStarted(result);
			}
			catch (AbstractMethodError e) {}
		}

		return result;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (actionModeSession != null)
			actionModeSession.onWindowFocusChanged(hasFocus);
	}		
	
	/**
	 * Adds the content-rect hook that ActionModeCallbackWrapper forwards; callbacks without it get
	 * the view's bounds.
	 */
	public interface IActionModeCallback2 extends ActionMode.Callback
	{
		@Keep
		void onGetContentRect(ActionMode mode, View view, Rect outRect);
	}	
	
	/**
	 * Forwards every callback to the wrapped one and adds window work around it. The two optional
	 * methods are found by reflection once in the constructor, and a null Method means that hook
	 * is skipped.
	 */
	public class ActionModeCallbackWrapper implements IActionModeCallback2
	{
		public final ActionMode.Callback callback;
		public Method fitSystemWindowsMethod;
		public Method contentRectMethod;
		public final App activity;

		public ActionModeCallbackWrapper(ActionMode.Callback callback)
		{
			this.activity = App.this;
			this.callback = callback;
			try
			{
				fitSystemWindowsMethod = View.class
						.getMethod("requestFitSystemWindows", new Class[0]);
			}
			catch (Throwable e) {}
			try
			{
				// Looked up on the callback's runtime class, so any public onGetContentRect with
				// this signature is used even when the callback does not implement
				// IActionModeCallback2.
				contentRectMethod = callback.getClass().getMethod("onGetContentRect", new Class[] {
						ActionMode.class, View.class, Rect.class });
			}
			catch (Throwable e) {}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return callback.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Before each prepare the decor view is asked to refit system windows.
			if (fitSystemWindowsMethod != null) {
				try
				{
					fitSystemWindowsMethod.invoke(activity.getWindow().getDecorView(),
							new Object[0]);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			return callback.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return callback.onActionItemClicked(mode, item);
		}

		/**
		 * After the wrapped callback, the activity's overlay and listener are released and its
		 * session cleared, then the window callback is told under the same live-window check as at
		 * start, and the decor view refits.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			callback.onDestroyActionMode(mode);
			App.dismissActionMode(activity);
			App.setActionModeSession(activity, null);
			Window window = activity.getWindow();
			boolean isDestroyed = false;
			try
			{
				isDestroyed = (Boolean) Window.class.getMethod("isDestroyed")
						.invoke(window);
			}
			catch (Throwable e) {}
			if (window.getCallback() != null && !isDestroyed) {
				try
				{
					window.getCallback().onActionModeFinished(mode);
				}
				catch (AbstractMethodError e) {}
			}
			if (fitSystemWindowsMethod != null) {
				try
				{
					fitSystemWindowsMethod.invoke(window.getDecorView(), new Object[0]);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Without the hook, the rect is the view's own bounds in its coordinates, or empty when
		 * there is no view.
		 */
		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect)
		{
			if (contentRectMethod != null) {
				try
				{
					contentRectMethod.invoke(callback, new Object[] { mode, view,
							outRect });
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			} else if (view != null) {
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			} else {
				outRect.set(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Any open action mode is finished when the window detaches.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		finishActionMode();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Checks DCIM/Screenshots first and falls back to Pictures/Screenshots only when that gives
	 * nothing; an empty string means neither holds a file.
	 */
	@Keep
	public static String getLastScreenshotLocation() {
		
		String path = findLatestFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Screenshots"));
		if (!path.isEmpty())
			return path;
		
		return findLatestFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Screenshots"));		
	}
	
	/**
	 * Returns the entry with the newest modification time, keeping the earlier entry on ties, or
	 * an empty string for a missing or empty directory; listFiles also returns subdirectories, so
	 * one can be chosen.
	 */
	public static String findLatestFile(File dir) {

		if (!dir.exists()) {

			return "";
		}

		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {

			return "";
		}

		File lastScreenshot = files[0];

		for (int i = 1; i < files.length; i++) {

			if (lastScreenshot.lastModified() < files[i].lastModified()) {

				lastScreenshot = files[i];
			}
		}

		return lastScreenshot.getAbsolutePath();
	}	
	
	public static DownloadManager sDownloadManager;	
	public static final List<Long> pendingDownloads = new ArrayList<Long>();
	/**
	 * Registered only while downloads are pending. For each completion it removes the id,
	 * unregisters itself once the list is empty and reports the id to native, all under the list's
	 * lock shared with downloadFileWithUrl.
	 */
	public static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			
			synchronized(getPendingDownloads()) {
				
				// 0 is the fallback when the broadcast carries no id.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);				
				
				getPendingDownloads().remove(Long.valueOf(downloadId));

				if (getPendingDownloads().isEmpty()) {

					sActivity.unregisterReceiver(downloadReceiver);				
				}
				
				onDownloadComplete(downloadId);
			}	
		}
	};	
	
	/**
	 * Queues a download to the given local path over Wi-Fi or mobile data, not while roaming, with
	 * a completion notification, and returns its id or 0 when queueing fails. The receiver is
	 * registered when the list is empty on entry, and sDownloadManager must already be set by
	 * onStart.
	 */
	@Keep
	public static long downloadFileWithUrl(String urlString, String locationString) {
		
		long downloadId = 0;
		
		synchronized(pendingDownloads) {
			
			if (pendingDownloads.isEmpty()){
				sActivity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));		        
			}			
			
			try {
				
				File file = new File(locationString);

				Uri aUri = Uri.parse(urlString);        
		        DownloadManager.Request request = new DownloadManager.Request(aUri);
		        		        
		        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		        request.setAllowedOverRoaming(false);
		        request.setVisibleInDownloadsUi(true);
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		       
	        	Uri destinationUri = Uri.fromFile(file);
	            request.setDestinationUri(destinationUri);
		        
				downloadId = sDownloadManager.enqueue(request);
				
				pendingDownloads.add(downloadId);
				
			} catch (Exception e) {
				Utils.logDebug("Error: " + e.getMessage());
			}
		}	       
		
		return downloadId;
	}
	
	/**
	 * Any keyboard type other than none or undefined counts as a hardware keyboard.
	 */
	@Keep
	public static boolean isHardKeyboardConnected() {
		
		int keyboard = sActivity.getResources().getConfiguration().keyboard;
		return keyboard != Configuration.KEYBOARD_NOKEYS && keyboard != Configuration.KEYBOARD_UNDEFINED;
	}
	
	public static PowerManager.WakeLock proximityWakeLock; 
	public static Sensor proximitySensor;
    public static SensorEventListener proximityListener;	
	
	/**
	 * Activating registers a proximity listener that passes true to native when the reading is 0
	 * and holds a proximity screen-off wake lock; without a proximity sensor nothing is
	 * registered. Deactivating undoes both and clears the static fields, and does nothing if no
	 * sensor was found.
	 */
	@SuppressLint("WakelockTimeout")
	@Keep
	public static void makeProximitySensorActive(boolean active) {
		
		if (active)
		{
			SensorManager sensorManager = (SensorManager) sActivity.getSystemService(SENSOR_SERVICE);
			
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (proximitySensor == null)
			{
				Utils.logDebug("proximitySensor = null");
				return;
			}
			
			proximityListener = new SensorEventListener()
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				@Override
				public void onSensorChanged(SensorEvent event)
				{
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) 
						NativeOnProximityStateChanged(event.values[0] == 0);
				}
			};
			
			sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			
			PowerManager powerManager = (PowerManager) sActivity.getSystemService(
					Context.POWER_SERVICE);
			proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
			// Acquired without a timeout and held until deactivation releases it.
			if (!proximityWakeLock.isHeld())
				proximityWakeLock.acquire();
		}
		else 
		{
			if (proximitySensor == null) 
				return;
			
			SensorManager sensorManager = (SensorManager) sActivity.getSystemService(SENSOR_SERVICE);
			
			sensorManager.unregisterListener(proximityListener, proximitySensor);
			
	        if (proximityWakeLock != null && proximityWakeLock.isHeld())
	        	proximityWakeLock.release();
			
			proximitySensor = null;
			proximityWakeLock = null;
			proximityListener = null;
		}
	}	
}
