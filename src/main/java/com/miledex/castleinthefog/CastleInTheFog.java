/*
 * Hosts the Cocos2d-x game activity and connects the native game code to the game-center SDK for
 * login, payment and the quit dialog. Native code calls the static startIapBuy, which stores the
 * item in _prop and, on the UI thread, opens either the SDK pay screen or the SDK login screen;
 * the SDK answers through the three dispatcher callbacks. A successful payment is reported back to
 * native code on the GL thread through nativeBuyConfirm. The static isPaying flag blocks a second
 * purchase until the pay callback clears it. The static context field is set in onCreate, so
 * onCreate must run before any static entry point.
 */
package com.miledex.castleinthefog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.umeng.mobclickcpp.MobClickCppHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class CastleInTheFog extends Cocos2dxActivity{
    private static final String fields = "&fields=id,name,avatar,sex,area";
    private static final String TAG = "CastleIntheFog";
	/**
	 * The user-info endpoint can be overridden with a JVM system property; otherwise the default
	 * address is used.
	 */
	private static final String URL = System.getProperty("castleinthefog.user_url", "https://openapi.360.cn/user/me.json");
    
    /**
     * Implemented in the native library loaded below; it receives the purchased item's buy type
     * once a payment succeeds.
     */
    public native void nativeBuyConfirm(int type);
    public native void nativeKeyBack();
    
    /**
     * Holds the purchase being processed. startIapBuy sets it, and getPayIntent and buySuccess
     * read it; it is replaced only while no payment is in flight.
     */
    private static Prop _prop;
    
    static { // call first
    	// Runs when the class loads, so both libraries are present before onCreate or any native
    	// method call.
    	MobClickCppHelper.loadLibrary();
    	System.loadLibrary("cocos2dcpp");
    }
    
    public static String getPackage() {
        return context.getPackageName();
    }
    
    public static String getQudao() {
        return context.qudaoName;
    }
    
    /**
     * Picks the first value out of a flat JSON-like string by position: it strips the outer
     * braces, takes the first comma-separated pair and drops the quotes around its value. For
     * example, {"id":"42","name":"a"} gives 42.
     */
    private String getUserId(String data){
    	String[] dArr = data.substring(1, data.length() - 1).split(",");
    	String[] dArr1 = dArr[0].split(":");
    	return dArr1[1].substring(1, dArr1[1].length() - 1);
    }
    
    /**
     * Channel name that getQudao returns to callers.
     */
    public final String qudaoName = "qihu";
    protected String mAccessToken = null;
    protected String userId = null;
    protected String userInfo = null;
    /** 登录结果回调接口 **/
    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            // Cancelled logins (errno -1) stop here. Otherwise the token is read from the result's
            // data object, and a null token shows the failure toast.
            if (!isCancelLogin(data)) {
                mAccessToken = parseAccessTokenFromLoginResult(data);
                if(!TextUtils.isEmpty(mAccessToken)) {
                	// The shared static param is rebuilt from the token plus the fixed field list,
                	// giving access_token=<token>&fields=id,name,avatar,sex,area.
                	param = "access_token=" +
                    		mAccessToken + fields;
                    // A blocking HTTP GET on the thread that delivers the callback; sendGet
                    // returns null only when the request threw.
                    userInfo = HttpRequest.sendGet(URL,param);
                    if (userInfo == null) {
                    	Toast.makeText(context,"get user info failed!",Toast.LENGTH_LONG).show();
                    	return;
                    }
                    // The profile's top-level id becomes userId, which getPayIntent sends as the
                    // SDK user id and as the app user name and id.
                    userId = parseUserIdFromLoginResult(userInfo);
                    Log.v("info",String.valueOf(userId));
                    Toast.makeText(context,"登录成功!",Toast.LENGTH_LONG).show();
                }else {
                	Toast.makeText(context,"get access_token failed!",Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    
    /**
     * Both flags start true and are cleared by pay error codes 4010201 and 4009911. startIapBuy
     * goes to login only when both are false and no login has been started yet.
     */
    protected static boolean isAccessTokenValid = true;
    protected static boolean isQTValid = true;
    /**
     * Set by doSdkPay and cleared by buySuccess (on the GL thread) or by buyFailed; while it is
     * true, startIapBuy ignores new requests.
     */
    private static boolean isPaying = false;
    private static boolean isLogin = false;
    private static String access_token;
    private static String param;

    /**
     * Maps the SDK pay result's error_code to game state. Code 0 confirms the purchase to native
     * code, and every other code only releases the paying lock. The two login-error codes also
     * mark the token or qt as invalid for startIapBuy to consult. A JSON parse error is only
     * logged.
     */
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            if(!TextUtils.isEmpty(data)) {
				try {
					JSONObject jsonRes = new JSONObject(data);
					// optInt yields 0 when error_code is missing, so a result without that field
					// takes the success branch.
					int errorcode = jsonRes.optInt("error_code");
					switch (errorcode) {
					case 0:
						context.buySuccess();
						//支付成功
						Toast.makeText(context,"支付成功",Toast.LENGTH_LONG).show();
						break;
					case 1:
						context.buyFailed();
						//支付失败
						Toast.makeText(context,"支付失败",Toast.LENGTH_LONG).show();
						break;
					case -1:
						context.buyFailed();
						//支付取消
						Toast.makeText(context,"支付取消",Toast.LENGTH_LONG).show();
						break;
					// A pending payment releases the lock like a failure and resets both validity
					// flags to true.
					case -2:
						context.buyFailed();
						isAccessTokenValid = true;
						isQTValid = true;
						//支付进行中
						Toast.makeText(context,"支付进行中",Toast.LENGTH_LONG).show();
						break;
					case 4010201:
						context.buyFailed();
						isAccessTokenValid = false;
						//access_token 非法
						Toast.makeText(context,"登录异常",Toast.LENGTH_LONG).show();
						break;
					case 4009911:
						context.buyFailed();
						isQTValid = false;
						//qt 非法
						Toast.makeText(context,"登录异常",Toast.LENGTH_LONG).show();
						break;
					default:
						context.buyFailed();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
    };
    
    /**
     * Reads which from the quit dialog result. A value of 0 keeps the game running. A value of 1,
     * a missing value (read as -1) or any other value closes every activity registered with
     * SysApplication and then calls onDestroy.
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject json = new JSONObject(data);
                int which = json.optInt("which", -1);
                String label = json.optString("label");
                switch (which) {
                    case 0:
                        // 用户选择取消退出，无特殊处理
                        break;
                    // There is no break here: choice 1 falls through to the default exit path.
                    case 1:
                        // 用户选择退出游戏，游戏做退出逻辑
                    default:
                    	SysApplication.getInstance().exit();
                        onDestroy();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with the application-wide activity list lets the quit path close this
        // activity. Setting context here is what static entry points such as startIapBuy and
        // getPackage rely on.
        SysApplication.getInstance().addActivity(this);
        context = this;
        MobClickCppHelper.init(this);
        // The SDK is initialised before any login, pay or quit call can be made, and it is
        // released in onDestroy.
        Matrix.init(this);
    }
    
	@Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	// The config chooser requests 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit
    	// stencil buffer.
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// CastleInTheFog should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	
    	return glSurfaceView;
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Matrix.destroy(this);
	}
	
	private static CastleInTheFog context = null;
	
	private void buySuccess(){
		// The native confirmation is posted to the GL thread, and isPaying is cleared only after
		// native code has been told.
		runOnGLThread(new Runnable() {
		    @Override
		    public void run() {
		        nativeBuyConfirm(_prop.buyType);
		        isPaying = false;
		    }
		});
	}
	
	private void buyFailed(){
		isPaying = false;
	}
	
	/**
	 * Returns true as soon as any network listed by the connectivity service is CONNECTED,
	 * printing each network's state and type along the way. A missing service or a null list gives
	 * false.
	 */
	public boolean isNetworkAvailable(Activity activity) {
    
        Context context = activity.getApplicationContext();
    
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        else
        {
        	// 获取网络连接管理的对象
        	NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        	if (info == null) {
        		return false;
            }
            else
            {
                for (int i = 0; i < info.length; i++) {
        			System.out.println(i + "===状态===" + info[i].getState());
        			System.out.println(i + "===类型===" + info[i].getTypeName());
        			
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
        				return true;
        			}
                }
            }
        }
    
        return false;
    
    }
    
	public static int getSystemUpTime()
	{
	    // The milliseconds are divided before the int cast, so 90500 ms gives 90.
	    return (int) (android.os.SystemClock.elapsedRealtime() / 1000); //开机到现在的秒数（包括睡眠时间）
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled; repeats go to the superclass. It opens the SDK
        // quit dialog with the landscape flag off and consumes the event, so the activity does not
        // finish here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	context.doSdkQuit(false);
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * The container activity learns which function to run from function_code; this intent carries
	 * 257 and is handed to Matrix.execute by doSdkLogin.
	 */
	private Intent getLoginIntent(boolean isLandscape) {
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandscape);
        intent.putExtra("function_code", 257);
        return intent;
    }

    /**
     * Expects {"data":{"access_token":...}}. A missing key or malformed JSON is caught and yields
     * null, which the login callback reports as a failure.
     */
    private String parseAccessTokenFromLoginResult(String result) {
        String token = null;
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("data");
            token = data.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    protected void doSdkLogin(boolean isLandscape) {
        Intent intent = getLoginIntent(isLandscape);
        Matrix.execute(this, intent, mLoginCallback);
    }

    /**
     * Opens the quit dialog through Matrix.invokeActivity with function code 2050 and an empty
     * background picture; the user's choice arrives in mQuitCallback.
     */
    protected void doSdkQuit(boolean isLandscape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", 2050);

        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(this, intent, mQuitCallback);
    }
    
    /**
     * isPaying is set before the SDK screen opens, so later startIapBuy calls are ignored until
     * the pay callback runs.
     */
    protected void doSdkPay(boolean isLandscape) {
        
        Intent intent = getPayIntent(isLandscape);
        intent.putExtra("function_code", 1025);
        isPaying = true;
        Matrix.invokeActivity(this, intent, mPayCallback);
    }
    
    /**
     * Entry point for native code. It returns at once while a payment is in flight, then records
     * the item. On the UI thread it pays directly if a login was started or either validity flag
     * is still true; otherwise it starts login and marks login as started.
     */
    public static void startIapBuy(int buyType, int moneyPay, String product)//收费代码处
	{
    	if (isPaying)
    	{
    		return;
    	}
    	
    	_prop = new Prop(buyType, moneyPay, product);
    	context.runOnUiThread(new Runnable() {
    	       public void run() {
    	        	  
    	        	context.isNetworkAvailable(context);
    	        	if(isLogin || isAccessTokenValid || isQTValid) {
    	        		context.doSdkPay(false);
    	        	}else {
    	        		context.doSdkLogin(false);
    	        		isLogin = true;
    	        	}
    	        	
    	       }
    	 });
    	            
	}
    
    /**
     * Builds the pay request from the current _prop and from the token and user id saved by the
     * login callback; those two are null until a login has completed.
     */
    protected Intent getPayIntent(boolean isLandscape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putString("access_token", mAccessToken);
        bundle.putString("qihoo_user_id", userId);
        
        // moneyPay is multiplied by 100 and sent as a string, so 6 becomes "600".
        bundle.putString("amount", Integer.toString(_prop.moneyPay*100));
        bundle.putString("product_name", _prop.product);
        bundle.putString("product_id", Integer.toString(_prop.buyType));
        bundle.putString("notify_uri", "http://mgame.360.cn/gamecp/status");
        bundle.putString("app_name", "暗月城堡");
        bundle.putString("app_user_name", userId);
        bundle.putString("app_user_id", userId);
        bundle.putInt("function_code", 1025);

        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * optString returns an empty string when id is absent; only malformed JSON leaves the result
     * null.
     */
    private String parseUserIdFromLoginResult(String result) {

        String userId = null;
        try {
        	JSONObject json = new JSONObject(result);
        	userId = json.optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * A result counts as cancelled only when it parses and errno is -1 or absent, since -1 is the
     * optInt default; the raw result is then shown in a toast. Unparseable results count as not
     * cancelled.
     */
    private boolean isCancelLogin(String result) {
        boolean isCanceled = true;
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("errno", -1);
            // 取消登录errno=-1
            if (-1 == code) {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            } else {
                isCanceled = false;
            }
        } catch (Exception e) {
            isCanceled = false;
        }
        return isCanceled;
    }
    
}
