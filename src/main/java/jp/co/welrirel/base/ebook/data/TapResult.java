package jp.co.welrirel.base.ebook.data;

/**
 * タップした位置のリンク情報.
 */
public interface TapResult {

	/** リンクの種類(1:URL 2:本の中の位置 3:画像). */
	public int getType();

	/** リンク先の文字index. */
	public long getOffset();

	/** リンク先の画像データ. */
	public byte[] getImageBuff();

	/** リンク先ページのhash値. */
	public int getPageHash();

	/** リンク先のURL. */
	public String getUrl();
}
