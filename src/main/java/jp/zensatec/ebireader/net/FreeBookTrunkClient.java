/*
 * Wraps FreeBookHttpClient in a session retry sequence and turns EBIHttpException into
 * EBITrunkException, tagged with a status constant from EBIHttpClient. A non-null envId means one
 * request without a session and no connect. Otherwise the method calls connect(false) and tries
 * the request, then calls connect(true) and tries once more if the first try fails with code 1001
 * or 1002. Other codes, and any error in the second round, are thrown at once. A single
 * FreeBookHttpClient is created per instance and reused by every call.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;

/*
 * 無料書籍サービス API
 */
public class FreeBookTrunkClient extends EBITrunkClient {
	private static final String LOG_TAG = "FreeBookTrunkClient";
	
	/**
	 * This is created once in the constructor, with verbosity taken from Build.VERBOSE_NET.
	 */
	private FreeBookHttpClient client;

	/*
	 * コンストラクタ
	 * 
	 * 引数:
	 *		context アプリケーションコンテキスト
	 */
	public FreeBookTrunkClient(Context context) {
		super(context);
		client = new FreeBookHttpClient(context, Build.VERBOSE_NET);
	}
	
	/*
	 * 無料書籍リストの取得
	 * 
	 * 引数:
	 *		firstRowNum 1オリジンの表示開始番号
	 *		lastRowNum 1オリジンの表示終了番号
	 *		envId 端末の環境ID（nullでない場合はセッションなしで取得）
	 * 返値:
	 *		(success) 書籍データのList
	 *		(failure) EBITrunkException
	 */
	public List<ContentValues> getFreeBookList(int firstRowNum, int lastRowNum, String envId, long updateDate)
		throws EBITrunkException {
		
		List<ContentValues> list = null;
		
		if (envId != null) { // 非ログインユーザモード
			try {
				return client.getFreeBookList(null, envId, firstRowNum, lastRowNum, updateDate);
			} catch (EBIHttpException e) {
				// The status constant records which step failed: mGetBooklistStatus for the list
				// request, mTrunkConnectStatus for connect.
				throw new EBITrunkException(e.code, EBIHttpClient.mGetBooklistStatus, e.getMessage());
			}
		}
		
		String sessionId = null;
		try {
			sessionId = client.connect(false);
		} catch (EBIHttpException e) {
			// Only 1001 and 1002 are tolerated here; sessionId then stays null and the request
			// below is still tried with it.
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}
		
		try {
			// A success returns at once; a 1001 or 1002 falls through to a second connect, this
			// time with true.
			return client.getFreeBookList(sessionId, null, firstRowNum, lastRowNum, updateDate);
		} catch (EBIHttpException e) {
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mGetBooklistStatus, e.getMessage());
		}

		try {
			sessionId = client.connect(true);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}
		
		try {
			// There is no further retry, so any error from this attempt surfaces to the caller.
			list = client.getFreeBookList(sessionId, null, firstRowNum, lastRowNum, updateDate);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mGetBooklistStatus, e.getMessage());
		}
		
		return list;
	}
	
	/*
	 * 無料書籍ダウンロードのための情報を所得する
	 * 
	 * 引数:
	 *      envId 端末の環境ID（nullでない場合はセッションなしで取得）
	 *      bookId ダウンロードする書籍のbookId
	 * 返値:
	 *      (success) タイトル・キー・URLのMap
	 *      (failure) EBITrunkException
	 */
	public Map<String, String> downloadFreeBook(String envId, String bookId)
			throws EBITrunkException {

		Map<String, String> dlinfo = null;

		// ゲストユーザモード
		if (envId != null) {
			try {
				return client.downloadFreeBook(null, envId, bookId);
			} catch (EBIHttpException e) {
				throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
			}
		}
		
		String sessionId = null;

		try {
			sessionId = client.connect(false);
		} catch (EBIHttpException e) {
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}

		try {
			// envId is always null at this point, because the non-null case returned above.
			return client.downloadFreeBook(sessionId, envId, bookId);
		} catch (EBIHttpException e) {
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
		}

		try {
			sessionId = client.connect(true);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}

		try {
			dlinfo = client.downloadFreeBook(sessionId, envId, bookId);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
		}

		return dlinfo;
	}
	
	// 無料書籍キーの取得
	public String getFreeBookKey(String envId, String bookId) throws EBITrunkException {
	
		String freeKey = null;

		// ゲストユーザモード
		if (envId != null) {
			try {
				return client.getFreeBookKey(null, envId, bookId);
			} catch (EBIHttpException e) {
				// Key failures are reported with mDownloadEBIXStatus, the same status as
				// downloadFreeBook.
				throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
			}
		}
		
		String sessionId = null;
		
		try {
			sessionId = client.connect(false);
		} catch (EBIHttpException e) {
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}
		
		try {
			return client.getFreeBookKey(sessionId, envId, bookId);
		} catch (EBIHttpException e) {
			if ((e.code != 1001) && (e.code != 1002))
				throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
		}
		
		try {
			sessionId = client.connect(true);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
		}
		
		try {
			// This is the last attempt after connect(true); every error is now thrown.
			freeKey = client.getFreeBookKey(sessionId, envId, bookId);
		} catch (EBIHttpException e) {
			throw new EBITrunkException(e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
		}
		
		return freeKey;
	}
}
