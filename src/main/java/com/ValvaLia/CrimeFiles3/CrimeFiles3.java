/*
 * Hosts the game as an Android activity and keeps most of its runtime state in public static
 * fields that other classes read and write. onCreate measures the screen, fixes the orientation,
 * builds a RelativeLayout holding the GameView and creates MHandler; later view changes from other
 * code go through MHandler messages or posted tasks. The pause, resume and destroy callbacks pause
 * or resume the view's thread and release or reacquire whichever screen wake lock is current. The
 * class also runs an in-app web view, a one-line text input bar, an options menu built from script
 * heap data, and accelerometer readings normalised into sensorX, sensorY and sensorZ.
 */
package com.ValvaLia.CrimeFiles3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.Locale;

import unnamed.GameWebView;
import unnamed.IntHeap;
import unnamed.MessageRouter;
import unnamed.SoundManager;
import unnamed.GameView;
import unnamed.ResetBrightnessTask;
import unnamed.HideStatusBarTask;
import unnamed.NegativeClickListener;
import unnamed.LimitedKeyListener;
import unnamed.MaxBrightnessTask;
import unnamed.ShowStatusBarTask;
import unnamed.PositiveClickListener;
import unnamed.BitmapCanvas;
import unnamed.MarketLinkClient;
import unnamed.ScriptEngine;

/**
 * The activity implements SensorEventListener so that enableAccelerometer, onPause and onResume
 * can register and unregister this same instance.
 */
public class CrimeFiles3 extends Activity implements SensorEventListener {
	public static boolean stepFlag = false;
	public static GameView scriptView;
	/**
	 * Stays null until enableAccelerometer runs, so onPause and onResume skip sensor work until
	 * then.
	 */
	private static SensorManager sensorManager;
	private static Sensor accelerometer;
	/**
	 * Set in onCreate and again in initialSetup; the static helpers reach the window and system
	 * services through it, so none of them work before onCreate.
	 */
	public static CrimeFiles3 instance;
	public static Context appContext;
	public static SoundManager soundManager;
	public static int netpackWidth;
	public static int netpackHeight;
	/**
	 * Key under which onCreate looks for the game view's saved state. onSaveInstanceState here
	 * never writes it, so a recreated activity finds no bundle and starts with run state 1.
	 */
	private static String stateBundleKey = "RapidM-view";
	/**
	 * Root layout that every view shown through handleMessageViewAdd is added to; it stays null
	 * until initialSetup.
	 */
	public static ViewGroup mainLayout = null;
	public static boolean screenResume = true;
	public static boolean levelCreated = false;
	public static boolean levelVisible = true;
	public static boolean launched = true;
	public static String langCode = "";
	public static int screenSizeX = 0;
	public static int screenSizeY = 0;
	public static boolean pendingFlag = false;
	public static double scaleX = 1.0;
	public static double scaleY = 1.0;
	/**
	 * Both edges are filled by initialSetup from the display size, ordered so shortEdge is never
	 * greater than longEdge.
	 */
	public static int shortEdge = 0;
	public static int longEdge = 0;
	/**
	 * Text label set by requestOrientation for the orientation it last requested.
	 */
	public static String orientationName = "not defined";
	public static String userAgent;
	protected static PowerManager.WakeLock dimWakeLock;
	protected static PowerManager.WakeLock brightWakeLock;
	/**
	 * 0 means no wake lock has been chosen yet; requestWBrightness sets 1 or 2, and the lifecycle
	 * callbacks use this value to pick which lock to release or reacquire.
	 */
	private static int wakeLockState = 0;
	/**
	 * Filled from the data URI of the launching intent in onCreate, or of a later one in
	 * onNewIntent; it keeps its old value when an intent carries no data.
	 */
	public static String launchUrl = null;
	/**
	 * Default user agent of the platform web view, read once in initialSetup; it stays null if
	 * creating that WebView fails.
	 */
	public static String webviewUA = null;
	private static PowerManager powerManager;
	private static byte flagsA = -1;
	final Activity activity = this;
	/**
	 * True between onPause and onResume; read through isPaused.
	 */
	private static boolean pauseFlag = false;
	public static String okCaption = "Apply";
	public static String backCaption = "Cancel";
	public static String textDefault = "";
	
	/**
	 * The three edit values are stored by handleMessageShowInputDialog before its message is sent,
	 * so createEditView and closeEditControl can read them later.
	 */
	static int editTextId;
	static int editMaxLength;
	static int editFlags;
	public static MessageRouter MHandler;
	
	/**
	 * While true, the back key and the options menu serve the web view instead of the game.
	 */
	public static boolean webViewMode = false;
	public static GameWebView webview = null;
	public static EditText editControl = null;
	public static Button titleView = null;
	public static View backgroundBar = null;
	public static Button okButton = null;
	public static Button backButton = null;
	public static LinearLayout barControl = null;
	public static boolean keyboardVisible = false;
	/**
	 * Set in onConfigurationChanged from the keyboardHidden field of the new configuration.
	 */
	static boolean kbHidden = true;
	/**
	 * portrait and portraitFlipped are written only by requestOrientation.
	 */
	static boolean portrait = true;
	static boolean portraitFlipped = false;
	/**
	 * Re-entry guard for closeEditControl, held true while one close is in progress.
	 */
	public static boolean closingEditor = false;
	// Cleared to end the game thread's loop; CLevel.reportError clears it on a fatal error.
	public static boolean appRunning = false;
	// Set by loadNetpack when no netpack entry fits the screen exactly: the game is then scaled by
	// scaleX and scaleY.
	public static boolean fullscreenMode = false;
	public static java.util.TimerTask activeTask;
	public static boolean vibrationSupported = false;
	public static boolean vibrationEnabled = true;
	
	/**
	 * When the intent carries a URI it is kept in launchUrl before anything else is set up.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri intentUri = getIntent().getData();
        if (intentUri != null) {
        	CrimeFiles3.launchUrl = intentUri.toString();
        }
        instance = this;
        launched = true;
        
        // powerManager must be set before requestWBrightness, which creates both wake locks from
        // it.
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        vibrationSupported = ((android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
        showStatusBar(false);
        // MHandler is still null at this point, so this call only switches the wake locks and
        // posts no brightness task.
        requestWBrightness(true);
        
        // requestWindowFeature has to come before setContentView in initialSetup; the platform
        // throws if a window feature is requested after content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        appContext = this;
        
        ConnectionMonitor.register();
        // initialSetup creates scriptView, so the run-state calls below depend on it having
        // finished.
        initialSetup();
        
        // A fresh start uses run state 1. A restore with a matching bundle hands it to the view,
        // and anything else starts the new view as a fresh start does.
        if (savedInstanceState == null) {
            CrimeFiles3.scriptView.setState(1);
        } else {
            Bundle bundle = savedInstanceState.getBundle(stateBundleKey);
            if (bundle != null) {
            	CrimeFiles3.scriptView.restoreState(bundle);
            } else {
            	CrimeFiles3.scriptView.setState(1);
            }
        }
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}

	/**
	 * Android delivers this only for the configuration changes the activity declares it handles;
	 * other changes recreate the activity instead. Any exception, for example from a scriptView
	 * that is not yet built, is swallowed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			kbHidden = (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES);
			super.onConfigurationChanged(newConfig);
			// Redraws at once so the game view reflects the new configuration.
			CrimeFiles3.scriptView.drawFrame();
		} catch (Exception ex) {
			
		}
	}
    
	/**
	 * Order matters here: instance must be set before requestOrientation, which calls
	 * setRequestedOrientation on it, and scriptView must exist before MHandler and before it is
	 * added to the layout.
	 */
	public void initialSetup() {
		instance = this;
    	final Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	CrimeFiles3.screenSizeX = dpy.getWidth();
    	CrimeFiles3.screenSizeY = dpy.getHeight();
    	System.err.println("display mScreenSize " + CrimeFiles3.screenSizeX + "x" + CrimeFiles3.screenSizeY);
    	
    	// Sorts the two display sides, e.g. a reported 800x480 gives shortEdge 480 and longEdge
    	// 800.
    	CrimeFiles3.shortEdge = CrimeFiles3.screenSizeX;
    	CrimeFiles3.longEdge = CrimeFiles3.screenSizeY;
    	if (CrimeFiles3.shortEdge > CrimeFiles3.longEdge) {
    		final int tmp = CrimeFiles3.longEdge;
    		CrimeFiles3.longEdge = CrimeFiles3.shortEdge;
    		CrimeFiles3.shortEdge = tmp;
    	}
    	// The screen size is then stored portrait-style, width as the short edge and height as the
    	// long edge, whatever the display currently reports.
    	CrimeFiles3.screenSizeX = CrimeFiles3.shortEdge;
    	CrimeFiles3.screenSizeY = CrimeFiles3.longEdge;
    	requestOrientation(false);
    	System.err.println("mScreenSize " + CrimeFiles3.screenSizeX + "x" +CrimeFiles3.screenSizeY);
    	
    	CrimeFiles3.scriptView = new GameView(this);
    	MHandler = new MessageRouter(this);
    	
    	// A throwaway WebView is created only to read the default user agent; any failure leaves
    	// webviewUA null.
    	try {
    		final WebView view = new WebView(CrimeFiles3.appContext);
			final WebSettings sets = view.getSettings();
			CrimeFiles3.webviewUA = sets.getUserAgentString();
    	} catch (Exception ex) {
    		
    	}
    	    	
		mainLayout = new RelativeLayout(CrimeFiles3.instance);
    	mainLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    	handleMessageViewAdd(CrimeFiles3.scriptView);
        setContentView(mainLayout);
    	
        // levelCreated is set only after the content view is in place.
        levelCreated = true;
    }
	
	/**
	 * Adds the view to mainLayout, raises it above earlier children and gives it focus; for the
	 * edit field it also forces the soft keyboard. Any exception, such as adding a view that
	 * already has a parent, is swallowed and leaves the layout unchanged.
	 */
	public static void handleMessageViewAdd(final View child) {
		try {
			mainLayout.addView(child);
			child.bringToFront();
			child.requestFocus();
			if ((child != null) && (child == CrimeFiles3.editControl)) {
				final InputMethodManager mgr = (InputMethodManager)CrimeFiles3.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(CrimeFiles3.editControl, InputMethodManager.SHOW_FORCED);
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Removal errors are ignored, and removing a view that is not a child does nothing.
	 */
	public static void handleMessageViewRemove(final View child) {
		try {
			mainLayout.removeView(child);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Instead of touching the window directly, posts a task to MHandler, so the change happens
	 * when the handler runs it.
	 */
	public static void handleMessageShowStatusBar(final boolean show) {
		if (show) {
			MHandler.post(new ShowStatusBarTask());
		} else {
			MHandler.post(new HideStatusBarTask());
		}
	}
	
	// hides or shows the status bar by toggling the fullscreen window flag
	public static void showStatusBar(final boolean show) {
		final Window win = instance.getWindow();
		if (show) {
			// setFlags with value 0 and the fullscreen mask clears only that one flag, so the
			// status bar shows again.
			win.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Maps a view index to the matching static view field: 1 edit field, 2 web view, 4 OK button,
	 * 5 back button, 6 title, 7 background bar. Any other index, 3 included, gives null, as does a
	 * field not yet created.
	 */
	public static View handleMessageViewGet(final int viewIndex) {
		View retval;
    	switch (viewIndex) {
    	case 1:
    		retval = CrimeFiles3.editControl;
    		break;
    	case 2:
    		retval = CrimeFiles3.webview;
    		break;
    	case 4:
    		retval = CrimeFiles3.okButton;
    		break;
    	case 5:
    		retval = CrimeFiles3.backButton;
    		break;
    	case 6:
    		retval = CrimeFiles3.titleView;
    		break;
    	case 7:
    		retval = CrimeFiles3.backgroundBar;
    		break;
    	default:
    		retval = null;
    		break;
    	}
    	return retval;
	}
	
	/**
	 * Sends MHandler a message whose bundle holds type 2 and the view index; the router acts on it
	 * when the message is handled, not during this call.
	 */
	public static void handleMessageViewShow(final int viewIndex) {
        Message msg = MHandler.obtainMessage();
        Bundle bdl = new Bundle();
        
        bdl.putInt("type", 2);
        bdl.putInt("view", viewIndex);
        msg.setData(bdl);
        MHandler.sendMessage(msg);
	}
	
	/**
	 * Same as handleMessageViewShow but with type 3, so a show and a hide for the same index are
	 * handled in the order they were sent.
	 */
	public static void handleMessageViewHide(final int viewIndex) {
        Message msg = MHandler.obtainMessage();
        Bundle bdl = new Bundle();
        
        bdl.putInt("type", 3);
        bdl.putInt("view", viewIndex);
        msg.setData(bdl);
        MHandler.sendMessage(msg);
	}
	
	/**
	 * The three values go into static fields rather than into the message, so a second call before
	 * the first is handled overwrites them.
	 */
	public static void handleMessageShowInputDialog(final int textId, final int maxLength, final int flags) {
        editTextId = textId;
        editMaxLength = maxLength;
        editFlags = flags;
        
        Message msg = MHandler.obtainMessage();
        Bundle bdl = new Bundle();
        bdl.putInt("type", 4);
        msg.setData(bdl);
        MHandler.sendMessage(msg);
	}
    
	/**
	 * Switches between the dim and bright screen wake locks and records the choice in
	 * wakeLockState. A call asking for the state already held returns early, e.g. dim=true while
	 * wakeLockState is 2 does nothing.
	 */
	public static void requestWBrightness(boolean dim) {
		// 1 = bright wake lock held, 2 = dim wake lock held
		if (dimWakeLock == null) {
			// Both locks are created lazily on the first call and reused after that.
			dimWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MySCREEN_DIM_WAKE_LOCK");
			// Without reference counting, one release undoes any number of acquires, so the
			// repeated acquire calls in onResume cannot pile up holds.
			dimWakeLock.setReferenceCounted(false);
		}
		if (brightWakeLock == null) {
			brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MySCREEN_BRIGHT_WAKE_LOCK");
			brightWakeLock.setReferenceCounted(false);
		}
		
		if (dim == true) {
			if (wakeLockState == 2) return;
		} else {
			if (wakeLockState == 1) return;
		}
		
		if (dim == true) {
			wakeLockState = 2;
			try {
				// Any failure in this step, including a release of a lock that is not held, is
				// caught so the dim lock is still acquired.
				CrimeFiles3.scriptView.setKeepScreenOn(false);
				brightWakeLock.release();
			} catch (Throwable e) {
				
			}
			try {
				dimWakeLock.acquire();
			} catch (Throwable e) {
				
			}
			
			// The brightness tasks are posted only once MHandler exists; the first call, from
			// onCreate, skips them.
			if (MHandler != null) {
				CrimeFiles3.MHandler.post(new ResetBrightnessTask());
			}
		} else {
			wakeLockState = 1;
			try {
				dimWakeLock.release();
			} catch (Throwable e) {
				
			}
			
			try {
				brightWakeLock.acquire();
			} catch (Throwable e) {
				System.err.println("th "+e.toString());
			}
			
			if (MHandler != null) {
				CrimeFiles3.MHandler.post(new MaxBrightnessTask());
			}
		}
	}
	
	/**
	 * Requests the fixed landscape or portrait orientation, or its sensor variant when the level uses
	 * the sensor. The turned argument swaps which one is requested, and portrait is set to false
	 * when turned.
	 */
	public static void requestOrientation(final boolean turned) {
		try {
			// initialSetup orders the edges so this is true once it has run; then turned=false
			// requests portrait and turned=true landscape.
			final boolean isTallScreen = CrimeFiles3.longEdge >= CrimeFiles3.shortEdge;
			CrimeFiles3.portraitFlipped = turned;
			
			int landscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			int portraitOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			
			// The sensor variants let the device flip between the two landscape or the two
			// portrait sides; they need API level 9, so older devices keep the fixed values.
			if (CLevel.useSensorOrientation) {
				final int sdkVersion = Build.VERSION.SDK_INT;
				if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
					// sensor landscape / sensor portrait
					landscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					portraitOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				}
			}
			
			if (turned) {
				if (isTallScreen) {
					CrimeFiles3.instance.setRequestedOrientation(landscapeOrientation);
					CrimeFiles3.orientationName = "landscape, turned";
				} else {
					CrimeFiles3.instance.setRequestedOrientation(portraitOrientation);
					CrimeFiles3.orientationName = "portrait, turned";
				}
				CrimeFiles3.portrait = false;
			} else {
				if (isTallScreen) {
					CrimeFiles3.instance.setRequestedOrientation(portraitOrientation);
					CrimeFiles3.orientationName = "portrait, not-turned";
				} else {
					CrimeFiles3.instance.setRequestedOrientation(landscapeOrientation);
					CrimeFiles3.orientationName = "landscape, not-turned";
				}
				CrimeFiles3.portrait = true;
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Builds the user agent once and caches it in userAgent; it is rebuilt only while that field
	 * is null or empty.
	 */
	public static String getUserAgent() {
		// The inner part is "release; language-country; model Build/id", e.g. release 4.4, locale
		// en_US, model M and build id B give "4.4; en-us; M Build/B" inside the fixed Mozilla
		// template.
		if (userAgent == null || userAgent.equals("")) {
			final StringBuffer buffer = new StringBuffer();
			final String release = Build.VERSION.RELEASE;
			if (release.length() > 0) {
				buffer.append(release);
			} else {
				buffer.append("1.0");
			}
			buffer.append("; ");
			final Locale locale = Locale.getDefault();
			final String language = locale.getLanguage();
			if (language != null) {
				buffer.append(language.toLowerCase());
				final String country = locale.getCountry();
				if (country != null) {
					buffer.append("-");
					buffer.append(country.toLowerCase());
				}
			} else {
				// Reached only when getLanguage returns null.
				buffer.append("en");
			}
			final String model = Build.MODEL;
			if (model.length() > 0) {
				buffer.append("; ");
				buffer.append(model);
			}
			final String buildId = Build.ID;
			if (buildId.length() > 0) {
				buffer.append(" Build/");
				buffer.append(buildId);
			}
			userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2",
					buffer);
		}
		return userAgent;
	}
	
	/**
	 * Returns null when no language code is set. Otherwise it strips one leading slash and puts
	 * "/" and langCode in front with no separator, e.g. langCode "de" and "/intro.txt" become
	 * "/deintro.txt", before the normal raw-resource lookup.
	 */
	public InputStream getLocalizedResourceAsStream(final String fileName) {
		InputStream retval;
		String path = CrimeFiles3.langCode;
		if (path.length() == 0) {
			retval = null;
		} else {
			String _filePath = fileName;
			if (_filePath.indexOf("/") == 0) {
				_filePath = _filePath.substring(1);
			}
			_filePath = "/" + path + _filePath;
			retval = getResourceAsStream(_filePath);
		}
		return retval;
	}
	
	/**
	 * Turns a file name into a fully qualified raw-resource name: quotes are dropped, "+" becomes
	 * "plus_rm", and the extension is joined back without its dot after the optional suffix.
	 * Example: "a+b.ogg" gives base "aplus_rmb" and ext "ogg", then "arplus_rmbogg" and
	 * "com.ValvaLia.CrimeFiles3:rawarplus_rmbogg".
	 */
	public static String resourceIdentifier(final String fileName, final String suffix) {
		final int lastDot = fileName.lastIndexOf(".");
		String baseName, ext;
		
		baseName = CLevel.replaceAll(fileName, "'", "");
		baseName = CLevel.replaceAll(baseName, "+", "plus_rm");
		// When a dot is present, the extension is cut off the base name with its quote and plus
		// replacements.
		if (lastDot > 0) {
			ext = fileName.substring(lastDot + 1);
			baseName = baseName.substring(0, baseName.lastIndexOf("."));
		} else {
			ext = "";
		}
		final StringBuffer identifier = new StringBuffer(baseName);
		if (suffix != null) {
			identifier.append("_");
			identifier.append(suffix);
		}
		// Worked example: "abc.png" with no suffix gives "arbc", then "arbcpng", then
		// "com.ValvaLia.CrimeFiles3:rawarbcpng". With suffix "en" the middle part becomes
		// "arbc_enpng".
		identifier.insert(1, 'r');
		identifier.append(ext);
		identifier.insert(0, ":raw");
		identifier.insert(0, "CrimeFiles3");
		identifier.insert(0, "com.ValvaLia.");
		return identifier.toString();
	}
	
	/**
	 * Tries three raw resources in turn: the plain name, then the name with the default locale's
	 * language as suffix, then with "en". getIdentifier gives 0 for an unknown name and
	 * openRawResource then throws, so each fallback is reached through a catch.
	 */
	public InputStream getResourceAsStream(final String fileName) {
		InputStream retval = null;
		try {
			final String resourceIdentifier = resourceIdentifier(fileName, null);
			final int rIdentity = GameView.resources.getIdentifier(resourceIdentifier, null, null);
			retval = GameView.resources.openRawResource(rIdentity);
    	} catch (Exception ex) {
    		System.err.println("getResourceAsStream ex " + ex.getMessage());
    		retval = null;
    	}
		
		if (retval == null) {
			try {
				final String resourceIdentifier = resourceIdentifier(fileName, Locale.getDefault().getLanguage());
				final int rIdentity = GameView.resources.getIdentifier(resourceIdentifier, null, null);
				retval = GameView.resources.openRawResource(rIdentity);
			} catch (Exception ex) {
				
			}
			
			if (retval == null) {
				try {
					final String resourceIdentifier = resourceIdentifier(fileName, "en");
					final int rIdentity = GameView.resources.getIdentifier(resourceIdentifier, null, null);
					retval = GameView.resources.openRawResource(rIdentity);
				} catch (Exception ex) {
					
				}
			}
		}
		
    	// Null only when all three lookups failed.
    	return retval;
	}
	
	public String getSystemProperty(final String key) {
		return System.getProperty(key);
	}
	
	/**
	 * Rebuilds the options menu from scratch on each call. In web view mode it holds one item, id
	 * 1, labelled backCaption. Otherwise, when the menu is enabled, it walks a chain of script
	 * heap objects: a field of the object at symbolIndices[86] leads to a command list with a
	 * count and a matrix, and each command gives a title, an optional icon and an item id.
	 */
	public void MenuPopulate(Menu menu) {
		menu.clear();
		
		if (CrimeFiles3.webViewMode != true) {
			if (CLevel.menuEnabled == true) {
				int menuIndexData = IntHeap.data[ScriptEngine.symbolIndices[86]];
				if (menuIndexData != 0) {
					// Each field read is guarded: when symbolIndices is too short for the index,
					// the field reads as 0, and a 0 reference stops the walk or skips that part.
					int menuFlagsData = 87 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[menuIndexData] + ScriptEngine.symbolIndices[87]];
					if (menuFlagsData != 0) {
						int commandCount = 85 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[menuFlagsData] + ScriptEngine.symbolIndices[85]];
						int commandsMatrix = 84 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[menuFlagsData] + ScriptEngine.symbolIndices[84]];
						// Items are added with i as their order, so the menu keeps the order of
						// the script's command list.
						for (int i = 0; i < commandCount; i++) {
							int commandIndexData = ScriptEngine.getInt(commandsMatrix, i);
							int titleData = 88 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[commandIndexData] + ScriptEngine.symbolIndices[88]];
							int iconData = 89 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[commandIndexData] + ScriptEngine.symbolIndices[89]];
							int itemId = 90 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[commandIndexData] + ScriptEngine.symbolIndices[90]];
							
							String optionTitle = (titleData != 0) ? CLevel.encodeLatin(ScriptEngine.getStringAt(14 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[titleData] + ScriptEngine.symbolIndices[14]])) : "";
							Bitmap optionIcon = null;
							if (iconData != 0) {
								// The icon object gives a first frame, a frame count, a bit mask,
								// the bitmap size and an offset.
								int firstFrame = ScriptEngine.symbolIndices.length <= 0 ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[0]];
								final int frameCount = 1 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[1]];
								int flagMask = 2 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[2]];
								
								final int w = 3 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[3]];
								final int h = 4 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[4]];
								final int x = 5 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[5]];
								final int y = 6 >= ScriptEngine.symbolIndices.length ? 0 : IntHeap.data[IntHeap.start[iconData] + ScriptEngine.symbolIndices[6]];
								
				                optionIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				                BitmapCanvas cvs = new BitmapCanvas(optionIcon);

				                // Drawing at minus the offset puts the point (x, y) of the sprites
				                // at the bitmap's top-left corner.
				                int clipLeft = -x;
				                int clipTop = -y;

				                // draw every frame whose bit is set in the mask
				                for (int i1 = 0 ; i1 < frameCount ; i1++, flagMask >>= 1, firstFrame++) {
				                    if ((flagMask & 1) == 1) {
				                        CLevel.defaultClip.drawSprite(cvs, firstFrame, clipLeft, clipTop, false);
				                    }
				                }
							}
							
							MenuItem item = menu.add(Menu.NONE, itemId, i, optionTitle);
							if (optionIcon != null) {
								item.setIcon(new BitmapDrawable(GameView.resources, optionIcon));
							}
						}
					}
				}
			}
		} else {
			menu.add(Menu.NONE, 1, Menu.NONE, CrimeFiles3.backCaption);
		}
	}
    
    /**
     * The menu is filled here and refilled on each onPrepareOptionsMenu, so it follows the
     * script's current state every time it opens.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuPopulate(menu);
		return true;
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuPopulate(menu);
		return true;
	}

    /**
     * In web view mode only item 1 does something and closes the web view. In game mode every id
     * is passed to ScriptEngine.queueSetup, and false is still returned.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (CrimeFiles3.webViewMode == true) {
			switch (itemId) {
			case 1: {
				WebViewModeDestroy();
				return true;
			}
			default:
				break;
			}
		} else {
			ScriptEngine.queueSetup(itemId);
		}
		return false;
	}
	
	/**
	 * Each call creates a new GameWebView and replaces the webview field. JavaScript is enabled
	 * and the built user agent is set before the URL is loaded.
	 */
	public void openBrowser(final String url) {
		try {
			System.err.println("browser url " + url);
			webview = new GameWebView(this, appContext);
			webview.setWebViewClient(new MarketLinkClient(this));
			
			final RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			webview.setLayoutParams(wvLayoutParams);
			webview.setMinimumHeight(CLevel.clipHeight);
			webview.setMinimumWidth(CLevel.clipWidth);
			
			webview.getSettings().setJavaScriptEnabled(true);
			final String agent = getUserAgent();
			System.err.println("set webview UA to: " + agent);
			webview.getSettings().setUserAgentString(agent);
			webview.loadUrl(url);
			
			// The view is added through a queued show message, so it appears only when MHandler
			// handles it.
			handleMessageViewShow(2);
			// webViewMode is set last, so if any step throws, the game stays in normal mode.
			webViewMode = true;
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Leaves web view mode and clears CLevel.modalActive so the game takes input again.
	 */
	public void WebViewModeDestroy() {
		// The hide message looks the web view up when it is handled, so the field is kept.
		handleMessageViewHide(2);
		CrimeFiles3.webViewMode = false;
		CLevel.modalActive = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.err.println("CGame onkeyDown");
		boolean retval = false;
		// In web view mode the back key goes to the web view and is reported as handled, so the
		// activity does not get the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webViewMode == true)) {
			webview.onKeyDown(keyCode, event);
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}
	
	/**
	 * Handles an intent delivered to an activity that is already running; only launchUrl is
	 * updated.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	final Uri intentUri = intent.getData();
    	if (intentUri != null) {
    		CrimeFiles3.launchUrl = intentUri.toString();
    		Log.d("launch", "url " + CrimeFiles3.launchUrl);
    	}
    }
    
    /**
     * Builds the text input bar: a dark background bar 60 pixels tall, a title button on the left,
     * the edit field below the title, and Cancel and Apply buttons 60 pixels tall. The views are
     * created here but added to the layout only when the queued show messages are handled.
     */
    public void createEditView()
    {
    	try {
    		// The starting text comes from CLevel's text slot editTextId, stored there by
    		// handleMessageShowInputDialog.
    		final String text = CLevel.encodeLatin(CLevel.getText(editTextId));
    		final LimitedKeyListener keyListener = new LimitedKeyListener(this);
    		// editMaxLength from handleMessageShowInputDialog caps the input length.
    		keyListener.setMaxLength(editMaxLength);
    		final int mwidth = CLevel.clipWidth;
    		
    		final RelativeLayout.LayoutParams backgroundBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60);
    		backgroundBar = new View(appContext);
    		backgroundBar.setBackgroundColor(Color.rgb(26, 26, 29));
    		backgroundBar.setLayoutParams(backgroundBarParams);
    		
    		final RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60);
    		titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		titleViewParams.setMargins(0, 0, 0, 0);
    		titleView = new Button(appContext);
    		// The ids 10 to 13 let the RelativeLayout rules point at other views; the edit field
    		// is placed below id 13, the title.
    		titleView.setId(13);
    		titleView.setMinimumHeight(30);
    		// The title width leaves 120 pixels for the back button, which is set to that width.
    		titleView.setWidth(mwidth - 120);
    		titleView.setLayoutParams(titleViewParams);
    		titleView.setPadding(0, 0, 0, 0);
    		titleView.setBackgroundColor(Color.rgb(26, 26, 29));
    		titleView.setTextColor(Color.rgb(200, 200, 200));
    		titleView.setTypeface(Typeface.DEFAULT);
    		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f);
    		
    		editControl = new EditText(appContext);
    		editControl.setId(10);
    		editControl.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f);
    		editControl.setMinimumHeight(30);
    		final RelativeLayout.LayoutParams etLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60);
    		etLayoutParams.setMargins(0, 0, 0, 0);
    		etLayoutParams.addRule(RelativeLayout.BELOW, 13);
    		editControl.setLayoutParams(etLayoutParams);
    		
    		backButton = new Button(CrimeFiles3.instance);
    		backButton.setId(12);
    		backButton.setText(CrimeFiles3.backCaption);
    		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f);
    		backButton.setWidth(120);
    		backButton.setOnClickListener(new NegativeClickListener(this));
    		final RelativeLayout.LayoutParams backButtonlayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60);
    		backButtonlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 13);
    		backButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		backButton.setLayoutParams(backButtonlayoutParams);
    		
    		okButton = new Button(CrimeFiles3.instance);
    		okButton.setId(11);
    		okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f);
    		okButton.setText(CrimeFiles3.okCaption);
    		okButton.setOnClickListener(new PositiveClickListener(this));
    		final RelativeLayout.LayoutParams okButtonlayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60);
    		okButtonlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 13);
    		okButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		okButton.setLayoutParams(okButtonlayoutParams);
    		
    		editControl.setKeyListener(keyListener);
    		editControl.setText(text);
    		titleView.setText(CrimeFiles3.textDefault);
    		keyboardVisible = true;
    		
    		// Shows are queued in this order: background bar, title, edit field, back button; the
    		// OK button is created but not queued here.
    		handleMessageViewShow(7);
    		handleMessageViewShow(6);
    		handleMessageViewShow(1);
    		handleMessageViewShow(5);
    	} catch (Exception ex) {
    		
    	}
    }
    
    /**
     * Closes the input bar once; closingEditor makes a second call during the close do nothing.
     * With accept set, the edit text is stored back into slot editTextId; otherwise it is dropped.
     */
    public void closeEditControl(boolean accept)
    {
    	if (!closingEditor)
    	{
    		closingEditor = true;
    		if (accept == true) {
    			final String newText = editControl.getText().toString();
    			CLevel.storeTransliterated(editTextId, newText);
    		}
    		
    		((InputMethodManager)CrimeFiles3.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editControl.getWindowToken(),0);
    		
    		// All five bar views are hidden, OK button included, whether or not each one was
    		// shown.
    		handleMessageViewHide(7);
    		handleMessageViewHide(6);
    		handleMessageViewHide(1);
    		handleMessageViewHide(4);
    		handleMessageViewHide(5);
    		
    		CrimeFiles3.keyboardVisible = false;
    		CLevel.modalActive = false;
    		// Reapplies the orientation the game had chosen through CLevel.screenTurned.
    		requestOrientation(CLevel.screenTurned);
    		closingEditor = false;
    	}
    }
	
	/**
	 * Tells the view's thread to stop, releases the current wake lock, then unregisters the
	 * connection monitor and saves settings. An error in any of these steps is logged and skips
	 * the steps after it.
	 */
	@Override
	public void onDestroy() {
		System.err.println("onDestroy");
		try {
			scriptView.threadRequested = true;
			scriptView.threadStopped = true;
		} catch (Exception ex) {
			
		}
		
		try {
			try {
				// Only the lock named by wakeLockState is released; the state itself is left as it
				// is.
				switch (wakeLockState) {
				case 1: {
					if (brightWakeLock != null) {
						brightWakeLock.release();
					}
					break;
				}
				case 2: {
					if (dimWakeLock != null) {
						dimWakeLock.release();
					}
					break;
				}
				default:
					break;
				}
			} catch (Throwable e) {
				System.err.println("wakelock acquire exception " + e.toString());
			}
			
			System.err.println("super.onDestroy");
			super.onDestroy();
			
			ConnectionMonitor.unregister();
			
			CLevel.saveSettings(0);
		} catch (Exception ex) {
			System.err.println("onDestroy ex: " + ex.getMessage());
		}
		
		System.err.println("onDestroy finished");
	}

	/**
	 * Releases the current wake lock but keeps wakeLockState, so onResume can take the same lock
	 * again.
	 */
	@Override
	protected void onPause() {
		
		pauseFlag = true;
		
		try {
			switch (wakeLockState) {
			case 1: {
				if (brightWakeLock != null) {
					brightWakeLock.release();
				}
				break;
			}
			case 2: {
				if (dimWakeLock != null) {
					dimWakeLock.release();
				}
				break;
			}
			default:
				break;
			}
		} catch (Throwable e) {
			System.err.println("wakelock acquire exception " + e.toString());
		}
		
		// Null until enableAccelerometer has run, so no listener was registered before that.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		
		super.onPause();
		// The view gets run state 0 and its thread is paused after the system pause has run.
		CrimeFiles3.scriptView.setState(0);
		CrimeFiles3.scriptView.pauseThread();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Mirrors onPause: it takes back the lock named by wakeLockState, registers the accelerometer
	 * again if it was enabled, then gives the view run state 2 and resumes its thread.
	 */
	@Override
	public void onResume() {
		pauseFlag = false;
		
		try {
			switch (wakeLockState) {
			case 1: {
				if (brightWakeLock != null) {
					brightWakeLock.acquire();
				}
				break;
			}
			case 2: {
				if (dimWakeLock != null) {
					dimWakeLock.acquire();
				}
				break;
			}
			default:
				break;
			}
		} catch (Throwable e) {
			
		}
		
		if (sensorManager != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		
		super.onResume();
		
		CrimeFiles3.scriptView.setState(2);
		CrimeFiles3.scriptView.resumeThread();
	}

	
	/**
	 * Creates the sound manager on the first call only; later calls keep the same instance.
	 */
	public static void initSoundManager() {
		if (CrimeFiles3.soundManager == null) {
			CrimeFiles3.soundManager = new SoundManager();
		}
	}
	
	public static void exitApplication() {
		instance.finish();
		// System.exit ends the process right after finish is requested, without waiting for the
		// activity to be torn down.
		System.exit(0);
	}
	
	public static int getShortEdge()
	{
		return CrimeFiles3.shortEdge;
	}
	
	public static int getLongEdge()
	{
		return CrimeFiles3.longEdge;
	}
	
	public static boolean isPaused()
	{
		return pauseFlag;
	}
	
	/**
	 * Turns the raw acceleration into a unit vector scaled by -100, so each axis is an integer
	 * from -100 to 100. Example: (0, 0, 9.81) gives norm 9.81 and sensorZ -100, with sensorX and
	 * sensorY 0. A zero vector divides 0 by 0, giving NaN, and the int cast turns NaN into 0.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
	        final float norm = (float)Math.sqrt(x*x + y*y + z*z);
	        
	        sensorX = (int)(-(x/norm) * 100.0);
	        sensorY = (int)(-(y/norm) * 100.0);
	        sensorZ = (int)(-(z/norm) * 100.0);
	        
	        // mirror the x axis when the display is upside down
	        if (CLevel.useSensorOrientation && ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
	        	sensorX = -sensorX;
	        }
		} catch (Exception ex) {
			
		}
	}

	private static int sensorThreshold = 100;
	/**
	 * Latest readings from onSensorChanged, each from -100 to 100.
	 */
	public static int sensorX = 0;
	public static int sensorY = 0;
	public static int sensorZ = 0;
	/**
	 * Set before registering is tried, so enableAccelerometer makes only one attempt, even if that
	 * attempt fails.
	 */
	private static boolean sensorRegistered = false;
	
	/**
	 * Fetches the default accelerometer and registers this activity at game rate; onPause and
	 * onResume then unregister and register it again.
	 */
	public void enableAccelerometer() {
		if (!sensorRegistered) {
			sensorRegistered = true;
			try {
		        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		        
		        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			} catch (Exception ex) {
				
			}
		}
	}
}
