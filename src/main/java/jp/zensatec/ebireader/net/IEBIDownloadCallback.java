package jp.zensatec.ebireader.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback from the download services to their clients. EBIDownloadService (IEBIDownload) calls
 * the methods with an int id (DownloadActivity), EBIDownloadServiceHB (IEBIDownloadHB) the ones
 * with a file name or path (BookViewActivity). Both services live in the app's process, so only
 * the in-process path is provided: asInterface gives back the Stub itself.
 */
public interface IEBIDownloadCallback extends IInterface {

	/**
	 * Base class of the clients' callbacks. Every method is a no-op here, so a client overrides
	 * only the set its service calls.
	 */
	public static abstract class Stub extends Binder implements IEBIDownloadCallback {

		/**
		 * Registered with attachInterface, so queryLocalInterface finds the Stub in this process.
		 */
		private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownloadCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and for a binder from another process, for which no
		 * proxy exists.
		 */
		public static IEBIDownloadCallback asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IEBIDownloadCallback)) {
				return (IEBIDownloadCallback) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		// called by both services

		@Override
		public void networkListener(int state, String errString) throws RemoteException {
		}

		@Override
		public void downloadError(int errorCode) throws RemoteException {
		}

		@Override
		public void downloadCanceled() throws RemoteException {
		}

		@Override
		public void completed() throws RemoteException {
		}

		// called by EBIDownloadService

		@Override
		public void prepareDownload(int id) throws RemoteException {
		}

		@Override
		public void startDownload(int id, int size) throws RemoteException {
		}

		@Override
		public void notifyProgress(int id, int bytes) throws RemoteException {
		}

		@Override
		public void endDownload(String uri) throws RemoteException {
		}

		// called by EBIDownloadServiceHB

		@Override
		public void prepareDownload(String fileName) throws RemoteException {
		}

		@Override
		public void startDownload(String filePath, int found) throws RemoteException {
		}

		@Override
		public void notifyProgress(String fileName, int done, int analSize) throws RemoteException {
		}

		@Override
		public void notifyPartialProgress(String filePath, String url, int size, int readed)
				throws RemoteException {
		}

		@Override
		public void endPartial() throws RemoteException {
		}

		@Override
		public void downloadEnd(String filePath, int errorCode) throws RemoteException {
		}
	}

	/**
	 * ネットワークエラーを通知します。
	 * 
	 * @param state エラーコード
	 * @param errString エラーメッセージ
	 */
	public void networkListener(int state, String errString) throws RemoteException;

	/**
	 * ダウンロード失敗を通知します。
	 * 
	 * @param errorCode 0: 失敗、1: 空き容量不足
	 */
	public void downloadError(int errorCode) throws RemoteException;

	/** ダウンロードの中止を通知します。 */
	public void downloadCanceled() throws RemoteException;

	/** キューのダウンロードがすべて終わったことを通知します。 */
	public void completed() throws RemoteException;

	/**
	 * ダウンロードの準備を通知します。
	 * 
	 * @param id downloads テーブルの _id
	 */
	public void prepareDownload(int id) throws RemoteException;

	/**
	 * ダウンロードの開始を通知します。
	 * 
	 * @param id downloads テーブルの _id
	 * @param size ファイルサイズ
	 */
	public void startDownload(int id, int size) throws RemoteException;

	/**
	 * 進捗を通知します。
	 * 
	 * @param id downloads テーブルの _id
	 * @param bytes 受信済みバイト数
	 */
	public void notifyProgress(int id, int bytes) throws RemoteException;

	/**
	 * 1冊のダウンロード完了を通知します。
	 * 
	 * @param uri 登録した書籍の Uri
	 */
	public void endDownload(String uri) throws RemoteException;

	/**
	 * ダウンロードの準備を通知します。
	 * 
	 * @param fileName 書名
	 */
	public void prepareDownload(String fileName) throws RemoteException;

	/**
	 * ダウンロードの開始を通知します。
	 * 
	 * @param filePath 書名
	 * @param found ファイルサイズ (不明なら -1)
	 */
	public void startDownload(String filePath, int found) throws RemoteException;

	/**
	 * 進捗を通知します。
	 * 
	 * @param fileName 書名
	 * @param done 受信済みバイト数
	 * @param analSize ファイルサイズ (不明なら -1)
	 */
	public void notifyProgress(String fileName, int done, int analSize) throws RemoteException;

	/**
	 * ページ単位のダウンロードの進捗を通知します。
	 * 
	 * @param filePath 書籍ファイルのパス
	 * @param url ダウンロード元
	 * @param size 全ページ数
	 * @param readed 取得済みページ数
	 */
	public void notifyPartialProgress(String filePath, String url, int size, int readed)
			throws RemoteException;

	/** ページ単位のダウンロードで全ページが揃ったことを通知します。 */
	public void endPartial() throws RemoteException;

	/**
	 * 1冊のダウンロード終了を通知します。
	 * 
	 * @param filePath 書籍ファイルのパス (失敗時は null)
	 * @param errorCode 0: 成功、負数: 失敗
	 */
	public void downloadEnd(String filePath, int errorCode) throws RemoteException;
}
