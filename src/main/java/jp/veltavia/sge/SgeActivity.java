/*
 * Hosts the game engine inside an Android activity and gives it Play Games sign-in, leaderboards,
 * achievements, AppsFlyer event tracking and the advertising ID. Each lifecycle callback goes to
 * SgeApp, which passes it on to the SGE object whose view becomes the content view. Sign-in
 * progress is kept in one shared state field. callSignInGooglePlayGames sets it to waiting,
 * onSignInSucceeded or onActivityResult moves it to OK, cancel or none, and callers poll it
 * through callIsSignInGooglePlayGames. A background thread started in onCreate fills the
 * advertising ID that callGetAdvertisingId later returns.
 */
package jp.veltavia.sge;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.HashMap;
import java.util.Map;

public class SgeActivity extends BaseGameActivity {
	/** アプリ処理. */
	private SgeApp app;
	/** ゲームサービスアカウント 結果 */
	private int mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_NONE;
	/** 結果なし */
	private static final int GPG_SIGNIN_RESULT_NONE = 0;
	/** 結果成功 */
	private static final int GPG_SIGNIN_RESULT_OK = 1;
	/** 結果キャンセル */
	private static final int GPG_SIGNIN_RESULT_CANCEL = 2;
	/** 結果待機中 */
	private static final int GPG_SIGNIN_RESULT_WAIT = 3;
	/** GooglePlusアカウントID */
	private String mGooglePlusAccountID = null;
	/** GooglePlusName */
	private String mGooglePlusUserName = null;

	/**
	 * アクティビティ生成時に実行.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app must exist before setContentView because the view comes from its SGE, and every
		// later lifecycle callback dereferences app.
		app = new SgeApp(this);
		app.onCreate();
		setContentView(app.getSGE().onCreate());
		
		// 広告IDをバックグラウンドで取得する
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		            // When the user has limited ad tracking, the Settings ANDROID_ID is stored
		            // instead of the ad ID. Either way the value lands in the volatile field read
		            // by callGetAdvertisingId.
		            if(adInfo.isLimitAdTrackingEnabled()){
						AdvertisingId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						Debug.logI("広告IDの取得許可がなかったので、AndoidIDで代用します\n : "+AdvertisingId);
					}else{
						AdvertisingId = adInfo.getId();
						Debug.logI("広告IDが取得できました : "+AdvertisingId);
					}
		        } catch (Exception e) {
		        	// Any exception is only logged, leaving AdvertisingId at its initial value.
		        	Debug.logI("ERROR : AndroidAdID");
		        }
		    }
		});
		thread.start();
	}

	/**
	 * アクティビティ開始時に実行.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		app.onStart();
	}

	/**
	 * アクティビティ再開時に実行.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		app.onResume();
	}

	/**
	 * 別アクティビティへの遷移
	 */
	@Override
	protected void onPause() {
		super.onPause();
		app.onPause();
	}

	/**
	 * アクティビティ停止時に実行.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		app.onStop();
	}

	/**
	 * アクティビティ再開前に実行.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		app.onRestart();
	}

	/**
	 * ウィンドウフォーカス取得時に呼び出される.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		app.onWindowFocusChanged(hasFocus);
	}

	/**
	 * アクティビティ終了（破棄）時に実行.
	 */
	@Override
	protected void onDestroy() {
		// Unlike the other callbacks, the engine is torn down before the base class runs its own
		// teardown.
		app.onDestroy();
		super.onDestroy();
	}

	/**
	 * アクティビティ結果を取得.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The engine gets the result first. Only results it reports as unhandled reach the base
		// class and the sign-in bookkeeping below.
		if(!app.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// 9001: サインイン要求
			if(requestCode == 9001){
				// RESULT_OK leaves the state unchanged here, because success arrives separately
				// through onSignInSucceeded, which sets OK.
				if(resultCode == RESULT_CANCELED){
					Debug.logI("サインインをキャンセルしました：onActivityResult");
					mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_CANCEL;
				}else if(resultCode != RESULT_OK){
					Debug.logI("サインインできませんでした：onActivityResult");
					mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_NONE;
				}
			}else{
				// This branch covers every other request code, including 9002 from the leaderboard
				// and achievement screens below. RESULT_RECONNECT_REQUIRED leads to a disconnect.
				// Then the state becomes NONE whatever the result code, though a later poll while
				// still connected turns it back to OK.
				if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
					getGameHelper().disconnect();
				}
				Debug.logI("サインインできませんでした：onActivityResult");
				mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_NONE;
			}
		}
	}

	/**
	 * キー入力イベント処理.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Short-circuits, so the base class sees the key only when the engine returns false.
		return app.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * Intent受信時に実行.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		app.onNewIntent(intent);
	}

	public final SgeApp getSgeApp() {
		return app;
	}

	// ====android GPGS 用

	/**
	 * サインイン	成功
	 */
	@Override
	public void onSignInSucceeded() {
		Debug.logI("サインインに成功しました：onSignInSucceeded");
		// The profile is read before the state becomes OK, so in this method's order a caller that
		// polls 1 finds the ID and name already filled if the lookup succeeded.
		getGooglePlusInfo();
		mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_OK;
	}

	/**
	 * サインイン 失敗
	 */
	@Override
	public void onSignInFailed() {
	}

	/**
	 * ログアウト.
	 */
	public void callSignOutGooglePlayGames() {
		Debug.logI("SgeActivity::callSignOutGooglePlayGames()");
		if (isSignedIn()) {
			signOut();
		}
	}
	/**
	 * Google Play スコアボード
	 */
	public void callShowLeaderBoardScoreAll() {
		Debug.logI("SgeActivity::callShowLeaderBoardScoreAll()");
		if (isSignedIn()) {
			// 9002 results come back through the else branch of onActivityResult.
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 9002);
		}
	}
	/**
	 * サインイン
	 */
	public void callSignInGooglePlayGames() {
		if (!isSignedIn()) {
			// WAIT is set before the sign-in UI starts, so polls report 3 while it is shown. The
			// profile fields are cleared so an earlier account's ID and name are not returned.
			mGooglePlayGamesSignInResult	= GPG_SIGNIN_RESULT_WAIT;
			mGooglePlusAccountID			= null;
			mGooglePlusUserName				= null;

			Debug.logI("サインインを行います：callSignInGooglePlayGames");
			// 自動サインインを無効にする
			getGameHelper().setConnectOnStart(false);
			// デバック情報を表示する
			enableDebugLog(true);
			// サインイン
			beginUserInitiatedSignIn();
			return;
		} else {
			// サインイン済みなら何もしない
			Debug.logI("サインイン済です：callSignInGooglePlayGames");
			// When already connected, OK is reported at once and no UI is shown.
			mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_OK;
		}
	}
	/**
	 * リーダーボード スコア送信
	 * @param score スコア
	 * @param leaderboardId リーダーボードID
	 */
	public void callSendLeaderBoardScore(int score, String leaderboardId) {
		Debug.logI("SgeActivity::callSendLeaderBoardScore()  ID:" + leaderboardId + " Num:" + score);

		if (isSignedIn()) {
			// When not signed in, the score is simply dropped.
			Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
		}
	}
	/**
	 * リーダーボード
	 * @param leaderboardId (リーダーボードID)
	 */
	public void callShowLeaderBoardScore(String leaderboardId) {
		Debug.logI("SgeActivity::callShowLeaderBoardScore()");

		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), 9002);
		}
	}
	/**
	 * アチーブメント 解除
	 * @param achievementId (アチーブメントID)
	 */
	public void callSendAchievement(String achievementId) {
		Debug.logI("SgeActivity::callSendAchievement()  ID:" + achievementId);
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), achievementId);
		}
	}

	/**
	 * アチーブメント 表示
	 */
	public void callShowAchievement() {
		Debug.logI("SgeActivity::callShowAchievement()");
		if (isSignedIn()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 9002);
		}
	}
	
	/**
	 * GooglePlusログインのユーザデータ取得
	 */
	public void getGooglePlusInfo() {
		GoogleApiClient apiClient = getApiClient();
		if (apiClient == null)
			return;
		try {
			// A null person leaves both fields null, as callSignInGooglePlayGames cleared them. An
			// exception is printed and ignored, leaving the fields as they were.
			if(Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
				Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
				mGooglePlusAccountID = person.getId();
				mGooglePlusUserName = person.getDisplayName();
			} 
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * GooglePlusログインのユーザID取得
	 */
	@SuppressWarnings("unused")
	private String getGoogleAccountID() {
		return mGooglePlusAccountID;
	}
	/**
	 * GooglePlusログインのユーザ名取得
	 */
	@SuppressWarnings("unused")
	private String getGooglePlusUserName() {
		return mGooglePlusUserName;
	}
	/**
	 * GooglePlayログインの状態を確認して結果を返す
	 *   0 : 結果なし
	 *   1 : サインイン済
	 *   2 : キャンセル
	 *   3 : 待機中
	 */
	public int callIsSignInGooglePlayGames() {
		// The live connection check overrides the stored value. Otherwise the stored value is
		// returned as is; after a cancel, for example, it keeps returning 2 until the next sign-in
		// attempt.
		if (isSignedIn()) {
			Debug.logI("サインイン済です：callIsSignInGooglePlayGames");
			mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_OK;
		} else {
			if(mGooglePlayGamesSignInResult == GPG_SIGNIN_RESULT_NONE) {
				Debug.logI("サインアウト状態です：callIsSignInGooglePlayGames");
			} else if (mGooglePlayGamesSignInResult == GPG_SIGNIN_RESULT_WAIT){
				Debug.logI("ダイアログ出現中：callIsSignInGooglePlayGames");
			}
		}
		return mGooglePlayGamesSignInResult;
	}
	/**
	 * GooglePlayログインの結果取得
	 */
	@SuppressWarnings("unused")
	private int getGooglePlaySignInResult() {
		// Only the stored field is consulted here, not the live connection.
		if (mGooglePlayGamesSignInResult == GPG_SIGNIN_RESULT_OK) {
			Debug.logI("サインイン済です：getGooglePlaySignInResult");
		} else {
			Debug.logI("サインアウト状態です：getGooglePlaySignInResult");
		}
		return mGooglePlayGamesSignInResult;
	}

	//====AppsFlyer 用

	/**
	 * 第2引数に第3引数の値を第1引数のイベント名で送るメソッド
	 */
	public void setAFInt(String eventName,String key,int value) {
		Debug.logI("AppsFlyer::trackEvent Event:" + eventName + "／Key:" + key + "／Value:" + value);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Sends a one-entry map, with the int autoboxed to Integer.
		eventValue.put(key, value);
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),eventName, eventValue);
	}
	/**
	 * 第2引数に第3引数の値を第1引数のイベント名で送るメソッド
	 */
	public void setAFString(String eventName,String key,String value) {
		Debug.logI("AppsFlyer::trackEvent Event:" + eventName + "／Key:" + key + "／Value:" + value);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Sends a one-entry map holding the string as given.
		eventValue.put(key, value);
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),eventName, eventValue);
	}
	/**
	 * 第2引数に第3引数の値、第4引数には第5引数の値を第1引数のイベント名で送るメソッド
	 */
	public void setAFStringBool(String eventName,String key1,String value1,String key2,boolean value2) {
        String output = "AppsFlyer::trackEvent Event:" + eventName;
        output = output + "／Key1:" + key1;
		output = output + "／Value1:" + value1;
		output = output + "／Key2:" + key2;
		if(value2) {
			output = output + "／Value2:"+"true";
		} else {
			output = output + "／Value2:"+"false";
		}
		Debug.logI(output);
		// If key1 equals key2, the second put replaces the first, so only value2 is sent. The
		// boolean is autoboxed to Boolean.
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put(key1, value1);
		eventValue.put(key2, value2);
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
    }
	/**
	 * 第2引数に第3引数の値、第4引数には第5引数の値を第1引数のイベント名で送るメソッド
	 */
	public void setAFStringInt(String eventName,String key1,String value1,String key2,int value2) {
		Debug.logI("AppsFlyer::trackEvent Event:" + eventName + "／Key1:" + key1 + "／Value1:" + value1 + "／Key2:" + key2 + "／Value2:" + value2);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Same duplicate-key rule as setAFStringBool: an equal key2 overwrites value1.
		eventValue.put(key1, value1);
		eventValue.put(key2, value2);
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
	}
	/**
	 * 通貨コードを設定する
	 */
	public void setAfCurrencyCode(String currencyCode) {
		AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
	}

	public void setAfCustomerUserId(String customerUserId) {
		AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
	}
	
	//====広告ID 用
	volatile String AdvertisingId = "";
	/**
	 * The field is volatile, so this read sees the background thread's write. Before that thread
	 * finishes, or if it failed, the initial value is returned.
	 */
	public String callGetAdvertisingId( ){
		Debug.logI("SgeActivity::callGetAdvertisingId()");
		return AdvertisingId ;
	}

	// セッションを計測する
	public void setReportTrackSession() {
		AppsFlyerLib.getInstance().reportTrackSession(getApplicationContext());
	}
}
