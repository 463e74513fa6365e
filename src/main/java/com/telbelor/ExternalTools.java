/*
 * Bridges the game's native side to Android services through the single MainActivity passed to the
 * constructor. It opens store, web and mail intents, and checks connectivity before forwarding
 * purchases to PurchaseController. It runs Facebook, Apple (through Firebase OAuth) and Google
 * sign-in and reports each outcome as a JSON string through Callback.sendSignCallBackInfo. It also
 * builds analytics events for devtodev, AppsFlyer and the activity's analytics object, saves
 * images and audio to public storage, and switches keep-screen-on and split-touch layouts, posting
 * view work with runOnUiThread. A queue of PlacementEvent entries holds deferred calls that
 * onPlacementContentClosed replays one at a time.
 */
package com.telbelor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.devtodev.analytics.external.analytics.DTDCustomEventParameters;
import com.elephantgames.eghubhiddenobjects.googpremium.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalTools {
	private final String TAG = "ExternalTools";
	public static String EXTRA_MESSAGE = "rating";
	private MainActivity mMainActivity;
	/**
	 * Last flag applied by AndroidNoSleep; it starts at 0, so a first call with 0 changes nothing
	 * and a first call with 1 turns keep-screen-on on.
	 */
	public int flagNoSleepAndroid;

	/**
	 * The Google sign-in activity started in TrySignIn returns its result to MainActivity tagged
	 * with this request code.
	 */
	private static final int RC_SIGN_IN = 7;

	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;


    /*
        Names of the calls that can be queued as placement events
    */
    public enum RequestType {
        /**
         * Each constant carries the exact string stored in PlacementEvent.funcName; getType
         * matches on that string, not on the constant's name, though here the two are spelled the
         * same.
         */
        logCustomEvent("logCustomEvent"),
        logEvents("logEvents");

        private String typeValue;
        RequestType(String pType) {
            typeValue = pType;
        }

        //return RequestType
        public static RequestType getType(String pType) {
            // Linear scan over all constants; a string that matches none, null included, throws a
            // RuntimeException instead of returning null, so callers get no fallback.
            for (RequestType type : values()) {
                if(type.getTypeValue().equals(pType)) {
                   return type;
                }
            }
            throw new RuntimeException("unknown type");
        }

        public String getTypeValue() {
            return typeValue;
        }
    }

    /**
     * Holds a queued call: the RequestType string in funcName plus up to seven positional
     * arguments, read back by index with get; the constructor overloads differ only in how many
     * arguments they append, in order.
     */
    private class PlacementEvent
	{
		private String funcName;
		private ArrayList<Object> args;
		
		public PlacementEvent(String name)
		{
			args = new ArrayList<Object>();
			funcName = name;
		}
		
		public PlacementEvent(String name, Object dt)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2, Object dt3)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
			args.add(dt3);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2, Object dt3, Object dt4)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
			args.add(dt3);
			args.add(dt4);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2, Object dt3, Object dt4, Object dt5)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
			args.add(dt3);
			args.add(dt4);
			args.add(dt5);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2, Object dt3, Object dt4, Object dt5, Object dt6)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
			args.add(dt3);
			args.add(dt4);
			args.add(dt5);
			args.add(dt6);
		}
		
		public PlacementEvent(String name, Object dt1, Object dt2, Object dt3, Object dt4, Object dt5, Object dt6, Object dt7)
		{
			args = new ArrayList<Object>();
			funcName = name;
			args.add(dt1);
			args.add(dt2);
			args.add(dt3);
			args.add(dt4);
			args.add(dt5);
			args.add(dt6);
			args.add(dt7);
		}
		
		/**
		 * Returns the argument at that position; an index at or past the number given to the
		 * constructor throws IndexOutOfBoundsException.
		 */
		public Object get(int id)
		{
			return args.get(id);
		}
	}
	
	/**
	 * Cleared when placement content closes; in this class it is otherwise only read in the
	 * logEvents log line.
	 */
	private boolean bPlacementStarting = false;
	/**
	 * Consumed from the front by onPlacementContentClosed, one entry per close.
	 */
	private Vector<PlacementEvent> placementEvents = new Vector<PlacementEvent>();
	
	/**
	 * Each close of placement content replays at most one queued call, so with three entries
	 * queued it takes three closes to drain them. The entry is removed before its replay is
	 * posted, so a replay that throws is not retried.
	 */
	public void onPlacementContentClosed() {
		Log.i(TAG, "onPlacementContentClosed");
		
		bPlacementStarting = false;
		if (!placementEvents.isEmpty()) {
			final PlacementEvent plEv = placementEvents.elementAt(0);
			placementEvents.remove(0);
			
			// A null entry is dropped silently; the next close moves on to the following entry.
			if (plEv == null) {
				return;
			}

			Log.i(TAG, "onPlacementContentClosed plEv.funcName = " + plEv.funcName);
			
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "onPlacementContentClosed::runOnUiThread plEv.funcName = " + plEv.funcName);
                    // getType throws for an unknown funcName, and that exception surfaces on the
                    // UI thread.
                    RequestType type = RequestType.getType(plEv.funcName);
                    switch (type) {
                        case logCustomEvent:
                            break;
                        case logEvents:
                            // The first stored argument must be an Integer; its decimal text
                            // becomes the event name, logged as a hub event with no extra JSON.
                            // Example: a stored 42 logs event "42".
                            logEvents(((Integer)plEv.get(0)).toString(), "", true);
                            break;
                        default:
                    }
				}
			});
		}	
	}
	
	public ExternalTools(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
	}
	
	/**
	 * Any string is parsed as a URI; if no app handles ACTION_VIEW for it, startActivity throws
	 * ActivityNotFoundException to the caller, unlike showMailIntent, which catches it.
	 */
	public void openURL(String sURL)
	{
		Log.d(TAG, "sURL = " + sURL);
		Intent browseURL = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
		mMainActivity.startActivity(browseURL);
	}
	
	/**
	 * showPrivacy, showTerms and showSupport differ only in the fixed page they open in the
	 * default viewer; none of them catches a missing handler.
	 */
	public void showPrivacy()
	{
		Log.d(TAG,"showPrivacy");
		Uri webpage = Uri.parse("https://vendor.example/privacy/");
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		mMainActivity.startActivity(intent);		
	}
	
	public void showTerms()
	{
		Log.d(TAG,"showTerms");
		Uri webpage = Uri.parse("https://vendor.example/terms/");
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		mMainActivity.startActivity(intent);		
	}
	
	public void showSupport()
	{
		Log.d(TAG,"showSupport");

		Uri webpage = Uri.parse("http://vendor.example/game-support/");
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		mMainActivity.startActivity(intent);		
	}
	
	/**
	 * Returns false only when no app can handle the intent. ACTION_SENDTO with bare mailto: data
	 * limits the choice to mail clients, and the recipient travels in EXTRA_EMAIL as a one-element
	 * array.
	 */
	public boolean showMailIntent(String email, String subject, String body)
	{
		try {
		    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		    emailIntent.setData(Uri.parse("mailto:")); 
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
		    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		    mMainActivity.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
		    return false;
		}
		return true;
	}
	
	public void moreGamesPress()
	{
		// Tries the Play Store app's market scheme first and falls back to the web page for the
		// same developer id when no app handles it; a failure of the fallback is not caught.
		final String devId = mMainActivity.getResources().getText(R.string.developer_id).toString();
		try {
			mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + devId)));
		} catch (android.content.ActivityNotFoundException anfe) {
			mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + devId)));
		}
	}
	
	public void ratePress()
	{
		// Same two-step fallback as moreGamesPress, keyed by this app's package name: package
		// a.b.c opens details?id=a.b.c.
		final String appName = mMainActivity.getPackageName();
		try {
			mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
		}
	}

	public boolean isRatedFunc()
	{
		Log.d(TAG, "isRatedFunc");
		return false;
	}
	
	/**
	 * Looks the string up by resource name at run time; getIdentifier returns 0 for an unknown
	 * name, and getString(0) then throws Resources.NotFoundException.
	 */
	public String getStringResourceByName(String sName)
	{
		String packageName = mMainActivity.getPackageName();
		int resId = mMainActivity.getResources().getIdentifier(sName, "string", packageName);
		return mMainActivity.getString(resId);
	}
	
	public boolean isTestBought()
	{
		return DebugPurchase.getInstance().isBought();
	}
	
	public void buyGame(final String sProductId)
	{
		Log.d(TAG, "buyGame");
		// Offline, the failure dialog is posted to the UI thread and the wait indicator is hidden.
		// Online, the purchase proceeds only if billing initialized; otherwise the controller's
		// failure dialog is shown and the wait hidden.
		if (!internetConnection()) {
			Log.d(TAG, "buyGame no internet");
			mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						// Dialog errors, such as an unknown string id, are logged instead of
						// thrown, so the posted runnable cannot crash the UI thread.
						AlertDialogBuilder.operationFailedDialog(mMainActivity, Callback.getStringById("str_inapp_purchase"),
								Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));
					}
					catch (Exception e)
					{
						Log.e(TAG, "no_internet_connection:" + (e.getMessage() == null ? "no_internet_connection failed!" : e.getMessage()));
					}
				}
			});
			// Runs on the calling thread right after posting, so the wait indicator can hide
			// before the dialog appears.
			Callback.fullHideWait();
		} else {
			Log.d(TAG, "getAppstoreName:" + PurchaseController.getStoreName());
	        // Reads the controller's flag directly; checkEnableInAppPurchase returns the same
	        // value.
	        if (PurchaseController.getInstance()._billing_initialize_succeeded) {
	        	PurchaseController.getInstance().buyGame(sProductId);
	        } else {
	        	Log.e(TAG, "_billing_initialize_succeeded is false");
	        	PurchaseController.getInstance().purchaseFailedDialog();
	        	Callback.fullHideWait();
	        }
		}
	}
	
	public void testBuyGame()
	{
		// Goes through DebugPurchase instead of the billing flow, with a SKU that
		// PurchaseController resolves from a fixed key; isTestBought reads back the same
		// DebugPurchase state.
		DebugPurchase.getInstance().buyGame(mMainActivity, PurchaseController.getInstance().getBuyGameSku("csyhiddenobjects_discount_0"));
	}


	public void buySubscribe(final String sItemName)
	{
		PurchaseController.getInstance().buySubscribe(sItemName);
	}

	public static String getValidSubscribeDataFromSource() {
		return PurchaseController.getInstance().getValidSubscribeDataFromSource();
	}
	
	public String getStoreName()
	{
		return PurchaseController.getStoreName();
	}
	
	public void restorePurchase()
	{
		Log.d(TAG, "restorePurchase");
		// Checks connectivity first, then billing readiness, and shows a different message for
		// each failure; only when both pass does the controller restore. Unlike buyGame, no path
		// here hides the wait indicator.
		if (!internetConnection()) {
			Log.d(TAG, "restorePurchase no internet");
			mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						AlertDialogBuilder.operationFailedDialog(mMainActivity, Callback.getStringById("str_inapp_purchase"),
								Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));
					}
					catch (Exception e)
					{
						Log.e(TAG, "no_internet_connection:" + (e.getMessage() == null ? "no_internet_connection failed!" : e.getMessage()));
					}
				}
			});
		} else if (!checkEnableInAppPurchase()) {
			Log.d(TAG, "restorePurchase no enable InAppPurchase");
			mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						AlertDialogBuilder.operationFailedDialog(mMainActivity, Callback.getStringById("str_inapp_purchase"),
								Callback.getStringById("str_inapp_notallowed"), Callback.getStringById("common_cancel"));
					}
					catch (Exception e)
					{
						Log.e(TAG, "no_internet_connection:" + (e.getMessage() == null ? "no_internet_connection failed!" : e.getMessage()));
					}
				}
			});
		} else {
        	PurchaseController.getInstance().restore();
		}
	}

	public void resetAndroidBuy()
	{
		PurchaseController.getInstance().resetAndroidBuy();
	}


	/**
	 * Starts sign-in for "fb", "apple" or "google"; any other string does nothing and sends no
	 * callback, and a null source throws NullPointerException from compareTo. Outcomes reach
	 * Callback.sendSignCallBackInfo as JSON with source and result (complete, canceled or error),
	 * plus id and email on success.
	 */
	public void TrySignIn(String sSource)
	{
		Log.d(TAG, "TrySignIn sSource:" + sSource);
		final String sourceAuth = sSource;
		try {
			final JSONObject dataSign = new JSONObject();
			// The Facebook callbacks below share this object, so each adds its result to the same
			// JSON that already holds source.
			dataSign.put("source", sSource);

			if (sSource.compareTo("fb") == 0) {
				// Facebook delivers login results through the activity's CallbackManager, so these
				// callbacks fire only when the activity forwards its activity results to that
				// manager.
				LoginManager.getInstance().registerCallback(mMainActivity.getCallbackManager(), new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "TrySignIn onSuccess sSource:" + sourceAuth);
						// A successful login yields only an access token; id and email come from a
						// second, asynchronous Graph me request, and the callback is sent when
						// that request completes.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										Log.d(TAG, "TrySignIn onSuccess onCompleted object:" + object);
										try {
											// A failed profile request hands no object: that sign-in ends in an error.
											dataSign.put("result", (object != null ? "complete" : "error"));
											if (object != null) {
												// A profile object without id throws here, and the
												// catch below only logs, so that attempt sends no
												// callback at all.
												dataSign.put("id", object.getString("id"));
												// When the profile has no email field, an empty
												// string is sent in its place.
												dataSign.put("email", (object.has("email") ? object.getString("email") : ""));
											}
											Callback.sendSignCallBackInfo(dataSign.toString());
										} catch (JSONException e1) {
											Log.d(TAG, "TrySignIn onCompleted source:" + sourceAuth + " ERROR:" + e1.toString());
										}
									}
								});
						Bundle parameters = new Bundle();
						// Names the profile fields the callback reads; name is requested but not
						// forwarded.
						parameters.putString("fields", "id,name,email");
						request.setParameters(parameters);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "TrySignIn onCancel sSource:" + sourceAuth);
						try {
							dataSign.put("result", "canceled");
							Callback.sendSignCallBackInfo(dataSign.toString());
						} catch (JSONException e1) {
							Log.d(TAG, "TrySignIn onCancel source:" + sourceAuth + " ERROR:" + e1.toString());
						}
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(TAG, "TrySignIn onError sSource:" + sourceAuth);
						try {
							dataSign.put("result", "error");
							Callback.sendSignCallBackInfo(dataSign.toString());
						} catch (JSONException e1) {
							Log.d(TAG, "TrySignIn onError source:" + sourceAuth + " ERROR:" + e1.toString());
						}
					}
				});
				// Shows the Facebook login UI; the callbacks registered above run once its result
				// comes back.
				LoginManager.getInstance().logInWithReadPermissions(mMainActivity, Arrays.asList("public_profile", "email"));
			}
			if (sSource.compareTo("apple") == 0) {
				// Apple sign-in goes through Firebase's generic OAuth provider with the apple.com
				// provider id, asking for email and name.
				final OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

				List<String> scopes =
						new ArrayList<String>() {
							{
								add("email");
								add("name");
							}
						};
				provider.setScopes(scopes);

				// Firebase keeps a result pending when the activity was recreated during the web
				// sign-in flow; that result is consumed here instead of starting a second flow.
				Task<AuthResult> pending = mMainActivity.getAuth().getPendingAuthResult();
				if (pending != null) {
					pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
						@Override
						public void onSuccess(AuthResult authResult) {
							Log.d(TAG, "checkPending:onSuccess:" + authResult);
							FirebaseUser user = authResult.getUser();
							firebaseAuthWithAppleSendUserInfo(user);
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.w(TAG, "checkPending:onFailure", e);
							firebaseAuthWithAppleError();
						}
					});
				} else {
					Log.d(TAG, "TrySignIn pending: null");
					mMainActivity.getAuth().startActivityForSignInWithProvider(mMainActivity, provider.build())
							.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
								@Override
								public void onSuccess(AuthResult authResult) {
									Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
									FirebaseUser user = authResult.getUser();
									firebaseAuthWithAppleSendUserInfo(user);
								}
							})
							.addOnFailureListener(new OnFailureListener() {
								@Override
								public void onFailure(Exception e) {
                                    Log.w(TAG, "activitySignIn:onFailure", e);
                                    firebaseAuthWithAppleError();
                                }
							});
				}
            }
			if (sSource.compareTo("google") == 0) {
				// An already signed-in Firebase user is reported at once with no UI; otherwise the
				// Google account picker starts and its result comes back to the activity under
				// RC_SIGN_IN.
				FirebaseUser currentUser = mMainActivity.getFirebaseCurrentUser();
				if (currentUser != null) {
					firebaseAuthWithGoogleSendUserInfo(currentUser);
				} else {
					Intent signInIntent = mMainActivity.getSignInClient().getSignInIntent();
					mMainActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
				}
			}
		}
		catch (JSONException e)
		{
			Log.d(TAG, "TrySignIn source:" + sourceAuth + " ERROR:" + e.toString());
		}
	}

	/**
	 * Sends the complete payload for an Apple sign-in, turning a null email into an empty string.
	 * The Google variant passes getEmail through as is, and JSONObject.put with null removes the
	 * key, so there a missing email drops the email field.
	 */
	public void firebaseAuthWithAppleSendUserInfo(FirebaseUser user) {
		try {
			JSONObject dataSign = new JSONObject();
			dataSign.put("source", "apple");
			dataSign.put("result", "complete");
			dataSign.put("id", user.getUid());

			String email = (user.getEmail() != null ? user.getEmail() : "");
			dataSign.put("email", email);
			Callback.sendSignCallBackInfo(dataSign.toString());
		} catch (JSONException e1) {
			Log.d(TAG, "TrySignIn firebaseAuthWithAppleSendUserInfo source:apple ERROR:" + e1.getLocalizedMessage());
		}
	}

	public void firebaseAuthWithAppleError() {
		try {
			JSONObject dataSign = new JSONObject();
			dataSign.put("source", "apple");
			dataSign.put("result", "error");
			Callback.sendSignCallBackInfo(dataSign.toString());
		} catch (JSONException e1) {
			Log.d(TAG, "TrySignIn firebaseAuthWithAppleError source:apple ERROR:" + e1.getLocalizedMessage());
		}
	}

	/**
	 * Exchanges the Google ID token for a Firebase credential. The listener is bound to the
	 * activity, so it is removed if the activity stops first. On success the user is read back
	 * from the auth object, not from the task result.
	 */
	public void firebaseAuthWithGoogle(String idToken) {
		AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
		mMainActivity.getAuth().signInWithCredential(credential)
				.addOnCompleteListener(mMainActivity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							Log.d(TAG, "signInWithCredential:success");
							FirebaseUser user = mMainActivity.getAuth().getCurrentUser();
							firebaseAuthWithGoogleSendUserInfo(user);
						} else {
							Log.w(TAG, "signInWithCredential:failure", task.getException());
							firebaseAuthWithGoogleError();
						}
					}
				});
	}

	public void firebaseAuthWithGoogleSendUserInfo(FirebaseUser user) {
		try {
			JSONObject dataSign = new JSONObject();
			dataSign.put("source", "google");
			dataSign.put("result", "complete");
			dataSign.put("id", user.getUid());
			dataSign.put("email", user.getEmail());
			Callback.sendSignCallBackInfo(dataSign.toString());
		} catch (JSONException e1) {
			Log.d(TAG, "TrySignIn firebaseAuthWithGoogleSendUserInfo source:google ERROR:" + e1.getLocalizedMessage());
		}
	}

	public void firebaseAuthWithGoogleError() {
		try {
			JSONObject dataSign = new JSONObject();
			dataSign.put("source", "google");
			dataSign.put("result", "error");
			Callback.sendSignCallBackInfo(dataSign.toString());
		} catch (JSONException e1) {
			Log.d(TAG, "TrySignIn firebaseAuthWithGoogleError source:google ERROR:" + e1.getLocalizedMessage());
		}
	}

	/**
	 * Only the google source acts, and FirebaseAuth.signOut ends the whole Firebase session,
	 * including an Apple sign-in made through Firebase; Facebook login state is not touched.
	 */
	public void SignOut(String sSource)
	{
		if (sSource.compareTo("google") == 0) {
			FirebaseAuth.getInstance().signOut();
		}
	}

	public void showSupportInfoDialog()
	{
		try
		{
			// Hides the wait indicator before showing the dialog; a failure in either step is only
			// logged.
			Callback.fullHideWait();
			AlertDialogBuilder.showSupportInfoDialog(mMainActivity, Callback.getStringById("str_settings_support"), Callback.getStringById("str_dialog_restore_support_body"));
		}
		catch (Exception e)
		{
			Log.e(TAG, "showSupportInfoDialog:" + (e.getMessage() == null ? "showSupportInfoDialog failed!" : e.getMessage()));
		}
	}

	/**
	 * Builds the common parameter map for one event. Hub events omit game_id and profile_name.
	 * Start events, SE_StartGame for games and SE_StartPH or SE_StartSession for the hub, also
	 * carry device, network, locale, attribution and screen data.
	 */
	public Map<String, Object> getEventParam(boolean isHub, String eventName)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		if	(!isHub)
		{
			params.put("game_id", Callback.GetGameId());
			params.put("profile_name", Callback.GetCurrentProfile());
		}
		params.put("user_id", Callback.getUserId());
		params.put("session", Callback.GetCountSession());

		Date dtEvent = Calendar.getInstance().getTime();
		// Milliseconds since the activity's recorded start time.
		long diff = dtEvent.getTime() - mMainActivity.getStartTime().getTime();

		// Example: diff = 90,061,000 ms gives 1 day, 1 h, 1 m and 1 s, and game_time reads
		// 1h:1m:1s because diffDays is not part of the string.
		long diffDays = diff / (24 * 60 * 60 * 1000);
		long diffHour = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
		long diffMinute = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000);
		long diffSecond = diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000) / 1000;

		String sGameTime = "" + diffHour + "h:" + diffMinute + "m:" + diffSecond + "s";
		params.put("game_time", sGameTime);
		// Formats the event time in the device's time zone as day.month.year with 24-hour hours,
		// minutes and seconds.
		String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(dtEvent);
		params.put("timestamp", timestamp);

		params.put("store", getStoreName());
		try
		{
			// The version is versionName and versionCode joined by an underscore, as in 1.2_34; if
			// the package lookup fails, the key is left out and the stack trace is logged.
			PackageInfo pInfo = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getApplicationContext().getPackageName(), 0);
			String gameVersion = pInfo.versionName + "_" + pInfo.versionCode;
			params.put("game_version", gameVersion);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			final StringWriter writer = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			Log.e(TAG, writer.toString());
		}

		// && binds tighter than ||, so the test reads (not hub and StartGame) or (hub and (StartPH
		// or StartSession)).
		if	(!isHub && eventName.equals(Callback.getEventName("SE_StartGame")) || isHub && 
				(eventName.equals(Callback.getEventName("SE_StartPH")) || eventName.equals(Callback.getEventName("SE_StartSession")))	)
		{
			SharedPreferences prefs = mMainActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			DisplayMetrics dm = mMainActivity.getResources().getDisplayMetrics();
			// Media source saved earlier under sMediaSource, or empty when none was stored.
			String source = prefs.getString("sMediaSource", "");

			params.put("device_id", mMainActivity.getAndroidID());	
			params.put("firebase_id", mMainActivity.getAndroidID());	
			params.put("ip", getIPAddress());
			// The country comes from the UI configuration locale, not from the network.
			String country = mMainActivity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
			params.put("country_code", country);

			params.put("mediasource", source);
			String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(mMainActivity.getApplicationContext());
			params.put("appsflyer_id", appsFlyerId);
			params.put("screen", "w:" + dm.widthPixels + " h:" + dm.heightPixels);
			params.put("os_version", "" + Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")");
			// fb_id carries the client token configured for the Facebook SDK.
			params.put("fb_id", FacebookSdk.getClientToken());
		}
		return params;
	}
	
	public String getIPAddress()
	{
		// WifiInfo packs the IPv4 address into an int with the first octet in the low byte, so the
		// octets are read from lowest to highest. Example: 0x0101A8C0 prints 192.168.1.1. Without
		// a Wi-Fi connection getIpAddress gives 0, printed as 0.0.0.0.
		WifiManager wifiManager = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		@SuppressLint("DefaultLocale") String ip = String.format("%d.%d.%d.%d",
		(ipAddress & 0xff),
		(ipAddress >> 8 & 0xff),
		(ipAddress >> 16 & 0xff),
		(ipAddress >> 24 & 0xff));
		return ip;
	}

	public void firstLaunch()
	{
	}

	/**
	 * Maps a value by its exact runtime class. Strings, Integers, Doubles and Longs keep their
	 * type, Booleans become the text true or false, and null becomes "empty". Any other class,
	 * such as a nested JSONObject or JSONArray from logEvents, or JSONObject.NULL, is skipped
	 * without a log line.
	 */
	public void putParamObject(DTDCustomEventParameters params, String key, Object o)
	{
		if	(o != null)
		{
			String sParamType = o.getClass().getName();
			if	(sParamType.equals("java.lang.String"))
			{
				params.add(key, o.toString());
			}
			else if	(sParamType.equals("java.lang.Integer"))
			{
				params.add(key, ((Integer)o).intValue());
			}
			else if	(sParamType.equals("java.lang.Double"))
			{
				params.add(key, ((Double)o).doubleValue());
			}	
			else if	(sParamType.equals("java.lang.Long"))
			{
				params.add(key, ((Long)o).longValue());
			}
			else if	(sParamType.equals("java.lang.Boolean"))
			{
				params.add(key, ((Boolean)o) ? "true" : "false");
			}	
		}
		else
		{
			params.add(key, "empty");
		}
	}
	
	/**
	 * Merges the common parameters with the keys of sJson, where JSON keys win on a clash. Every
	 * event goes to devtodev and AppsFlyer; the hub's first-open event also goes to the activity's
	 * analytics with an item id and name. A malformed sJson is logged and the event goes out with
	 * only the common parameters. sJson must not be null, since isEmpty is called on it.
	 */
	public void logEvents(String eventName, String sJson, boolean isHub) 
	{
		Log.d(TAG, "logEvents eventName = " + eventName + "; isHub = " + isHub + "; sJson = " + sJson + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);

		Map<String, Object> params = getEventParam(isHub, eventName);

		DTDCustomEventParameters details = new DTDCustomEventParameters();
		if (!sJson.isEmpty())
		{
			try 
			{
				JSONObject jsn = new JSONObject(sJson);

				for (Iterator<String> iter = jsn.keys(); iter.hasNext();) 
				{
					String key = iter.next();
					Object o = jsn.get(key);
					params.put(key, o);
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, "logEvents ERROR:" + e.getLocalizedMessage());
			}
		}
		for (Map.Entry<String, Object> entry : params.entrySet())
		{
			putParamObject(details, entry.getKey(), entry.getValue());
		}
		
		DTDAnalytics.INSTANCE.customEvent(eventName, details);

		// AppsFlyer receives the raw merged map, so values keep their JSON types, unlike the
		// devtodev copy, which putParamObject filters.
		AppsFlyerLib.getInstance().logEvent(mMainActivity.getApplicationContext(), eventName, params);
		
		//send only FirstOpenPH 
		if(isHub && eventName.equals(Callback.getEventName("SE_FirstOpenPH")))
		{
			Bundle setParams = new Bundle();
			setParams.putString("item_id", "id-" + mMainActivity.getPackageName());	 
			setParams.putString("item_name", mMainActivity.getPackageName()); 

			mMainActivity.getAnalytics().logEvent(eventName, setParams);
			// Stores false under the first-open event name in MyPreferences; commit writes
			// synchronously before the method returns.
			SharedPreferences prefs = mMainActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE); 
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(Callback.getEventName("SE_FirstOpenPH"), false);
			edit.commit();				
		}
	}
	
	/**
	 * Reflects only whether billing set-up succeeded; restorePurchase uses it as its second gate.
	 */
	public boolean checkEnableInAppPurchase()
	{
		Log.d(TAG, "checkEnableInAppPurchase Android");
        return PurchaseController.getInstance()._billing_initialize_succeeded;
	}
	
	public boolean IsGameCanStart()
	{
		Log.d(TAG, "IsGameCanStart Android");
		return true;
	}	

	public String getLang()
	{
		// Returns the default locale's language code, such as en or de; the en fallback is used
		// only when the platform reports no available locales.
		String lang = "en";
		if (Locale.getAvailableLocales().length > 0) {
			Locale l = Locale.getDefault();
			lang = l.getLanguage();
		}
		return lang;
	}
	
	public void ShowGDPRWindow()
	{
		Log.d(TAG, "ShowGdprWindow Android");
		AlertDialogBuilder.showGDPRDialog(mMainActivity, Callback.getStringById("str_systemmessage_gdpr_title"), Callback.getStringById("str_systemmessage_gdpr_body"));
	}	
	
	public void GDPRDeleteData()
	{
		Log.d(TAG, "GDPRDeleteData Android");
	}
	
	public String GDPRLoadData()
	{
		Log.d(TAG, "GDPRLoadData Android");
		// The AppsFlyer user id is what this returns as the GDPR data.
		return AppsFlyerLib.getInstance().getAppsFlyerUID(mMainActivity);
	}
	
	public void enableMultitouch(boolean bVal)
	{
	}
	
	public boolean internetConnection()
	{
		return isOnline();
	}
	
	public boolean isOnline()
	{
	    ConnectivityManager cm =
	        (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Without an active network getActiveNetworkInfo returns null and this returns false; a
	    // network still connecting counts as online.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public void ShowCheckVersionWindow()
	{
		Log.d(TAG, "ShowCheckVersionWindow Android");
		AlertDialogBuilder.showCheckVersionDialog(mMainActivity, Callback.getStringById("str_systemmessage_update_version_title"), Callback.getStringById("str_systemmessage_update_version_body"));
	}	
	
	public String GetBuildVersion() 
	{
		Log.d(TAG, "GetBuildVersion Android");
		// Appending an empty string turns whatever getBuildVersion returns into text.
		return MainActivity.getBuildVersion() + "";
	}
	
	public void AndroidSaveToPhotos(String sID, byte[] bytes) throws IOException
	{
		Log.d(TAG, "androidSaveToPhotos sID = " + sID);
		// Only the text after the last slash names the file. An sID without a slash is used whole,
		// since lastIndexOf returns -1 and substring starts at 0. Example: "art/page/12" yields
		// 12, saved as the app name plus _12.jpg.
		String sImageId = sID.substring(sID.lastIndexOf('/') + 1);
		
		OutputStream fOut = null;
		try
		{
			String imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

			
			int stringId = mMainActivity.getResources().getIdentifier("app_name", "string", mMainActivity.getBaseContext().getPackageName());
			String sAppName = mMainActivity.getResources().getString(stringId);
			sAppName += "_" + sImageId;

			String sFileName = sAppName + ".jpg";
			File file = new File (imgDir, sFileName);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			InputStream is = new ByteArrayInputStream(bytes, 0, bytes.length);
			// decodeStream returns null for bytes it cannot decode, which throws before any file is
			// opened. That exception is caught below, as is every other failure, so nothing is
			// rethrown despite the throws clause.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			if (bitmap == null)
				throw new IOException("cannot decode " + sID);
			fOut = new FileOutputStream(file);
			// Re-encodes the decoded bitmap as JPEG at quality 85 whatever its source format, so
			// the .jpg extension matches the content.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();

			// Tells the media scanner about the new file so gallery apps list it.
			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			scanFileIntent.setData(contentUri);
			mMainActivity.sendBroadcast(scanFileIntent);

		}
		catch (Exception e)
		{
			Log.d(TAG, "AndroidSaveToPhotos error = " + (e.getMessage() == null ? "AndroidSaveToPhotos failed!" : e.getMessage()));

			Log.e("NE", "ExternalTools - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
			final StringWriter writer = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			Log.e("NE:", writer.toString());

		}
		finally
		{
			// The stream was already closed on success; an IOException from this second close
			// propagates to the caller.
			if (fOut != null)
				fOut.close();
		}
	}
	
	public void AndroidSaveToMusics(String sID, byte[] bytes) throws IOException
	{
		Log.d(TAG, "AndroidSaveToMusics sID = " + sID);

		// Builds the name like AndroidSaveToPhotos: app name, underscore, last path segment of
		// sID, here with an .mp3 extension; the bytes are written unchanged, with no check of
		// their content.
		String sImageId = sID.substring(sID.lastIndexOf('/') + 1);

		OutputStream fOut = null;
		try
		{
			String imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			

			int stringId = mMainActivity.getResources().getIdentifier("app_name", "string", mMainActivity.getBaseContext().getPackageName());
			String sAppName = mMainActivity.getResources().getString(stringId);
			if (sAppName == null)
				sAppName = "art";

			sAppName += "_" + sImageId;

			String sFileName = sAppName +  ".mp3";
			File file = new File (imgDir, sFileName);
			fOut = new FileOutputStream(file);
			Log.d(TAG, "AndroidSaveToMusics data.length = " + bytes.length); 
			fOut.write(bytes);
			fOut.flush();
			fOut.close();

			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			scanFileIntent.setData(contentUri);
			mMainActivity.sendBroadcast(scanFileIntent);

		}
		catch (Exception e)
		{
			Log.d(TAG, "AndroidSaveToMusics error = " + (e.getMessage() == null ? "AndroidSaveToMusics failed!" : e.getMessage()));
		}		
		finally
		{
			if (fOut != null)
				fOut.close();
		}
	}	
	
	public void AndroidNoSleep(int flag)
	{
		Log.d(TAG, "AndroidNoSleep flag = " + flag + " flagNoSleepAndroid:" + flagNoSleepAndroid);
		
		// Any flag other than 1 counts as off. A change of state sets or clears
		// FLAG_KEEP_SCREEN_ON and also replaces the content view with a freshly inflated main
		// layout whose keepScreenOn matches; repeating the current flag does nothing. Example:
		// calls with 1, 1, 0 apply on, skip, then off.
		if (flag == 1 && flag != flagNoSleepAndroid)
		{
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mMainActivity.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        LayoutInflater li = mMainActivity.getLayoutInflater();
			        
			        View rootGLView = li.inflate(R.layout.main_layout, null); 
			        rootGLView.setKeepScreenOn(true);
			        mMainActivity.setContentView(rootGLView);					
				}
			});
			// The flag is recorded at once, before the posted UI work has run, so a quick second
			// call compares against the new value.
			flagNoSleepAndroid = flag;
		}
		else if (flag != flagNoSleepAndroid)
		{
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mMainActivity.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        LayoutInflater li = mMainActivity.getLayoutInflater();
			        
			        View rootGLView = li.inflate(R.layout.main_layout, null); 
			        rootGLView.setKeepScreenOn(false);
			        mMainActivity.setContentView(rootGLView);					
				}
			});
			flagNoSleepAndroid = flag;
		}
	}
	
	public void EnableMultiTouchAndroid(boolean bVal)
	{
		Log.d(TAG, "EnableMultiTouch bVal = " + bVal);
		
		// Each call, repeats included, inflates the main layout again and makes it the content
		// view, with FLAG_SPLIT_TOUCH in its layout params when bVal is true and no flags
		// otherwise.
		if (bVal)
		{
			Log.d(TAG, "EnableMultiTouch bVal = " + bVal + " addFlag");
			
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        LayoutInflater li = mMainActivity.getLayoutInflater();
			        
			        View rootGLView = li.inflate(R.layout.main_layout, null); 
			        WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
			        rootGLView.setLayoutParams(param);
			        mMainActivity.setContentView(rootGLView);					
				}
			});
		}
		else
		{
			Log.d(TAG, "EnableMultiTouch bVal = " + bVal + " cleaRFlag");
			
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        LayoutInflater li = mMainActivity.getLayoutInflater();
			        
			        View rootGLView = li.inflate(R.layout.main_layout, null); 
			        WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, 0);
			        rootGLView.setLayoutParams(param);
			        mMainActivity.setContentView(rootGLView);					
				}
			});
		}
	}
	
	
}
