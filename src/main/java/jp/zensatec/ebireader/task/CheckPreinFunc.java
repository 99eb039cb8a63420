/*
 * Makes the book directory, then brings the preinstalled-book records in line with the assets.
 * Free-book builds delete every preinstall record; other builds add or replace records for asset
 * files, remove records with no asset, and clear extracted files. It returns 0 on success, 2001
 * when the count query fails, and 2002 when records exist but the book directory does not.
 */
package jp.zensatec.ebireader.task;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.BuildConfig;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.db.EBookBook;

/**
 * アセットフォルダ内の更新を確認し、書籍を登録する
 */
public class CheckPreinFunc{

	private static final String LOG_TAG = "CheckPreinFunc";

	private static final String[] PREIN_PROJECTION= new String[]{
		"_id",
		"fileName",
	};
	/**
	 * These indices follow the column order of PREIN_PROJECTION.
	 */
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_FILE_NAME = 1;
	public static int check(Activity activity){
		try{
			File dir=new File(Build.BOOK_DIR);
			if (!dir.exists()) dir.mkdir();
		}catch(Exception e){}
		if(BuildConfig.FREEBOOK){
			removePreinstall(activity);
		}
		Cursor cr = null;
		int count = 0;
		try{
			cr = activity.getContentResolver().query(EBookBook.PREIN_CONTENT_URI, 
				new String[]{
					"count",
				},
				null,
				null,
				null
			);
			if(cr!=null){
				if(cr.moveToNext()){
					count = cr.getInt(0);
					if (Build.VERBOSE) Log.d(LOG_TAG,"DB count="+count);
				}
			}
		}catch(Exception e){
			if (Build.VERBOSE) Log.e(LOG_TAG,"error reading database",e);
			return 2001;
		}
		finally{
			Utils.close(cr);
		}
		if(!BuildConfig.FREEBOOK){
			extractPreinstall(activity);
			if(count == 0){
				// remove leftover .png files from the app data directory
				String filesDir=activity.getFilesDir().getAbsolutePath();
				// Strips the trailing "/files" to reach the app data root, so "/data/x/files"
				// becomes "/data/x".
				filesDir=filesDir.substring(0,filesDir.length()-"/files".length());
				Utils.clearFiles(activity, filesDir, ".png", Build.VERBOSE);
				// テスト設定が有効な場合、書籍フォルダ内の既存書籍を登録
				if("1".equals(Build.getTestProperty("test.scan.book"))){
					String envID = Utils.getEnvID(activity);
					Utils.registBooks(activity, Build.BOOK_DIR, envID, 2, true);
					if(Build.TEST_MODE){
						// テストフォルダの拡張は認証のENVIDが別のため別書籍となる
						Utils.registBooks(activity, Build.TEST_BOOK_DIR, Build.TEST_ENV_ID, 2, false);
					}
					if (Build.VERBOSE) Log.d(LOG_TAG,"Registed existing books");
				}
			}else{
				File bookDir = new File(Build.BOOK_DIR);
				if(!bookDir.exists()){
					return 2002;
				}
			}
		}
		return 0;
	}

	private static void removePreinstall(Context activity){
		try{
			// original preins
			int deleted = activity.getContentResolver().delete(EBookBook.PREIN_CONTENT_URI, null, null);
			if (Build.VERBOSE) Log.v(LOG_TAG,"deleted prein books="+deleted);
		}catch(Exception e){}
	}

	/**
	 * assets/preinstall内のファイルと登録済みの予め登録された書籍を取得し、新規に追加、もしくは更新する。
	 */
	private static void extractPreinstall(Context activity){
		try{

			String[] assetFiles = activity.getResources().getAssets().list("preinstall");
			// With no assets it returns at once, so stale records and extracted files are left as
			// they are.
			if (assetFiles == null || assetFiles.length == 0) return;
			Cursor cr = null;
			try{
				String origFile = null;
				boolean add = true;
				// 登録済のプリインストールを取得
				cr = activity.getContentResolver().query(EBookBook.PREIN_CONTENT_URI, PREIN_PROJECTION,
					"fileName LIKE '%preinstall%' ", null, "_id"
				);
				// Each asset name, prefixed with "/assets/preinstall/", is compared
				// case-insensitively against every stored fileName; a match means it is already
				// registered.
				for(String src: assetFiles){
					// ファイル名を取得して登録済のプリインストールを比較して、同じものがあればスキップ
					String assetFile = "/assets/preinstall/"+src;
					add = true;
					if(cr != null && cr.getCount() > 0){
						cr.moveToFirst();
						do{
							origFile = cr.getString(cr.getColumnIndex("fileName"));
							if (Build.VERBOSE) Log.d(LOG_TAG,"origFile: "+origFile);
							if(assetFile.equalsIgnoreCase(origFile)){
								add = false;
								break;
							}
						}while(cr.moveToNext());
						if (Build.VERBOSE) Log.d(LOG_TAG,"prein: "+assetFile+" "+add+" "+cr.getCount());
					}
					// なければ追加
					if(add){
						// A new file whose name contains "ANDROID" reuses the first existing
						// record's _id, the lowest because the query sorts by _id, instead of
						// adding a record.
						if(assetFile.contains("ANDROID") && cr != null && cr.getCount() > 0){
							cr.moveToFirst();
							int preinID = cr.getInt(COLUMN_ID);
							if (Build.VERBOSE) Log.d(LOG_TAG,"replacing old preinstall: "+preinID+" "+assetFile);
							Utils.registerBook(activity, preinID, null, null, assetFile, 3, null, null, null, false, null, null, 2);
						} else {
							if (Build.VERBOSE) Log.d(LOG_TAG,"register new preinstall: "+assetFile);
							Utils.registerBook(activity, 0, null, null, assetFile, 3, null, null, null, false, null, null, 0);
						}
					}
				}
			}
			finally{
				Utils.close(cr);
			}
			// assets外のファイルを確認し、削除
			cr = null;
			try{
				String origFile = null;
				boolean delete = false;
				// 登録済のプリインストールを取得
				cr = activity.getContentResolver().query(EBookBook.PREIN_CONTENT_URI, PREIN_PROJECTION,
					"fileName LIKE '%preinstall%' ", null, null
				);
				// moveToNext from the start position visits every row, and each record whose
				// fileName matches no current asset is deleted by its _id.
				if(cr != null && cr.getCount() > 0){
					while(cr.moveToNext()){
						int id = cr.getInt(cr.getColumnIndex("_id"));
						origFile = cr.getString(cr.getColumnIndex("fileName"));
						delete = true;
						for(String src: assetFiles){
							if(("/assets/preinstall/"+src).equalsIgnoreCase(origFile)){
								delete = false;
								break;
							}
						}
						if(delete){
							Uri target = ContentUris.withAppendedId(EBookBook.CONTENT_URI, id);
							if (Build.VERBOSE) Log.d(LOG_TAG,"deleting unneed preinstall:"+target+" <= "+origFile);
							activity.getContentResolver().delete(target, null, null);
						}
					}
				}
			}
			finally{
				Utils.close(cr);
			}

			// clear extracted preinstall files
			String filesDir=activity.getFilesDir().getAbsolutePath();
			filesDir=filesDir.substring(0,filesDir.length()-"/files".length());
			if (Build.VERBOSE) Log.d(LOG_TAG,"FONT filesDir="+filesDir);
			// Removes extracted .ebija files first, because File.delete on the preinstall
			// directory only succeeds once it is empty.
			Utils.clearFiles(activity, filesDir+"/preinstall", ".ebija", Build.VERBOSE);
			// 不要なディレクトリの削除を試みる
			new File(filesDir+"/preinstall").delete();
		}catch(Exception e){
			// Any failure skips the remaining steps and is printed only in verbose builds.
			if (Build.VERBOSE) e.printStackTrace();
		}
	}

}
