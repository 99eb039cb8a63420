/*
 * Chapter entry that adds navigation and link-return flags, a page label and a UI page set from
 * the given page.
 */
package jp.zensatec.ebireader.viewer;

import jp.zensatec.libebook.book.EBookChapter;

public class BookChapter extends EBookChapter
{
	public boolean	isNavigation	= false;
	public boolean	isLinkReturn	= false;

	public String	mPageString		= null;
	public int		uiPage			= -1;

	public BookChapter(String name, int page)
	{
		super(name, page);
		this.uiPage = page;
	}
}
