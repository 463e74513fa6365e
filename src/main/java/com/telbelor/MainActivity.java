/*
 * Hosts the game as a NativeActivity, with the "bass" and "notgame" native libraries loaded when
 * the class initializes, and exposes static entry points that route to the single running
 * instance. onCreate records the device's Android ID, starts AppsFlyer attribution, creates
 * ExternalTools and AppScreenManager, and asks for storage permissions. onStart counts sessions
 * and starts the analytics, sign-in and push SDKs only once Callback reports GDPR consent, polling
 * each second until then. The lifecycle callbacks drive PurchaseController billing. The static
 * helpers share m_Instance, m_Tools and the screen manager, so they all depend on onCreate having
 * run first. It also decodes PNG or JPG assets into OpenGL ES textures and reports their sizes
 * through static fields.
 */
package com.telbelor;

import android.Manifest;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.devtodev.analytics.external.DTDLogLevel;
import com.devtodev.analytics.external.DTDTrackingStatus;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.devtodev.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.devtodev.push.external.DTDActionButton;
import com.devtodev.push.external.DTDMessaging;
import com.devtodev.push.external.DTDPushListener;
import com.devtodev.push.external.DTDPushMessage;
import com.elephantgames.eghubhiddenobjects.googpremium.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IPlacementActivity supplies the onPlacementContent callbacks near the end, and
 * AlertDialogBuilder.IClickHandler supplies execute, which receives the button result of the
 * permission-denied dialog.
 */
public class MainActivity extends NativeActivity
        implements IPlacementActivity, AlertDialogBuilder.IClickHandler {

    /**
     * Read from Settings.Secure in onCreate and reused as the AppsFlyer customer user id, the
     * Firebase Analytics user id and the devtodev user id. It stays null until onCreate has run.
     */
    public static String SerialID;
    /**
     * Assigned at the end of onCreate. CopyToClipboard uses it directly, so copying needs onCreate
     * to have finished without an exception.
     */
    private static ClipboardManager clipboard;
    /**
     * Key passed to AppsFlyerLib.init in onCreate.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";


    /**
     * Returns the user captured once in initSDK. It is null before initSDK runs or when no
     * Firebase user was signed in at that moment, and nothing in this class refreshes it after a
     * later sign-in.
     */
    public FirebaseUser getFirebaseCurrentUser()
    {
        return this.currentUser;
    }

    public FirebaseAuth getAuth()
    {
        return this.mAuth;
    }

    public FirebaseAnalytics getAnalytics()
    {
        return this.mFirebaseAnalytics;
    }

    /**
     * Returns the static Android ID, so it can be called before initSDK but not before onCreate.
     */
    public String getAndroidID()
    {
        return SerialID;
    }

    public ExternalTools getExternalTools()
    {
        return m_Tools;
    }

    public CallbackManager getCallbackManager()
    {
        return this.mCallbackManager;
    }

    public GoogleSignInClient getSignInClient()
    {
        return this.mGoogleSignInClient;
    }

    /**
     * True once initSDK has completed its whole setup block.
     */
    public boolean getSDKInit()
    {
        return this.bSDKInit;
    }

    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions in checkPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 198;
    private boolean m_bPermissionGranted = false;
    /**
     * Static and true by default. onCreate clears it before checking permissions, and it becomes
     * true again only when both storage permissions are already held or the grant arrives.
     * IsGameCanStart reports it.
     */
    private static boolean m_bIsGameCanStart = true;
    private static boolean m_bNeedCallNextStepPermission = false;
    /**
     * Filled in onStart only so it can be logged with the package name.
     */
    private int m_iSdkInt = 0;

    private View m_DecorView;
    /**
     * onStart runs on every return to the foreground. This flag limits the session count and the
     * SDK start to the first onStart of each activity instance.
     */
    private boolean m_bFirstRun = true;
    /**
     * Set to false in onResume and to true in onPause.
     */
    private boolean m_bIsPaused = false;
    public boolean m_BillingAvailable = false;

    /**
     * Holds the last activity passed through onCreate. Every static helper dereferences it, so
     * they all throw before onCreate runs.
     */
    private static MainActivity m_Instance;
    private static Window m_CurrentWindow;
    /**
     * Results of the most recent loadTexture call, read through the static getters. realWidth and
     * realHeight are the size of the uploaded bitmap after padding. width and height are the
     * logical image size. txtID is the GL texture name. A later call overwrites all of them.
     */
    private static int realWidth, realHeight, width, height, txtID;

    private static ExternalTools m_Tools;
    private static AppScreenManager m_AppScreenManager;
    private static PlacementController m_PlacementController;

    /**
     * Created lazily by the first loadTexture call. getAlpha uses it without a null check, so
     * getAlpha expects at least one texture to have been loaded already.
     */
    private static ImageSizes imageSizes;

    static {
        // The libraries load when the class initializes, before any instance exists. If either one
        // is missing, System.loadLibrary throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("bass");
        System.loadLibrary("notgame");
    }


    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    private FirebaseAnalytics mFirebaseAnalytics;
    public CallbackManager mCallbackManager;
    /**
     * Request code that onActivityResult treats as the result of a Google sign-in.
     */
    private static final int RC_SIGN_IN = 7;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Guard checked and set by initSDK.
     */
    private boolean bSDKInit;

    /**
     * Captured in onCreate and returned by getStartTime.
     */
    public Date startTime;

    /**
     * Registered with DTDMessaging in initSDK. Each of its callbacks only writes a debug log.
     */
    private DTDPushListener mPushListener = new DTDPushListener() {
        @Override
        public void onPushNotificationReceived(Map<String, String> payload) {
            Log.d(TAG, "onPushNotificationReceived");
        }

        @Override
        public void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton) {
            Log.d(TAG, "onPushNotificationOpened");
        }

        @Override
        public void onPushServiceRegistrationSuccessful(String registrationToken) {
            Log.d(TAG, "onPushServiceRegistrationSuccessful ->" + registrationToken);
        }

        @Override
        public void onPushServiceRegistrationFailed(String error) {
            Log.d(TAG, "onPushServiceRegistrationFailed ->" + error);
        }
    };


    /**
     * The whole body runs inside one try block. If any step throws, the message and stack trace
     * are logged and the activity keeps running, but every field after the failing step stays
     * unset. That includes m_Tools, m_AppScreenManager and clipboard, which later static calls
     * dereference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        try {
            // Every static helper below goes through m_Instance, so it has to be assigned before
            // the build version is read and ExternalTools and the screen manager are created.
            m_Instance = this;

            // Получаем Android ID

            SerialID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Информация об устройстве
            String sVersion = "Debug-info:";

            // Build info
            sVersion += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
            sVersion += "\n\t android.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;
            sVersion += "\n\t android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;
            sVersion += "\n OS API Level: " + Build.VERSION.SDK;
            sVersion += "\n Device: " + Build.DEVICE;
            sVersion += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
            sVersion += "\n Manufacture: " + Build.MANUFACTURER;
            sVersion += "\n Hardware: " + Build.HARDWARE;
            sVersion += "\n Display: " + Build.DISPLAY;
            sVersion += "\n Brand: " + Build.BRAND;
            // getBuildVersion reads through m_Instance and yields 0 if the package lookup fails.
            sVersion += "\n Build version: " + MainActivity.getBuildVersion();
            Log.d("NE", sVersion);

            // The deep-link listener is subscribed on the same singleton before init. The start
            // call is not made here; initSDK makes it once consent exists.
            AppsFlyerLib instance = AppsFlyerLib.getInstance();
            setupAppsflyerDeepLinkListener(instance);
            instance.init(AF_DEV_KEY, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> data)
                {
                    // sInfoAttr is computed from af_status. The value "Organic" gives "Organic",
                    // and any other value gives, for example, "media_source:fb campaign:spring".
                    // If media_source or campaign is absent, string concatenation writes the text
                    // "null" in its place. If af_status is absent, sInfoAttr stays empty.
                    String sInfoAttr = "";

                    for(String attrName : data.keySet())
                    {
                        Log.d("AppsFlyer", "attribute: " + attrName + " = " + data.get(attrName));
                        if (attrName.compareTo("af_status") == 0) {
                            if (data.get(attrName).toString().compareTo("Organic") == 0) {
                                sInfoAttr = "Organic";
                            } else {
                                sInfoAttr = "media_source:" + data.get("media_source") + " campaign:" + data.get("campaign");
                            }
                        }
                    }

                    // The attribution is stored under sMediaSource, together with
                    // installData=true, in the private "MyPreferences" file. commit writes
                    // synchronously on the thread that delivers the callback.
                    SharedPreferences myPrefs = MainActivity.this.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = myPrefs.edit();
                    ed.putString("sMediaSource", sInfoAttr);
                    ed.putBoolean("installData", true);
                    ed.commit();
                }
                @Override
                public void onConversionDataFail(String errText) {
                    Log.d("AppsFlyer", "error getting conversion data: " + errText);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                }

                @Override
                public void onAttributionFailure(String errText) {
                    Log.d("AppsFlyer", "error onAttributionFailure : " + errText);
                }
            }, this.getApplicationContext());
            // The Android ID becomes AppsFlyer's customer user id, which matches the ids set in
            // initSDK.
            AppsFlyerLib.getInstance().setCustomerUserId(SerialID);

            m_Tools = new ExternalTools(m_Instance);

            // This flag is cleared before checkPermissions runs. If both permissions are already
            // held, checkPermissions sets it back to true synchronously. Otherwise it stays false
            // until onRequestPermissionsResult reports a grant.
            m_bIsGameCanStart = false;
            // проверка разрешений (на запись и на чтение)
            checkPermissions();

            // On API levels above KITKAT_WATCH the hide-navigation layout flag is turned off
            // before the first run. run is applied again whenever the window regains focus.
            m_AppScreenManager = new AppScreenManager(this);


            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                m_AppScreenManager.setUiFlagLayoutHideNavigation(false);
            }
            m_AppScreenManager.run();

            startTime = Calendar.getInstance().getTime();

            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        }
        catch (Exception ex)
        {
            // A fixed fallback text replaces a null exception message. The same pattern repeats in
            // the other catch blocks.
            String error = "onCreate failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e(TAG, "MainActivity - onCreate:" + error);

            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, errors.toString());
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        m_bIsPaused = false;
        try {
            super.onResume();
            // Billing resumes after super.onResume, mirroring the pause in onPause. Failures are
            // logged, not rethrown.
            PurchaseController.getInstance().resumeUsingService();
        }
        catch (Exception ex)
        {
            String error = "onResume failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onResume:" + error);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        m_bIsPaused = true;
        try {

            super.onPause();
            PurchaseController.getInstance().pauseUsingService();
            if (m_BillingAvailable) {
                PurchaseController.getInstance().pauseUsingService();
            }
        }
        catch (Exception ex)
        {
            String error = "onPause failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onPause:" + error);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        try {
            super.onStart();
            String sPackageName = MainActivity.getInstance().getPackageName();
            m_iSdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "packageName = " + sPackageName + "; sdkInt = " + m_iSdkInt);

            // SetCountSession increments the stored session count by one. With consent already
            // given, the SDKs start immediately. Otherwise tryRunSDK keeps polling until Callback
            // reports consent.
            if (m_bFirstRun) {
                Callback.SetCountSession(Callback.GetCountSession() + 1);
                if (Callback.IsGDPRAccept())
                {
                    MainActivity.getInstance().initSDK();
                } else {
                    MainActivity.getInstance().tryRunSDK();
                }

                m_bFirstRun = false;
            }
            // Билинг стартуем в любом случае
            PurchaseController.getInstance().startUsingService();
        }
        catch (Exception ex)
        {
            String error = "onStart failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onStart:" + error);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Billing stops after super.onStop, without a try block, so an exception here propagates
        // out of the callback.
        PurchaseController.getInstance().stopUsingService();
        Log.d(TAG, "Stopped");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // super.onDestroy and destroyUsingService run outside the try block. Only
        // unregisterReceiver is guarded, and its exceptions are logged.
        PurchaseController.getInstance().destroyUsingService();
        try {
            unregisterReceiver(screenReceiver);
        }
        catch (Exception ex)
        {
            String error = "onDestroy failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onDestroy:" + error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes first to the Facebook CallbackManager. That manager is created in
        // initSDK, so this path expects initSDK to have run. Any exception here lands in the outer
        // catch and skips the Google branch below.
        Log.d(TAG,"onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        try {
            this.mCallbackManager.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_SIGN_IN) {
                // For RC_SIGN_IN, the account's ID token is passed to
                // ExternalTools.firebaseAuthWithGoogle. If getResult throws ApiException,
                // ExternalTools.firebaseAuthWithGoogleError is called instead.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
                    m_Tools.firebaseAuthWithGoogle(account.getIdToken());
                } catch (ApiException e) {
                    // Google Sign In failed
                    Log.w(TAG, "Google sign in failed", e);
                    m_Tools.firebaseAuthWithGoogleError();
                }
            }
        }
        catch (Exception ex)
        {
            String error = "onActivityResult failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onActivityResult:" + error);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        try {
            super.onNewIntent(intent);
        }
        catch (Exception ex)
        {
            String error = "onNewIntent failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onNewIntent: " + error);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus reapplies the screen manager's settings. The null check covers an onCreate
        // that failed before the manager was created.
        Log.d(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && m_AppScreenManager != null) {
            m_AppScreenManager.run();
        }
    }

    //Обработка реакции на запрос разрешения на чтение/запись
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        // Only grantResults[0] is examined. It corresponds to READ_EXTERNAL_STORAGE, the first
        // permission in the request from checkPermissions. An empty result array, as happens when
        // the request is interrupted, changes no flags, so IsGameCanStart stays false.
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
        {
            Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
            if (grantResults.length > 0) {
                Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // grant
                    m_bPermissionGranted = true;
                    // Игра может стартовать - права получены
                    m_bIsGameCanStart = true;
                    m_bNeedCallNextStepPermission = true;
                } else {
                    // deny
                    Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");
                    // Both branches show the same denied dialog with this activity as the click
                    // handler. When Android will no longer show a rationale, for example after
                    // "don't ask again", the text adds advice to grant the permission in the app
                    // settings.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);

                    if (showRationale) {
                        // если можем показать - то показываем...
                        AlertDialogBuilder.showFailedDialog(m_Instance, m_Tools.getStringResourceByName("permlab_denied_extStorage"), m_Tools.getStringResourceByName("permdesc_denied_extStorage"), "OK", m_Instance);
                    } else {
                        // Иначе просим выдать разрешение вручную в настройках приложения
                        AlertDialogBuilder.showFailedDialog(m_Instance, m_Tools.getStringResourceByName("permlab_denied_extStorage"), m_Tools.getStringResourceByName("permdesc_denied_extStorage") + " Go to the Application Manager and allow the permission for this game", "OK", m_Instance);
                    }
                }
            }
        }
    }
    }

    @Override
    public void execute(int reason) {
        // Reason 0 opens this package's system app-details settings screen. Any other reason does
        // nothing.
        Log.d(TAG, "execute: reason = " + reason);
        if(reason == 0)
        {
            // Вызываем ручной экран настроек приложения
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    // Явный запрос разрешений на чтение и запись
    private void checkPermissions() {
        // Both read and write must already be granted to unlock the game. Otherwise both are
        // requested together, and the answer arrives later in onRequestPermissionsResult.
        Log.d(TAG, "checkPermissions");
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "checkPermissions granted!");
            m_bPermissionGranted = true;
            m_bIsGameCanStart = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Returns the integer versionCode of this package. Any failure returns 0, including a null
     * m_Instance, because the resulting NullPointerException is also caught.
     */
    public static int getBuildVersion() {
        int versionCode = 0;
        try {
            versionCode = m_Instance.getPackageManager().getPackageInfo(m_Instance.getPackageName(),0).versionCode;
        }
        catch (Exception ex)
        {
            String error = "getBuildVersion failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "getBuildVersion:" + error);

        }
        return versionCode;
    }

    /**
     * Convenience overload that passes no loading bitmap.
     */
    static public Bitmap loadImage(String sPath) {
        return loadImage(sPath, null);
    }

    /**
     * Opens the path inside the APK assets. It returns null when the asset is missing, and the
     * caller owns and must close the returned stream.
     */
    static public InputStream createImageStream(String sPath)
    {
        Context context = m_Instance.getApplicationContext();

        InputStream is = null;
        try {
            is = context.getAssets().open(sPath);
        } catch (IOException ex) {
            Log.e("NE", "createImageStream msg:" + ex.getMessage());
            is = null;
        }

        return is;
    }

    /**
     * The extension is added here. For "ui/button", it first tries "ui/button.png" and then
     * "ui/button.jpg". inScaled=false keeps the decoded size equal to the file's pixel size, with
     * no density scaling. The method returns null when neither asset opens or when decodeStream
     * fails.
     */
    static public Bitmap loadImage(String sPath, Bitmap loadingBMap) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;

        InputStream is = createImageStream(sPath + ".png");
        if (is == null) {
            is = createImageStream(sPath + ".jpg");
            if (is == null) {
                Log.e("NE", "Failed to open " + sPath);
                return null;
            }
        }
        Bitmap rBMap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException ex) {
            Log.e("NE", "loadImage msg:" + ex.getMessage());
        }

        return rBMap;
    }

    /**
     * Returns one alpha byte per pixel in row-major order, for example 5000 bytes for a 100×50
     * image. It returns null when the image is missing or has no alpha channel. When ImageSizes
     * lists the path, only the top-left width×height region of the bitmap is read.
     */
    static public byte[] getAlpha(String sPath) {

        ImageSizes.Size size = imageSizes.getImageSize(sPath);

        Bitmap origBMap = loadImage(sPath);

        byte[] alphaBuff = null;

        if ((origBMap != null) && origBMap.hasAlpha()) {
            int width;
            int height;

            if (size != null){
                width = size.width;
                height = size.height;
            }
            else {
                width = origBMap.getWidth();
                height = origBMap.getHeight();
            }
            int[] pixels = new int[width * height];
            origBMap.getPixels(pixels, 0, width, 0, 0, width, height);

            alphaBuff = new byte[pixels.length];
            for (int pixIndx = 0; pixIndx < pixels.length; pixIndx++) {
                // Color.alpha gives 0 to 255, and the byte cast makes values above 127 negative,
                // for example 255 becomes -1. Consumers must mask with 0xFF to recover the level.
                alphaBuff[pixIndx] = (byte) Color.alpha(pixels[pixIndx]);
            }
        }

        return alphaBuff;
    }

    /**
     * These four getters return what the last loadTexture call stored, or 0 after a failed load.
     */
    static public int getRealWidth() {
        return realWidth;
    }

    static public int getRealHeight() {
        return realHeight;
    }

    static public int getWidth() {
        return width;
    }

    static public int getHeight() {
        return height;
    }

    /**
     * Null until the first onCreate.
     */
    static public MainActivity getInstance() {
        return m_Instance;
    }



    public static void onGameStart() {
        Log.d("NE", "onApplicationStart");
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * This and the similar one-line wrappers below forward to the ExternalTools created in
     * onCreate. They throw a NullPointerException if that step never ran.
     */
    public static void openURL(String sURL) {
        m_Tools.openURL(sURL);
    }

    public static void showPrivacy() {
        m_Tools.showPrivacy();
    }

    public static void showTerms() {
        m_Tools.showTerms();
    }

    public static void showSupport() {
        m_Tools.showSupport();
    }

    public static boolean showMailIntent(String to, String subject, String body) {
        return m_Tools.showMailIntent(to, subject, body);
    }

    public static void moreGamesPress() {
        m_Tools.moreGamesPress();
    }

    public static void ratePress() {
        m_Tools.ratePress();
    }

    public static boolean isRatedFunc() {
        return m_Tools.isRatedFunc();
    }

    public static void AndroidNoSleep(final int nPowerLock) {
        m_Tools.AndroidNoSleep(nPowerLock);
    }

    public static void EnableMultiTouchAndroid(final boolean bMultiTouch) {
        m_Tools.EnableMultiTouchAndroid(bMultiTouch);
    }

    // Биллинг

    public static void buyGame(String sProductName) {
        m_Tools.buyGame(sProductName);
    }

    public static void testBuyGame() {
        m_Tools.testBuyGame();
    }

    /**
     * Expects a JSON array of objects. The value of every key in every object is added as a
     * product id, and the keys are ignored. For example, [{"id":"a"},{"x":"b","y":"c"}] yields a,
     * b and c. Malformed JSON, or an element that is not an object, is logged, and
     * setupServiceSubscribe is not called.
     */
    public static void initSubscribeInApp(String sItems){

        try {
            Log.d("MainActivity", "initSubscribeInApp " + sItems);
            JSONArray jsonarray = new JSONArray(sItems);
            List<String> SKUlist= new ArrayList<>();

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                Iterator<String> iter = jsonobject.keys();
                while(iter.hasNext()){
                    String key = iter.next();
                    SKUlist.add(String.valueOf(jsonobject.get(key)));
                }
            }
            PurchaseController.getInstance().setupServiceSubscribe(m_Instance,SKUlist);
        } catch (JSONException e) {
            Log.d("MainActivity", "initSubscribeInApp ERROR:" + e.getLocalizedMessage());
        }

    }

    public static void buySubscribe(String sProductName){
        m_Tools.buySubscribe(sProductName);
    }


    public static String getStoreName()
    {
        return m_Tools.getStoreName();
    }

    /**
     * Static on ExternalTools, so unlike its neighbours it does not need m_Tools.
     */
    public static String getValidSubscribeDataFromSource()
    {
        return ExternalTools.getValidSubscribeDataFromSource();
    }

    public static void restorePurchase() {
        m_Tools.restorePurchase();
    }

    public static void resetAndroidBuy() {
        m_Tools.resetAndroidBuy();
    }

    public static void firstLaunch() {
        m_Tools.firstLaunch();
    }

    public static void logEvents(String sEvent, String sType, boolean bForPH)
    {
        m_Tools.logEvents(sEvent, sType, bForPH);
    }

    public static void AndroidSaveToPhotos(String fName, byte[] bytes) throws IOException {
        m_Tools.AndroidSaveToPhotos(fName, bytes);
    }

    public static void AndroidSaveToMusics(String fName, byte[] bytes) throws IOException{
        m_Tools.AndroidSaveToMusics(fName, bytes);
    }

    public static void enableMultitouch(boolean bVal)  {
        m_Tools.enableMultitouch(bVal);
    }


    /**
     * Before ExternalTools exists, it falls back to the default locale's language. The literal
     * "en" is returned only when the JVM reports no available locales.
     */
    public static String getLang() {

        if (m_Tools != null) {
            return m_Tools.getLang();
        } else {
            String lang = "en";
            if (Locale.getAvailableLocales().length > 0) {
                return Locale.getDefault().getLanguage();
            }
            return lang;
        }
    }

    public static boolean internetConnection() {
        return m_Tools.internetConnection();
    }

    public static boolean checkEnableInAppPurchase(){
        return m_Tools.checkEnableInAppPurchase();
    }


    /**
     * Only acceptance acts. Passing false does nothing here and does not undo an earlier initSDK.
     * Facebook auto-logging and auto-init are enabled before initSDK calls fullyInitialize.
     */
    public static void SetGDPRAccept(boolean acceptItem)
    {

        if (acceptItem)
        {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAutoInitEnabled(true);
            MainActivity.getInstance().initSDK();
        }
    }

    /**
     * The Handler is created inside runOnUiThread so that it binds to the main looper. Each check
     * waits 1000 ms. If consent is still missing, it schedules itself again, so it polls about
     * once a second with no limit until consent appears.
     */
    public void tryRunSDK()
    {
        m_Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (Callback.IsGDPRAccept()) {
                                    MainActivity.getInstance().initSDK();
                                } else {
                                    MainActivity.getInstance().tryRunSDK();
                                }
                            }
                        },
                        1000L);
            }
        });
    }

    /**
     * Starts AppsFlyer, Facebook, Firebase, Google sign-in and devtodev in that order, guarded by
     * bSDKInit so repeated calls from onStart, SetGDPRAccept and tryRunSDK are harmless. Until it
     * runs, getAuth, getAnalytics, getCallbackManager and getSignInClient return null.
     */
    public void initSDK()
    {
        if (!bSDKInit) {

            AppsFlyerLib.getInstance().start(MainActivity.getInstance().getApplication());
            FacebookSdk.fullyInitialize();
            mCallbackManager = CallbackManager.Factory.create();
            // Collection is enabled and the user id is set to the Android ID, the same id used for
            // AppsFlyer and devtodev.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.getInstance());
            FirebaseAnalytics.getInstance(MainActivity.getInstance()).setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setUserId(SerialID);

            mAuth = FirebaseAuth.getInstance();

            // A snapshot of any user already signed in. Later sign-ins do not update this field.
            currentUser = mAuth.getCurrentUser();

            // The ID token requested for the web client id in resources is what onActivityResult
            // later hands to ExternalTools.firebaseAuthWithGoogle. Email is requested as well.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(MainActivity.getInstance().getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.getInstance(), gso);


            // devtodev logs only errors, identifies the user by the Android ID, and has tracking
            // enabled.
            DTDAnalyticsConfiguration configuration = new DTDAnalyticsConfiguration();
            configuration.setLogLevel(DTDLogLevel.Error);
            configuration.setUserId(SerialID);
            configuration.setTrackingAvailability(DTDTrackingStatus.Enable);

            new DTDAnalytics().initialize(
                    "YOUR_DEVTODEV_APP_KEY",
                    configuration,
                    this.getApplicationContext()
            );

            // The push service is initialized, allowed and started. Then the activity's current
            // intent and the logging listener are attached.
            DTDMessaging dtdMessaging = new DTDMessaging();

            dtdMessaging.initialize(this.getApplicationContext());
            dtdMessaging.setPushNotificationsAllowed(true);
            dtdMessaging.startPushService();
            dtdMessaging.setIntent(this.getIntent());
            dtdMessaging.setPushListener(mPushListener);

            // The flag is set before the start events are logged. The first-open event is sent
            // only when Callback reports a first app start, and the start event is sent on every
            // real run of this block.
            bSDKInit = true;

            if (Callback.IsAppFirstStarted()) {
                logEvents(Callback.getEventName("SE_FirstOpenPH"), "", true);
            }
            logEvents(Callback.getEventName("SE_StartPH"), "", true);
        }
    }

    public static void GDPRDeleteData(){
        m_Tools.GDPRDeleteData();
    }


    public static void ShowGdprWindow() {
        m_Tools.ShowGDPRWindow();
    }

    public static String GDPRLoadData(){
       return m_Tools.GDPRLoadData();
    }

    public static void ShowCheckVersionWindow() {
        m_Tools.ShowCheckVersionWindow();
    }

    public static String GetBuildVersion() {
        return m_Tools.GetBuildVersion();
    }

    //Возвращает признак того, что игра может стартовать сейчас
    public static boolean IsGameCanStart() {
        // False from onCreate's permission check until both storage permissions are held or
        // granted.
        return m_bIsGameCanStart;
    }

    /**
     * Without a screen manager, reports false.
     */
    public static boolean isTablet() {
        boolean result =false;
        if (m_AppScreenManager != null) {
            result = m_AppScreenManager.isTablet();
        }
        return result;
    }

    /**
     * Builds <obbDir>/main.<versionCode>.<package>.obb. With versionCode 42, that is
     * ".../main.42.<package>.obb". It only builds the path and does not check that the file
     * exists. Any failure returns "".
     */
    public static String getObbFilePath() {
        String obbPath = "";
        try {
            Context context = m_Instance.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            obbPath = context.getObbDir().getAbsolutePath() + "/main." + packageInfo.versionCode + "." + context.getPackageName() + ".obb";
        }
        catch (Exception ex)
        {
            String error = "getObbFilePath failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "getObbFilePath:" + error);
        }
        return obbPath;
    }

    /**
     * Returns "undefined" until the screen manager exists, and getOrientation below does the same.
     */
    public static String getParadigm() {
        String result = "undefined";
        if (m_AppScreenManager != null) {
            result = m_AppScreenManager.getParadigm();
        }
        return result;
    }

    public static String getOrientation() {
        String result = "undefined";
        if (m_AppScreenManager != null) {
            result = m_AppScreenManager.getOrientation();
        }
        return result;
    }


    /**
     * Issues GLES20 calls, so it must run on a thread with a current GL context. All the size
     * statics are zeroed first, so a failed load leaves them at 0 and returns texture 0. The GL
     * name is returned widened to long.
     */
    static public long loadTexture(String sPath) {
        Bitmap bmp = null;
        txtID = 0;
        width = height = 0;
        realWidth = realHeight = 0;

        if (imageSizes == null) {
            AssetManager assetManager = m_Instance.getApplicationContext().getAssets();
            imageSizes = new ImageSizes(assetManager);
        }
        ImageSizes.Size size = imageSizes.getImageSize(sPath);
        // A listed size supplies the logical width and height, and the bitmap is uploaded at
        // whatever size it decodes to. Only unlisted images are padded below.
        if (size != null) {
            bmp = loadImage(sPath, size.loadingBitmap);
            width = size.width;
            height = size.height;
        }
        else {
            bmp = loadImage(sPath);
            if (bmp != null) {
                width = bmp.getWidth();
                height = bmp.getHeight();
                // Дополняем до размеров, равных степени двойки
                if (getNearestPOT(width) != width || getNearestPOT(height) != height) {
                    // A 300×200 image becomes a 512×256 transparent ARGB_8888 bitmap with the
                    // image drawn at the top left. width and height stay 300 and 200, while
                    // realWidth and realHeight become 512 and 256.
                    Bitmap POTBitmap = Bitmap.createBitmap(getNearestPOT(width), getNearestPOT(height), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(POTBitmap);
                    canvas.drawBitmap(bmp, 0, 0, null);
                    // The unpadded original is no longer needed once it has been drawn into the
                    // padded copy.
                    bmp.recycle();
                    bmp = POTBitmap;
                }
            }
        }

        if (bmp == null) {
            Log.e("Helper", "Failed to load texture " + sPath);
            return txtID;
        }

        realWidth = bmp.getWidth();
        realHeight = bmp.getHeight();

        int buffer[] = new int[1];
        // Generates one texture name and binds it, so the parameters and upload below apply to it.
        GLES20.glGenTextures(1, buffer, 0);
        txtID = buffer[0];

        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, txtID);
        // Linear filtering and clamp-to-edge wrapping on both axes. No mipmaps are generated.
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

        //
        // Если в битмапе есть альфа канал, то меняем местами красный и синий каналы (BGRA -> RGBA)
        // В противном случае загружаем битмап как есть
        //
        if (bmp.hasAlpha())
        {
            // Bitmap.getPixels gives ARGB ints. The expression swaps bits 0–7 and 16–23. For
            // example, 0x80112233 becomes 0x80332211 while alpha and green stay in place. Padded
            // bitmaps are ARGB_8888, so they also take this path.
            final int[] pixels = new int[realWidth*realHeight];
            bmp.getPixels(pixels, 0, realWidth, 0, 0, realWidth, realHeight);

            for (int i = 0; i < pixels.length; i++) {
                long nVal = pixels[i];
                pixels[i] = (int)(nVal & ~0xFF00FF) | (int)((nVal >> 16) & 0xFF) | (int)((nVal & 0xFF) << 16);
            }

            GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, realWidth, realHeight, 0,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
        }
        else {
            // Bitmaps without alpha are uploaded directly by GLUtils.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        }
        // glTexImage2D has copied the pixels into GL, so the bitmap can be released right after
        // the upload.
        bmp.recycle();

       return txtID;
    }

    /**
     * Returns the smallest power of two that is not below orig, found by doubling. 300 gives 512,
     * 256 stays 256, and 0 or any negative input gives 1.
     */
    static private int getNearestPOT(int orig) {
        int i = 1;
        while (orig > i) {
            i = i << 1;
        }
        return i;
    }

    public static void startObbDownload() {
    }

    // Свободное место в разделе данных для контроля свободного места
    public static long hasFreeSpace() {
        // Free bytes equal block size times available blocks. Both are widened to long before
        // multiplying, because 4096 × 1,000,000 = 4,096,000,000 would overflow an int.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
    }

    /**
     * Always reports false. showLoading and hideLoading below only log.
     */
    public static boolean isDialogShow() {
        Log.d(TAG, "isDialogShow");

        return false;
    }

    public static void showLoading() {
        Log.d(TAG, "showLoading");
    }

    public static void hideLoading() {
        Log.d(TAG, "hideLoading");
    }

    /**
     * Brings the home screen forward in a new task. This activity is not finished.
     */
    public static void goHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Instance.startActivity(intent);
        } catch (Exception ex) {
            String error = "goHome failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "goHome:" + error);
        }
    }

    /**
     * Sends the isExitAction extra with a home intent, then finishes this activity and the ones
     * below it in the task that share its affinity. If that throws, the process is killed
     * outright.
     */
    public static void exit() {
        Log.d(TAG, "exit");
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isExitAction", true);
            m_Instance.startActivity(intent);
            m_Instance.finishAffinity();
        } catch (Exception ex) {
            String error = "exit failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "exit:" + error);

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    // Вычисление версии андроида

    public static int getAndroidVersion(){
        // Same value that onStart logs as m_iSdkInt.
        return Build.VERSION.SDK_INT;
    }

    /**
     * A null sParam throws a NullPointerException from equals, because there is no guard.
     */
    public static void setOrientation(String sParam)
    {
        // Only the exact string "portrait" selects portrait; anything else, including a
        // different case, selects landscape.
        if (sParam.equals("portrait")) {
            Log.i("MainActivity", "setOrientation portrait");
            m_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Log.i("MainActivity", "setOrientation landscape");
            m_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Opens a chooser that sends sURL as plain text, with the app name as the subject. It is
     * started from the activity itself.
     */
    public static void openShare(String sURL) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, m_Instance.getResources().getText(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, sURL);
        sendIntent.setType("text/plain");
        m_Instance.startActivity(Intent.createChooser(sendIntent, m_Instance.getResources().getText(R.string.send_to)));
    }

    public static void showSupportInfoDialog() {
        m_Tools.showSupportInfoDialog();
    }

    public static void TrySignIn(String sValue) {
        m_Tools.TrySignIn(sValue);
    }

    /**
     * Loading only logs, while closing is forwarded to ExternalTools.
     */
    @Override
    public void onPlacementContentLoaded() {
        Log.i("MainActivity", "onPlacementContentLoaded");
    }

    @Override
    public void onPlacementContentClosed() {
        Log.i("MainActivity", "onPlacementContentClosed");
        m_Tools.onPlacementContentClosed();
    }

    //Освобождаем ресурсы, когда системе не хватает памяти
    @Override
    public void onTrimMemory( int level )
    {

        // Every level at or above TRIM_MEMORY_RUNNING_LOW triggers cleanup. That includes
        // RUNNING_CRITICAL and the UI_HIDDEN and background levels. RUNNING_MODERATE does not.
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory( level );

        try {
            if ( level >= TRIM_MEMORY_RUNNING_LOW ) {
                Log.d(TAG, "cleanResource");
                Callback.cleanResource();
            }
        }
        catch (Exception ex)
        {
            String error = "onTrimMemory failed!";
            if (ex.getMessage() != null) {
                error = ex.getMessage();
            }
            Log.e("NE", "MainActivity - onTrimMemory:" + error);
        }
    }


    /**
     * Unregistered in onDestroy, where any exception from unregisterReceiver is caught and logged.
     */
    BroadcastReceiver screenReceiver;

    /**
     * The deep-link listener only logs. FOUND logs the link object, and an exception while
     * printing it ends the callback. NOT_FOUND logs a note. Any other status logs the error text.
     */
    private void setupAppsflyerDeepLinkListener(AppsFlyerLib currentInstance) {
        currentInstance.subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {

                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();

                if (dlStatus == DeepLinkResult.Status.FOUND) {

                    Log.d(TAG, "Deep link found");
                    DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                    try {
                        Log.d(TAG, "The DeepLink data is: " + deepLinkObj.toString());

                    } catch (Exception e) {
                        Log.d(TAG, "DeepLink data came back null");
                        return;
                    }

                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d(TAG, "Deep link not found");

                } else {
                    Log.d(TAG, "There was an error getting Deep Link data: " + deepLinkResult.getError().toString());
                }
            }
        });
    }

    /**
     * Replaces the current primary clip with a plain-text clip labelled "text". It relies on the
     * clipboard field set at the end of onCreate.
     */
    public static void CopyToClipboard(final String sString){

        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("text", sString);
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);
    }


}
