/*
 * Hosts the Cocos2d-x game activity and exposes static bridge methods that native C++ code calls,
 * while the native methods declared here let Java call back into C++. onCreate stores the activity
 * in the static field me and builds the ad, interstitial, billing and Facebook helpers, so every
 * static bridge method assumes onCreate has already run. Local notifications are alarm broadcasts
 * keyed by an integer tag. Launch and new-intent URIs are checked for coupon and request_ids query
 * parameters. Activity results go first to the billing helper and fall through to the Facebook
 * helper only when billing does not claim them.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.Calendar;

import net.cyletec.onetag.sdk.OneTag;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class mugenhr extends Cocos2dxActivity {

	/**
	 * Integer result codes passed to the Facebook helper's FbResponseCode; in this class only the
	 * cancel code is sent, from onActivityResult.
	 */
	interface kFbResponseCode {
		int KFBRESPONSECODE_INIT = 0;
		int KFBRESPONSECODE_SUCCESS = 1;
		int KFBRESPONSECODE_CANCEL = 2;
		int KFBRESPONSECODE_LOGINERROR = 3;
	}
	enum kMode {
		NONE,
		FBLOGIN,
		FBMYINFO,
		FBINVITEREQUEST,
		FBSENDREQUEST,
		FBFRIENDLIST,
		FBACCEPTREQUEST
	}
	
	/**
	 * Set in onCreate and used by the static methods for system services, startActivity and
	 * runOnUiThread, so calling any of them before onCreate throws a NullPointerException.
	 */
	private static Cocos2dxActivity me;
    private static IInAppBilling inAppBilling;
    private static fbapi fbApi;
	private static Adfurikun adfurikun;

	private static WebDialog dialog = null;
	private static String dialogAction = null;
	private static int rankingType = 1;
	private static Bundle dialogParams = null;
	private static String sendfbid;
	/**
	 * Set to true in onNewIntent so that onResume stops re-reading the launch intent; nothing in
	 * this class resets it.
	 */
	private boolean isNewIntent = false;
	private static Session session;
	
	private static IntersAd intersAd;
	
	//呼び出しJava to C++
	public static native void ToCsetFbisLogin(int islogin);
	public static native String ToCFromGetMyFbid();
	/**
	 * Implemented in the native library; its returned string is the key handed to the billing
	 * helper in onCreate.
	 */
	public static native String GetIInAppBillingKey();
	public static native String ToCputCoupon(String param);
	public static native String ToCputTermLog(String mac,String os,String device);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Logger.d("mugenhr:onCreate");
    	super.onCreate(savedInstanceState);
        
        me = this;
        
    	// Starts conversion tracking with this package name as the app id; OneTag.start returns
    	// early on its own once a conversion has been recorded.
    	new OneTag(this,"jp.co.jalmelin.mugenhr").start();
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Logger.d("BuildConfig.DEBUG:"+BuildConfig.DEBUG);
        
        fbApi = new fbapi(this);
        
        adfurikun = new Adfurikun(this);
        
        // Banner and icon ads start hidden; native code shows them later through showAdView and
        // showIconAdView.
        adfurikun.hideAdView();
        adfurikun.hideIconAdView();
        
        intersAd = new IntersAd(this);
        // The native call works here because the static initializer loaded the native library
        // before any instance was created.
        inAppBilling = new IInAppBilling(this, GetIInAppBillingKey());
    }
    
    public static void sendScreen(String screenName) {
	    Logger.d("GoogleAnalytics sendScreen:"+screenName);
	    
	    // Assumes the Application object is an AnalyticsApplication; any other Application class
	    // makes this cast throw ClassCastException.
	    Tracker t = ((AnalyticsApplication) Cocos2dxActivity.getContext().getApplicationContext()).getTracker();
	    t.setScreenName(screenName);
	    t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public static void sendEvent(String category, String action, String label, int value) {
    	Logger.d("GoogleAnalytics sendEvent category:"+category+" action:"+action+" label:"+label+" value:"+value);
    	
        Tracker t = ((AnalyticsApplication) Cocos2dxActivity.getContext().getApplicationContext()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
        
	    // After the event hit, an app-view hit is also sent, carrying whatever screen name the
	    // tracker last held.
	    t.send(new HitBuilders.AppViewBuilder().build());
    }
	
	/**
	 * Schedules a one-shot wake-up alarm interval seconds from now that fires
	 * LocalNotificationReceiver; for example, interval 3600 fires an hour later. A second call
	 * with the same tag replaces the earlier alarm, because the PendingIntents match and
	 * FLAG_UPDATE_CURRENT swaps in the new message.
	 */
	public static void showLocalNotification(String message,int interval,int tag){
        Logger.d("showLocalNotification:" + message + " interval:" + interval);
        PendingIntent sender = getPendingIntent(message, tag);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);
        
        AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public static void cancelLocalNotification(int tag) {
		Logger.d("cancelLocalNotification");
		// Extras are ignored when PendingIntents are matched, so a null message with the same tag
		// still finds the scheduled alarm.
		PendingIntent sender = getPendingIntent(null, tag);
        AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
        am.cancel(sender);
	}
	
	private static PendingIntent getPendingIntent(String message, int tag) {
		
		Intent i = new Intent(me.getApplicationContext(), LocalNotificationReceiver.class);
	    i.putExtra("notification_id", tag);
	    i.putExtra("message", message);
	    
	    // The tag is both the notification_id extra and the request code, which keeps alarms with
	    // different tags separate.
	    PendingIntent sender = PendingIntent.getBroadcast(me, tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    return sender;
	}
	
	/**
	 * Sends the OS release, Wi-Fi MAC address and device model to native code, and returns
	 * silently if any of them is null or empty or the Wi-Fi service is missing.
	 */
	public static void putTermLog(){
		
		String osVersion = Build.VERSION.RELEASE;
		
		if( osVersion == null || osVersion.length() == 0 ) return;
		Logger.d("osVersion:"+osVersion);
		
		WifiManager wifi = (WifiManager)me.getSystemService(Context.WIFI_SERVICE);
		
		if (wifi == null) return;
		String mac = wifi.getConnectionInfo().getMacAddress();
			
		if( mac == null || mac.length() == 0 ) return;
		Logger.d("mac:"+mac);
		
		String device = Build.MODEL;
		
		if( device == null || device.length() == 0 ) return;
		Logger.d("device:"+device);
		
		// The one-argument URLEncoder.encode uses the platform default charset; a model such as
		// "Pixel 5" becomes "Pixel+5".
		device = URLEncoder.encode( device );
		Logger.d("deviceEncode:"+device);
		Logger.d("ToCputTermLog");
		ToCputTermLog( mac, osVersion, device );
	}
	
	//adview非表示
	public static void hideAdView(){
		if (adfurikun != null) adfurikun.hideAdView();
	}
	
	//adview表示
	public static void showAdView(){
		if (adfurikun != null) adfurikun.showAdView();
	}
	
	//interstitial表示
	public static void showInterAdView(){
		Logger.d("showInterAdView");
		// Posted to the UI thread because view work must run there; argument 0 differs from the 1
		// used on back press.
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				intersAd.showIntersAd(0);
			}
		});

	}	
	
	public static void showIconAdView(){
		Logger.d("showIconAdView");
		if (adfurikun != null) adfurikun.showIconAdView();
	}
	
	public static void hideIconAdView() {
		Logger.d("hideIconAdView");
		if (adfurikun != null) adfurikun.hideIconAdView();
	}
	
	/**
	 * Does not call super, so the back key does not finish the activity; it only shows the
	 * interstitial with argument 1.
	 */
	@Override
	public void onBackPressed(){
		Logger.d("onBackPressed");
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				intersAd.showIntersAd(1);
			}
		});
	}
	
    @Override
    protected void onDestroy() {
		// Drops the static references to the helpers built in onCreate; only the interstitial
		// helper gets an explicit finalize call first.
		if (adfurikun != null) {
			adfurikun = null;
		}
		
    	if (inAppBilling != null) inAppBilling = null;
    	
        if (intersAd != null){
        	intersAd.adFinalizeAll();
        	intersAd = null;
        }
        
    	if (fbApi != null) fbApi = null;
        
        super.onDestroy();
    }
	
	static {
		// Loads the native game library when the class is initialized, before any native method
		// here can be called.
		System.loadLibrary("cocos2dcpp");
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// mugenhr should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
	
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		Logger.d("onActivityResult()");
		Logger.d("requestCode:"+requestCode);
		Logger.d("resultCode:"+resultCode);
		
		// Pass on the activity result to the helper for handling
		if (!inAppBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			fbApi.uiHelper.onActivityResult(requestCode, resultCode, data);
			
			if (resultCode == Activity.RESULT_CANCELED) {
				fbApi.FbResponseCode(kFbResponseCode.KFBRESPONSECODE_CANCEL);
			}
		} else {
			Logger.d("onActivityResult handled by IABUtil.");
		}
	}
	
	public static void launchUrl(String url){
		// Opens any URL through ACTION_VIEW; if nothing can handle it, ActivityNotFoundException
		// is not caught here.
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		me.startActivity(i);
	}

	/* インストール済みかどうか判定、true:インストール済み、false:未インストール */
	public static boolean isOpenPackage(String pkgname){
		// Installation is tested by asking for the application info; NameNotFoundException means
		// the package is not installed.
		PackageManager pm = me.getPackageManager();
		try{
			pm.getApplicationInfo(pkgname,PackageManager.GET_ACTIVITIES);
			return true;
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	
	public static void openLine(String launcher) {
		Logger.d("openLine:"+launcher);
		// The launcher URI is opened only when this package is installed; otherwise the call does
		// nothing.
		boolean installed = isOpenPackage("jp.naver.line.android");
		
		if (installed) {
			me.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(launcher)));
		}
	}
	
	public static void postFacebook(String url) {
		Logger.d("postFacebook:"+url);
		boolean installed = isOpenPackage("com.facebook.katana");
		
		if (installed) {
			Logger.d("isOpenPackage:com.facebook.katana");
			// Shares the url only when the Facebook app package is installed.
			share("com.facebook.katana", url);
		}
	}
	
	private static void share(String packageName, String url) {
		// Sends the url as plain text to the named package only; a missing handler is caught and
		// ignored.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setPackage(packageName);
		try {
			me.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			
		}
	}

	public static void buyRequest(final String productId, final int mode) {
		// The purchase request runs on the UI thread, and mode is passed through unchanged.
		me.runOnUiThread(new Runnable() {

		    @Override
			public void run()
		    {
				inAppBilling.PurchaseRequest( productId, mode );
		    }
		});
	}
	
	/* Fb Create from C++ */
	
	public static void FbVerifyLogin() {
		Logger.d("FbVerifyLogin");
		// Reports 1 only when fbapi's static session exists and is open, and 0 otherwise.
		ToCsetFbisLogin((fbapi.session != null && fbapi.session.isOpened()) ? 1 : 0);
	}
	
	public static void FbLogout() {
		Logger.d("FbLogout");
		fbApi.logout();
	}

	public static void FbMyInfo() {
		Logger.d("FbMyInfo");
		fbApi.FbMyInfo();
	}
	
	public static void FbInviteRequest() {
		Logger.d("FbInviteRequest");
		fbApi.FbInviteRequest();
	}
	
	public static void FbSendRequest( String sendfbid ) {
		Logger.d("FbSendRequest:"+sendfbid);
		fbApi.FbSendRequest(sendfbid);
	}
	
	public static void FbGetFriendList(int rankingType) {
		Logger.d("FbGetFriendList");
		fbApi.FbGetFriendList(rankingType);
	}
	
	/* onNewIntentで処理した後はonResumeで起動時のintentを再処理しないようフラグで排除 */
	protected void onNewIntent(Intent intent) {
		// Handles a URI delivered while the activity is already running, and sets the flag so
		// later onResume calls skip the original launch intent.
		Logger.d("onNewIntent");
		isNewIntent = true;
		
		intentSwitch(intent.getData());
	}

	public void onResume() {
		Logger.d("onResume");
		super.onResume();
		// Until onNewIntent has fired, every resume examines the launch intent's URI again.
		if (!isNewIntent) {
			intentSwitch(getIntent().getData());
		}
	}
	
	private void intentSwitch(final Uri uri) {
		Logger.d("intentSwitch");
		
		if (uri == null) {
			Logger.d("none uri");
		} else {
			String coupon = uri.getQueryParameter("coupon");
			Logger.d("coupon:"+coupon);
			
			// A coupon is forwarded, as "coupon=" plus the value, only when it is exactly 40
			// characters long; a 39- or 41-character value is dropped.
			if ( coupon!=null && coupon.length() == 40 ) {
				ToCputCoupon( "coupon="+coupon );
			}
			
			// The coupon check and the request_ids check are independent, so one URI can trigger
			// both.
			if ( uri.getQueryParameter("request_ids") != null ) {
				FbNotifyLink(uri);
			}
		}
	}

	private void FbNotifyLink(Uri target) {
		Logger.d("FbNotifyLink");
		
		fbApi.FbNotifyLink(target);
	}
}
