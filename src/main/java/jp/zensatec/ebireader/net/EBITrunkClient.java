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
 * connect(false) to get trunkUrl and sends the request. If the request fails with code 1001 or
 * 1002, it reconnects once with connect(true) and sends the same request once more. Any other
 * code, or any failure during that single retry, is rethrown as EBITrunkException. The exception
 * carries the HTTP code, the matching EBIHttpClient status field as read when it is built, and the
 * message.
 */
public class EBITrunkClient {
	private static final String LOG_TAG = "EBITrunkClient";
	Context mActivity;
	EBIHttpClient client;
	/**
	 * Folder ids shared with callers. In this class only TRUNK_FOLDER_HONTSUKU changes behaviour,
	 * in getBookList. The other values are passed through unchanged.
	 */
	public static final int TRUNK_FOLDER_ALL = -1;
	public static final int TRUNK_FOLDER_LIBRARY = 0;
	public static final int TRUNK_FOLDER_HONTSUKU = -3;
	public static final int TRUNK_FOLDER_RECENT_BUY = -2;
	public static final int TRUNK_FOLDER_PREINSTALL = -9;
	public static final int TRUNK_FOLDER_LIMIT = 300;
	public static final int TRUNK_FOLDER_TRASH = 9999;

	/**
	 * Each instance owns one EBIHttpClient, built from the given context with network verbosity
	 * taken from Build.VERBOSE_NET. The context is also kept for getSynchronizeStatus, which reads
	 * the package version from it.
	 */
	public EBITrunkClient(Context activity) {
		mActivity = activity;
		client = new EBIHttpClient( activity, Build.VERBOSE_NET );
	}

	/**
	 * Returns the folder list in the given order. The result is whatever the second call returned
	 * when a retry happened.
	 */
	public List<ContentValues> getFolderList(String order) throws EBITrunkException {
		String trunkUrl = null;

		// A connect failure with 1001 or 1002 is swallowed here rather than thrown. The first
		// request then runs with trunkUrl still null, and the retry path below is what obtains a
		// fresh URL.
		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			// Only these two codes lead to the reconnect and second attempt. Every other code ends
			// the method at once with the connect status.
			if (e.code == 1001 || e.code == 1002){

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> folders = null;

		try {
			folders = client.getFolderList( trunkUrl, order );
		} catch (EBIHttpException e) {
			// A request failure with 1001 or 1002 falls through to the single retry below. Any
			// other code is thrown with the folder-list status.
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			// The retry reconnects with the flag set to true before resending. A failure here is
			// reported with the connect status, not the request status.
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			// Second and last attempt. There is no further loop, so a repeated 1001 or 1002 is
			// thrown like any other code.
			try {
				folders = client.getFolderList( trunkUrl, order );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		return folders;
	}

	/**
	 * Renames a folder, using the same connect, request and single-retry pattern as getFolderList.
	 */
	public void renameFolder( int folderId, String folderName ) throws EBITrunkException {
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
			client.renameFolder( trunkUrl, folderId, folderName );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRenameFolderStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.renameFolder( trunkUrl, folderId, folderName );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRenameFolderStatus, he.getMessage());
			}
		}
	}

	/**
	 * A null or empty name returns without any network call, so nothing is created and nothing is
	 * thrown.
	 */
	public void createFolder( String folderName ) throws EBITrunkException {
		if( folderName == null || folderName.length() == 0){
			return;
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
			client.createFolder( trunkUrl, folderName );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mCreateFolderStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.createFolder( trunkUrl, folderName );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mCreateFolderStatus, he.getMessage());
			}
		}

	}

	/**
	 * Deletes the folder with the given id, retrying once on 1001 or 1002.
	 */
	public void deleteFolder( int folderId ) throws EBITrunkException {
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
			client.deleteFolder( trunkUrl, folderId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteFolderStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.deleteFolder( trunkUrl, folderId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteFolderStatus, he.getMessage());
			}
		}
	}

	/**
	 * Moves a folder, passing trunkId and folderId through unchanged. Failures of the request
	 * itself are reported with mDeleteFolderStatus.
	 */
	public void moveFolder( int trunkId, int folderId ) throws EBITrunkException {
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
			client.moveFolder( trunkUrl, trunkId, folderId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDeleteFolderStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.moveFolder( trunkUrl, trunkId, folderId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteFolderStatus, he.getMessage());
			}
		}
	}

	/**
	 * Fetches one page of books, starting at startIndex with up to listCount entries.
	 */
	public List<ContentValues> getBookList(int folderId,
			int startIndex, int listCount, int collationId, String source,
			String sort) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> values = null;

		try {
			// TRUNK_FOLDER_HONTSUKU is served by getPhotobookBookList, which receives null in
			// place of sort. So the sort argument has no effect for that folder. All other ids,
			// including the other negative constants, go to getBookListPaging.
			if ( folderId == TRUNK_FOLDER_HONTSUKU) {
				values = client.getPhotobookBookList( trunkUrl, startIndex, listCount, collationId, source, null );
			} else {
				values = client.getBookListPaging( trunkUrl, folderId,
						startIndex, listCount, collationId, source, sort );
			}
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetBooklistStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				// The retry must branch exactly like the first attempt, so that both attempts hit
				// the same endpoint.
				if ( folderId == TRUNK_FOLDER_HONTSUKU ) {
					values = client.getPhotobookBookList( trunkUrl, startIndex, listCount, collationId, source, null  );
				} else {
					values = client.getBookListPaging( trunkUrl, folderId,
							startIndex, listCount, collationId, source, sort );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetBooklistStatus, he.getMessage());
			}
		}

		return values;
	}

	/**
	 * bookId must not be null, because startsWith is called on it before any request is sent.
	 */
	public Map<String, String> getBookInfo( String bookId, String extra ) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> info = null;

		try {
			// Ids beginning with "JPN-PHB-" are served by getPhotoBookInfo, which does not receive
			// extra. All other ids go to getBookInfo with extra.
			if ( bookId.startsWith("JPN-PHB-") ){
				info = client.getPhotoBookInfo( trunkUrl, bookId );
			} else {
				info = client.getBookInfo( trunkUrl, bookId, extra );
			}
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetBookinfoStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				if ( bookId.startsWith("JPN-PHB-") ){
					info = client.getPhotoBookInfo( trunkUrl, bookId );
				} else {
					info = client.getBookInfo( trunkUrl, bookId, extra );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetBookinfoStatus, he.getMessage());
			}
		}

		return info;
	}

	/**
	 * A null or empty array returns without any network call.
	 */
	public void moveBooks(  String[] bookIds, String folderId ) throws EBITrunkException {
		if( bookIds == null || bookIds.length == 0){
			return;
		}
		// count is sent together with the joined ids, so it must equal the number of entries in
		// ids.
		int count = bookIds.length;
		StringBuilder builder = new StringBuilder();

		// Joins the ids with a tab between each pair and no trailing tab. For example, {"a", "b",
		// "c"} becomes "a\tb\tc" with count 3. An id that itself contains a tab would split into
		// extra entries.
		for( int i = 0; i < bookIds.length; i++){
			builder.append( bookIds[i] );
			if( i != bookIds.length - 1){
				builder.append( "\t" );
			}
		}

		String ids = builder.toString();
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
			client.moveBooks( trunkUrl, folderId, count, ids);
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mMoveBooksStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.moveBooks( trunkUrl, folderId, count, ids);
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mMoveBooksStatus, he.getMessage());
			}
		}
	}

	/**
	 * Registers this device for the given service, retrying once on 1001 or 1002.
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
	 * Returns the device list produced by EBIHttpClient.getDeviceList, as is.
	 */
	public List<Map<String, String>> getDeviceList() throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if ( e.code == 1001 || e.code == 1002 ) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> devices = null;
		try {
			devices = client.getDeviceList( trunkUrl );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetDevicelistStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				devices = client.getDeviceList( trunkUrl );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetDevicelistStatus, he.getMessage());
			}
		}

		return devices;
	}

	/**
	 * Removes the device with the given id, retrying once on 1001 or 1002.
	 */
	public void removeDevice(String deviceId) throws EBITrunkException {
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
			client.removeDevice( trunkUrl, deviceId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mRemoveDeviceStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.removeDevice( trunkUrl, deviceId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRemoveDeviceStatus, he.getMessage());
			}
		}
	}

	/**
	 * Renames a device. Request failures are reported with mRegistDeviceStatus.
	 */
	public void renameDevice(String deviceId, String name) throws EBITrunkException {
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
			client.renameDevice( trunkUrl, deviceId, name );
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
				client.renameDevice( trunkUrl, deviceId, name );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mRegistDeviceStatus, he.getMessage());
			}
		}
	}

	/**
	 * Returns the connected device list produced by EBIHttpClient.getConnectedDeviceList, as is.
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
	 * Registers the device under the given id, retrying once on 1001 or 1002.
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
	 * Both bookId and extra are required. If either is null, the method returns null without
	 * connecting, so null here does not mean a failed request.
	 */
	public Map<String, String> downloadBook( String bookId, String extra ) throws EBITrunkException {
		if( bookId != null && extra != null ){
		}else{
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

		Map<String, String> info = null;

		try {
			info = client.downloadBook( trunkUrl, bookId, extra );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				info = client.downloadBook( trunkUrl, bookId, extra );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookStatus, he.getMessage());
			}
		}

		return info;
	}

	/**
	 * Only bookId is checked. A null bookId returns without connecting, while extra is passed on
	 * even when it is null.
	 */
	public void downloadBookNotify( String bookId, String extra ) throws EBITrunkException {
		String trunkUrl = null;

		if (bookId == null) {
			return;
		}

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		try {
			client.downloadBookNotify( trunkUrl, bookId, extra );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookNotifyStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.downloadBookNotify( trunkUrl, bookId, extra );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookNotifyStatus, he.getMessage());
			}
		}
	}

	/**
	 * Sends the upload metadata and returns the map that EBIHttpClient.uploadBook produces.
	 */
	public Map<String, String> uploadBook(String title, String author,
			String pubdate, String categoryId, String sourceType,
			String fileName, String key, int uploadBookType) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> map = null;

		String sourceTypeOfServer;
		// uploadBookType 0 maps to "ebdl", and any other value, including negatives, maps to
		// "trunk".
		if ( uploadBookType == 0 ) {
			sourceTypeOfServer = "ebdl";
		} else {
			sourceTypeOfServer = "trunk";
		}

		try {
			map = client.uploadBook( trunkUrl, title, author, pubdate,
					categoryId, sourceType, fileName, key, sourceTypeOfServer );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mUploadBookStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.uploadBook( trunkUrl, title, author, pubdate, categoryId,
						sourceType, fileName, key, sourceTypeOfServer );
			}catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUploadBookStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Sends the notification for uploadKey, retrying once on 1001 or 1002.
	 */
	public void uploadBookNotify(String uploadKey) throws EBITrunkException {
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
			client.uploadBookNotify( trunkUrl, uploadKey );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mUploadBookNotifyStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				client.uploadBookNotify( trunkUrl, uploadKey );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUploadBookNotifyStatus, he.getMessage());
			}
		}
	}

	/**
	 * hash, dt and keyword are passed through unchanged. Failures of the request itself are
	 * reported with mSynchronizeBeginStatus, as in the other synchronize methods.
	 */
	public List<Map<String, String>> synchronizeLocal(int hash, String dt,
			String keyword) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			map = client.synchronizeLocal( trunkUrl, hash, dt, keyword );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizeLocal( trunkUrl, hash, dt, keyword );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Same pattern as synchronizeLocal, with media, scroll and scrollUnit also passed through.
	 */
	public List<Map<String, String>> synchronizeIntegration(int hash,
			String dt, String media, String keyword, String scroll, String scrollUnit )
			throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			map = client.synchronizeIntegration( trunkUrl, hash, dt, media, keyword, scroll, scrollUnit );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizeIntegration( trunkUrl, hash, dt, media, keyword, scroll, scrollUnit );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * Calls synchronizePhotobookLocal. Note that no dt is sent for photobooks.
	 */
	public List<Map<String, String>> synchronizePhotobook(int hash, String keyword) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<Map<String, String>> map = null;

		try {
			map = client.synchronizePhotobookLocal( trunkUrl, hash, keyword );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mSynchronizeBeginStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				map = client.synchronizePhotobookLocal( trunkUrl, hash, keyword );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mSynchronizeBeginStatus, he.getMessage());
			}
		}

		return map;
	}

	/**
	 * This is the only method that never connects, never retries and never throws
	 * EBITrunkException. It identifies itself as "android" with the package version, and any
	 * EBIHttpException becomes a null return. Callers must therefore treat null as a failure.
	 */
	public String getSynchronizeStatus(String token){
		String retStatus;

		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "checkStatus: " + token );
		}

		try {
			retStatus = client.getSynchronizeStatus(
					"android", Support.getPackageVersion( mActivity ), token );
		} catch (EBIHttpException e) {
			if (Build.VERBOSE_NET) {
				e.printStackTrace();
			}
			return null;
		}

		return retStatus;
	}

	/**
	 * A null issueId returns null without connecting.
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
	 * A null productId returns null without connecting.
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
	 * A null bookId returns null without connecting. Request failures are reported with
	 * mDownloadEBIXStatus, the same status that downloadEbix uses.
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
	 * Returns the key string from EBIHttpClient.getDownloadKey. Request failures are reported with
	 * mDeleteBooksStatus.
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
	 * Returns the status string as is. Request failures are reported with mGetFolderlistStatus.
	 */
	public String getECBookInfo(String ebId, String ecId, String ecJukPass)
			throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String status = null;

		try {
			status = client.getECBookInfo( trunkUrl, ebId, ecId, ecJukPass );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				status = client.getECBookInfo( trunkUrl, ebId, ecId, ecJukPass );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		return status;
	}

	/**
	 * Deletes one book, retrying once on 1001 or 1002.
	 */
	public void deleteBooks( String bookId, String ecJukPass, int folderId, int isForce, boolean isPhotobook ) throws EBITrunkException {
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
			// Photobooks go to deletePhotoBooks, which receives neither ecJukPass nor isForce.
			// Those two arguments only matter for regular books.
			if(isPhotobook){
				client.deletePhotoBooks( trunkUrl, bookId, folderId );

			} else {
				client.deleteBooks( trunkUrl, bookId, ecJukPass, folderId, isForce );
			}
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
				if(isPhotobook){
					client.deletePhotoBooks( trunkUrl, bookId, folderId );
				}else{
					client.deleteBooks( trunkUrl, bookId, ecJukPass, folderId, isForce );
				}
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDeleteBooksStatus, he.getMessage());
			}
		}
	}

	/**
	 * Reads the condition for key, order and talkPeriod, retrying once on 1001 or 1002.
	 */
	public Map<String, String> getCondition( String key, String order, String talkPeriod ) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> result = null;

		try {
			result = client.getCondition( trunkUrl, key, order, talkPeriod );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mGetConditionStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.getCondition( trunkUrl, key, order, talkPeriod );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetConditionStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * Updates the condition and returns the server's resulting map.
	 */
	public Map<String, String> updateCondition( String key, String order,
			String talkPeriod, String viewer, String platform ) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		Map<String, String> result = null;

		try {
			result = client.updateCondition( trunkUrl, key, order, talkPeriod, viewer, platform );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mUpdateConditionStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.updateCondition( trunkUrl, key, order, talkPeriod, viewer, platform );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mUpdateConditionStatus, he.getMessage());
			}
		}

		return result;
	}

	/**
	 * Returns the count from EBIHttpClient.synchronizeFolder. The initial 0 is never returned on
	 * failure, because every failure path throws.
	 */
	public int synchronizeFolder(int hash, int dt, String folderIds)
			throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		int count = 0;

		try {
			count = client.synchronizeFolder( trunkUrl, hash, dt, folderIds );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDefaultTrunkStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				count = client.synchronizeFolder( trunkUrl, hash, dt, folderIds );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDefaultTrunkStatus, he.getMessage());
			}
		}

		return count;
	}

	/**
	 * Returns the path from EBIHttpClient.getStorageFolder. Request failures are reported with
	 * mDefaultTrunkStatus.
	 */
	public String getStorageFolder(int truId, String state)
			throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String path = null;

		try {
			path = client.getStorageFolder( trunkUrl, truId, state );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mDefaultTrunkStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				path = client.getStorageFolder( trunkUrl, truId, state );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDefaultTrunkStatus, he.getMessage());
			}
		}

		return path;

	}

	/**
	 * Returns the path from EBIHttpClient.downloadEbdl. Request failures are reported with
	 * mGetFolderlistStatus.
	 */
	public String downloadEbdl(String truId) throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		String path = null;

		try {
			path = client.downloadEbdl( trunkUrl, truId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			} else {
				throw new EBITrunkException( e.code, EBIHttpClient.mGetFolderlistStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				path = client.downloadEbdl( trunkUrl, truId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mGetFolderlistStatus, he.getMessage());
			}
		}

		return path;
	}

	/**
	 * Returns the shop list produced by EBIHttpClient.getShopList, as is.
	 */
	public List<ContentValues> getShopList() throws EBITrunkException {
		String trunkUrl = null;

		try {
			trunkUrl = client.connect( false );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mTrunkConnectStatus, e.getMessage());
			}
		}

		List<ContentValues> values = null;
		try {
			values = client.getShopList( trunkUrl );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002){

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mShopListStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				values = client.getShopList( trunkUrl );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mShopListStatus, he.getMessage());
			}
		}
		return values;
	}

	/**
	 * Converts the server's string reply to an int. Network failures still throw, but a reply that
	 * cannot be used becomes 0.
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

		int result = 0;

		// A null or empty reply yields 0.
		if( str == null || str.length() < 1){
			return result;
		}

		// A non-numeric reply also yields 0, so callers cannot tell it apart from a real 0. For
		// example, "3" gives 3 and "abc" gives 0.
		try{
			result = Integer.parseInt(str);
		}catch(Exception e){
			if (Build.VERBOSE) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * A null bookId returns null without connecting. Request failures are reported with
	 * mDownloadBookStatus.
	 */
	public Map<String, String> getAutographed(String bookId) throws EBITrunkException {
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
			result = client.getAutographed( trunkUrl, bookId );
		} catch (EBIHttpException e) {
			if (e.code == 1001 || e.code == 1002) {

			}else{
				throw new EBITrunkException( e.code, EBIHttpClient.mDownloadBookStatus, e.getMessage());
			}
			try {
				trunkUrl = client.connect( true );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mTrunkConnectStatus, he.getMessage());
			}
			try {
				result = client.getAutographed( trunkUrl, bookId );
			} catch (EBIHttpException he) {
				throw new EBITrunkException( he.code, EBIHttpClient.mDownloadBookStatus, he.getMessage());
			}
		}

		return result;
	}

}
