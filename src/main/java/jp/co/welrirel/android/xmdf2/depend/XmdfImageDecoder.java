/*
 * Decodes compressed image bytes into a 16-bit RGB565 byte array and passes the pixels, size, the
 * caller's identifier and a status code to native code through JNI_AsyncDecodeImageCallBack.
 * AsyncDecodeImage starts a DecodeRun on a new thread for each request and keys it by an
 * incrementing id in mDecodeRuns. The worker posts its result to the Handler's thread, where it is
 * delivered unless the run was cancelled or the handler released. AwaitDecodeImage does the same
 * conversion on the calling thread through DecodeAwait and reports directly. Both paths write the
 * shared fields mColor, mWidth, mHeight and mDecodeResult. An out-of-memory failure gets one retry
 * after System.gc().
 */
package jp.co.welrirel.android.xmdf2.depend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***********************************************************************/
/** 非同期画像デコーダークラス											 	*/
/**																		*/
/** @note 																*/
/** 非同期画像デコーダークラスです。										*/
/***********************************************************************/
public class XmdfImageDecoder {

	/***********************************************************************/
	static private final int BV_NO_ERROR 	 		= (0);
	/**
	 * Status reported when decoding runs out of memory again after the one retry that follows
	 * System.gc().
	 */
	static private final int BV_ERROR_ALLOCATE		= (-17);
	/**
	 * Status reported for other failures, for example when BitmapFactory.decodeByteArray returns
	 * null for unreadable data and bitmap.getWidth() then throws; decode's own out-of-memory
	 * handler also sets it before rethrowing.
	 */
	static private final int BV_ERROR				= (-0xff);

	/*--------------------------------------------------------------------*/
	/* メンバ変数定義													  */
	/*--------------------------------------------------------------------*/
	/* ハンドラ */
	private volatile Handler			mHandler = null;

	/* デコードカウンタ */
	private int							mDecodeID = 0;

	/* コールバック用構造体 */
	private Runnable					mCallBackRunnable =  new Runnable() {
		// Forwards the current values of the shared result fields to AsyncDecodeImageHandler,
		// printing any exception instead of passing it on; the shown code only ever removes it
		// from the handler.
		@Override
		public void run() {

			try{

				/* CallBack */
				AsyncDecodeImageHandler( mColor,
										 mWidth,
										 mHeight,
										 mDecodeInfo,
										 mDecodeResult
									   );
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/* 非同期処理 */
	private DecodeRun					mDecodeRunnable = null;
	/**
	 * Maps each decode id to its DecodeRun. AsyncDecodeImage adds the entry before starting the
	 * thread, and CancelAsyncDecode or the delivered result on the handler thread removes it; a
	 * concurrent map fits because the calling thread and the handler thread both change it.
	 */
	private final Map<Integer, DecodeRun>	mDecodeRuns = new ConcurrentHashMap<Integer, DecodeRun>();

	/* デコード結果 */
	private byte[]						mColor = null;
	/**
	 * These are written by the decode thread and read by AwaitDecodeImage.
	 */
	private int							mWidth = 0;
	private int							mHeight= 0;
	/**
	 * Identifier from the latest AsyncDecodeImage or AwaitDecodeImage call; a DecodeRun copies it
	 * when built, so a later request does not change the identifier an earlier one reports.
	 */
	private long						mDecodeInfo = 0;
	/**
	 * Status of the most recent decode, one of the three BV_ codes; AwaitDecodeImage passes it to
	 * native code.
	 */
	private int							mDecodeResult = 0;

	/***********************************************************************/
	/* メンバ関数宣言													  */
	/***********************************************************************/
	/* JNI定義 */
	private native int				JNI_AsyncDecodeImageCallBack( 	byte[] color,
																	int width,
																	int height,
																	long decodeInfo,
																	int decodeResult
																	);

	/***********************************************************************/
	/**	非同期イメージデコードクラス											*/
	/**																		*/
	/** @note																*/
	/** 非同期イメージデコードクラスです。									*/
	/***********************************************************************/
	private class DecodeRun implements Runnable {

		/*--------------------------------------------------------------------*/
		/* メンバ変数定義													  */
		/*--------------------------------------------------------------------*/
		/* 画像データ */
		private byte[] mImageData = null;

		/* デコード中断フラグ */
		public volatile boolean mIsDecodeCancel = false;

		/**
		 * Field initializers run in the constructor, before AsyncDecodeImage increments the
		 * counter, so mID equals the id that call returns. With the counter at 0, the run gets 0,
		 * is stored under key 0 and 0 is returned, and the counter becomes 1.
		 */
		private final int mID = mDecodeID;
		private final long mInfo = mDecodeInfo;

		/*******************************************************************/
		/* 概要 コンストラクタ												*/
		/*******************************************************************/
		public DecodeRun(byte[] imageData) {

			// Kept until decode has converted it, then set to null so the compressed bytes can be
			// collected before the callback runs.
			mImageData = imageData;
			mIsDecodeCancel = false;
		}

		/**
		 * Reads mHandler once into a local, so releaseMemory nulling it between the check and the
		 * post cannot cause a null dereference; with no handler the result is dropped and the map
		 * entry stays. On the handler thread the entry is removed first, and the result is
		 * delivered only if the run was not cancelled and the handler has not been cleared since.
		 */
		private void postResult(final byte[] color, final int width, final int height, final int result) {
			final Handler handler = mHandler;
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mDecodeRuns.remove(mID);
						if(!mIsDecodeCancel && mHandler != null) {
							try{
								AsyncDecodeImageHandler(color, width, height, mInfo, result);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				});
			}
		}

		/*******************************************************************/
		/* 概要 run処理														*/
		/*******************************************************************/
		@Override
		public void run(){

			// A first OutOfMemoryError leads to one System.gc() and a second full decode, unless
			// the run was already cancelled; any other exception is reported as BV_ERROR.
			try{

				decode();

			}catch(OutOfMemoryError e) {

				if(!mIsDecodeCancel) {

					try {
						System.gc();

						decode();

					}catch(OutOfMemoryError e2) {

						// A cancelled run reports nothing, so native code gets no callback for it.
						if(!mIsDecodeCancel) {

							/* エラー通知 */
							mDecodeResult = BV_ERROR_ALLOCATE;

							/* CallBack */
							postResult(null, 0, 0, BV_ERROR_ALLOCATE);
						}

					}catch(Exception e2) {

						if(!mIsDecodeCancel) {
							mDecodeResult = BV_ERROR;

							postResult(null, 0, 0, BV_ERROR);
						}
					}
				}

			}catch(Exception e) {

				// Covers failures such as null imageData, or an undecodable image whose null
				// bitmap makes getWidth throw.
				if(!mIsDecodeCancel) {
					mDecodeResult = BV_ERROR;

					postResult(null, 0, 0, BV_ERROR);
				}

			}
		}

		/*******************************************************************/
		/**	概要 デコード													*/
		/*******************************************************************/
		private void decode() throws Exception {

			int width;
			int height;
			int size;
			int alpha;
			byte red;
			byte green;
			byte blue;
			Bitmap bitmap = null;
			int[] pixels;
			int pos;
			ByteBuffer byteBuffer = null;

			try{
				/* 画像読み込み */
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 is only a preference; the decoder may return another config, which the
				// branch below packs by hand.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);
				byteBuffer = null;

				/* RGB565へ変換 */
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				size = width * height;
				// Two bytes per pixel: a 100 by 50 image gives 5000 pixels and a 10000-byte
				// buffer.
				byteBuffer = ByteBuffer.allocate(size * 2);

				if(bitmap.getConfig() == Bitmap.Config.RGB_565) {
					// The pixels are already 16-bit, so they are copied as they are without the
					// manual packing.
					bitmap.copyPixelsToBuffer(byteBuffer);
				}
				else {
					pixels = new int[size];
					// getPixels fills one ARGB int per pixel, row by row, with a stride equal to
					// the width.
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					pos = 0;

					for( int i = 0; i< size; i++) {

						// Alpha stays in the top byte and is shifted down only for the test below,
						// where zero means fully transparent.
						alpha = pixels[i] & 0xff000000;
						red   = (byte)((pixels[i] & 0x00ff0000) >>> 16);
						green = (byte)((pixels[i] & 0x0000ff00) >>> 8);
						blue  = (byte)((pixels[i] & 0x000000ff));

						/* 完全透過は白にする */
						if (((byte)((alpha) >>> 24)) == 0) {
							red = (byte)0xff;
							blue = (byte)0xff;
							green = (byte)0xff;
						}

						// Packs the pixel as little-endian RGB565. This first byte holds green
						// bits 2 to 4 in its top three bits and the top five blue bits below them,
						// and the next byte holds the top five red bits and the top three green
						// bits. Pure green 0x00FF00 gives 0xE0 then 0x07, the 16-bit value 0x07E0;
						// pure red gives 0x00 then 0xF8.
						byteBuffer.put(pos++, (byte) ((blue  & 0xf8) >>> 3 | (green &  0x1c) << 3 & 0xe0) );
						byteBuffer.put(pos++, (byte) (( red   & 0xf8) | ((green & 0xe0) >>> 5)));
					}
				}

				/* ビットマップ解放 */
				mImageData = null;
				// Frees the bitmap's pixel memory now, since only the packed buffer is needed from
				// here on.
				bitmap.recycle();
				bitmap = null;

				// A cancelled run neither stores nor posts its pixels, and the shared fields keep
				// what they held.
				if(!mIsDecodeCancel) {
					/* 構造体にセット */
					mColor = byteBuffer.array();
					mWidth = width;
					mHeight = height;

					/* デコード結果通知 */
					mDecodeResult = BV_NO_ERROR;

					/* CallBack */
					postResult(byteBuffer.array(), width, height, BV_NO_ERROR);
				}

				/* バッファ解放 */
				((Buffer) byteBuffer).clear();
			}
			catch(OutOfMemoryError e) {
				// Frees what was built so far, resets the shared fields and rethrows so run can
				// decide whether to retry.
				if(bitmap != null) {
					bitmap.recycle();
				}
				if(byteBuffer != null) {
					((Buffer) byteBuffer).clear();
				}
				mColor = null;
				mWidth = 0;
				mHeight = 0;
				mDecodeResult = BV_ERROR;
				throw e;
			}
		}
	}
	/***********************************************************************/
	/**	待機イメージデコードクラス												*/
	/**																		*/
	/** @note																*/
	/** 待機イメージデコードクラスです。									    */
	/***********************************************************************/
	private class DecodeAwait {
		/*--------------------------------------------------------------------*/
		/* メンバ変数定義													  */
		/*--------------------------------------------------------------------*/
		/* 画像データ */
		private byte[] mImageData = null;

		/*******************************************************************/
		/* 概要 コンストラクタ												*/
		/*******************************************************************/
		public DecodeAwait(byte[] imageData) {

			mImageData = imageData;
		}

		/*******************************************************************/
		/* 概要 decordExecute処理											*/
		/*******************************************************************/
		public void decordExecute() {

			// Same retry-once rule as DecodeRun.run, but with no cancel check and no posting; the
			// outcome is left only in the shared fields for AwaitDecodeImage to read.
			try{

				decode();

			}catch(OutOfMemoryError e) {

				// On this path mColor is already null, set by decode's out-of-memory handler.
				try {
					System.gc();
					decode();

				}catch(OutOfMemoryError e2) {

					/* エラー通知 */
					mDecodeResult = BV_ERROR_ALLOCATE;

				}catch(Exception e2) {

					mDecodeResult = BV_ERROR;
				}

			}catch(Exception e) {

				// Only the status is set; mColor stays null because AwaitDecodeImage cleared it
				// before decoding.
				mDecodeResult = BV_ERROR;
			}
		}

		/*******************************************************************/
		/**	概要 デコード													*/
		/*******************************************************************/
		private void decode() throws Exception {

			int width;
			int height;
			int size;
			int alpha;
			byte red;
			byte green;
			byte blue;
			Bitmap bitmap = null;
			int[] pixels;
			int pos;
			ByteBuffer byteBuffer = null;

			try{
				/* 画像読み込み */
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Same decode and packing as DecodeRun.decode; the two differ only after the
				// bitmap is released.
				bitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);
				byteBuffer = null;

				/* RGB565へ変換 */
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				size = width * height;
				byteBuffer = ByteBuffer.allocate(size * 2);

				if(bitmap.getConfig() == Bitmap.Config.RGB_565) {
					bitmap.copyPixelsToBuffer(byteBuffer);
				}
				else {
					pixels = new int[size];
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					pos = 0;

					for( int i = 0; i< size; i++) {

						alpha = pixels[i] & 0xff000000;
						red   = (byte)((pixels[i] & 0x00ff0000) >>> 16);
						green = (byte)((pixels[i] & 0x0000ff00) >>> 8);
						blue  = (byte)((pixels[i] & 0x000000ff));

						/* 完全透過は白にする */
						if (((byte)((alpha) >>> 24)) == 0) {
							red = (byte)0xff;
							blue = (byte)0xff;
							green = (byte)0xff;
						}

						byteBuffer.put(pos++, (byte) ((blue  & 0xf8) >>> 3 | (green &  0x1c) << 3 & 0xe0) );
						byteBuffer.put(pos++, (byte) (( red   & 0xf8) | ((green & 0xe0) >>> 5)));
					}
				}

				/* ビットマップ解放 */
				mImageData = null;
				bitmap.recycle();
				bitmap = null;

				/* 構造体にセット */
				mColor = byteBuffer.array();
				mWidth = width;
				mHeight = height;

				/* デコード結果通知 */
				mDecodeResult = BV_NO_ERROR;

				/* バッファ解放 */
				((Buffer) byteBuffer).clear();
			}
			catch(OutOfMemoryError e) {
				if(bitmap != null) {
					bitmap.recycle();
				}
				if(byteBuffer != null) {
					((Buffer) byteBuffer).clear();
				}
				mColor = null;
				mWidth = 0;
				mHeight = 0;
				mDecodeResult = BV_ERROR;
				throw e;
			}
		}
	}

	static {
		// Loads the native library that implements JNI_AsyncDecodeImageCallBack; this runs once
		// when the class loads, before any instance can make a native call.
		System.loadLibrary("xmdf_CA");
    }

	/***********************************************************************/
	/** コンストラクタ														*/
	/**																		*/
	/** @param[in]	handler	ハンドラ										*/
	/***********************************************************************/
	public XmdfImageDecoder( Handler handler ) {

		/* ハンドラ取得 */
		mHandler = handler;
	}

	/***********************************************************************/
	/**	補足説明 破棄														*/
	/**																		*/
	/** @note																*/
	/** 破棄です														　	*/
	/***********************************************************************/
	public void destroy() {

		// Drops only the reference to the last pixel array; running decode threads and the handler
		// are left as they are.
		mColor = null;
	}

	/***********************************************************************/
	/**	非同期画像デコード													*/
	/**																		*/
	/** @note																*/
	/** 非同期画像デコード処理です。											*/
	/**																		*/
	/** @param[in]		imageData	画像データ								*/
	/** @param[in]		decodeInfo	識別子 									*/
	/**																		*/
	/** @return デコードID													*/
	/***********************************************************************/
	public int AsyncDecodeImage(byte[] imageData, int decodeInfo ) {

		/* 構造体初期化 */
		mColor = null;
		// Each DecodeRun is kept by its id, so CancelAsyncDecode can flag the requested one.
		mDecodeInfo = decodeInfo;

		/* 非同期処理 */
		mDecodeRunnable = new DecodeRun(imageData);
		// Registered before the thread starts, so a CancelAsyncDecode issued right after this call
		// returns finds the run.
		mDecodeRuns.put(mDecodeID, mDecodeRunnable);
	    Thread decodeThread = new Thread(mDecodeRunnable);
		decodeThread.start();

	    // Returns the id in use and then increments it, so ids count up from 0 in call order; the
	    // int decodeInfo was widened to long when stored above.
	    return( mDecodeID ++ );
	}

	/***********************************************************************/
	/**	画像デコードキャンセル												*/
	/**																		*/
	/** @note																*/
	/** 画像デコードキャンセルです。											*/
	/***********************************************************************/
	public void CancelAsyncDecode(int decodeID) {

		/* 処理中断 */
		DecodeRun decodeRun = mDecodeRuns.remove(decodeID);
		// Ids already delivered or cancelled are no longer in the map and are ignored. Cancelling
		// does not stop the decode itself: the thread runs to the end and then discards its
		// result.
		if( decodeRun != null ) {
			// The worker checks this flag before storing or posting results. A posted result
			// checks it again before it is delivered.
			decodeRun.mIsDecodeCancel = true;
		}

		// releaseMemory clears this runnable together with mHandler, so after release this check
		// also keeps mHandler from being used.
		if( mCallBackRunnable != null ) {
			mHandler.removeCallbacks(mCallBackRunnable);
		}

		// The shared pixel reference is cleared even when decodeID was unknown.
		mColor = null;
	}

	/***********************************************************************/
	/**	非同期デコード結果通知												*/
	/**																		*/
	/** @note																*/
	/** 非同期デコードしたイメージをネイティブ側へ通知します					*/
	/**																		*/
	/** @param[in]		color		画像データ								*/
	/** @param[in]		width		幅 										*/
	/** @param[in]		height		高さ									*/
	/** @param[in]		decodeInfo	識別子 									*/
	/** @param[in]		result		デコード結果							*/
	/***********************************************************************/
	public void AsyncDecodeImageHandler(byte color[], int width, int height, long decodeInfo, int result  ) {

		/* デコード結果通知 */
		JNI_AsyncDecodeImageCallBack( color, width, height, decodeInfo, result );
	}

	/***********************************************************************/
	/**	待機デコード														*/
	/**																		*/
	/** @note																*/
	/** 待機デコード処理です。												*/
	/**																		*/
	/** @param[in]		imageData	画像データ								*/
	/** @param[in]		decodeInfo	識別子 									*/
	/***********************************************************************/
	public void AwaitDecodeImage(byte[] imageData, long decodeInfo ) {

		/* 構造体初期化 */
		mColor = null;
		mDecodeInfo = decodeInfo;

		// Decoding runs on the calling thread, so this method blocks until it finishes and then
		// reports through JNI directly, not through the handler; on failure native code receives a
		// null color array.
		DecodeAwait decodeAwait = new DecodeAwait(imageData);
		decodeAwait.decordExecute();

	    /* デコード結果通知 */
	    JNI_AsyncDecodeImageCallBack( mColor, mWidth, mHeight, mDecodeInfo, mDecodeResult );
	}

	/***********************************************************************/
	/**	メモリ解放															*/
	/**																		*/
	/** @note																*/
	/** メモリ解放処理です。													*/
	/***********************************************************************/
	public void releaseMemory() {

		/* 構造体初期化 */
		mColor = null;

		/* ハンドラメモリ解放 */
		if(mHandler != null) {
			// Removes queued runnables. Results a DecodeRun has already posted check mHandler when
			// they run and are skipped once it is null, and later results are not posted at all.
			mHandler.removeCallbacks(mCallBackRunnable);
			mHandler.removeCallbacks(mDecodeRunnable);
			mHandler.removeCallbacks(null);
		}

		/* ハンドラ初期化 */
		mHandler 			= null;				/* イベントハンドラ */
		mCallBackRunnable	= null;				/* コールバック */
		// mDecodeRuns is left as is, so CancelAsyncDecode can still flag runs that are in
		// progress.
		mDecodeRunnable		= null;				/* 画像デコードクラス */
	}
}
