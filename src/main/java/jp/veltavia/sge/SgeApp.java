package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import jp.fujigames.OrdinalStrata.LocalNotification;
import jp.fujigames.OrdinalStrata.PushNotification;

/**
 * A thin wrapper that forwards activity callbacks to one SGE instance and exposes push and local
 * notifications.
 */
public class SgeApp {
	/** SgeFW共有オブジェクト */
	private SGE sge;

	SgeApp(Context context) {
		sge = new SGE(context, false);
	}

	/**
	 * スクリーンの向き関係なく回転を行うかの設定
	 *      ※true  = 回転する
	 *      ※false = 回転しない 
	 */
	public boolean isRotate() {
        // Always true, so rotation is enabled regardless of screen orientation.
        return true;
	}

	/**
	 * アクティビティ生成時に実行.
	 */
	void onCreate() {
		// プッシュ通知初期化
		PushNotification.initialize(sge.getContext());
	}

	/**
	 * アクティビティ終了（破棄）時に実行.
	 */
	void onDestroy() {
		sge.onDestroy();
	}

	/**
	 * アクティビティ開始時に実行.
	 */
	void onStart() {
		sge.onStart();
	}

	/**
	 * アクティビティ再開時に実行.
	 */
	void onResume() {
		sge.onResume();
	}

	/**
	 * アクティビティ停止時に実行.
	 */
	void onStop() {
		sge.onStop();
	}

	/**
	 * アクティビティが別アクティビティに遷移するときに実行.
	 */
	void onPause() {
		sge.onPause();
	}

	/**
	 * アクティビティ再開前に実行.
	 */
	void onRestart() {
		sge.onRestart();
	}

	/**
	 * ウィンドウフォーカス取得時に呼び出される.
	 * 
	 * @param hasFocus フォーカスの有無
	 */
	void onWindowFocusChanged(boolean hasFocus) {
		sge.onWindowFocusChanged(hasFocus);
	}

	/**
	 * アクティビティの戻り値を受け取る.
	 * 
	 * @param requestCode 要求コード
	 * @param resultCode 結果コード
	 * @param data 受け取るデータ群
	 * @return 処理結果、true:この関数で終了済み false:未処理(上位で処理)
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result means the result was consumed, and SgeActivity then skips its own
		// handling.
		return sge.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * キー入力イベント処理.
	 * 
	 * @param keyCode キーコード
	 * @param keyEvent キーイベント
	 * @return 処理結果、true:この関数で終了済み false:未処理(上位で処理)
	 */
	boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return sge.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Intent受信時に実行.
	 * 
	 * @param intent インテント
	 */
	void onNewIntent(Intent intent) {
		sge.onNewIntent(intent);
	}

	/**
	 * SgeFW共有変数を取得.
	 * 
	 * @return SgeFW共有変数
	 */
	final SGE getSGE() {
		return sge;
	}

	// ======== Push Notification ========

	/**
	 * プッシュ通知用GCM登録.
	 * 
	 * @param senderId 送信者ID
	 * @return 登録失敗したらfalse成功したらtrue
	 */
	public boolean registGCM(long senderId) {
		// Returns whatever PushNotification.register reports: true on success, false on failure.
		return PushNotification.register(sge.getContext(),senderId);
	}

	/**
	 * ローカル通知予約.
	 * 
	 * @param regId ローカル通知ID
	 * @param title タイトル
	 * @param messageString メッセージ
	 * @param hour 時間
	 * @param minute 分
	 * @param intervalType 間隔の種類
	 * @param loopCnt 繰り返し回数
	 * @param sendCnt 送信回数
	 * @param index インデックス
	 */
	public void notifyLocalNotification(int regId, String title, String messageString, int hour, int minute,
			int intervalType, int loopCnt, int sendCnt, int index) {
		// All arguments pass through unchanged. regId is the key that cancelLocalNotification
		// uses.
		LocalNotification.schedule(sge.getContext(), regId, title, messageString, hour, minute, intervalType, loopCnt,
				sendCnt, index);
	}

	/**
	 * ローカル通知キャンセル.
	 * 
	 * @param regId ローカル通知ID
	 */
    public void cancelLocalNotification(int regId) {
        // Cancels only the notification scheduled with the same regId.
        LocalNotification.cancel(sge.getContext(), regId);
    }
}
