/*
 * Plain holder for one tag's index, colour, comment, date, font size, original index and page
 * position. The string setters turn null or empty input into "", and setPageIndex also parses the
 * character offset out of the position string.
 */
package jp.zensatec.ebireader.viewer;

import android.util.Log;

public class BookTagInfo
{
	private int index = -1;
	private int color = 0;
	private String comment = "";
	private String date = "";
	private int fontSize = 0;

	private int originalIndex = -1;

	private String pageIndex = "";
	/**
	 * Changed only by setPageIndex; an empty page index leaves the earlier value in place.
	 */
	private long charIndex = 0;

	public int getIndex()
	{
		return this.index;
	}

	public int getColor()
	{
		return color;
	}

	public String getComment()
	{
		return this.comment;
	}

	public String getDate()
	{
		return this.date;
	}

	public int getFontSize()
	{
		return this.fontSize;
	}

	public int getOriginalIndex()
	{
		return originalIndex;
	}

	public String getPageIndex()
	{
		return this.pageIndex;
	}

	public long getCharIndex()
	{
		return this.charIndex;
	}

	public void setIndex(int in_index)
	{
		this.index = in_index;
	}

	public void setColor(int in_color)
	{
		this.color = in_color;
	}

	public void setComment(String in_comment)
	{
		if(in_comment != null && in_comment.length() > 0)
		{
			this.comment = in_comment;
		}
		else
		{
			this.comment = "";
		}
	}

	public void setDate(String in_date)
	{
		if(in_date != null && in_date.length() > 0)
		{
			this.date = in_date;
		}
		else
		{
			this.date = "";
		}
	}

	public void setFontSize(int in_fontSize)
	{
		this.fontSize = in_fontSize;
	}

	public void setOriginalIndex(int in_originalIndex)
	{
		this.originalIndex = in_originalIndex;
	}

	/**
	 * Expects a "SBDY:" prefix followed by a decimal number, e.g. "SBDY:120" gives charIndex 120.
	 */
	public void setPageIndex(String in_pageIndex)
	{
		if(in_pageIndex != null && in_pageIndex.length() > 0)
		{
			Log.d("BookTagInfo", "setPageIndex(" + in_pageIndex + ")");
			this.pageIndex = in_pageIndex;
			String charIndexString = this.pageIndex;
			// Drops the first five characters without checking them; shorter input throws
			// StringIndexOutOfBoundsException and a non-numeric rest throws NumberFormatException
			// from parseLong.
			charIndexString = charIndexString.substring("SBDY:".length());
			Log.d("BookTagInfo", "charIndexString[" + charIndexString + "]");
			charIndex = Long.parseLong(charIndexString);
			Log.d("BookTagInfo", "charIndex[" + charIndex + "]");
		}
		else
		{
			this.pageIndex = "";
		}
	}
}
