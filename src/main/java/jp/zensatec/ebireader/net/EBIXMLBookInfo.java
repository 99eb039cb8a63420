/*
 * Decrypts and re-encrypts a book's reading state, which is held as DES-encrypted, Base64-encoded
 * XML rooted at a viewer element. getBookData decodes that blob, walks the direct children of each
 * viewer element and copies the bookmark, page, font size, read-finish and marker values into a
 * ContentValues. changeBookData goes the other way: it decrypts the current blob, or starts from
 * TEMPLATE when there is none or decryption fails, overwrites or adds those elements in the DOM,
 * serializes the result and encrypts it with the same key. Marker elements travel as whole XML
 * strings: nodeToString produces them when reading, and changeBookData parses them back when
 * writing.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.util.Log;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 書誌情報の暗号化と復号をするクラス
 *
 */
public class EBIXMLBookInfo {

	/**
	 * TAG
	 */
	private static final String LOG_TAG = "EBIXMLBookInfo";
	
	/**
	 * xmlElement
	 */
	private static final String VIEWER = "viewer";
	
	/**
	 * xmlElement
	 */
	private static final String BOOKMARKS = "bookmarks";
	
	/**
	 * xmlElement
	 */
	private static final String BOOKTAG = "markers";
	
	/**
	 * xmlElement
	 */
	private static final String MARKER = "textmarkers";
	
	/**
	 * xmlElement
	 */
	private static final String READFINISH = "readfinish";
	
	/**
	 * xmlElement
	 */
	private static final String FINISHDATE = "finishdate";
	
	/**
	 * xmlElement
	 */
	private static final String PAGE = "page";
	
	/**
	 * 書誌情報が無いか復号に失敗したときに使用するテンプレート
	 */
	private static final String TEMPLATE = "<?xml version=\"1.0\"?>\n" + 
	"<viewer>\n" + 
	"  <bookmarks>\n" + 
	"    <bookmark>\n" + 
	"      <index />\n" + 
	"      <image />\n" + 
	"      <type />\n" + 
	"    </bookmark>\n" + 
	"  </bookmarks>\n" + 
	"  <markers />\n" + 
	"  <readfinish></readfinish>\n" + 
	"  <pickersize></pickersize>\n" + 
	"  <viewstyle></viewstyle>\n" + 
	"  <page></page>\n" + 
	"  <zoom></zoom>\n" + 
	"  <left></left>\n" + 
	"  <top></top>\n" + 
	"  <width></width>\n" + 
	"  <height></height>\n" + 
	"  <winstate></winstate>\n" + 
	"  <lastaccess />\n" + 
	"  <maxformwinstate></maxformwinstate>\n" + 
	"  <finishdate></finishdate>\n" + 
	"  <finishnumber></finishnumber>\n" + 
	"  <baloondisplaymode></baloondisplaymode>\n" + 
	"  <textmarkers></textmarkers>\n" + 
	"</viewer>\n";
	
	/**
	 * 復号化した書誌情報をContentValuesに再設定する
	 * @param bookData 暗号化された書誌情報
	 * @param bDebug デバッグモード
	 * @return ContentValues 保存する書誌情報
	 */
	public static ContentValues getBookData(byte[] bookData, boolean bDebug){
		
		// Keys written here are bookMark, bmP2B, currentPage, fontSize, currentP2B, readMark,
		// readDate, markers and textMarkers; a key is absent when its element or text is missing.
		ContentValues cv = new ContentValues();
		
		byte[] decrypted;
		
		try {
			// The stored data is Base64 text over DES ciphertext, so it is decoded before
			// decrypting. Any failure here makes the method return null, unlike a parse failure
			// further down.
			decrypted = DES.decryptDotNet(Base64.decode(bookData), "<bookdata-xml-key>");
			if(bDebug) Log.d(LOG_TAG,"DES Decrypted:[" + new String(decrypted) + "]");
		} catch (Exception e) {
			return null;
		}
		if(decrypted == null) return null;
		
		// A parse or DOM error is caught below, so the caller then gets whatever ContentValues was
		// filled so far (possibly empty), not null.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream is = new ByteArrayInputStream(decrypted);
			Document webPage = builder.parse(is);
			
			NodeList root = webPage.getElementsByTagName(VIEWER);	//root-element
			if(bDebug) Log.d(LOG_TAG,"root length=" + root.getLength());
			
			// This is set by readfinish and read by finishdate, so it only works when readfinish
			// comes before finishdate in document order, as it does in TEMPLATE. It is declared
			// outside the root loop, so its value carries over to later viewer elements.
			Boolean bReadFinish = false;
						
			for(int i=0;i<root.getLength();i++){
				//ルート要素すべての子の要素を取得
				Node c = root.item(i);
				NodeList child = c.getChildNodes();
				if(bDebug)Log.d(LOG_TAG,"child length=" + child.getLength());
				
				for(int j=0;j<child.getLength();j++){
					Node thisChild = child.item(j);
					String nodeName = thisChild.getNodeName();
					
					//ここでブックマーク、ページ、フォントサイズ、ページ番号（好きなところから読み始める）のデータ取得
					if(BOOKMARKS.equalsIgnoreCase(nodeName)){
						//	<index>0.650010</index>
						NodeList markNodes = thisChild.getChildNodes();
						if(bDebug) Log.d(LOG_TAG,"node len=" + markNodes.getLength());
						// In indented XML, item(0) is the whitespace text before the bookmark
						// element and item(1) is the element. In TEMPLATE, "<bookmarks>\n
						// <bookmark>" gives a text node at 0 and bookmark at 1. Compact XML with a
						// single child has no item(1), so item(0) is used instead.
						Node currentMarkNode = markNodes.item(1);

						if(currentMarkNode == null) currentMarkNode = markNodes.item(0);
						
						if(currentMarkNode != null){
							markNodes = currentMarkNode.getChildNodes();
							for(int k=0;k<markNodes.getLength();k++){
								Node b = markNodes.item(k);
								String tag = b.getNodeName();
								
								//ブックマークはbookmarkの子に<index>、
								//ブックマークのページ数は <pagetobookmark> に入っている
								if("index".equalsIgnoreCase(tag)){
									Node bookMark = b.getFirstChild();
									if(bookMark != null){
										String bm = bookMark.getNodeValue();
										if(bDebug)Log.d(LOG_TAG,"index=" + bm);
										// Only the last index found is kept, because each put
										// replaces the previous value for the same key.
										cv.put("bookMark", bm);
									}
								}
								if("pagetobookmark".equalsIgnoreCase(tag)){
									Node bookMarkPage = b.getFirstChild();
									if(bookMarkPage != null){
										String bmP2B = bookMarkPage.getNodeValue();
										if(bDebug)Log.d(LOG_TAG,"bm_p2b=" + bmP2B);
										cv.put("bmP2B", bmP2B);
									}
								}
								
							}
						}else{
							if(bDebug)Log.d(LOG_TAG,"no bookmark tag");
						}
						
					}
					
					//	<page>2</page> 現在の開いているページ 
					if(PAGE.equalsIgnoreCase(nodeName)){
						// getFirstChild is the text node, and an empty element such as
						// <page></page> has none. In that case the key is left out rather than set
						// to an empty string.
						Node cp = thisChild.getFirstChild();
						if(cp != null){
							String currentPage = cp.getNodeValue();
							if(bDebug)Log.d(LOG_TAG,"currentpage=" + currentPage);
							cv.put("currentPage", currentPage);
						}
					}
					//	<fontsize>5</fontsize> フォントサイズ
					if("fontsize".equalsIgnoreCase(nodeName)){
						Node cp = thisChild.getFirstChild();
						if(cp != null){
							String fontSize = cp.getNodeValue();
							if(bDebug)Log.d(LOG_TAG,"fontsize=" + fontSize);
							
							cv.put("fontSize", fontSize);
						}
					}
					
					//	<pagetobookmark> 現在開いているページを読み始めたページ　ブックマークを付けたところからじゃないとき用
					if("pagetobookmark".equalsIgnoreCase(nodeName)){
						Node cp = thisChild.getFirstChild();
						if(cp != null){
							String currentP2B = cp.getNodeValue();
							if(bDebug)Log.d(LOG_TAG,"currentP2B=" + currentP2B);
							cv.put("currentP2B", currentP2B);
						}
					}
					
					//  <readfinish>true</readfinish> 読み終わったかどうか
					if(READFINISH.equalsIgnoreCase(nodeName)){
						Node rf = thisChild.getFirstChild();
						if(rf != null){
							String finish = rf.getNodeValue();
							if(bDebug)Log.d(LOG_TAG,"finish=" + finish);
							
							// Only the exact lowercase string "true" counts as finished. Any other
							// text, including "TRUE", stores 0.
							if("true".equals(finish)){
								cv.put("readMark", 1);
								bReadFinish = true;
							}else{
								cv.put("readMark", 0);
							}
							
						}
					}
					
					//  <finishdate> 読了年月日	読了でない場合は空欄　
					if(FINISHDATE.equalsIgnoreCase(nodeName)){
						if(thisChild.getFirstChild() != null){						
							String fd = thisChild.getFirstChild().getNodeValue();
							// A date is kept only after readfinish was true and when it is longer
							// than 8 characters, so short or placeholder values are dropped. A
							// date written by changeBookData as yyyy/MM/dd is 10 characters and
							// passes.
							if(bReadFinish && fd.length() > 8){
								if(bDebug)Log.d(LOG_TAG,"finishdate=" + fd);
								cv.put("readDate", fd);
							}
						}
					}
					
					//マーカー情報は要素ごと文字列にして保存する
					if(BOOKTAG.equalsIgnoreCase(nodeName)){
						// The whole element, tags included, is serialized without an XML
						// declaration. changeBookData expects this same form for its markers
						// argument and parses it back.
						String ss2 = nodeToString(thisChild);
						if(bDebug)Log.d(LOG_TAG, "markers=" + ss2);
						cv.put("markers", ss2);
					}
					if(MARKER.equalsIgnoreCase(nodeName)){
						String ss2 = nodeToString(thisChild);
						if(bDebug)Log.d(LOG_TAG, "textMarkers=" + ss2);
						cv.put("textMarkers", ss2);
					}
					
				}
			}			
		} catch (Exception e) {
			// Exceptions are swallowed and only printed in debug mode.
			if(bDebug) e.printStackTrace();
		}
		return cv;
	}
	
	/**
	 * 書誌情報を更新して暗号化する
	 * @param bookData 現在の書誌情報
	 * @param cp 更新する現在開いているページ
	 * @param bm ブックマークのページ
	 * @param readDate 読了年月日
	 * @param num 読了回数（ログ出力のみに使用）
	 * @param fs フォントサイズ
	 * @param cmp2b 現在好きなところから読み始めたページ
	 * @param bmp2b ブックマークを好きなところから読み始めたページ
     * @param markers マーカー情報
     * @param text_markers テキストマーカー情報
	 * @param bPageToBookmark pagetobookmark とフォントサイズを更新するかどうか
     * @param bDebug デバッグモード
	 * @return String 暗号化済みの書誌情報
	 */
	public static String changeBookData(String bookData, String cp,
										String bm,
										String readDate, int num, 
										String fs,
										String cmp2b, String bmp2b,
                                        String markers, String text_markers,
										boolean bPageToBookmark, boolean bDebug){
		
		// Stays null if parsing or serialization fails, and it is set back to null if encryption
		// fails, so null is the single failure result.
		String newCondition = null;

		boolean bR = false; 
		// A read date counts as finished when it is non-null, non-empty, not "0" and not "false"
		// in any case. For example "1" or "true" set bR, while "" and "FALSE" do not.
		if(readDate != null && !"0".equals(readDate) && !"false".equalsIgnoreCase(readDate)){
			if(readDate.length() > 0)bR = true;
		}
		
		byte[] vsset =null;
		if(bookData != null){
			try {
				vsset = DES.decryptDotNet(Base64.decode(bookData), "<bookdata-xml-key>");
			} catch (Exception e) {
				if(bDebug) e.printStackTrace();
			}
		}
		// An empty template lets the method build a fresh state when there is no stored data or
		// the stored data cannot be decrypted.
		if(vsset == null) vsset = TEMPLATE.getBytes();
		
		if(bDebug){
			Log.d(LOG_TAG,"changeBookData: UPLOADER");
			Log.d(LOG_TAG,"currentPage="+cp+" index="+bm+" readDate="+readDate+" finishNum="+num+" markers="+markers + " testMarkers=" + text_markers);
		}
		
        try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream is = new ByteArrayInputStream(vsset);
			Document webPage = builder.parse(is);
			
			NodeList root = webPage.getElementsByTagName(VIEWER);	//root-element
			for(int i=0;i<root.getLength();i++){
				//ルート要素すべての子の要素を取得
				Node c = root.item(i);
				NodeList child = c.getChildNodes();
				boolean bAach = false;
				boolean bFontsize = false;
				for(int j=0;j<child.getLength();j++){
					Node thisChild = child.item(j);
					String nodeName = thisChild.getNodeName();
					
					//ここでブックマーク、ページ、フォントサイズ、ページ番号（好きなところから読み始める）のデータ変更
					if(BOOKMARKS.equalsIgnoreCase(nodeName)){
						//	<index>0.650010</index>
						NodeList markNodes = thisChild.getChildNodes();
						// This uses the same item(1) then item(0) choice as getBookData so that
						// both read and write the same bookmark element.
						Node currentMarkNode = markNodes.item(1);

						if(currentMarkNode == null) currentMarkNode = markNodes.item(0);
						
						if(currentMarkNode != null){
							boolean bBmP2B = false;
							markNodes = currentMarkNode.getChildNodes();
							for(int k=0;k<markNodes.getLength();k++){
								Node b = markNodes.item(k);
								String tag = b.getNodeName();
								
								if("index".equalsIgnoreCase(tag)){
									Node bookMark = b.getFirstChild();
									if(bookMark != null){
										// A null bookmark is written as "-1", whereas a null page
										// below is written as an empty string.
										bookMark.setNodeValue(bm != null ? bm : "-1");
									}else{
										b.appendChild(webPage.createTextNode(bm != null ? bm : "-1"));
									}
								}
								if(bPageToBookmark) if("pagetobookmark".equalsIgnoreCase(tag)){
									Node bookMarkPage = b.getFirstChild();
									if(bookMarkPage != null){
										bookMarkPage.setNodeValue(bmp2b != null ? bmp2b : "-1");
									}else{
										b.appendChild(webPage.createTextNode(bmp2b != null ? bmp2b : "-1"));
									}
									// Any pagetobookmark already inside bookmark is updated only
									// when bPageToBookmark is true. The flag records whether one
									// was found so that a missing one can be added after the loop.
									bBmP2B = true; //これが無い場合はあとで追加したいのでフラグを立てとく
								}
								
							}
							if(bPageToBookmark && !bBmP2B){
								Element ac = webPage.createElement("pagetobookmark");
								Node n = webPage.createTextNode(bmp2b != null ? bmp2b : "-1");
								ac.appendChild(n);
								currentMarkNode.appendChild(ac);
							}
						}else{
							if(bDebug)Log.d(LOG_TAG,"no bookmark tag");
						}
						
					}
					
					// Unlike the other matches, this one uses a literal tag name rather than the
					// PAGE constant.
					if("page".equalsIgnoreCase(nodeName)){
						Node cp2 = thisChild.getFirstChild();
						if(cp2 != null){
							cp2.setNodeValue(cp!=null ? cp : "");
						}else{
							thisChild.appendChild(webPage.createTextNode(cp != null ? cp : ""));
						}
					}
					if(READFINISH.equalsIgnoreCase(nodeName)){
						Node rf = thisChild.getFirstChild();
						String s2 = "false";
						if(bR) s2 = "true";
						if(rf != null){
							rf.setNodeValue(s2);
						}else{
							thisChild.appendChild(webPage.createTextNode(s2));
						}
					}
					
					//  <finishdate> 読了年月日	読了でない場合は空欄　

					if(FINISHDATE.equalsIgnoreCase(nodeName)){
						Node fd = thisChild.getFirstChild();
						String s3 = "";
						if(bR){
							// Values of 5 characters or fewer, such as "1" or "true", act only as
							// a finished flag and are replaced with today's date as yyyy/MM/dd.
							// Longer values are kept, with dashes turned into slashes, so a
							// yyyy-MM-dd date becomes yyyy/MM/dd.
							if(readDate == null || readDate.length() <= 5){
								SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
								if(!"original".equalsIgnoreCase("original")){
										format.setTimeZone(TimeZone.getTimeZone("UTC"));
								}
								readDate = format.format(new Date());
							}
							s3 = readDate.replaceAll("-", "/");
						}
						if(fd != null){
							fd.setNodeValue(s3);
						}else{
							thisChild.appendChild(webPage.createTextNode(s3));
						}
					}
					
					if("markers".equalsIgnoreCase(nodeName)){
						if(markers == null) markers = "<markers/>";
						
						// The marker string is parsed as its own document and its first child is
						// taken as the replacement element. adoptNode moves it into webPage,
						// because DOM does not allow inserting a node that belongs to another
						// document.
						Node fc = builder.parse(new ByteArrayInputStream(markers.getBytes())).getFirstChild();
			            fc = webPage.adoptNode(fc);
			            
			            // replaceChild keeps the same position, so the live child list keeps its
			            // length and index j now points at the new element.
			            c.replaceChild(fc, thisChild);
					}
	
					if("textmarkers".equalsIgnoreCase(nodeName)){
						if(text_markers == null) text_markers = "<textmarkers/>";
						
						Node fc = builder.parse(new ByteArrayInputStream(text_markers.getBytes())).getFirstChild();
			            fc = webPage.adoptNode(fc);
			            
			            c.replaceChild(fc, thisChild);
					}
					
					
					// When bPageToBookmark is false, the top-level pagetobookmark and fontsize
					// elements keep their existing values.
					if(bPageToBookmark){
						if("pagetobookmark".equalsIgnoreCase(nodeName)){
							Node cp2b = thisChild.getFirstChild();
							String s3 = "";
							if(cmp2b != null) s3 = cmp2b;
							if(cp2b != null){
								cp2b.setNodeValue(s3);
							}else{
								thisChild.appendChild(webPage.createTextNode(s3));
							}
							bAach = true; //これが無い場合はあとで追加したいのでフラグを立てとく
						}
						if("fontsize".equalsIgnoreCase(nodeName)){
							bFontsize = true; //これが無い場合はあとで追加したいのでフラグを立てとく
							Node fsNode = thisChild.getFirstChild();
							String s3 = "";
							if(fs != null) s3 = fs;
							if(fsNode != null){
								fsNode.setNodeValue(s3);
							}else{
								thisChild.appendChild(webPage.createTextNode(s3));
							}
						}
					}
				}
				
				
				// TEMPLATE has neither a top-level pagetobookmark nor a fontsize, so a state built
				// from it always gets both appended here when bPageToBookmark is true. A null
				// cmp2b or fs becomes empty text.
				if(bPageToBookmark){
					if(!bAach){
						Element ac = webPage.createElement("pagetobookmark");
						Node n = webPage.createTextNode(cmp2b != null ? cmp2b : "");
				        ac.appendChild(n);
				        c.appendChild(ac);
					}
					if(!bFontsize){
						Element ac = webPage.createElement("fontsize");
						Node n = webPage.createTextNode(fs != null ? fs : "");
				        ac.appendChild(n);
				        c.appendChild(ac);
					}
				}
			}
			
			// The whole document, including any appended elements, is serialized through
			// BookCondition before encryption.
			newCondition = BookCondition.getStringFromDocument(webPage);
			
		} catch (Exception e) {
			if(bDebug) e.printStackTrace();
		}
	
		if(bDebug && newCondition != null) Log.d(LOG_TAG,"newCondition=[" + newCondition + "]");
		
		if(newCondition != null){
			try {
				// This mirrors the decoding in getBookData: the XML is encrypted with the same
				// key, then Base64-encoded, so getBookData can read the result.
				newCondition = Base64.encodeBytes(DES.encryptDotNet(newCondition.getBytes(),"<bookdata-xml-key>"));
				if(bDebug)Log.d(LOG_TAG,"encrypted=[" + newCondition + "]");
			} catch (Exception e) {
				if(bDebug) e.printStackTrace();
				newCondition = null;
			}
		}
		
		
		return newCondition;
	}
	
    /**
     * Serializes one node as markup without an XML declaration.
     */
    private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
          Transformer t = TransformerFactory.newInstance().newTransformer();
          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
          // On a transform error only a console message is printed, and the method returns
          // whatever had been written so far, possibly an empty string.
          System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
	}
}
