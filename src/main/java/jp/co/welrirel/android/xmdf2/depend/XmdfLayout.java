/*
 * Measures character advance widths with two shared static Paint objects, one plain and one with
 * fake bold. getPropFontWidth reduces a comma-separated font list to one font name and
 * reconfigures both paints only when the name or size differs from the previous call. It then
 * measures narrow characters with the plain paint and gives other characters and surrogate pairs
 * the font size as their width, adding an extra amount in bold. The measuring buffers and cached
 * font are static and reused on every call. init resets the cache and turns on fake bold, and the
 * two lookup methods delegate to XmdfFontInfo.
 */
package jp.co.welrirel.android.xmdf2.depend;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/*************************************************************************/
/** レイアウトライブラリクラス												*/
/**																		*/
/** @note                                                            	*/
/** レイアウトライブラリクラスです。                                    	*/
/*************************************************************************/
public class XmdfLayout {
	/******************************************************************************/
	/** 定数定義											 					  */
	/******************************************************************************/

	/* Typeface */
	static private Typeface						sTypeface;

	/* Paint設定 */
   static	private Paint						sPaint = new Paint();
   /**
    * Gets the same typeface and size as sPaint below, but with fake bold turned on in init; the
    * gap between their measurements of one reference character gives the extra width added for
    * bold.
    */
   static	private Paint						sBoldPaint = new Paint();

	/* 文字幅保持変数 */
	static private float  						sWidths[] = new float[1];
	/**
	 * Holds one character, or both halves of a surrogate pair when type is true.
	 */
	static private char							sChar[] = new char[2];
	static private int                          sReviseSize = 0;
	/**
	 * Reference character that both paints measure to derive sBoldWidth.
	 */
	static private final char					sBoldChar[] = {0x3013, 0x0};
	static private int                          sBoldWidth = 0;

	/* フォント管理 */
	static private XmdfFontInfo        			sXmdfFontInfo = XmdfFontInfo.getInstace();

	/* 前回設定情報 */
	static private String						sPrevFontName = "";
	/**
	 * -1 never matches a real size, so the first call always configures the paints.
	 */
	static private int      					sPrevFontSize = -1;

	/* 幅情報 */
	static private Rect						    bounds = new Rect();
	static private Rect						    boldBounds = new Rect();

	/*****************************************************************************/
	/** 概要 初期化処理												 				 */
	/**																			 */
	/** @note 初期化処理　　                     				 					 */
	/*****************************************************************************/
	static public void init(){

		// Resetting the cached name and size makes the next getPropFontWidth call reconfigure both
		// paints.
		sXmdfFontInfo = XmdfFontInfo.getInstace();

		sPrevFontName = "";
		sPrevFontSize = -1;

		// Until this runs, both paints measure alike and sBoldWidth comes out 0.
		sBoldPaint.setFakeBoldText(true);

		sBoldWidth = 0;

	}
	/*****************************************************************************/
	/** 概要 文字幅取得処理														 */
	/**																			 */
	/** @note																	 */
	/** 文字幅取得処理   														 */
	/**	@param[in]          fontSize	 フォントサイズ						 */
	/**	@param[in]          bold		 太字								 */
	/**	@param[in]          fontNames	 フォント名							 */
	/**	@param[in]          ch1			 文字								 */
	/**	@param[in]          ch2			 文字								 */
	/**	@param[in]          type		 サロゲートペアかどうか				 	 */
	/** @return int	   	  												 		 */
	/**	@retval				文字幅										 	 	 */
	/*****************************************************************************/
	static public int getPropFontWidth( 	int fontSize,
											boolean bold,
											String  fontNames,
											char ch1,
											char ch2,
											boolean type){

		String fontName = fontNames;
		String[] fonts = fontName.split(",");
		int    ret;

		// Picks the first entry that matches one of the four recognised names, mapping the two
		// generic families to fixed font names. If none matches, the loop ends on the last entry,
		// so "Foo,serif,Bar" yields the serif mapping and "Foo,Bar" yields "Bar".
		for(String fonte:fonts){
			fontName = fonte;
			if(fonte.compareTo("sans-serif") == 0){
				fontName = "IPAexゴシック";
				break;
			}else if(fonte.compareTo("serif") == 0){
				fontName = "游明朝体 Pr6 M";
				break;
			}else if(fonte.compareTo("TsukuGo") == 0 ||
					 fonte.compareTo("TsukuMin") == 0){
				break;
			}
		}

		/* 罫線を―から—に替える */
	    if(fontName.equals("游明朝体 Pr6 M") || fontName.equals("IPAexゴシック")){
	    	 // Only ch1 is replaced, and only for the two fonts the generic families map to.
	    	 if( ch1 == 0x2015 ){	/* 罫線 */
	    		 ch1 = 0x2014;

	    	}
	    }
	    if(bold){
	    	// Bold replaces whatever name the list produced with the font from
	    	// XmdfDraw.getBoloFont.
	    	fontName = XmdfDraw.getBoloFont();
	    }
		/* 同一フォント以外の取得 */
		if(XmdfLayout.sPrevFontSize != fontSize ||
				fontName == null||
				!sPrevFontName.equals(fontName)){

			/* 互換情報取得 */
			sXmdfFontInfo.fontLockStart(fontName, fontSize);

			/* サイズ補正 */
			sReviseSize = sXmdfFontInfo.getReviseSize(fontName, fontSize);

			/* Paint設定 */
			sTypeface = sXmdfFontInfo.getTypeface(fontName);
			sPaint.setTypeface(sTypeface);
			sPaint.setTextSize(sReviseSize);
			sPaint.setAntiAlias(true);

		    sBoldPaint.setTypeface(sTypeface);
		    sBoldPaint.setTextSize(sReviseSize);
		    sBoldPaint.setAntiAlias(true);

			sXmdfFontInfo.fontLockEnd();

			/* フォント名保持 */
			sPrevFontName = fontName;

			// Caching the name and size lets repeated calls with the same font skip
			// reconfiguration; a null name never matches the check, so it reconfigures every time.
			XmdfLayout.sPrevFontSize = fontSize;

			/* 太字サイズ取得 */
			sPaint.getTextBounds(sBoldChar, 0, 1, bounds);
			sBoldPaint.getTextBounds(sBoldChar, 0, 1, boldBounds);

			// Bold box width minus plain box width: boxes 20 and 18 wide give 2, which is added to
			// each bold character.
			sBoldWidth = (boldBounds.right - boldBounds.left) - (bounds.right - bounds.left);

		}

		// Characters in the single-byte ranges tested below, such as ASCII, Latin-1 letters and
		// halfwidth katakana, are measured with sPaint; any other character and any surrogate pair
		// gets fontSize as its width.
		sChar[0] = ch1;
		sChar[1] = 0;
		if(type){
			sChar[1] = ch2;
		}
		/* サロゲートペア以外 */
		if(!type){
			/* 半角文字(CP932準拠)の判定 */
			if(sChar[0] <= 0x007e 				 ||
				sChar[0] == 0x00A5				 ||	/* ¥ */
			   (sChar[0] >= 0x00C0 &&
			    sChar[0] <= 0x00D6 	)			 ||
			   (sChar[0] >= 0x00D8 &&
			    sChar[0] <= 0x00F6 	)		     ||
			   (sChar[0] >= 0x00F8 &&
			    sChar[0] <= 0x00FF 	)		     ||
				sChar[0] == 0x203E				 ||	/*  ̄ */
			   (sChar[0] >= 0xff61 &&
			    sChar[0] <= 0xff9f 	) ){
				/* 文字ウィドスを直接取得 */
				if(sPaint.getTextWidths(sChar, 0, 1, sWidths) > 1){
						sWidths[0] += sWidths[1];
					}
				}
			else{
				/* 全角文字 */
				sWidths[0] = fontSize;
			}
		}
		else{
			/* 全角文字 */
			sWidths[0] = fontSize;
		}

		// The bold extra is added to measured and fixed widths alike.
		if(bold){
			sWidths[0] += sBoldWidth;
		}

		// The cast truncates toward zero, so a measured 7.8 becomes 7.
		ret         = (int)sWidths[0];

	  	return ret;
	}
	/*****************************************************************************/
	/** 概要 フォント名取得処理													 */
	/**																			 */
	/** @note																	 */
	/** フォント名取得処理    													 */
	/**	@param[in]          szFontName			 フォント名						 */
	/** @return	String   	  													 */
	/*****************************************************************************/
	static public String getUsableFontName( String szFontName) {

	    // Goes to the XmdfFontInfo instance that init fetches again.
	    return sXmdfFontInfo.getUsableFontName(szFontName);
	}
	/*****************************************************************************/
	/** 概要 フォント可変処理													 	 */
	/**																			 */
	/** @note																	 */
	/** フォント可変処理        												 */
	/**	@param[in]          szFontName			 フォント名						 */
	/** @return	boolean   	  													 */
	/*****************************************************************************/
	static public boolean getFontPitchFlag( String szFontName) {

	    return sXmdfFontInfo.getFontPitchFlag(szFontName);
	}
}
