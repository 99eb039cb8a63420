/*
 * Receives menu bar item clicks and the shop button click.
 */
package jp.zensatec.ebireader.bookviewer;

public interface MenuBarHandler {
	public boolean onMenuBarClick(int id);
	public String onShopClick();
}
