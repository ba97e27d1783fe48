/*
 * Connects a native game layer to the Facebook Android SDK's session API, so Facebook work runs on
 * request from native code. Each native-facing entry point stores a mode and calls login, which
 * opens the active session or asks for missing read permissions. Session callbacks then call
 * switchApi, which sends a Graph API GET or shows a requests dialog for that mode. Results go back
 * through static native methods, with the outcome reported as a kFbResponseCode. mode is one
 * shared field, so a new entry call replaces whatever operation is still pending, and the
 * constructor must run first because it sets the static Activity.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class fbapi {
	/**
	 * Static, so the Activity from the latest constructor call is shared by all instances; it is
	 * used for runOnUiThread, string resources and dialogs.
	 */
	private static Activity me = null;
	/**
	 * Set by the constructor and by the openActiveSession branch of login; the DELETE request in
	 * switchNativeRequestCallback uses this field rather than the active session.
	 */
	public static Session session = null;
	/**
	 * Read only inside SessionStatusCallback to choose which transitions to log; it never gates a
	 * request.
	 */
	private static boolean isLoggedIn = false;
	/**
	 * Read permissions login requires; if an open session lacks any of them, login asks for them
	 * before switchApi can run.
	 */
	private static final String[] permission_array = {"public_profile", "user_friends"};

	// CのEnumと同じにすること。
	interface kFbResponseCode
	{
		final int KFBRESPONSECODE_INIT = 0;
		final int KFBRESPONSECODE_SUCCESS = 1;
		final int KFBRESPONSECODE_CANCEL = 2;
		final int KFBRESPONSECODE_LOGINERROR = 3;
	};
	
	/**
	 * Names the pending operation that both switchApi and switchNativeRequestCallback branch on;
	 * FBLOGIN and NONE do nothing in either.
	 */
	enum kMode{
		NONE,
		FBLOGIN,
		FBMYINFO,
		FBINVITEREQUEST,
		FBSENDREQUEST,
		FBFRIENDLIST,
		FBACCEPTREQUEST,
	};

	/**
	 * Recipient id that switchApi puts in the dialog's "to" field for FBSENDREQUEST.
	 */
	private String sendfbid;
	/**
	 * Comma-separated ids taken from a notification link; getAcceptRequestInfo splits this value.
	 */
	private String request_ids;

	/**
	 * Given to session opens and permission requests, so those paths both dispatch and track
	 * isLoggedIn.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Given to UiLifecycleHelper; both this and statusCallback call onSessionStateChange, so one
	 * state change can call switchApi once for each callback that fires.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {		// 受け用に定義しているみたい
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	onSessionStateChange(session, state, exception);
	    }
	};
	private kMode mode = kMode.NONE;
	/**
	 * Set only by the invite and send branches of switchApi; the dialog listener reads this
	 * instead of mode.
	 */
	private kMode dialogsMode = kMode.NONE;	// 今どちらのダイアログを表示しているか保持

	/**
	 * Forwards to onSessionStateChange first, so switchApi can run before isLoggedIn changes; the
	 * flag then goes false to true on OPENED and true to false on CLOSED or CLOSED_LOGIN_FAILED.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
			
	    	if(isLoggedIn == false){
				if(SessionState.OPENED == state){
					Logger.d("getAccessToken--------------------------------------");
					Logger.d("accessToken:" + (TextUtils.isEmpty(session.getAccessToken()) ? "none" : "***"));
					Logger.d("getAccessToken--------------------------------------");
					for(String str :session.getPermissions()){
						Logger.d("getPermissions:" + str);
					}
					// A missing user_friends grant is only logged; nothing here stops the flow.
					if( session.getPermissions().contains("user_friends") == false ){
						Logger.d("no permisson");
					}
					isLoggedIn = true;
				}
				else if(SessionState.CLOSED_LOGIN_FAILED == state){
					Logger.d("SessionState.CLOSED_LOGIN_FAILED");
				}
			}
			else{
				Logger.d("false != isLoggedIn");
				if (SessionState.OPENED_TOKEN_UPDATED == state) {
					Logger.d("SessionState.OPENED_TOKEN_UPDATED");
				}
				else if (SessionState.CLOSED == state || SessionState.CLOSED_LOGIN_FAILED == state) {
					Logger.d("SessionState.CLOSED");
					isLoggedIn = false;
				}
			}
			Logger.d("isLoggedIn:" + isLoggedIn);
	    }
	}
	
	public UiLifecycleHelper uiHelper;
	
	/**
	 * Reuses an existing active session; otherwise it creates and registers a new one, opening it
	 * for read with no UI only when a cached token was loaded (CREATED_TOKEN_LOADED).
	 */
	public fbapi(Activity _me){
        Logger.d("FB getSdkVersion:" + Settings.getSdkVersion() );
		me = _me;

		uiHelper = new UiLifecycleHelper( _me, callback);

		session = Session.getActiveSession();
		if (session == null) {
			session = new Session(_me);
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(_me).setCallback(statusCallback));
			}
		}
	}
	
	/**
	 * Each entry method only sets mode (plus its argument) and calls login; results arrive later
	 * through the native callbacks.
	 */
	public void FbMyInfo() {
		mode = kMode.FBMYINFO;
		login();
	}
	public void FbInviteRequest() {
		mode = kMode.FBINVITEREQUEST;
		login();
	}
	public void FbSendRequest(String _sendfbid) {
		sendfbid = _sendfbid;
		mode = kMode.FBSENDREQUEST;
		login();
	}
	
	private int rankingType = 1;
	/**
	 * type is not checked here; it is passed unchanged as ranking_type to ToCsetFbDataFriendList.
	 */
	public void FbGetFriendList( int type ) {
		rankingType = type;
		mode = kMode.FBFRIENDLIST;
		login();
	}
	/**
	 * Acts only when the link has request_ids and the native side returns an id of at least two
	 * characters; for example "" or "0" just logs.
	 */
	public void FbNotifyLink(Uri target) {
		request_ids = target.getQueryParameter("request_ids");
		if( request_ids != null )
		{
			String myfbid = ToCFromGetMyFbid();
			if( myfbid.length() < 2 )
			{
				Logger.d( "none myfbid" + myfbid );
			}
			else
			{
				mode = kMode.FBACCEPTREQUEST;
				login();
			}
		}
	}
	
	/**
	 * Runs on the UI thread with three cases. An open session that already has every permission
	 * dispatches directly. An open session with missing permissions requests them. A session that
	 * is neither open nor closed is opened with permission_array; a closed one is replaced by
	 * openActiveSession with login UI allowed.
	 */
	public void login(){
		Logger.d("login");

		me.runOnUiThread(new Runnable(){
            public void run() {
	    		// This local shadows the static session field.
	    		Session session = Session.getActiveSession();
	    		if (session.isOpened()) {
	    			Logger.d("session.isOpened()");
	    			if (session.getPermissions().containsAll(Arrays.asList(permission_array))) {
        				Logger.d("login called when use is already connected");
        				switchApi();
                    }
	    			else {
        				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(me, Arrays.asList(permission_array));
        				newPermissionsRequest.setCallback(statusCallback);
        				session.requestNewReadPermissions(newPermissionsRequest);
	    			}
        		}
	    		else if (session.isClosed() == false) {
    				Logger.d("session.isClosed()");
    				Session.OpenRequest request = new Session.OpenRequest(me);
    				request.setCallback(statusCallback);
    				request.setPermissions(Arrays.asList(permission_array));
    				session.openForPublish(request);
	    		}
                else {
                    Logger.d("Session.openActiveSession");
                    fbapi.session = Session.openActiveSession(me, true, statusCallback);
                }
            }
		});
	}
	
    /**
     * Any opened state, including OPENED_TOKEN_UPDATED, calls switchApi with whatever mode is
     * current, so a token refresh can repeat the last operation.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Logger.d("state:" + state.toString());
		// A closed state reports a login error to the native side; intermediate ones report nothing.
		if( session != null && session.isOpened() ) {
        	switchApi();
		} else if( state.isClosed() ) {
			// ログインエラーを通知
            fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_LOGINERROR);
		}
    }

    /**
     * Only clears the token; mode and dialogsMode keep their values.
     */
    public void logout() {
		Logger.d("logout");

        Session session = Session.getActiveSession();
        if (session.isClosed() == false) {
            session.closeAndClearTokenInformation();
        	isLoggedIn = false;
        }
    }

    /**
     * Query modes go through apiRequest and on to switchNativeRequestCallback; FBSENDREQUEST opens
     * a requests dialog straight away.
     */
    public void switchApi() 
    {
		switch( mode )
		{
		case FBINVITEREQUEST: 
			dialogsMode = mode;
        	getInvitableFriendList();
			break;
		case FBFRIENDLIST: 
        	getFriendList();
			break;
		case FBMYINFO: 
            myInfo();
			break;
		case FBSENDREQUEST: 
			dialogsMode = mode;
            Bundle params = new Bundle();
            params.putString("title", me.getString(R.string.SENDHEARTTITLE));
            params.putString("message", me.getString(R.string.SENDHEARTMSG));
            params.putString("to", sendfbid);
            // "1" asks the dialog to skip confirmation for recipients already approved.
            params.putString("frictionless", "1");
            requestDialog(params);
		    break;
		case FBACCEPTREQUEST:
			getAcceptRequestInfo();
			break;
		default:
			break;
		}
    }
    
    public void myInfo() {
		Logger.d("myInfo");

        String  path = "/me";
        Bundle  params = new Bundle();
        params.putString("fields", "id,name,locale,picture");
        
        apiRequest(path, params);
    }
    
    public void getFriendList() {
		Logger.d("getFriendList");

        String path = "/me";
        Bundle params = new Bundle();
        // friends{picture,name} nests each friend's fields inside one response, which goes to
        // native code as a single JSON string.
        params.putString("fields", "id,name,locale,picture,friends{picture,name}");
        
        apiRequest(path, params);
    }
    
    public void getInvitableFriendList() {
		Logger.d("getInvitableFriendList");
        
        String path = "/me";
        Bundle params = new Bundle();
        params.putString("fields", "id,name,invitable_friends");
        
        apiRequest(path, params);
    }
    
    /**
     * Sends one GET per id, and each response reaches switchNativeRequestCallback on its own while
     * mode stays FBACCEPTREQUEST; "111,222" gives two requests.
     */
    public void getAcceptRequestInfo() {
		Logger.d("request_ids:" + request_ids);
		String[] requestidList = request_ids.split(",");
		Logger.d("requestidList.length:" + requestidList.length);
		
		for (String requestid : requestidList) {
			apiRequest(requestid, new Bundle());
		}
    }
    
    /**
     * Adds locale=ja_JP only when the default locale equals Locale.JAPAN exactly; language "ja"
     * with no country does not match. Any Graph error is reported to native code as CANCEL.
     */
    private void apiRequest(final String path, final Bundle params) {
		Logger.d("apiRequest");
		Logger.d("path:" + path);
		Logger.d("fields:" + params.getString("fields"));
		// Get the Locale
		if( Locale.JAPAN.equals( Locale.getDefault() ) ) {
			Logger.d("locale:ja_JP");
			params.putString("locale", "ja_JP");
		}

		me.runOnUiThread(new Runnable(){
            public void run() {
                Request request = new Request(
                    Session.getActiveSession(), 
                    path, 
                    params, 
                    HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                			FacebookRequestError error = response.getError();
                			if (error == null) {
                				switchNativeRequestCallback(response.getGraphObject().getInnerJSONObject());                       	
                            }
                			else {
                                fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_CANCEL);
                			}
                        }
                    }); 
                request.executeAsync();
                Logger.d("request.getVersion():" + request.getVersion() );
            }
		});
    }

    /**
     * An SDK error or a result with no "request" id is reported as CANCEL; a sent request passes
     * recipient data to native code and then reports SUCCESS.
     */
    private void requestDialog(Bundle params) {
		Logger.d("requestDialog");

		WebDialog requestsDialog = (
			new WebDialog.RequestsDialogBuilder(me,
        			Session.getActiveSession(),
        			params
            ))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
					public void onComplete(Bundle values,
						FacebookException error) {
						if (error != null) {
                            fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_CANCEL);
							if (error instanceof FacebookOperationCanceledException) {
								Logger.d("Request cancelled");
							} else {
								Logger.d("Network Error");		
							}
							error.printStackTrace();
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								Logger.d("requestId:" + requestId);
								Logger.d("Request sent");
								
								if( dialogsMode == kMode.FBINVITEREQUEST)
								{
									String jfbids = "";
									Logger.d("values:" + values.toString());
									// Treats every key except "request" as one "to[i]" recipient.
									// For example, request plus three recipients gives size 4, so
									// indices 0 to 2 are read, and jfbids becomes "a,b,c," with a
									// trailing comma.
									for( int ii = 0 ; ii < values.size()-1; ii++ ) {
										final String to = values.getString("to[" + ii + "]");
										jfbids += to + ",";
										Logger.d("to:" + to);
	                                    fbapi.ToCsetInviteSendData( to, requestId );
									}
                                    fbapi.ToCputFriendInviteIds(jfbids);
								} 
								else if( dialogsMode == kMode.FBSENDREQUEST )
								{
									// Only the first recipient is passed on in send mode.
									final String to = values.getString("to[0]");
									Logger.d("to:" + to);
	                                fbapi.ToCsetHeartSendData( to, requestId );
								}
                                fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_SUCCESS);
							} else {
								Logger.d("Request cancelled");
	                            fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_CANCEL);
							}
						}						
					}
                 })
                .build();
        requestsDialog.show();
    }
    
    /**
     * Lets Java callers report a code through the same native channel.
     */
    public void FbResponseCode(int code) {
        fbapi.ToCsetFbResponseCode(code);
    }

    /**
     * Branches on mode as it is when the response arrives. Any exception, such as a missing JSON
     * key, is caught and reported as CANCEL.
     */
    private void switchNativeRequestCallback(JSONObject jso){
    	try
    	{
    		Logger.d("json:" + jso.toString(2) );

    		final String myfbid = ToCFromGetMyFbid();

    		Logger.d("mode:"+mode.toString() );
    		switch( mode )
			{
	    		case FBMYINFO: 
					Logger.d( "myfbid:"+myfbid + " myfbid.length():"+myfbid.length() );
                    fbapi.ToCsetFbDataMyInfo(jso.toString());
					// myfbidがない場合は最初のみFriendListを取得
					if( myfbid.length() == 0 ) {
                        fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_SUCCESS);
						mode = kMode.FBFRIENDLIST;
						switchApi();
					}
		        	break;
	    		case FBINVITEREQUEST: 
	    			// A missing invitable_friends field counts as SUCCESS with no dialog shown.
	    			if( jso.isNull( "invitable_friends" ) ) {
                        fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_SUCCESS);
						break;
	    			}
	    			JSONArray invitableFriends = jso.getJSONObject("invitable_friends").getJSONArray("data");
	    			if( invitableFriends.length() > 0 ) {
	    				// Every invitable friend id goes into the dialog's comma-joined
	    				// suggestions list.
	    				String[] suggestedFriendsArray = new String[invitableFriends.length()];
	    				for (int index = 0; index < invitableFriends.length(); index++) {
							final String id =  invitableFriends.getJSONObject(index).getString("id");
							Logger.d("id:" + id);
				            suggestedFriendsArray[index] = id;
				        }

	    				Bundle params = new Bundle();
	    	            params.putString("title", me.getString(R.string.INVITETITLE));
	    	            params.putString("message", me.getString(R.string.INVITEMSG));
	    				params.putString("suggestions", TextUtils.join(",", suggestedFriendsArray));
	    				requestDialog(params);
	    			} else {
                        fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_SUCCESS);
	    			}
					break;
	    		case FBFRIENDLIST: 
	    			// Neither the empty case nor the data case sends a response code; only the
	    			// friend-list JSON goes back.
	    			if( jso.isNull("friends") ) {
						break;
	    			}
	    			JSONArray friends = jso.getJSONObject("friends").getJSONArray("data");
	    			if( friends.length() > 0 ) {
                        fbapi.ToCsetFbDataFriendList(jso.toString(),rankingType);
	    			}
					break;
	    		case FBACCEPTREQUEST: 
	    			{
					final String reqid = jso.getString("id");
					final String fbid = jso.getJSONObject("from").getString("id");
					final String message = jso.getString("message");
					Logger.d("FbAcceptRequestInfoCallBack");
					Logger.d("reqid:" + reqid);
					Logger.d("fbid:" + fbid);
					Logger.d("message:" + message);
					// A request whose message equals the invite text counts as an invite; any
					// other message is passed on as a received heart.
					if( message.equals(me.getString(R.string.INVITEMSG) )) {
						Logger.d("招待取得");
					} else {
						fbapi.ToCsetHeartReceiveData( fbid, reqid);
					}

					// Deletes every processed request, invites included, at path
					// "<reqid>_<myfbid>"; the result of the delete is not checked.
					Request request = new Request( session, reqid + "_" + myfbid, new Bundle(), HttpMethod.DELETE);
					request.executeAsync();
	    			}
				    break;
	    		case FBLOGIN: 
	    			break;
	    		case NONE: 
	    			break;
			}
    	}
    	catch (Throwable e)
    	{
			Logger.d( "catch" );
			e.printStackTrace();
            fbapi.ToCsetFbResponseCode(kFbResponseCode.KFBRESPONSECODE_CANCEL);
    	}
    }

    /**
     * Native entry points; callers here treat a ToCFromGetMyFbid result shorter than two
     * characters as no known id.
     */
    public static native void ToCsetFbResponseCode(int response_code);
    public static native void ToCsetFbDataMyInfo(String json);
    public static native void ToCsetFbDataFriendList(String json,int ranking_type);
    public static native void ToCsetHeartReceiveData(String invite_fbid,String request_id);
    public static native void ToCputFriendInviteIds(String fbids);
    public static native void ToCsetInviteSendData(String message,String request_id);
    public static native void ToCsetHeartSendData(String message,String request_id);
    public static native String ToCFromGetMyFbid();
}
