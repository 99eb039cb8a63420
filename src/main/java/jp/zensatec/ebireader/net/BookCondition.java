/*
 * Converts a book's reading state between in-memory values and encrypted strings: current page,
 * bookmark, highlight markers, text markers, a finished-reading flag and a last-access stamp. Each
 * create method builds a small DOM tree, serializes it through getStringFromDocument and passes
 * the text to encryptCondition, which DES-encrypts it with KEY and Base64-encodes the result. The
 * parse methods run the reverse path: decryptCondition turns the string back into XML bytes, and
 * the method copies selected element texts into a caller-supplied ContentValues under fixed keys.
 * Marker lists take two steps: convertBookTagInfoToXml or convertMarkerInfoToXml produce plain
 * XML, and parseBookTagFromXml or parseMarkerInfoFromXml read it back into arrays. createMarker,
 * createTextMarker, parseMarker and parseTextMarker only encrypt or decrypt that XML as an opaque
 * string.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentValues;
import android.util.Log;

import com.telledex.androidlib.crypt.Base64;
import com.telledex.androidlib.crypt.DES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.welrirel.base.ebook.data.MarkerInfo;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.viewer.BookTagInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state, since every member is static. The shared values are the tag names and KEY, so
 * the element names each create method writes must match the ones its parse counterpart looks for.
 */
public class BookCondition {

	private static final String LOG_TAG = "BookCondition";

	// DES key for the condition XML
	private static final String KEY = "YOUR_CONDITION_KEY";

	/**
	 * On parse, element names are matched with equalsIgnoreCase; on create, they are written
	 * exactly as spelled here.
	 */
	private static final String TAG_READINFO = "readinfo";
	private static final String TAG_BOOKMARKS = "bookmarks";
	private static final String TAG_BOOKMARK = "bookmark";
	private static final String TAG_MARKERS = "markers";
	private static final String TAG_MARKER = "marker";
	private static final String TAG_TEXTMARKERS = "textmarkers";
	private static final String TAG_TEXTMARKER = "textmarker";
	private static final String TAG_READENDINFO = "readendinfo";
	private static final String TAG_LASTACCESS = "lastaccess";

	private static final String TAG_PAGE = "page";
	private static final String TAG_PAGETOBOOKMARK = "pagetobookmark";
	private static final String TAG_FONTSIZE = "fontsize";
	private static final String TAG_INDEX = "index";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_COLOR = "color";
	private static final String TAG_COMMENT = "comment";
	private static final String TAG_DATE = "date";
	private static final String TAG_ORIGINALINDEX = "originalindex";
	private static final String TAG_PAGEINDEX = "pageindex";
	private static final String TAG_UNIQUEKEY = "uniquekey";
	private static final String TAG_STARTPOS = "startoffset";
	private static final String TAG_ENDPOS = "endoffset";
	private static final String TAG_READFINISH = "readfinish";
	private static final String TAG_FINISH_DATE = "finishdate";
	private static final String TAG_NUMBER = "number";

	/**
	 * Decrypts a readinfo condition and copies the text of its page, pagetobookmark and fontsize
	 * children into contentValues as currentPage, currentP2B and fontSize. Returns silently on
	 * null or empty input or a null map, while a decryption or XML error propagates as an
	 * exception. A key whose element is empty is left untouched rather than cleared.
	 */
	public static void parseReadInfo(String bookCondition, ContentValues contentValues) throws Exception {
		if (bookCondition == null || bookCondition.length() == 0 || contentValues == null) {
			return;
		}
		byte[] decryptedString = decryptCondition(bookCondition);

		// XMLパーサー定義
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dc = db.parse(new ByteArrayInputStream(decryptedString));
		// getElementsByTagName searches the whole document, so readinfo need not be the root
		// element; only the first match is used.
		NodeList nl = dc.getElementsByTagName(TAG_READINFO);
		Node readInfo = nl.item(0);
		if (readInfo == null) {
			return;
		}
		NodeList nodeList = readInfo.getChildNodes();
		// Only direct children are examined and unknown elements are ignored. If a tag repeats,
		// the later value overwrites the earlier one in the map.
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			String name = node.getNodeName();
			if (TAG_PAGE.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					contentValues.put("currentPage", value);
				}
			} else if (TAG_PAGETOBOOKMARK.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					contentValues.put("currentP2B", value);
				}
			} else if (TAG_FONTSIZE.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					contentValues.put("fontSize", value);
				}
			}
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "parseReadInfo=[" + contentValues + "]");
		}
	}

	/**
	 * Reads the first bookmark out of a bookmarks condition, storing its index text as bookMark
	 * and its pagetobookmark text as bmP2B.
	 */
	public static void parseBookmark(String bookCondition, ContentValues contentValues) throws Exception {
		if (bookCondition == null || bookCondition.length() == 0 || contentValues == null) {
			return;
		}

		byte[] decryptedString = decryptCondition(bookCondition);

		// XMLパーサー定義
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dc = db.parse(new ByteArrayInputStream(decryptedString));
		NodeList nl = dc.getElementsByTagName(TAG_BOOKMARKS);
		Node bookMark = nl.item(0);
		if (bookMark == null) {
			return;
		}
		// Steps from the bookmarks element to its first child. In createBookmark output that child
		// is the bookmark element, because getStringFromDocument writes no indentation whitespace
		// between tags.
		bookMark = bookMark.getFirstChild();
		if (bookMark == null) {
			return;
		}
		NodeList nodeList = bookMark.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			String name = node.getNodeName();
			if (TAG_INDEX.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					contentValues.put("bookMark", value);
				}
			} else if (TAG_PAGETOBOOKMARK.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					contentValues.put("bmP2B", value);
				}
			} else if (TAG_IMAGE.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					one.getNodeValue();
				}
			}
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "parseBookmark=[" + contentValues + "]");
		}
	}

	/**
	 * Unlike the XML-reading parse methods, does not parse anything here. The decrypted bytes are
	 * stored whole, as a string, under markers, and parseBookTagFromXml is the step that turns
	 * that text into BookTagInfo objects.
	 */
	public static void parseMarker(String bookCondition, ContentValues contentValues) throws Exception {
		if (bookCondition == null || bookCondition.length() == 0 || contentValues == null) {
			return;
		}
		byte[] decryptedString = decryptCondition(bookCondition);

		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			baos.write(decryptedString);
			// toString decodes with the platform default charset, matching the default-charset
			// getBytes in encryptCondition. An empty result leaves the map without a markers key.
			String markers = baos.toString();
			if (markers != null && markers.length() > 0) {
				contentValues.put("markers", markers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "parseMarker=[" + contentValues + "]");
		}
	}

	/**
	 * Reads every marker child of the first markers element into a BookTagInfo. Index, color,
	 * fontsize and originalindex go through Integer.parseInt; comment, date and pageindex are kept
	 * as text. Returns an empty array for null or empty input or when no markers element exists.
	 */
	public static BookTagInfo[] parseBookTagFromXml(String markerStringXml) throws Exception {
		BookTagInfo[] ret = new BookTagInfo[0];
		if (markerStringXml == null || markerStringXml.length() <= 0) {
			return ret;
		}

		// XMLパーサー定義
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Malformed XML makes parse throw, and the method does not catch it, so the whole call
		// fails rather than returning a partial array.
		Document dc = db.parse(new ByteArrayInputStream((markerStringXml.getBytes())));
		NodeList nl = dc.getElementsByTagName(TAG_MARKERS);
		Node markers = nl.item(0);
		if (markers == null) {
			return ret;
		}
		ArrayList<BookTagInfo> markerList = new ArrayList<BookTagInfo>();
		NodeList nodeList = markers.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			String name = node.getNodeName();
			if (TAG_MARKER.equalsIgnoreCase(name)) {
				BookTagInfo info = new BookTagInfo();
				Node one = node.getFirstChild();
				// Walks the marker's child nodes by sibling links. Element names not tested below
				// are ignored, so an extra field does not stop reading.
				while (one != null) {
					try {
						String key = one.getNodeName();
						String value = "";
						// An empty element such as <comment/> has no child, so its value stays the
						// empty string. For example, the comment becomes "", but an empty <index/>
						// makes Integer.parseInt("") throw.
						if (one.hasChildNodes()) {
							value = one.getFirstChild().getNodeValue();
						}
						if (Build.VERBOSE) {
							Log.d(LOG_TAG, "name[" + key + "] value[" + value + "]");
						}
						if (TAG_INDEX.equalsIgnoreCase(key)) {
							info.setIndex(Integer.parseInt(value));
						} else if (TAG_COLOR.equalsIgnoreCase(key)) {
							info.setColor(Integer.parseInt(value));
						} else if (TAG_COMMENT.equalsIgnoreCase(key)) {
							info.setComment(value);
						} else if (TAG_DATE.equalsIgnoreCase(key)) {
							info.setDate(value);
						} else if (TAG_FONTSIZE.equalsIgnoreCase(key)) {
							info.setFontSize(Integer.parseInt(value));
						} else if (TAG_ORIGINALINDEX.equalsIgnoreCase(key)) {
							info.setOriginalIndex(Integer.parseInt(value));
						} else if (TAG_PAGEINDEX.equalsIgnoreCase(key)) {
							info.setPageIndex(value);
						}
					} catch (Exception e) {
						e.printStackTrace();
						info = null;
						break;
					}
					one = one.getNextSibling();
				}
				// パース中にエラーがあったらスキップ
				if (info == null) {
					continue;
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "index:" + info.getIndex());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "color:" + info.getColor());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "comment:" + info.getComment());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "date:" + info.getDate());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "fontSize:" + info.getFontSize());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "originalIndex:" + info.getOriginalIndex());
				}
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "pageIndex:" + info.getPageIndex());
				}
				markerList.add(info);
			}
		}
		// ret serves only as a type hint here. When markers were collected, toArray returns a new
		// array of the right size.
		return markerList.toArray(ret);
	}

	/**
	 * Same as parseMarker, but stores the decrypted text under textMarkers for later parsing by
	 * parseMarkerInfoFromXml.
	 */
	public static void parseTextMarker(String bookCondition, ContentValues contentValues) throws Exception {
		if (bookCondition == null || bookCondition.length() == 0 || contentValues == null) {
			return;
		}
		byte[] decryptedString = decryptCondition(bookCondition);

		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			baos.write(decryptedString);
			String markers = baos.toString();
			if (markers != null && markers.length() > 0) {
				contentValues.put("textMarkers", markers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "parseTextMarker=[" + contentValues + "]");
		}
	}

	/**
	 * Reads the textmarker children of the first textmarkers element into MarkerInfo objects,
	 * reformatting numeric fields into fixed-width text. convertMarkerInfoToXml performs the
	 * reverse conversion.
	 */
	public static MarkerInfo[] parseMarkerInfoFromXml(String markerStringXml) throws Exception {
		MarkerInfo[] ret = new MarkerInfo[0];
		if (markerStringXml == null || markerStringXml.length() <= 0) {
			return ret;
		}

		// XMLパーサー定義
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dc = db.parse(new ByteArrayInputStream((markerStringXml.getBytes())));
		NodeList nl = dc.getElementsByTagName(TAG_TEXTMARKERS);
		Node markers = nl.item(0);
		if (markers == null) {
			return ret;
		}
		ArrayList<MarkerInfo> markerList = new ArrayList<MarkerInfo>();
		NodeList nodeList = markers.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			String name = node.getNodeName();
			if (TAG_TEXTMARKER.equalsIgnoreCase(name)) {
				MarkerInfo info = new MarkerInfo();
				Node one = node.getFirstChild();
				while (one != null) {
					try {
						String key = one.getNodeName();
						String value = "";
						if (one.hasChildNodes()) {
							value = one.getFirstChild().getNodeValue();
						}
						if (Build.VERBOSE) {
							Log.d(LOG_TAG, "name[" + key + "] value[" + value + "]");
						}
						if (TAG_UNIQUEKEY.equalsIgnoreCase(key)) {
							// Pads the decimal key to eight digits, so "42" becomes "00000042". A
							// longer key such as 123456789 keeps all its digits, because %08d sets
							// a minimum width only.
							String uniquekey = String.format("%08d", Integer.parseInt(value));
							info.setUniqueKey(uniquekey);
						} else if (TAG_COMMENT.equalsIgnoreCase(key)) {
							info.setComment(value);
						} else if (TAG_STARTPOS.equalsIgnoreCase(key)) {
							// Stores offsets as 16 lowercase hex digits, so a start offset of
							// "255" becomes "00000000000000ff".
							String startpos = String.format("%016x", Long.parseLong(value));
							info.setStartPos(startpos);
						} else if (TAG_ENDPOS.equalsIgnoreCase(key)) {
							String endpos = String.format("%016x", Long.parseLong(value));
							info.setEndPos(endpos);
						} else if (TAG_DATE.equalsIgnoreCase(key)) {
							info.setInputDate(value);
						} else if (TAG_COLOR.equalsIgnoreCase(key)) {
							info.setColor(Integer.parseInt(value));
						}
					} catch (Exception e) {
						e.printStackTrace();
						info = null;
						break;
					}
					one = one.getNextSibling();
				}
				// パース中にエラーがあったらスキップ
				if (info == null) {
					continue;
				}
				markerList.add(info);
			}
			// The number element written by convertMarkerInfoToXml is only logged here. The
			// returned array's length comes from the textmarker elements actually parsed.
			if (TAG_NUMBER.equalsIgnoreCase(name)) {
				String value = (node.getFirstChild() == null ? "N/A" : node.getFirstChild().getNodeValue());
				if (Build.VERBOSE) {
					Log.d(LOG_TAG, "number [" + value + "]");
				}
			}
		}
		return markerList.toArray(ret);
	}

	/**
	 * Stores the finish date from a readendinfo condition as readDate. This happens only when
	 * readfinish is "true" or "yes" in any letter case and the date is non-empty; otherwise the
	 * map is left unchanged.
	 */
	public static void parseReadEnd(String bookCondition, ContentValues contentValues) throws Exception {
		if (bookCondition == null || bookCondition.length() == 0 || contentValues == null) {
			return;
		}
		byte[] decryptedString = decryptCondition(bookCondition);

		// XMLパーサー定義
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dc = db.parse(new ByteArrayInputStream(decryptedString));
		NodeList nl = dc.getElementsByTagName(TAG_READENDINFO);
		Node readInfo = nl.item(0);
		if (readInfo == null) {
			return;
		}
		NodeList nodeList = readInfo.getChildNodes();
		String readFinish = null;
		String readDate = null;
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			String name = node.getNodeName();
			if (TAG_READFINISH.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					readFinish = value;
				}
			}
			if (TAG_FINISH_DATE.equalsIgnoreCase(name)) {
				Node one = node.getFirstChild();
				if (one != null) {
					String value = one.getNodeValue();
					readDate = value;
				}
			}
		}
		// For example, readfinish "YES" with finishdate "x" stores readDate=x. A readfinish of
		// "false", or no readfinish at all, stores nothing even when a date is present.
		if ("true".equalsIgnoreCase(readFinish) || "yes".equalsIgnoreCase(readFinish)) {
			//取れたら save
			if (readDate != null && readDate.length() > 0) {
				contentValues.put("readDate", readDate);
			}
		}
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "parseReadEnd=[" + contentValues + "]");
		}
	}

	/**
	 * Builds readinfo with page, pagetobookmark and fontsize children and returns it encrypted;
	 * parseReadInfo reads the same three elements back. A null argument produces an empty element,
	 * which parseReadInfo then skips.
	 */
	public static String createReadInfo(String currentPage, String currentPageToBookmark, String fontSize) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element element = doc.createElement(TAG_READINFO);
		element.appendChild(newTag(doc, TAG_PAGE, currentPage));
		element.appendChild(newTag(doc, TAG_PAGETOBOOKMARK, currentPageToBookmark));
		element.appendChild(newTag(doc, TAG_FONTSIZE, fontSize));
		doc.appendChild(element);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createReadInfo=[" + out + "]");
		}
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Builds a bookmarks element holding one bookmark with index, an empty image and
	 * pagetobookmark, then encrypts it. parseBookmark reads that first bookmark back.
	 */
	public static String createBookmark(String indexName, String currentPageToBookmark) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element element = doc.createElement(TAG_BOOKMARKS);
		Element bookmark = doc.createElement(TAG_BOOKMARK);
		bookmark.appendChild(newTag(doc, TAG_INDEX, indexName));
		// Passing null to newTag creates <image/> with no text, so parseBookmark finds no first
		// child for it.
		bookmark.appendChild(newTag(doc, TAG_IMAGE, null));
		bookmark.appendChild(newTag(doc, TAG_PAGETOBOOKMARK, currentPageToBookmark));
		element.appendChild(bookmark);
		doc.appendChild(element);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createBookmark=[" + out + "]");
		}
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Encrypts an already-built markers XML string as it is. A null string is returned as null
	 * instead of reaching encryptCondition.
	 */
	public static String createMarker(String markers) throws Exception {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createMarker=[" + markers + "]");
		}
		String out = markers;
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Serializes markers to unencrypted XML in the layout parseBookTagFromXml reads. Returns null,
	 * not an empty markers element, for a null or empty array; every array element must be
	 * non-null.
	 */
	public static String convertBookTagInfoToXml(BookTagInfo[] infoArray) throws Exception {
		if (infoArray == null || infoArray.length <= 0) {
			return null;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element markersElement = doc.createElement(TAG_MARKERS);
		// Ints are written in decimal, so index 3 and color -1 become the texts "3" and "-1",
		// which Integer.parseInt restores on reading.
		for (int index = 0; index < infoArray.length; index++) {
			BookTagInfo info = infoArray[index];
			Element markerElement = doc.createElement(TAG_MARKER);
			markerElement.appendChild(newTag(doc, TAG_INDEX, Integer.toString(info.getIndex())));
			markerElement.appendChild(newTag(doc, TAG_COLOR, Integer.toString(info.getColor())));
			markerElement.appendChild(newTag(doc, TAG_COMMENT, info.getComment()));
			markerElement.appendChild(newTag(doc, TAG_DATE, info.getDate()));
			markerElement.appendChild(newTag(doc, TAG_FONTSIZE, Integer.toString(info.getFontSize())));
			markerElement.appendChild(newTag(doc, TAG_ORIGINALINDEX, Integer.toString(info.getOriginalIndex())));
			markerElement.appendChild(newTag(doc, TAG_PAGEINDEX, info.getPageIndex()));
			markersElement.appendChild(markerElement);
		}
		doc.appendChild(markersElement);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "convertBookTagInfoToXml=[" + out + "]");
		}
		return out;
	}

	/**
	 * Encrypts an already-built textmarkers XML string as it is; null passes through as null.
	 */
	public static String createTextMarker(String markers) throws Exception {
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createTextMarker=[" + markers + "]");
		}
		String out = markers;
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Serializes text markers to unencrypted XML in the layout parseMarkerInfoFromXml reads, with
	 * a number element holding the array length after the textmarker entries. Returns null for a
	 * null or empty array.
	 */
	public static String convertMarkerInfoToXml(MarkerInfo[] infoArray) throws Exception {
		if (infoArray == null || infoArray.length <= 0) {
			return null;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element markersElement = doc.createElement(TAG_TEXTMARKERS);
		for (int index = 0; index < infoArray.length; index++) {
			MarkerInfo info = infoArray[index];
			Element markerElement = doc.createElement(TAG_TEXTMARKER);
			// Converts the zero-padded key back to plain decimal, so "00000042" is written as
			// "42". A key that is null or not a decimal int makes parseInt throw, which aborts the
			// whole conversion.
			markerElement.appendChild(newTag(doc, TAG_UNIQUEKEY, Integer.toString(Integer.parseInt(info.getUniqueKey()))));
			markerElement.appendChild(newTag(doc, TAG_COMMENT, info.getComment()));
			// Reads the stored hex offset back as decimal, so "00000000000000ff" is written as
			// "255".
			markerElement.appendChild(newTag(doc, TAG_STARTPOS, Long.toString(Long.parseLong(info.getStartPos(), 16))));
			markerElement.appendChild(newTag(doc, TAG_ENDPOS, Long.toString(Long.parseLong(info.getEndPos(), 16))));
			markerElement.appendChild(newTag(doc, TAG_DATE, info.getInputDate()));
			markerElement.appendChild(newTag(doc, TAG_COLOR, Integer.toString(info.getColor())));
			markersElement.appendChild(markerElement);
		}
		// For three markers this appends <number>3</number> as the last child of textmarkers.
		markersElement.appendChild(newTag(doc, TAG_NUMBER, Integer.toString(infoArray.length)));
		doc.appendChild(markersElement);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "convertMarkerInfoToXml=[" + out + "]");
		}
		return out;
	}

	/**
	 * Builds readendinfo with readfinish and finishdate and encrypts it. parseReadEnd keeps the
	 * date only when readfinish is "true" or "yes".
	 */
	public static String createReadEnd(String readFinish, String finishDate) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element element = doc.createElement(TAG_READENDINFO);
		element.appendChild(newTag(doc, TAG_READFINISH, readFinish));
		element.appendChild(newTag(doc, TAG_FINISH_DATE, finishDate));
		doc.appendChild(element);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createReadFinish=[" + out + "]");
		}
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Produces an encrypted, empty lastaccess element that carries no data of its own.
	 */
	public static String createLastAccess() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element element = doc.createElement(TAG_LASTACCESS);
		doc.appendChild(element);
		String out = getStringFromDocument(doc);
		if (Build.VERBOSE) {
			Log.d(LOG_TAG, "createLastAccess=[" + out + "]");
		}
		if (out != null) {
			out = encryptCondition(out);
		}
		return out;
	}

	/**
	 * Creates an element with the given name. A null value leaves it with no text child, which the
	 * parse methods here treat as absent or as an empty string.
	 */
	private static Element newTag(Document doc, String name, String value) {
		Element tag = doc.createElement(name);
		if (value != null) {
			tag.appendChild(doc.createTextNode(value));
		}
		return tag;
	}

	/**
	 * Serializes a DOM document to text with the platform's default Transformer. Transformer
	 * exceptions propagate, and the writer is closed either way.
	 */
	public static String getStringFromDocument(Document doc) throws Exception {
		String content = null;
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();

			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// With the declaration omitted, the output starts directly with the root element, e.g.
			// <readinfo><page>12</page>.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));

			content = stringWriter.toString();
		} finally {
			Utils.close(stringWriter);
		}
		return content;
	}

	/**
	 * Encodes the text with the platform default charset and DES-encrypts it through the library's
	 * encryptDotNet with KEY. The cipher bytes are then Base64-encoded so the result can be stored
	 * as a string. A null argument throws.
	 */
	public static String encryptCondition(String string) throws Exception {
		byte[] encrypted = DES.encryptDotNet(string.getBytes(), KEY);
		String ret = Base64.encodeBytes(encrypted);
		return ret;
	}

	/**
	 * Reverses encryptCondition: Base64-decodes, then DES-decrypts with KEY, returning raw XML
	 * bytes that callers parse or decode. Any exception from decoding or decryption reaches the
	 * caller unchanged.
	 */
	public static byte[] decryptCondition(String cipherString) throws Exception {
		byte[] bytesCipherString = Base64.decode(cipherString);
		byte[] ret = DES.decryptDotNet(bytesCipherString, KEY);
		return ret;
	}

}
