/*
 * Talks to the server's limited free book endpoints with POST requests and parses their line-based
 * text replies. Each public method builds form parameters and opens a SimpleHttpClient through the
 * inherited getClient. It then reads a first status line, hands it to checkStatus, and reads a
 * fixed sequence of further lines in order. Failures become EBIHttpException: an
 * HttpResponseException carries the negated HTTP status code, and any other IOException carries
 * -4000. The reader and the client are closed in finally on every path, and the class keeps no
 * per-call state of its own beyond static endpoint constants.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.telledex.androidlib.net.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

public class FreeBookHttpClient extends EBIHttpClient {
    private static final String LOG_TAG = "FreeBookHttpClient";
    /**
     * Every endpoint URI is built once, when the class loads, by appending a script name to
     * Build.getTrunkServer(), so the server base is fixed for the life of the process.
     */
    private static final String GET_CURRENT_SERVER_TIME_URI       
        = Build.getTrunkServer() + "get_current_server_time.asp";
    private static final String GET_FREE_BOOK_LIST_URI            
        = Build.getTrunkServer() + "get_limited_free_book_list.asp";
    private static final String DOWNLOAD_FREE_BOOK_URI            
        = Build.getTrunkServer() + "download_limited_free_book.asp";
    private static final String GET_FREE_BOOK_KEY_URI             
        = Build.getTrunkServer() + "get_limited_free_book_key.asp";
    private static final String SYNCHRONIZE_FREE_BOOK_URI    	
        = Build.getTrunkServer() + "synchronize_limited_free_book.asp";

	/**
	 * verbose goes to the superclass; most logging below checks Build.VERBOSE_NET instead, and
	 * only the per-row log in synchronizeFreeBook reads mVerbose.
	 */
	public FreeBookHttpClient(Context context, boolean verbose) {
		super(context, verbose);
	}

    /*
     * 現在のサーバ時刻を取得
     * 
     * 戻り値:
     *      現在のサーバ時刻
     *      失敗時 EBIHttpException
     */
    public String getCurrentServerTime() throws EBIHttpException {
        // Both start as null so the finally block can run even when getClient throws before either
        // is assigned.
        SimpleHttpClient client = null;
        BufferedReader in = null;
        try {
            client = getClient(GET_CURRENT_SERVER_TIME_URI,
                               SimpleHttpClient.RequestType.POST,
                               null);
            in = client.getResponseReader();
            // ステータス
            final String status = in.readLine();
            // The reply is consumed strictly line by line, so the status line must be read and
            // checked first; skipping it would shift every later field by one line.
            checkStatus(status);
            // 現在のサーバ時刻
            final String serverTime = in.readLine();
			if (Build.VERBOSE_NET) {
				Log.d(LOG_TAG, "getCurrentServerTime: " + serverTime);
			}
            return serverTime;
        } catch (HttpResponseException e) {
            if (Build.VERBOSE_NET) {
                e.printStackTrace();
            }
            // Negating keeps HTTP failures negative, e.g. a 404 reply becomes code -404.
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (Build.VERBOSE_NET) {
                e.printStackTrace();
            }
            // Every other I/O failure collapses into the single code -4000, keeping only the
            // message.
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            Utils.close(in);
            if (client != null) {
                client.close();
            }
        }
    }

    /*
     * 無料書籍リストの取得
     * 
     * 引数:
     *      sessionId セッションID（nullの場合記すなかった）
     *      envId 端末の環境ID（nullの場合記すなかった）
     *      firstRowNum 1オリジンの表示開始番号
     *      lastRowNum 1オリジンの表示終了番号
     *      updateDate
     * 返値:
     *      成功時: 書籍データ
     *      失敗時: EBIHttpException
     */
    public List<ContentValues> getFreeBookList(
    		String sessionId,
            String envId,
            int firstRowNum,
            int lastRowNum,
            long updateDate) 
    	throws EBIHttpException {

        if (Build.VERBOSE_NET) {
            Log.d(LOG_TAG, "getFreeBookList " + firstRowNum + "  " + lastRowNum);
        }
        
        // sessionid and envid are sent only when non-null, so the caller picks how the device is
        // identified; both row numbers are always sent, while updateDate is never sent and is only
        // copied into each parsed row.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
    	
        if (sessionId != null) {
            params.add(new BasicNameValuePair("sessionid", sessionId));
        }
        if (envId != null) {
            params.add(new BasicNameValuePair("envid", envId));
        }
        params.add(new BasicNameValuePair("firstrownum",
        								  Integer.toString(firstRowNum)));
        params.add(new BasicNameValuePair("lastrownum",
				  						  Integer.toString(lastRowNum)));
        SimpleHttpClient client = null;
        BufferedReader in = null;
        try {
            client = getClient(GET_FREE_BOOK_LIST_URI,
                               SimpleHttpClient.RequestType.POST,
                               params);
            in = client.getResponseReader();
            // ステータス
            final String status = in.readLine();
            checkStatus(status);
            // フォルダ数（使用しない）
            final int folderCount = Integer.parseInt(in.readLine());
            if (Build.VERBOSE_NET) {
            	Log.v(LOG_TAG, "folderCount=" + folderCount);
            }
            
            // 読み込むリストの数
            final int count = Integer.parseInt(in.readLine());
            if (Build.VERBOSE_NET) {
            	Log.v(LOG_TAG, "count=" + count);
            }
            // A count of zero or less yields null, while a positive count whose rows all fail the
            // field check yields an empty list; callers need to handle both results.
            if (count > 0) {
                // データ
                final List<ContentValues> list = new ArrayList<ContentValues>();
                for (int i = 0; i < count; ++i) {
                    final String line = in.readLine();
                    // Rows are tab separated; a row with fewer than 12 fields is dropped without
                    // error, and fields after index 11 are ignored.
                    final String[] ss = line.split("\t");
                    if (ss.length >= 12){
                        final ContentValues values = new ContentValues();
                        // The 12 server fields are stored as strings under fixed keys, in column
                        // order.
                        values.put("bookId", ss[0]);
                        values.put("bookName", ss[1]);
                        values.put("writer", ss[2]);
                        values.put("image", ss[3]);
                        values.put("spineURL", ss[4]);
                        values.put("ebiFilename", ss[5]);
                        values.put("bookInfo", ss[6]);
                        values.put("bodyFormat", ss[7]);
                        values.put("totalPage", ss[8]);
                        values.put("publisher", ss[9]);
                        values.put("loginFlag", ss[10]);
                        values.put("expireTime", ss[11]);
                        
                        // 拡張項目
                        values.put("folder_id", 3); // フォルダ
                        // apiOrder counts dropped rows too: with firstRowNum 21, the third row (i
                        // = 2) gets 23 even if the second row was dropped, which leaves a gap. The
                        // folder id, the freeBook flag and updateDate are added locally and are
                        // not read from the server.
                        values.put("apiOrder", firstRowNum + i);
                        values.put("freeBook", 1);
                        values.put("updateDate", updateDate);
                        
                        if (Build.VERBOSE_NET) {
                        	Log.v(LOG_TAG, "getFreeBookList:line=" +
                        		  i + " " + line.length() + " " + values.toString());
                        }
                        list.add(values);
                    }
                } 
                return list;
            }
            else {
                return null;
            }
        } catch (HttpResponseException e) {
            if (Build.VERBOSE_NET) {
                Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (Build.VERBOSE_NET) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            Utils.close(in);
            if (client != null) {
                client.close();
            }
        }
    }
    
    /*
     * 無料本のダウンロード情報を取得
     * 
     * 引数:
     *      sessionId セッションID（nullの場合記すなかった）
     *      envId 端末の環境ID（nullの場合記すなかった）
     *      bookId ダウンロードする書籍のbookId
     * 返値:
     *      成功時: タイトル・キー・URLのMap
     *      失敗時: EBIHttpException
     */
    public Map<String, String> downloadFreeBook(
    		String sessionId,
            String envId,
            String bookId) 
    	throws EBIHttpException {

        if (Build.VERBOSE_NET) {
            Log.d(LOG_TAG, "downloadFreeBook: " + bookId);
        }
        
        // This uses the same optional sessionid and envid scheme as getFreeBookList, and bookid is
        // always added.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
    	
        if (sessionId != null) {
            params.add(new BasicNameValuePair("sessionid", sessionId));
        }
        if (envId != null) {
            params.add(new BasicNameValuePair("envid", envId));
        }
        params.add(new BasicNameValuePair("bookid", bookId));
        SimpleHttpClient client = null;
        BufferedReader in = null;
        try {
            client = getClient(DOWNLOAD_FREE_BOOK_URI,
                               SimpleHttpClient.RequestType.POST,
                               params);
            in = client.getResponseReader();
            // ステータス
            final String status = in.readLine();
            checkStatus(status);

            // After the status line the reply is read as exactly three lines, in the order title,
            // key, url. If the body is short, the missing entries are stored as null.
            final String title = in.readLine();
            // データ
            Map<String, String> result = new HashMap<String, String>();
            result.put("title", title);
            result.put("key", in.readLine());
            result.put("url", in.readLine());
            
            if (Build.VERBOSE_NET) {
            	Log.d(LOG_TAG, "downloadFreeBook " + result.toString());
            }
            return result;
        } catch (HttpResponseException e) {
            if (Build.VERBOSE_NET) {
                Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
            }
            throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            if (Build.VERBOSE_NET) {
                Log.e(LOG_TAG, e.getMessage());
            }
            throw new EBIHttpException(-4000, e.getMessage());
        } finally {
            Utils.close(in);
            if (client != null) {
                client.close();
            }
        }
    }
    
    // 無料書籍キーの取得
    public String getFreeBookKey(String sessionId, String envId, String bookId)
    		throws EBIHttpException {

        if (Build.VERBOSE_NET) {
            Log.d(LOG_TAG, "getFreeBookKey: " + bookId);
        }

    	// This has the same parameters as downloadFreeBook but targets the key endpoint, and only
    	// the single line after the status is read.
    	final List<NameValuePair> params = new ArrayList<NameValuePair>();
    	if (sessionId != null) {
    		params.add(new BasicNameValuePair("sessionid", sessionId));
    	}
		if (envId != null) {
			params.add(new BasicNameValuePair("envid", envId));
		}
    	params.add(new BasicNameValuePair("bookid", bookId));
    	SimpleHttpClient client = null;
    	BufferedReader in = null;
    	try {
    		client = getClient(GET_FREE_BOOK_KEY_URI, SimpleHttpClient.RequestType.POST, params);

    		in = client.getResponseReader();

    		// ステータス
    		final String status = in.readLine();
    		checkStatus(status);

    		// フリーキー
    		final String freeKey = in.readLine();
    		// The key line is returned untouched; it is null if the reply ends after the status.
    		return freeKey;
    	} catch (HttpResponseException e) {
    		if (Build.VERBOSE_NET) {
    			Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
    		}
    		throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
    	} catch (IOException e) {
    		if (Build.VERBOSE_NET) {
    			Log.e(LOG_TAG, e.getMessage());
    		}
    		throw new EBIHttpException(-4000, e.getMessage());
    	} finally {
    		Utils.close(in);
    		if (client != null) {
    			client.close();
    		}
    	}
    }

    /*
     * 既に読み込み中のbookIdListのリストと実際のリストを同期する
     * 
     * 引数:
     *      bookNum bookIdListに含まれる書籍数
     *      bookIdList 書籍IDのリスト
     * 返値:
     *      成功時: 削除する書籍のリスト（なければnull）
     *      失敗時: EBIHttpException
     */
    public List<Map<String,String>> synchronizeFreeBook(
            int bookNum, 
            String bookIdList)
    				throws EBIHttpException {
    	
    	if (Build.VERBOSE_NET) {
            Log.d(LOG_TAG, "synchronizeFreeBook: ");
        }
    	// No session or environment id is sent. bookNum and bookIdList are passed through as
    	// given, and the method does not check that they agree.
    	final List<NameValuePair> params = new ArrayList<NameValuePair>();
  
    	params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
        params.add(new BasicNameValuePair("bookidlist", bookIdList));

    	SimpleHttpClient client = null;
    	BufferedReader in = null;
    	try {
    		client = getClient(SYNCHRONIZE_FREE_BOOK_URI,
    							SimpleHttpClient.RequestType.POST,
    							params);
    		in = client.getResponseReader();
    		// ステータス
    		final String status = in.readLine();
    		checkStatus(status);
    		// リストの個数
    		final int count = Integer.parseInt(in.readLine());
    		if (Build.VERBOSE_NET) {
    			Log.d(LOG_TAG, "synchronizeFreeBook:count=" + count);
    		}
    		
    		//デリートリストなし
    		if (count <= 0) {
    			// null, not an empty list, means there is nothing to delete.
    			return null;
    		} 
    		
    		//リストあり
    		List<Map<String, String>> deleteList = new ArrayList<Map<String, String>>();
    		
    		// Each of the next count lines is one book id. Each id becomes a map holding bookid
    		// and the fixed mode "del", kept in reply order.
    		for (int i = 0; i < count; i++){
    			final String bookId = in.readLine();
    			//パラメータ
    			Map<String, String> params2 = new HashMap<String, String>();
    			params2.put("bookid", bookId);
    			params2.put("mode", "del");
    					
    			if (mVerbose) {
    				Log.d(LOG_TAG, "synchronizeFreeBook=" + i + " " + params2.toString());
    			}
    		
    			deleteList.add(params2);    			
    		}
    		return deleteList;
    		
    	} catch (HttpResponseException e) {
    		if (Build.VERBOSE_NET) {
    			Log.e(LOG_TAG, e.getStatusCode() + e.getMessage());
    		}
    		throw new EBIHttpException(-e.getStatusCode(), e.getMessage());
    	} catch (IOException e) {
    		if (Build.VERBOSE_NET) {
    			Log.e(LOG_TAG, e.getMessage());
    		}
    		throw new EBIHttpException(-4000, e.getMessage());
    	} finally {
    		Utils.close(in);
    		if (client != null) {
    			client.close();
    		}
    	}	
    }
}
