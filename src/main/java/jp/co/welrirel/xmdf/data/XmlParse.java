/*
 * Turns XML text into metadata objects using Android's pull parser. One method fills book-level
 * settings; the other fills page-level data, including markers, page links and hyperlinks. Both
 * make a single forward pass over parser events and keep the name of the last opened section
 * element in a local string, so a generic child name such as "flag", "value" or "x" reaches the
 * setter for that section. Closing a listed section clears the name. The page method also builds
 * child objects between a section's start and end tags and hands each one to the result when its
 * end tag arrives.
 */
package jp.co.welrirel.xmdf.data;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and no fields. Each call creates its own parser and result object, so
 * separate calls share no state.
 */
public class XmlParse {

	/**
	 * BookMetaDataのXMLパース
	 * @param str BookMetaDataのXMLデータ
	 * @return BookMetaデータ
	 * @throws XmlPullParserException
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public static XmlBookMetaData parseBookXml(String str) throws XmlPullParserException, NumberFormatException, IOException{
   	    // A fresh parser per call reads the whole string through a StringReader.
   	    XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(str));
		
		XmlBookMetaData data = new XmlBookMetaData();
		
		// Before any next() call the event is START_DOCUMENT, so the first pass of the loop
		// matches no case and only advances.
		int type = parser.getEventType();
		// Names the section currently open, with "" meaning none. It holds a single name, not a
		// stack, so opening a nested listed section replaces the outer name, and closing that
		// inner section leaves "" even if the outer one is still open.
		String tag = "";
		
		   // タグの階層判断用
		   // タグに値がない場合はからとする
		   // 指定した値がタグに格納されている場合は
		   // その値をセットする
		
		String tagStr = "";
		
		// Runs until END_DOCUMENT. Any parse or number exception leaves the loop and reaches the
		// caller, so the method either returns a fully walked result or nothing.
		while(type != XmlPullParser.END_DOCUMENT) {
			
		    switch (type) {

		    case XmlPullParser.START_TAG:
		    	
		        // Branches are tried in order and the first match wins. A child such as "flag" is
		        // routed by the current tag: inside font, the constructDirection flag test fails
		        // on tag and the font flag test matches.
		        if (parser.getName().equals("header")) {
		         tag = "header";
		        } 
		        else if (tag.equals("header") && parser.getName().equals("version")) {
		         // nextText reads a text-only element and leaves the parser on that element's
		         // END_TAG. The next() at the bottom of the loop then steps past it, so leaf end
		         // tags never reach the END_TAG case.
		         data.setHeaderVersion(parser.nextText());
		        } 
		        else if (tag.equals("header") && parser.getName().equals("type")) {
		         // Integer.parseInt rejects empty text and surrounding whitespace: an empty
		         // "<type></type>" or " 1" throws NumberFormatException.
		         data.setHeaderType(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("footer")) {
		         // Matched by name alone, so a footer element at any depth sets the value.
		         data.setFooterStr(parser.nextText());
		        } 
		        else if (parser.getName().equals("constructDirection")) {
		         tag = "constructDirection";
		        } 
		        else if (tag.equals("constructDirection") && parser.getName().equals("flag")) {
		         data.setConstructDirectionFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("constructDirection") && parser.getName().equals("value")) {
		         data.setConstructDirectionValue(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("font")) {
		         tag = "font";
		        } 
		        else if (tag.equals("font") && parser.getName().equals("flag")) {
		         data.setFontFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("font") && parser.getName().equals("value")) {
		         tagStr = parser.nextText();
		         data.setFontValue(tagStr);
		        } 
		        else if (parser.getName().equals("fontsize")) {
		         tag = "fontsize";
		        } 
		        else if (tag.equals("fontsize") && parser.getName().equals("flag")) {
			         data.setFontSizeFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("fontsize") && parser.getName().equals("value")) {
		         // Float.parseFloat trims leading and trailing whitespace, unlike
		         // Integer.parseInt, so " 1.5" is accepted here but " 1" would throw in an integer
		         // field.
		         data.setFontSizeValue(Float.parseFloat(parser.nextText()));
		        } 
		        else if (parser.getName().equals("bindPosition")) {
		         tag = "bindPosition";
		        } 
		        else if (tag.equals("bindPosition") && parser.getName().equals("flag")) {
		         data.setBindPositionFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("bindPosition") && parser.getName().equals("value")) {
		         data.setBindPositionValue(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("expansion")) {
		         tag = "expansion";
		        } 
		        else if (tag.equals("expansion") && parser.getName().equals("flag")) {
		         data.setExpansionFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("expansion") && parser.getName().equals("value")) {
		         data.setExpansionValue(Float.parseFloat(parser.nextText()));
		        } 
		        else if (parser.getName().equals("frameMargin")) {
		         tag = "frameMargin";
		        } 
		        else if (tag.equals("frameMargin") && parser.getName().equals("flag")) {
		         // frameMargin has a flag branch but no value branch, so a "value" child inside it
		         // matches nothing and is skipped.
		         data.setFrameMarginFlag(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("above")) {
		         // above, below, right and left are matched by name alone without checking tag, so
		         // an element with one of these names anywhere sets the margin. A later one
		         // overwrites an earlier one.
		         data.setFrameMarginAbove(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("below")) {
		         data.setFrameMarginBelow(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("right")) {
		         data.setFrameMarginRight(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("left")) {
		         data.setFrameMarginLeft(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("pageDisplayMode")) {
			         data.setPageDisplayMode(parser.nextText());
		        } 
		        else if (parser.getName().equals("major")) {
		         // The four version parts are also matched by name alone and must be plain
		         // integers.
		         data.setMajorVersion(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("minor")) {
		         data.setMinorVersion(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("release")) {
		         data.setReleaseVersion(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("build")) {
		         data.setBuildVersion(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("releaseDate")) {
		         data.setReleaseDate(parser.nextText());
		        } 
		        else if (parser.getName().equals("bookInfo")) {
		         tag = "bookInfo";
		        } 
		        else if (tag.equals("bookInfo") && parser.getName().equals("title")) {
		         data.setBookInfoTitle(parser.nextText());
		        } 
		        else if (tag.equals("bookInfo") && parser.getName().equals("author")) {
		         data.setBookInfoAuthor(parser.nextText());
		        } 
		        else if (tag.equals("bookInfo") && parser.getName().equals("publisher")) {
			         data.setBookInfoPublicher(parser.nextText());
		        } 
		        // A start tag matching no branch is ignored, and its text is skipped by the
		        // following next() calls.
		        break;

		    case XmlPullParser.END_TAG:
		   
		        // Only these section names reset tag; the end tags of leaves read with nextText
		        // never arrive here.
		        if (parser.getName().equals("header") ||
		        		parser.getName().equals("constructDirection") ||
		        		parser.getName().equals("font") ||
		        		parser.getName().equals("fontsize") ||
		        		parser.getName().equals("bindPosition") ||
		        		parser.getName().equals("expansion") ||
		        		parser.getName().equals("frameMargin") ||
		        		parser.getName().equals("bookInfo")
		        		) {
		            tag = "";
		        }
		        break;
		    }
		    
		    // Advances to the next event. After a nextText call this moves past the leaf's
		    // END_TAG.
		    type = parser.next();
		}
		
		// Fields never present in the XML keep whatever default the XmlBookMetaData constructor
		// gave them.
		return data;
	}
	
	/**
	 * PageMetaDataのXMLパース
	 * @param str PageMetaDataのXMLデータ
	 * @return PageMeta情報
	 * @throws XmlPullParserException
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public static XmlPageMetaData parsePageXml(String str) throws XmlPullParserException, NumberFormatException, IOException{
   	    // Same parser setup as the book method, with a separate result object per call.
   	    XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(str));
		XmlPageMetaData data = new XmlPageMetaData();
		
		int type = parser.getEventType();
		
		// Same single-name section tracker as in the book method. The values "markerInfo",
		// "pageLink" and "hyperLink" also decide which open builder receives child values.
		String tag = "";
		
		   // タグの階層判断用
		   // タグに値がない場合はからとする
		   // 指定した値がタグに格納されている場合は
		   // その値をセットする
		
		XmdfMarkerInfo markerinfo = null;
		// In-progress objects for repeatable sections. Each is created at its start tag, filled by
		// child tags, handed to data at its end tag, then set back to null so the next section
		// starts fresh.
		RectF markerrect = null;
		PageLinkData pagelinkdata = null;
		HyperLinkData hyperlinkdata = null;
		
		// Exceptions from the parser, number parsing or Color.parseColor leave the loop and reach
		// the caller.
		while(type != XmlPullParser.END_DOCUMENT) {
			
		    switch (type) {
		    	
		    case XmlPullParser.START_TAG:
		    	
		        if (parser.getName().equals("header")) {
		         tag = "header";
		        } 
		        else if (tag.equals("header") && parser.getName().equals("version")) {
		         data.setHeaderVersion(parser.nextText());
		        } 
		        else if (parser.getName().equals("constructDirection")) {
		         tag = "constructDirection";
		        } 
		        else if (tag.equals("constructDirection") && parser.getName().equals("value")) {
		         data.setConstructDirect(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("nombre")) {
		         data.setNombre(parser.nextText());
		        } 
		        else if (parser.getName().equals("chapter")) {
		         data.setChapter(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("isWhitePage")) {
		         data.setWhitePage(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("titile")) {
		         data.setTitle(parser.nextText());
		        } 
		        else if (!tag.equals("bookMarkInfo") && parser.getName().equals("offset")) {
		         data.setOffset(parser.nextText());
		        } 
		        else if (parser.getName().equals("prev")) {
		         data.setPrev(parser.nextText());
		        } 
		        else if (parser.getName().equals("next")) {
		         data.setNext(parser.nextText());
		        } 
		        else if (parser.getName().equals("startOffset")) {
		         data.setStartOffset(parser.nextText());
		        } 
		        else if (parser.getName().equals("endOffset")) {
		         data.setEndOffset(parser.nextText());
		        } 
		        else if (parser.getName().equals("percent")) {
		         data.setPercent(Integer.parseInt(parser.nextText()));
		        } 
		        else if (parser.getName().equals("notes")) {
		         data.setNotes(parser.nextText());
		        } 
		        else if (parser.getName().equals("area")) {
			         tag = "area";
		        } 
		        else if (tag.equals("area") && parser.getName().equals("baseH")) {
		         // Double.parseDouble, like Float.parseFloat, accepts surrounding whitespace. The
		         // same short names h and w appear in several sections; only the branch whose tag
		         // equals the current section matches.
		         data.setAreaBaseH(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("area") && parser.getName().equals("baseW")) {
		         data.setAreaBaseW(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("area") && parser.getName().equals("h")) {
		         data.setAreaH(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("area") && parser.getName().equals("w")) {
		         data.setAreaW(Double.parseDouble(parser.nextText()));
		        } 
		        else if (parser.getName().equals("bookMarkInfo")) {
			         tag = "bookMarkInfo";
		        } 
		        else if (tag.equals("bookMarkInfo") && parser.getName().equals("uniqueKey")) {
		        	data.setBookmarkInfoKey(parser.nextText());
		        } 
		        else if (tag.equals("bookMarkInfo") && parser.getName().equals("offset")) {
		        	data.setBookmarkInfoOffset(parser.nextText());
		        } 
		        else if (tag.equals("bookMarkInfo") && parser.getName().equals("inputDate")) {
		        	data.setBookmarkDate(parser.nextText());
		        } 
		        else if (parser.getName().equals("markerInfo")) {
		        	tag = "markerInfo";
		        	// Opening markerInfo always creates a new builder. An unclosed earlier builder
		        	// would be dropped, because only the markerInfo end tag adds it to data.
		        	markerinfo = new XmdfMarkerInfo();
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("uniqueKey")) {
		        	if (markerinfo != null) {
			        	markerinfo.setUniqueKey(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("startPos")) {
		        	if (markerinfo != null) {
			        	markerinfo.setStartPos(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("endPos")) {
		        	if (markerinfo != null) {
			        	markerinfo.setEndPos(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("color")) {
		        	if (markerinfo != null) {
		        		// Rewrites a "0x" prefix to "#" for Color.parseColor. For example,
		        		// "0x80FF0000" becomes "#80FF0000", read as alpha 0x80 with full red. Text
		        		// in a form parseColor rejects throws IllegalArgumentException, which is
		        		// unchecked and not in the throws list.
		        		markerinfo.setColor(Color.parseColor(parser.nextText().replace("0x", "#")));
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("comment")) {
		        	if (markerinfo != null) {
			        	markerinfo.setComment(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("inputDate")) {
		        	if (markerinfo != null) {
			        	markerinfo.setInputDate(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("rect")) {
		        	// Opening rect leaves tag as "markerInfo". The following x, y, h and w
		        	// children are told apart from marker fields only by name, and they fill this
		        	// zero-sized rectangle at the origin.
		        	markerrect = new RectF();
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("x")) {
		        	if (markerrect != null) {
		        		// offsetTo moves the rectangle while keeping its width and height, so x,
		        		// y, h and w may arrive in any order. With x=10, y=20, h=30, w=40 the
		        		// result is left 10, top 20, right 50, bottom 50; if w comes first, right
		        		// becomes 40 and then shifts to 50 when x moves left to 10.
		        		markerrect.offsetTo((float)Double.parseDouble(parser.nextText()), markerrect.top);
		        	}
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("y")) {
		        	if (markerrect != null) {
		        		markerrect.offsetTo(markerrect.left, (float)Double.parseDouble(parser.nextText()));
		        	}
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("h")) {
		        	if (markerrect != null) {
		        		// Height is applied relative to the current top. A later y arriving
		        		// through offsetTo keeps this height.
		        		markerrect.bottom = markerrect.top + (float)Double.parseDouble(parser.nextText());
		        	}
		        } 
		        else if (tag.equals("markerInfo") && parser.getName().equals("w")) {
		        	if (markerrect != null) {
		        		markerrect.right = markerrect.left + (float)Double.parseDouble(parser.nextText());
		        	}
		        } 
		        else if (parser.getName().equals("pageLink")) {
		        	tag = "pageLink";
		        	// Each pageLink element produces one PageLinkData, added to data when its end
		        	// tag is seen.
		        	pagelinkdata = new PageLinkData();
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("id")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setLinkId(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("x")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setLinkRectX(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("y")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setLinkRectY(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("h")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setLinkRectH(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("w")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setLinkRectW(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("pageId")) {
		        	if (pagelinkdata != null) {
		        		// Called once per pageId child, so several pageId elements in one link are
		        		// each passed on.
		        		pagelinkdata.addPageId(parser.nextText());
		            }
		        } 
		        else if (tag.equals("pageLink") && parser.getName().equals("expirationDate")) {
		        	if (pagelinkdata != null) {
		        		pagelinkdata.setExpirationDate(parser.nextText());
		        	}
		        } 
		        else if (parser.getName().equals("hyperLink")) {
		        	tag = "hyperLink";
		        	// Each hyperLink element produces one HyperLinkData, built the same way as a
		        	// page link.
		        	hyperlinkdata = new HyperLinkData();
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("id")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setLinkId(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("path")) {
		        	if (hyperlinkdata != null) {
		        		// Called once per path child, so a link with several path elements passes
		        		// each one.
		        		hyperlinkdata.addLinkPath(parser.nextText());		        		
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("x")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setLinkRectX(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("y")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setLinkRectY(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("h")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setLinkRectH(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("w")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setLinkRectW(Double.parseDouble(parser.nextText()));
		            }
		        } 
		        else if (tag.equals("hyperLink") && parser.getName().equals("expirationDate")) {
		        	if (hyperlinkdata != null) {
		        		hyperlinkdata.setExpirationDate(parser.nextText());
		        	}
		        } 
		        else if (parser.getName().equals("sounds")) {
		        	tag = "sounds";
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("areaColor")) {
		        	// The sound area color is parsed as a decimal int, unlike the marker color: a
		        	// "0x"-prefixed value here throws NumberFormatException.
		        	data.setSoundsColor(Integer.parseInt(parser.nextText()));
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("id")) {
		        	// Sound values are single fields on data, not a list. A second sounds section
		        	// overwrites the first one's values.
		        	data.setSoundsId(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("deliveryType")) {
		        	data.setSoundsDeliveryType(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("playType")) {
		        	data.setSoundsPlayType(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("path")) {
		        	data.setSoundsPath(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("x")) {
		        	data.setSoundsRectX(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("y")) {
		        	data.setSoundsRectY(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("h")) {
		        	data.setSoundsRectH(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("w")) {
		        	data.setSoundsRectW(Double.parseDouble(parser.nextText()));
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("icon")) {
		        	data.setSoundsIcon(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("picon")) {
		        	data.setSoundsPIcon(parser.nextText());
		        } 
		        else if (tag.equals("sounds") && parser.getName().equals("expirationDate")) {
		        	data.setSoundsDate(parser.nextText());
		        } 
		        else if (parser.getName().equals("isNombre")) {
		        	// Matched by name alone, in any section, and must be an integer.
		        	data.setNombreDrawable(Integer.parseInt(parser.nextText()));
		        }
		        
		    	break;
		    	
		    case XmlPullParser.END_TAG:
		        // Closing these sections only resets tag, because their values were written
		        // straight into data.
		        if (parser.getName().equals("header") ||
		        		parser.getName().equals("constructDirection") ||
		        		parser.getName().equals("area") ||
		        		parser.getName().equals("bookMarkInfo") ||
		        		parser.getName().equals("sounds")) {
		        	tag = "";
		        }
		        else if (parser.getName().equals("markerInfo")) {
			        if (markerinfo != null) {
			        	data.addMarkerList(markerinfo);		        		
			        	markerinfo = null;
		            }
			        tag = "";
		        }
		        else if (parser.getName().equals("rect")) {
			        if (markerinfo != null && markerrect != null) {
			        	markerinfo.addArea(markerrect);	
			        	markerrect = null;
		            }
		        }
		        else if (parser.getName().equals("pageLink")) {
			        // Hands the finished page link to data and returns to top level.
			        if (pagelinkdata != null) {
			        	data.addPageLinkList(pagelinkdata);		        		
			        	pagelinkdata = null;
		            }
			        tag = "";
		        }
		        else if (parser.getName().equals("hyperLink")) {
			        // Hands the finished hyperlink to data and returns to top level.
			        if (hyperlinkdata != null) {
			        	data.addHyperLinkList(hyperlinkdata);		        		
			        	hyperlinkdata = null;
		            }
			        tag = "";
		        }
		        break;
		    }
		    
		    // Advances past the current event. Leaf end tags were already consumed by nextText.
		    type = parser.next();
		}
		
		// Lists in data hold only sections whose end tag was reached; anything still open when the
		// document ends is not added.
		return data;
	}
}
