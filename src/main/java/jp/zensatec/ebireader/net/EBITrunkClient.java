/*
 * Exposes the trunk server's folder, book, device, synchronization, download and upload operations
 * as blocking calls that throw one checked exception type. Except getSynchronizeStatus, each
 * method that gets past its argument guard calls connect on the shared EBIHttpClient, passes the
 * value it returns as the first argument of the matching request on that same instance, and
 * returns the request's result. Most results are returned unchanged; getRegistBookConfirm is the
 * exception and parses its result into an int. No error state is kept on this object: the status
 * put into each exception is read from a static field of EBIHttpClient that the method names.
 * getSynchronizeStatus skips connect altogether and reports failure by returning null instead of
 * throwing.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.util.Support;

/**
 * Wraps EBIHttpClient so that every trunk call follows the same pattern. It connects with
 * connect(false) to get the session id and sends the request. If the request fails with code 1001 or
 * 1002, it reconnects once with connect(true) and sends the same request once more. Any other
 * code, or any failure during that single retry, is rethrown as EBITrunkException. The exception
 * carries the HTTP code, the matching EBIHttpClient status field as read when it is built, and the
 * message.
 */
public class EBITrunkClient {
	/**
	 * Tag for the one debug log line, in getSynchronizeStatus.
	 */
	private static final String LOG_TAG = "EBITrunkClient";
	/**
	 * Read only by getSynchronizeStatus, which uses it to look up the package version; no other
	 * method touches it.
	 */
	Context mContext;
	/**
	 * One EBIHttpClient per EBITrunkClient, reused by every method. Each method passes the value
	 * returned by connect straight into a request on this same instance.
	 */
	EBIHttpClient client;
	/**
	 * Folder id constants for callers. Within this class only TRUNK_FOLDER_HONTSUKU changes
	 * behaviour, in getBookList. The others are not read here, and any of them reaches the client
	 * unchanged like any other int id.
	 */
	public static final int TRUNK_FOLDER_ALL = -1;
	public static final int TRUNK_FOLDER_LIBRARY = 0;
	public static final int TRUNK_FOLDER_HONTSUKU = -3;
	public static final int TRUNK_FOLDER_RECENT_BUY = -2;
	public static final int TRUNK_FOLDER_PREINSTALL = -9;
	public static final int TRUNK_FOLDER_LIMIT = 300;
	public static final int TRUNK_FOLDER_TRASH = 9999;

	public EBITrunkClient(Context context) {
		mContext = context;
		// Build.VERBOSE_NET is handed to the new client. getSynchronizeStatus checks the same flag
		// before printing a stack trace.
		client = new EBIHttpClient( context, Build.VERBOSE_NET );
	}

	/**
	 * Returns the folder list in the given mode. The result is whatever the second call returned
	 * when a retry happened.
	 */
	public List<ContentValues> getFolderList(String mode) throws EBITrunkException {
		String sessionId = null;

		// A connect failure with 1001 or 1002 is swallowed here rather than thrown. The first
		// request then runs with sessionId still null, and the retry path below is what obtains a
		// fresh session id.
		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002){

			}else{
				// Any code other than 1001 or 1002 stops the call before a request is sent. The
				// exception carries mTrunkConnectStatus as it reads at this moment.
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> folders = null;

		try {
			folders = client.getFolderList( sessionId, mode );
		} catch (EBIHttpException e) {
			// Worked case: connect(false) throws 1002, so sessionId stays null, and this request
			// then throws 1001. The empty branch falls through to the reconnect below. If the
			// request had thrown 500 instead, the exception would carry 500 and
			// mGetFolderlistStatus, not the connect status.
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			try {
				// connect(true) is reached only from a 1001 or 1002 failure of the request. A
				// failure of the first connect on its own never leads here.
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				// A failure of this second connect is thrown at once, even when its code is 1001
				// or 1002. There is no third attempt.
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				folders = client.getFolderList( sessionId, mode );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		// No null check is made, so a null returned by the client reaches the caller as null.
		return folders;
	}

	/**
	 * folderId and folderName are sent without checks. Unlike createFolder, an empty or null name
	 * still leads to a connect and a request.
	 */
	public void renameFolder( int folderId, String folderName ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			// Nothing is returned, so the only sign of success is that no exception is thrown.
			client.renameFolder( sessionId, folderId, folderName );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRenameFolderStatus, e.getMessage());
			}
			try {
				// The new value replaces sessionId, so the retry below uses it and not the value
				// from the first connect.
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.renameFolder( sessionId, folderId, folderName );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRenameFolderStatus, he.getMessage());
			}
		}
	}

	public void createFolder( String folderName ) throws EBITrunkException {
		// A null or empty name ends the call quietly, with no connect and no exception, so the
		// caller sees the same outcome as a successful create. A name made of one space passes
		// this check and is sent.
		if( folderName == null || folderName.length() == 0){
			return;
		}
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.createFolder( sessionId, folderName );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				// Failures of the folder request carry mCreateFolderStatus. mTrunkConnectStatus is
				// used only for failures of the connect calls.
				throw new EBITrunkException( e.code, EBIHttpClient.mCreateFolderStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.createFolder( sessionId, folderName );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mCreateFolderStatus, he.getMessage());
			}
		}

	}

	/**
	 * Any int id is sent, including the negative constants and TRUNK_FOLDER_TRASH. No id is
	 * filtered or rejected here.
	 */
	public void deleteFolder( int folderId ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.deleteFolder( sessionId, folderId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteFolderStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.deleteFolder( sessionId, folderId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteFolderStatus, he.getMessage());
			}
		}
	}

	/**
	 * Moves a folder, passing folderId and targetId through unchanged. Failures of the request
	 * itself are reported with mDeleteFolderStatus.
	 */
	public void moveFolder( int folderId, int targetId ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.moveFolder( sessionId, folderId, targetId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteFolderStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.moveFolder( sessionId, folderId, targetId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteFolderStatus, he.getMessage());
			}
		}
	}

	/**
	 * Fetches one page of books, from row firstRowNum to row lastRowNum.
	 */
	public List<ContentValues> getBookList(int folderId,
			int mode, int firstRowNum, int lastRowNum, String source,
			String modifiedFrom) throws EBITrunkException {
		// firstRowNum and lastRowNum are neither compared nor bounded here. For example, 50 and 10
		// reach the client exactly as given.
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> values = null;

		try {
			// TRUNK_FOLDER_HONTSUKU is served by getPhotobookBookList, which receives null in
			// place of modifiedFrom. So the modifiedFrom argument has no effect for that folder.
			// All other ids, including the other negative constants, go to getBookListPaging.
			if ( folderId == TRUNK_FOLDER_HONTSUKU) {
				values = client.getPhotobookBookList( sessionId, mode, firstRowNum, lastRowNum, source, null );
			} else {
				// modifiedFrom is passed on only in this branch, and source goes to both branches.
				values = client.getBookListPaging( sessionId, folderId,
						mode, firstRowNum, lastRowNum, source, modifiedFrom );
			}
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetBooklistStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				// The retry repeats the same folder test. A TRUNK_FOLDER_HONTSUKU request is
				// therefore retried through getPhotobookBookList with null, never through
				// getBookListPaging.
				if ( folderId == TRUNK_FOLDER_HONTSUKU ) {
					values = client.getPhotobookBookList( sessionId, mode, firstRowNum, lastRowNum, source, null  );
				} else {
					values = client.getBookListPaging( sessionId, folderId,
							mode, firstRowNum, lastRowNum, source, modifiedFrom );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetBooklistStatus, he.getMessage());
			}
		}

		return values;
	}

	/**
	 * bookId must not be null. startsWith is called on it only after connect has run, and a null
	 * id would raise NullPointerException there rather than EBITrunkException.
	 */
	public Map<String, String> getBookInfo( String bookId, String langId ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> info = null;

		try {
			// Ids beginning with "JPN-PHB-" are served by getPhotoBookInfo, which does not receive
			// langId. All other ids go to getBookInfo with langId.
			if ( bookId.startsWith("JPN-PHB-") ){
				info = client.getPhotoBookInfo( sessionId, bookId );
			} else {
				info = client.getBookInfo( sessionId, bookId, langId );
			}
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetBookinfoStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				// The prefix test is case-sensitive and is repeated on retry. An id written in
				// lower case goes to getBookInfo on both attempts.
				if ( bookId.startsWith("JPN-PHB-") ){
					info = client.getPhotoBookInfo( sessionId, bookId );
				} else {
					info = client.getBookInfo( sessionId, bookId, langId );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetBookinfoStatus, he.getMessage());
			}
		}

		return info;
	}

	public void moveBooks(  String[] bookIds, String folderId ) throws EBITrunkException {
		// A null or empty array returns before any connect, so no request is made for zero books.
		if( bookIds == null || bookIds.length == 0){
			return;
		}
		// count is the array length, null elements included, and is sent separately from the
		// joined string.
		int count = bookIds.length;
		StringBuilder builder = new StringBuilder();

		// Puts a tab between each pair of ids and none at the end. {"A","B","C"} becomes A, tab,
		// B, tab, C with count 3, and a single id is sent with no tab. StringBuilder appends a
		// null element as the text null.
		for( int i = 0; i < bookIds.length; i++){
			builder.append( bookIds[i] );
			if( i != bookIds.length - 1){
				builder.append( "\t" );
			}
		}

		String ids = builder.toString();
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			// folderId is a String here, unlike the int ids taken by the folder methods, and it is
			// passed without a check.
			client.moveBooks( sessionId, folderId, count, ids);
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mMoveBooksStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				// The retry reuses the joined string and count, which were built once before
				// connecting.
				client.moveBooks( sessionId, folderId, count, ids);
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mMoveBooksStatus, he.getMessage());
			}
		}
	}

	/**
	 * The value returned by connect is held as trunkUrl here. It is obtained and passed exactly as
	 * sessionId is in the other methods.
	 */
	public void registDevice( String service ) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			// service goes to the client as given. Failures carry mRegistDeviceStatus, which
			// renameDevice also uses.
			client.registDevice( trunkUrl, service );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRegistDeviceStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.registDevice( trunkUrl, service );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRegistDeviceStatus, he.getMessage());
			}
		}
	}

	/**
	 * Returns one string map per device, exactly as the client built the list. A null list from
	 * the client reaches the caller unchanged.
	 */
	public List<Map<String, String>> getDeviceList() throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if ( e.code == 1001 || e.code == 1002 ) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> devices = null;
		try {
			devices = client.getDeviceList( sessionId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetDevicelistStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				devices = client.getDeviceList( sessionId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetDevicelistStatus, he.getMessage());
			}
		}

		return devices;
	}

	/**
	 * deviceId is not checked here. Failures of the request carry mRemoveDeviceStatus.
	 */
	public void removeDevice(String deviceId) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.removeDevice( sessionId, deviceId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRemoveDeviceStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.removeDevice( sessionId, deviceId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRemoveDeviceStatus, he.getMessage());
			}
		}
	}

	/**
	 * deviceId and name are passed without checks. Failures of the request carry
	 * mRegistDeviceStatus, the same field that registDevice uses.
	 */
	public void renameDevice(String deviceId, String name) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.renameDevice( sessionId, deviceId, name );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRegistDeviceStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.renameDevice( sessionId, deviceId, name );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRegistDeviceStatus, he.getMessage());
			}
		}
	}

	/**
	 * Takes no arguments, so only the value returned by connect is sent. The array is returned as
	 * the client gave it.
	 */
	public String[] getConnectedDeviceList() throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String[] devices = null;

		try {
			devices = client.getConnectedDeviceList( trunkUrl );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetConnectedDevicelistStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				devices = client.getConnectedDeviceList( trunkUrl );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetConnectedDevicelistStatus, he.getMessage());
			}
		}

		return devices;
	}

	/**
	 * deviceId is passed without a check. Failures carry mRegistDeviceWithNewIDStatus, which is a
	 * different field from the one registDevice uses.
	 */
	public void registDeviceWithNewID(String deviceId) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.registDeviceWithNewID( trunkUrl, deviceId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRegistDeviceWithNewIDStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.registDeviceWithNewID( trunkUrl, deviceId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRegistDeviceWithNewIDStatus, he.getMessage());
			}
		}
	}

	/**
	 * Both bookId and langId are required. If either is null, the method returns null without
	 * connecting, so null here does not mean a failed request.
	 */
	public Map<String, String> downloadBook( String bookId, String langId ) throws EBITrunkException {
		if( bookId != null && langId != null ){
		}else{
			return null;
		}

		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> info = null;

		try {
			// Both ids are known to be non-null at this point because of the guard at the top.
			info = client.downloadBook( sessionId, bookId, langId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				info = client.downloadBook( sessionId, bookId, langId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookStatus, he.getMessage());
			}
		}

		return info;
	}

	/**
	 * Only procId is checked. A null procId returns without connecting, while mode is passed on
	 * even when it is null.
	 */
	public void downloadBookNotify( String procId, String mode ) throws EBITrunkException {
		String sessionId = null;

		if (procId == null) {
			return;
		}

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.downloadBookNotify( sessionId, procId, mode );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookNotifyStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.downloadBookNotify( sessionId, procId, mode );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookNotifyStatus, he.getMessage());
			}
		}
	}

	/**
	 * None of the string arguments is checked for null. All of them are passed through, and
	 * uploadBookType is first turned into a source word below.
	 */
	public Map<String, String> uploadBook(String bookId, String title,
			String ebiFileName, String buyDate, String langId,
			String condition, String folderId, int uploadBookType) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> map = null;

		String sourceTypeOfServer;
		// Only 0 maps to ebdl; every other value, such as 1 or -1, maps to trunk. The word is
		// computed before the request, so the first call and the retry send the same one.
		if ( uploadBookType == 0 ) {
			sourceTypeOfServer = "ebdl";
		} else {
			sourceTypeOfServer = "trunk";
		}

		try {
			map = client.uploadBook( sessionId, bookId, title, ebiFileName,
					buyDate, langId, condition, folderId, sourceTypeOfServer );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mUploadBookStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.uploadBook( sessionId, bookId, title, ebiFileName, buyDate,
						langId, condition, folderId, sourceTypeOfServer );
			}catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUploadBookStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Sends the notification for procId, retrying once on 1001 or 1002.
	 */
	public void uploadBookNotify(String procId) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			// Unlike downloadBookNotify, this method does not test procId for null first. A null
			// procId still causes a connect and is sent.
			client.uploadBookNotify( sessionId, procId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mUploadBookNotifyStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.uploadBookNotify( sessionId, procId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUploadBookNotifyStatus, he.getMessage());
			}
		}
	}

	/**
	 * bookCount, bookIdList and keyword are passed through unchanged. Failures of the request
	 * itself are reported with mSynchronizeBeginStatus, as in the other synchronize methods.
	 */
	public List<Map<String, String>> synchronizeLocal(int bookCount, String bookIdList,
			String keyword) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			map = client.synchronizeLocal( sessionId, bookCount, bookIdList, keyword );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizeLocal( sessionId, bookCount, bookIdList, keyword );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Same pattern as synchronizeLocal, with trunkIdList, statusList, flagList and option passed
	 * through in place of keyword.
	 */
	public List<Map<String, String>> synchronizeIntegration(int bookCount,
			String bookIdList, String trunkIdList, String statusList, String flagList, String option )
			throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			// All seven values go to the client in the order received. bookCount is not checked
			// against the contents of bookIdList.
			map = client.synchronizeIntegration( sessionId, bookCount, bookIdList, trunkIdList, statusList, flagList, option );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizeIntegration( sessionId, bookCount, bookIdList, trunkIdList, statusList, flagList, option );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Calls synchronizePhotobookLocal. Note that no keyword is sent for photobooks.
	 */
	public List<Map<String, String>> synchronizePhotobook(int bookCount, String bookIdList) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			map = client.synchronizePhotobookLocal( sessionId, bookCount, bookIdList );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizePhotobookLocal( sessionId, bookCount, bookIdList );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * The only method here that neither connects nor retries, and it does not throw
	 * EBITrunkException. Any EBIHttpException becomes a null return, and a null returned by the
	 * client itself looks the same to the caller.
	 */
	public String getSynchronizeStatus(String token){
		String retStatus;

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "checkStatus: " + token );
		}

		try {
			// Sends the fixed platform word android and this app's package version, read through
			// mContext, together with the token. No session value is involved.
			retStatus = client.getSynchronizeStatus(
					"android", Support.getPackageVersion( mContext ), token );
		} catch (EBIHttpException e) {
			// The stack trace prints only when Build.VERBOSE_NET is set. Otherwise the failure is
			// silent apart from the null result.
			if (Build.VERBOSE_NET) {
				e.printStackTrace();
			}
			return null;
		}

		return retStatus;
	}

	/**
	 * A null issueId returns null before connecting, so a null result can mean either a skipped
	 * call or a null returned by the client.
	 */
	public Map<String, String> downloadEbix(String issueId) throws EBITrunkException {
		Map<String, String> result = null;
		if ( issueId == null ) {
			return null;
		}

		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			result = client.downloadEbix( trunkUrl, issueId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				// Failures of downloadEbix carry mDownloadEBIXStatus, and failures of either
				// connect carry mTrunkConnectStatus.
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.downloadEbix( trunkUrl, issueId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadEBIXStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * Has the same null guard as downloadEbix, here on productId. Failures of the request carry
	 * mDownloadEbipreStatus.
	 */
	public Map<String, String> downloadEbipre(String productId) throws EBITrunkException {
		Map<String, String> result = null;
		if ( productId == null ) {
			return null;
		}

		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			result = client.downloadEbipre( trunkUrl, productId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadEbipreStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.downloadEbipre( trunkUrl, productId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadEbipreStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * A null bookId returns null without connecting. Failures of the request carry
	 * mDownloadEBIXStatus, the field that downloadEbix uses.
	 */
	public Map<String, String> downloadPhotobook(String bookId) throws EBITrunkException {
		Map<String, String> result = null;
		if ( bookId == null ) {
			return null;
		}

		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			result = client.downloadPhotobook( trunkUrl, bookId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadEBIXStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.downloadPhotobook( trunkUrl, bookId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadEBIXStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * Neither bookId nor ecId is checked. Failures of the request carry mDeleteBooksStatus, the
	 * field that deleteBooks also uses.
	 */
	public String getDownloadKey( String bookId, String ecId ) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String key = null;

		try {
			key = client.getDownloadKey( trunkUrl, bookId, ecId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteBooksStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				key = client.getDownloadKey( trunkUrl, bookId, ecId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteBooksStatus, he.getMessage());
			}
		}

		return key;
	}

	/**
	 * Returns the single string the client gives back. Failures of the request carry
	 * mGetFolderlistStatus, the field that getFolderList uses.
	 */
	public String getECBookInfo(String bookId, String dealerId, String langId)
			throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String status = null;

		try {
			status = client.getECBookInfo( sessionId, bookId, dealerId, langId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				status = client.getECBookInfo( sessionId, bookId, dealerId, langId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		return status;
	}

	/**
	 * Deletes the listed books, retrying once on 1001 or 1002.
	 */
	public void deleteBooks( String bookIdList, String langIdList, int bookCount, int force, boolean isPhotobook ) throws EBITrunkException {
		// bookIdList and bookCount are passed separately, and nothing here checks one against the
		// other.
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			// Photobooks go to deletePhotoBooks, which receives neither langIdList nor force.
			// Those two arguments only matter for regular books.
			if(isPhotobook){
				client.deletePhotoBooks( sessionId, bookIdList, bookCount );

			} else {
				client.deleteBooks( sessionId, bookIdList, langIdList, bookCount, force );
			}
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteBooksStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				// The retry repeats the isPhotobook choice, so both attempts go to the same client
				// method. Failures of either branch carry mDeleteBooksStatus.
				if(isPhotobook){
					client.deletePhotoBooks( sessionId, bookIdList, bookCount );
				}else{
					client.deleteBooks( sessionId, bookIdList, langIdList, bookCount, force );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteBooksStatus, he.getMessage());
			}
		}
	}

	/**
	 * Reads the condition for bookId, order and touchDate, retrying once on 1001 or 1002.
	 */
	public Map<String, String> getCondition( String bookId, String order, String touchDate ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> result = null;

		try {
			// bookId, order and touchDate are passed without checks. The result map is returned
			// exactly as the client built it.
			result = client.getCondition( sessionId, bookId, order, touchDate );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetConditionStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.getCondition( sessionId, bookId, order, touchDate );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetConditionStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * Sends types, infos and modDate along with bookId and order, and none of them is validated.
	 * Failures of the request carry mUpdateConditionStatus, a different field from the one
	 * getCondition uses.
	 */
	public Map<String, String> updateCondition( String bookId, String order,
			String types, String infos, String modDate ) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> result = null;

		try {
			result = client.updateCondition( sessionId, bookId, order, types, infos, modDate );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mUpdateConditionStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.updateCondition( sessionId, bookId, order, types, infos, modDate );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUpdateConditionStatus, he.getMessage());
			}
		}

		return result;
	}

	public int synchronizeFolder(int folderId, int bookCount, String modifiedFrom)
			throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		// The 0 here is never what a failure returns. Every failure path throws, so the method
		// returns only a value the client actually produced.
		int count = 0;

		try {
			count = client.synchronizeFolder( sessionId, folderId, bookCount, modifiedFrom );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDefaultTrunkStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				count = client.synchronizeFolder( sessionId, folderId, bookCount, modifiedFrom );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDefaultTrunkStatus, he.getMessage());
			}
		}

		return count;
	}

	/**
	 * folderId and state are passed straight through. Failures of the request carry
	 * mDefaultTrunkStatus, as they do in synchronizeFolder.
	 */
	public String getStorageFolder(int folderId, String state)
			throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String path = null;

		try {
			path = client.getStorageFolder( sessionId, folderId, state );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDefaultTrunkStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				path = client.getStorageFolder( sessionId, folderId, state );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDefaultTrunkStatus, he.getMessage());
			}
		}

		return path;

	}

	/**
	 * sku is passed without a check, and the client's string is returned unchanged. Failures of
	 * the request carry mGetFolderlistStatus, the field that getFolderList uses.
	 */
	public String downloadEbdl(String sku) throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String path = null;

		try {
			path = client.downloadEbdl( sessionId, sku );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				path = client.downloadEbdl( sessionId, sku );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		return path;
	}

	/**
	 * Sends nothing beyond the value returned by connect. Failures of the request carry
	 * mShopListStatus.
	 */
	public List<ContentValues> getShopList() throws EBITrunkException {
		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> values = null;
		try {
			values = client.getShopList( sessionId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002){

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mShopListStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				values = client.getShopList( sessionId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mShopListStatus, he.getMessage());
			}
		}
		return values;
	}

	/**
	 * Unlike the other methods, this one turns the server's string into an int before returning
	 * it, after the usual connect, request and single retry.
	 */
	public int getRegistBookConfirm(
			String bookId, String jukPass) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String str = null;

		try {
			str = client.getRegistBookConfirm( trunkUrl, bookId, jukPass );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mGetRegistBookConfirmStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				str = client.getRegistBookConfirm( trunkUrl, bookId, jukPass );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetRegistBookConfirmStatus, he.getMessage());
			}
		}

		// 0 is the fallback for every outcome that is not numeric, so a reply of 0 cannot be told
		// apart from an empty or unparsable one.
		int result = 0;

		// A null or empty string returns 0 without any attempt to parse it.
		if( str == null || str.length() < 1){
			return result;
		}

		try{
			// Integer.parseInt accepts only an optional sign followed by decimal digits. 12 gives
			// 12 and -3 gives -3, but 12 with a trailing space, or 3000000000, throws, and the
			// catch leaves the result at 0.
			result = Integer.parseInt(str);
		}catch(Exception e){
			// The stack trace prints only when Build.VERBOSE is set. Otherwise a parse failure is
			// silent.
			if (Build.VERBOSE) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * A null bookId returns null without connecting. Failures of the request carry
	 * mDownloadBookStatus, the field that downloadBook uses.
	 */
	public Map<String, String> getAutographed(String bookId) throws EBITrunkException {
		Map<String, String> result = null;
		if ( bookId == null ) {
			return null;
		}

		String sessionId = null;

		try {
			sessionId = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			result = client.getAutographed( sessionId, bookId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookStatus, e.getMessage());
			}
			try {
				sessionId = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.getAutographed( sessionId, bookId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookStatus, he.getMessage());
			}
		}

		return result;
	}

}
