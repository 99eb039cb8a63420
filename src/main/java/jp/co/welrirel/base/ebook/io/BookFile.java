package jp.co.welrirel.base.ebook.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * 本のファイルを位置を持って読み込むためのインターフェース. 数値は big endian で読む.
 */
public interface BookFile {

    /** 1バイト読み込み, 位置を進める. */
    public byte get() throws IOException, EOFException;

    /** bytes の長さ分読み込み, 読んだバイト数を返す. */
    public int get(byte[] bytes) throws IOException, EOFException;

    /** bytes[offset] から length バイト読み込み, 読んだバイト数を返す. */
    public int get(byte[] bytes, int offset, int length) throws IOException, EOFException;

    public short getShort() throws IOException, EOFException;

    public int getInt() throws IOException, EOFException;

    public float getFloat() throws IOException, EOFException;

    /**
     * 位置を移動.
     * @param offset デルタ
     * @param whence 基準(0:先頭 1:現在位置 2:末尾)
     */
    public int seek(int offset, int whence) throws IOException;

    /** 現在位置. */
    public int getPosition() throws IOException;

    /** 現在位置を設定. */
    public int setPosition(int pos) throws IOException;

    /** ファイルサイズ. */
    public int getFileSize();

    public void close();
}
