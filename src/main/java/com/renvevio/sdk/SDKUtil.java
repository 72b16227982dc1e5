package com.renvevio.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SDKUtil {
	public static int TASK_LOG_RESULT = 0x65;
	public static int TASK_LOG_COMPLETE = 0x66;
	public static int RANK_SCORE_COMPLETE = 0x67;
	private static String KNOCK_PKG_NAME ="com.renvevio.knock2";
	private static String KNOCK_SDK_SERVICE =KNOCK_PKG_NAME+".sdk.SdkService";
	private static final Logger logger = Logger.getLogger(SDKUtil.class.getCanonicalName());
	private static String game_pname = null;
	private static Activity mContext = null;
    private static Messenger mService = null;
    private static boolean mBound = false;
    private static boolean mBinding = false;
    private static boolean mUseBind = false;
    private static List<Bundle> queueList = new ArrayList<Bundle>();
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_UNSOL_MESSAGE = 3;

    public abstract static class ServiceCallback {
    	public abstract void callback(String func, int error_code, String error_message);
    }
    /**
     *         SDK 콜 결과를 수신할 콜백 함수를 설정한다.
     *     
     * @param  context         호출하는 Activity 객체
     * @param  sc        결과를 받을 콜백
     * @return void
     */        
    public static void onResume(Activity context, ServiceCallback sc) {
    	// The callback is stored before onResume(context) so it is already in place for any result
    	// delivered after binding.
    	mServiceCallback = sc; 
    	onResume(context);
    }
    /**
     *         서비스 바인드 방식을 사용하도록 설정하고 호출한 Activity 를 저장한다.
     *     
     * @param  context         호출하는 Activity 객체
     * @return void
     */        
    public static void onResume(Activity context) {
    	// Once set, mUseBind is never cleared in this class; every later task or rank call goes
    	// through the queue and bind path, even after onPause.
    	mUseBind = true;
    	mContext = context;
    	// Requests left queued by a bind that onPause cancelled go out again.
    	if (queueList.size() > 0)
    		bindStartService(context);
    }
    /**
     *         SDK 콜 결과를 수신할 콜백 함수를 기본 콜백으로 되돌리고 서비스 연결을 해제한다.
     *     
     * @param  context         호출하는 Activity 객체
     * @return void
     */        
    public static void onPause(Activity context) {
    	// Replaces any caller callback with one that only logs, so results arriving after pause
    	// never reach the paused Activity.
    	mServiceCallback = new ServiceCallback() {			
			@Override
			public void callback(String func, int error_code, String error_message) {
				if (error_code == 0) {
					logger.info(func+" CALL KNOCK2 SUCCESS");
				} else {
					logger.info(func+" CALL KNOCK2 FAILURE : "+error_message);
				}
			}
		};
        // Unregister is sent before unbinding so the service can drop this client while the
        // Messenger is still valid; a crashed service only logs the RemoteException and the unbind
        // still runs.
        if (mBound) {
            try {
                Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            	e.printStackTrace();
            }
            // Detach our existing connection.
            context.unbindService(mConnection);
            mBound = false;
        } else if (mBinding) {
            // A bind still waiting for onServiceConnected is released too; its queue waits for onResume.
            context.unbindService(mConnection);
        }
        mBinding = false;
    }
    /**
     *         KNOCK 서비스의 설치 여부를 확인하는 함수이다.
     *     
     * @param  context         Activity context
     * @return boolean                    true - 설치되었음, false - 설치되어 있지않음
     */    
    public static boolean checkKnock(Activity context) {
    	PackageInfo packageInfo = null;
        try {
        	// NameNotFoundException leaves packageInfo null, which maps to false.
        	packageInfo = context.getPackageManager().getPackageInfo(KNOCK_PKG_NAME, 0);            
        } catch (PackageManager.NameNotFoundException e) {
        }
    	return packageInfo != null;
    }
    /**
     *         KNOCK 서비스로 Intent 를 start 하는 함수이다.
     *     
     * @param  context         Activity context
     * @param  data         패킷 데이터
     * @return void
     */    
    private static void startService(Activity context, Bundle data) {
    	  Intent intent = new Intent();
          // Both the package and the class are named explicitly, so the intent only ever reaches
          // the KNOCK SDK service.
          intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);
          intent.putExtras(data);
          context.startService(intent);
    }
    /**
     *         KNOCK 서비스로 Intent 를 bind start 하는 함수이다.
     *     
     * @param  context         Activity context
     * @return void
     */    
    private static void bindStartService(Activity context){    	
        if (!mBound) {
        	Intent intent = new Intent();
    		intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);
            // BIND_AUTO_CREATE starts the service if it is not running; queued bundles wait until
            // onServiceConnected.
            context.bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);            
            mBinding = true;
        } else {        	
        	queueStart(context);
        }
    }
    
    /**
     * Drains in FIFO order by always removing index 0, and delivers each bundle with startService
     * rather than through the Messenger. The list is left empty afterwards.
     */
    private static void queueStart(Activity context) {
    	while(queueList.size() > 0) {
    		logger.info("queueStart");
    		Bundle data = queueList.remove(0);
    		startService(context,data);
    	}
    }

    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            mService = new Messenger(service);
            // The reply Messenger is created once and reused across reconnects, so the service
            // always sees the same client handler.
            if (mMessenger == null)
            	mMessenger = new Messenger(new IncomingHandler());
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                // mBound turns true only after the register message was sent; if send throws, the
                // queue stays untouched and the next call binds again.
                mBound = true;
                // Uses the Activity stored by onResume, not the one passed to the call that
                // triggered the bind, so onResume must have run before any bound call.
                queueStart(mContext);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            	logger.warning("SDKSERVICE IS NOT RUNNING");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            mBound = false;
        }

        class IncomingHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
            	logger.info("Received from service");
                switch (msg.what) {
                    case MSG_UNSOL_MESSAGE:
                    	String func = msg.getData().getString("func");
                    	// Bundle.getInt returns 0 for a missing key, and 0 is what the callbacks
                    	// treat as success.
                    	int error_code = msg.getData().getInt("error_code");
                    	String error_message = msg.getData().getString("error_message");
                    	// Dispatches to whichever callback is current at delivery time, not the
                    	// one set when the request was made.
                    	mServiceCallback.callback(func, error_code, error_message);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
        Messenger mMessenger = null;
    };

    public static ServiceCallback mServiceCallback = new ServiceCallback() {
		
		@Override
		public void callback(String func, int error_code, String error_message) {
			if (error_code == 0) {
				logger.info(func+" CALL KNOCK2 SUCCESS");
			} else {
				logger.info(func+" CALL KNOCK2 FAILURE : "+error_message);
			}
		}
	};
    /**
     *         모든 작업 수행 기록을 삭제한다.     
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY
     * @return void
     * <pre>
     *        p.s. 모든 작업 수행 기록을 삭제한다.            
     * </pre>
     */    
    public static void clearTaskLog(Activity context, String pname, String pkey) {
    	clearSdkLog(context, pname, pkey);
    }
    /**
     *         모든 작업 수행 기록을 삭제한다.     
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY
     * @return void
     * <pre>
     *        p.s. 모든 작업 수행 기록을 삭제한다.            
     * </pre>
     */    
    public static void clearSdkLog(Activity context, String pname, String pkey) {    	
    	// This request always goes out through startService, never through the queue, regardless
    	// of mUseBind.
    	if (checkKnock(context)) {    		
    		game_pname = pname;
    		logger.info("SDK LOG HAS BEEN CLEARED");
    		Bundle bundle = new Bundle();
    		bundle.putString("func", "clear_sdk_log");
    		bundle.putString("pname", pname);
    		bundle.putString("pkey", pkey);
    		Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);            
            context.startService(intent);
    	} 
    }
    /**
     *         GAME COIN 서버에 작업 수행 완료를 알리고 COIN 지급요청 및 지급여부를 
     *         SERVICE CALLBACK 함수를 통해서 알린다
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY         
     * @param vid : 기기 식별자(안드로이드 ID 또는 시리얼 번호)
     * @param  tid         GAME COIN TASK TID
     * @return void
     * <pre>
     *        p.s. 게임 내에서 COIN 지급 작업(ex, 동영상 CPI, 무료충전소 행사)이 
     *        완료되었을 때 해당 작업에 대한 지급 요청을 합니다.     
     * </pre>
     */    
    public static void taskComplete(Activity context, String pname, String pkey, String vid, String tid) {
    	if (checkKnock(context)) {    		
    		game_pname = pname;
    		logger.info("SEND TASK COMPLETE TO KNOCK");
    		// A null or empty vid is replaced with getDeviceId, so the service always receives a
    		// prefixed identifier in that case.
    		if (vid == null || vid.equals(""))
    			vid = getDeviceId(context);
    		
    		Bundle bundle = new Bundle();
    		bundle.putString("func", "task_complete");
    		bundle.putString("pname", pname);
    		bundle.putString("pkey", pkey);
    		bundle.putString("vid", vid);
    		bundle.putString("tid", tid);
    		if (mUseBind) {
    			// Queued rather than sent directly so that, while the bind is still pending, the
    			// request is held until onServiceConnected drains the queue; if already bound it
    			// is drained at once.
    			queueList.add(bundle);
    			bindStartService(context);
    		} else {
    			logger.info("Start Service");
    			startService(context, bundle);
    		}
    	} 
    }
    /**
     *         이전 스코어 값과 비교하여 더 높은 스코어를 서버에 기록한다.
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY         
     * @param vid : 기기 식별자(안드로이드 ID 또는 시리얼 번호)
     * @param  score         측정한 점수
     * @return void
     * <pre>
     *        p.s. 이전 스코어와 입력된 스코어를 비교하여서 더 높은 스코어를 서버에 기록한다.
     * </pre>
     */   
    public static void updateRankScore(Activity context, String pname, String pkey, String vid, int score) {
    	updateRankScoreHighest(context, pname, pkey, vid, score);
    }
    /**
     *         이전 스코어 값과 비교하여 더 높은 스코어를 서버에 기록한다.
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY         
     * @param vid : 기기 식별자(안드로이드 ID 또는 시리얼 번호)
     * @param  score         측정한 점수
     * @return void
     * <pre>
     *        p.s. 이전 스코어와 입력된 스코어를 비교하여서 더 높은 스코어를 서버에 기록한다.
     * </pre>
     */   
    public static void updateRankScoreHighest(Activity context, String pname, String pkey, String vid, int score) {
    	if (checkKnock(context)) {    		
    		game_pname = pname;
    		logger.info("SEND UPDATE RANK TO KNOCK");
    		if (vid == null || vid.equals(""))
    			vid = getDeviceId(context);
    		Bundle bundle = new Bundle();
    		bundle.putString("func", "updateRankScore");
    		// rtype selects the comparison on the service side; "highest" keeps the larger score,
    		// and updateRankScoreLowest sends "lowest" with otherwise the same keys.
    		bundle.putString("rtype", "highest");
    		bundle.putString("pname", pname);
    		bundle.putString("pkey", pkey);
    		bundle.putString("vid", vid);        
    		bundle.putInt("score", score);    
    		if (mUseBind) {
    			queueList.add(bundle);
    			bindStartService(context);
    		} else {
    			logger.info("Start Service");
    			startService(context, bundle);
    		}
    	} 
    }
    /**
     *         이전 스코어 값과 비교하여 더 낮은 스코어를 서버에 기록한다.
     *     
     * @param  context         Activity context
     * @param  pname         GAME COIN PACKAGE NAME
     * @param  pkey         GAME COIN SECRET KEY         
     * @param vid : 기기 식별자(안드로이드 ID 또는 시리얼 번호)
     * @param  score         측정한 점수
     * @return void
     * <pre>
     *        p.s. 이전 스코어와 입력된 스코어를 비교하여서 더 낮은 스코어를 서버에 기록한다.
     * </pre>
     */
    public static void updateRankScoreLowest(Activity context, String pname, String pkey, String vid, int score) {
    	if (checkKnock(context)) {    		
    		game_pname = pname;
    		logger.info("SEND UPDATE RANK TO KNOCK");
    		if (vid == null || vid.equals(""))
    			vid = getDeviceId(context);
    		Bundle bundle = new Bundle();
    		bundle.putString("func", "updateRankScore");
    		bundle.putString("rtype", "lowest");
    		bundle.putString("pname", pname);
    		bundle.putString("pkey", pkey);
    		bundle.putString("vid", vid);        
    		bundle.putInt("score", score);    
    		if (mUseBind) {
    			queueList.add(bundle);
    			bindStartService(context);
    		} else {
    			logger.info("Start Service");
    			startService(context, bundle);
    		}
    	} 
    }
    /**
     * The prefix tells the two sources apart: API level 9 and above sends "bid_" plus
     * Build.SERIAL, e.g. "bid_0123ABC"; older levels, and recent ones that hide the serial as
     * Build.UNKNOWN, send "aid_" plus the ANDROID_ID setting.
     */
    public static String getDeviceId(Context context) {
    	String vid = "";
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Build.UNKNOWN.equals(Build.SERIAL)) {
    		vid = "bid_"+Build.SERIAL; 
    	} else {
    		vid = "aid_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	}		
    	return vid;
    }
    /**
     * Kept as a no-op entry point that only logs a warning.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	logger.warning("SDKUtil.onActivityResult() NOT SUPPORTED IN THIS VERSION");    	
    }
    /**
     * Kept as a no-op entry point that only logs a warning; no request is sent.
     */
    public static void getTaskLog(Activity context, String pname, String pkey) {
    	logger.warning("SDKUtil.getTaskLog() NOT SUPPORTED IN THIS VERSION");
    }
}
