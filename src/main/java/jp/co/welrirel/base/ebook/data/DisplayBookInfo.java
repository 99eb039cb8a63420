package jp.co.welrirel.base.ebook.data;

import java.io.Serializable;

/**
 * 表示用の本の情報. BookInfo と一緒に直列化されるため Serializable.
 */
public interface DisplayBookInfo extends Serializable {

	/** 著者. */
	public String getAuthor();

	/** 出版社. */
	public String getPublisher();

	/** タイトル. */
	public String getTitle();
}
