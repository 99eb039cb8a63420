package jp.zensatec.ebireader.xmdf;

import android.util.AndroidException;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.welrirel.base.ebook.io.BookFile;
import jp.zensatec.ebireader.Build;
import jp.zensatec.libebook.book.EBook;

/**
 *
 * EBookの本文をBookFileとして読み込ませるためのクラス
 */
public class EBIxBookFile implements BookFile {

    private static final String LOG_TAG = "EBIxBookFile";

    /**
     * ebook関連の情報が入っているクラス
     */
    EBook ebook;

    /**
     * 4Kバッファ分を切り替えながら読み込む<br>
     * ブロック指定はしなく、あくまで全体のバイト数を指定
     * @param emref ebook関連の情報が入っているクラス
     * @param mode 未使用(r固定)
     */
    public EBIxBookFile(EBook emref, String mode) throws AndroidException {
        // emref is dereferenced before the try, so it must not be null.
        if(Build.DEBUG) Log.d(LOG_TAG, "EBIxBookFile: " + emref.mPath);
        ebook = emref;
        // Failures opening the body or reading its size are printed and rethrown as
        // AndroidException.
        try {
            emref.openBodyFile();
            currentPos = 0;
            pageOffset = -PAGE_LENGTH; // 強制的に1回目のget時にgetBodyBlockが呼ばれるように
            imageLength = ebook.getBodySize();
        } catch(Exception e) {
            if(Build.VERBOSE) e.printStackTrace();
            throw new AndroidException(e);
        }
    }

    /**
     * ページあたり持っているデータ長
     */
    private static final int PAGE_LENGTH = 4096;
    /**
     * アクセスされた最新のオフセット
     */
    private int currentPos;
    /**
     * 現在のページのオフセット
     */
    private int pageOffset;
    /**
     * ページに格納されているバイト配列
     */
    private byte[] pageBuf;
    /**
     * ファイル全体の長さ
     */
    private int imageLength;

    /**
     * 1バイト取り出し
     * @return データ
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public byte get() throws IOException, EOFException {
        if(Build.DEBUG) Log.d(LOG_TAG, "get (byte): " + currentPos);
        // pageBuf holds the bytes from pageOffset up to, but not including, pageOffset +
        // PAGE_LENGTH.
        if(currentPos >= pageOffset && currentPos < pageOffset + PAGE_LENGTH) {
            // already read in pageBuf
        } else {
            // Rounds down to a page boundary. For example, currentPos 5000 gives pageOffset 4096
            // and array index 904.
            pageOffset = currentPos / PAGE_LENGTH * PAGE_LENGTH;
            pageBuf = ebook.getBodyBlock(pageOffset, PAGE_LENGTH);
        }
        byte values = pageBuf[currentPos - pageOffset];
        currentPos++;
        if(Build.DEBUG) Log.d(LOG_TAG, "get (byte): " + Integer.toHexString(values));
        return values;
    }

    /**
     * まとめて読み込む
     * @param bytes 格納するバイト配列
     * @return 読み込み量
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public int get(byte[] bytes) throws IOException, EOFException {
        if (Build.DEBUG) Log.d(LOG_TAG, "get (byte[]): " + bytes.length);
        // 連続読み込みと推定
        return get(bytes, 0, bytes.length);
    }

    /**
     * まとめて読み込む
     * @param bytes 格納するバイト配列
     * @param offset 格納するバイト配列内のオフセット
     * @param length 読み込み量
     * @return 読み込み量
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public int get(byte[] bytes, int offset, int length) throws IOException, EOFException {
        if (Build.DEBUG) Log.d(LOG_TAG, "get byte[]: " + offset + " " + length + " @" + currentPos);
        // A read may cross pages. From pageOffset 0, currentPos 4090 and length 10, it copies 6
        // bytes, loads page 4096, then copies 4.
        int readlen = length;
        if(currentPos >= pageOffset && currentPos < pageOffset + PAGE_LENGTH) {
            // already read in pageBuf
        } else {
            pageOffset = currentPos / PAGE_LENGTH * PAGE_LENGTH;
            pageBuf = ebook.getBodyBlock(pageOffset, PAGE_LENGTH);
        }
        // pageBufから直接取り出す
        while (readlen > 0) {
            // キャッシュ内の読み込み量は最大でもページ境界まで
            int len;
            if(currentPos + readlen > pageOffset + PAGE_LENGTH) {
                len = pageOffset + PAGE_LENGTH - currentPos;
            } else {
                len = readlen;
            }
            System.arraycopy(pageBuf, currentPos - pageOffset, bytes, offset, len);
            readlen -= len;
            offset += len;
            currentPos += len;
            if(readlen > 0) {
                // 残りがあれば、次のキャッシュをロード
                pageOffset = currentPos / PAGE_LENGTH * PAGE_LENGTH;
                pageBuf = ebook.getBodyBlock(pageOffset, PAGE_LENGTH);
            }
        }

        // Always returns the requested length, not a count of bytes copied from the body.
        return length;
    }

    /**
     * 2バイト読み込み
     * @return データ
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public short getShort() throws IOException, EOFException {
        if (Build.DEBUG) Log.d(LOG_TAG, "getShort: @" + currentPos);
        byte[] buf = new byte[2];
        get(buf, 0, 2);
        // ByteBuffer.wrap is big-endian by default, so bytes 0x01 0x02 give 258.
        ByteBuffer bb = ByteBuffer.wrap(buf);
        return bb.getShort();
    }

    /**
     * 4バイト読み込み
     * @return データ
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public int getInt() throws IOException, EOFException {
        if (Build.DEBUG) Log.d(LOG_TAG, "getInt: @" + currentPos);
        byte[] buf = new byte[4];
        get(buf, 0, 4);
        ByteBuffer bb = ByteBuffer.wrap(buf);
        // Big-endian: bytes 00 00 01 00 give 256.
        return bb.getInt();
    }

    /**
     * 4バイト読み込み
     * @return データ
     * @throws IOException Thrown if some IO errors happen
     * @throws EOFException Thrown if find EOF marker
     */
    @Override
    public float getFloat() throws IOException, EOFException {
        if (Build.DEBUG) Log.d(LOG_TAG, "getFloat: @" + currentPos);
        byte[] buf = new byte[4];
        get(buf, 0, 4);
        ByteBuffer bb = ByteBuffer.wrap(buf);
        // The four bytes are read as a big-endian IEEE 754 float.
        return bb.getFloat();
    }

    /**
     * アクセス位置を移動
     * @param offset デルタ
     * @param base 基準(0:先頭 1:現在位置 2:末尾)
     * @return 1ファイルのみで使用しているので0固定(返還値の意味なし)
     * @throws IOException Thrown if some IO errors happen
     */
    @Override
    public int seek(int offset, int base) throws IOException {
        if (Build.DEBUG) Log.d(LOG_TAG, "seek: " + offset + " " + base);
        // Any base other than 0, 1 or 2 leaves the position unchanged. Seeking loads no page; the
        // next get does.
        switch(base) {
            case 0:currentPos = offset;break;
            case 1:currentPos += offset;break;
            case 2:currentPos = imageLength + offset;break;
        }
        return 0;
    }

    /**
     * 現在位置を取り出し
     * @return 現在位置
     * @throws IOException Thrown if some IO errors happen
     */
    @Override
    public int getPosition() throws IOException {
        if (Build.DEBUG) Log.d(LOG_TAG, "getPosition: ");
        return currentPos;
    }

    /**
     * 現在位置を設定
     * @param pos 現在位置
     * @return 1ファイルのみで使用しているので0固定(返還値の意味なし)
     * @throws IOException Thrown if some IO errors happen
     */
    @Override
    public int setPosition(int pos) throws IOException {
        if (Build.DEBUG) Log.d(LOG_TAG, "setPosition: " + pos);
        return seek(pos, 0);
    }

    /**
     * ファイルサイズを実装
     *
     * @return ファイルサイズ
     */
    @Override
    public int getFileSize() {
        if (Build.DEBUG) Log.d(LOG_TAG, "getFileSize: " + imageLength);
        return imageLength;
    }

    /**
     * ファイルを閉じる
     */
    @Override
    public void close() {
        // The body is closed on the EBook, which other EBIxBookFile instances from the same reader
        // share.
        ebook.closeBodyFile();
    }

}
