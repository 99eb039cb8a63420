package jp.co.welrirel.base.ebook.data;

import java.io.Serializable;
import java.util.List;

/**
 * 本の情報. レンダラーのキャッシュに直列化されるため Serializable.
 */
public interface BookInfo extends Serializable {

	/** 綴じ方向. */
	public int getBinding();

	/** 余白. */
	public int getBlank();

	/** 本の形式(拡張子). */
	public String getBookFormat();

	/** 本の種類. */
	public int getBookType();

	/** 表示用の本の情報(タイトル、著者、出版社). */
	public DisplayBookInfo getDisplayBookInfo();

	/** 目次. */
	public List<BookIndex> getIndexList();

	/** 本が指定する綴じ方向. */
	public int getInitialBinding();

	/** ページ数. */
	public int getPageCount();

	/** ページの高さ. */
	public int getPageHeight();

	/** ページの横幅. */
	public int getPageWidth();

	/** ページ解析の進み具合. */
	public int getProgressState();

	/** 文字の拡大率. */
	public float getTextScale();

	/** 字間. */
	public short getCharPitch();

	/** 行間. */
	public short getLinePitch();

	/** 綴じ方向が本で固定されているか. */
	public boolean isForceBinding();

	/** 検索できるか. */
	public boolean isSearchable();
}
