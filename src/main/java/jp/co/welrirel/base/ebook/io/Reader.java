/*
 * Declares the contract for reading a book container: listing entry names, fetching entry content
 * as a ByteBuffer by name or int key, resolving a BookFile by path, and reporting the type, path,
 * protection and progressive flags and a temporary directory, as well as closing it.
 * ReaderException reports failures with an ErrorCode and an extra string.
 */
package jp.co.welrirel.base.ebook.io;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface Reader {

    public ArrayList<String> getEntries();

    public ByteBuffer getByteBuffer(String key);

    public ByteBuffer getByteBuffer(int key);

    public BookFile getBookFile(String path);

    public String getType();

    public String getPath();

    public boolean isProtected();

    public boolean isProgressive();

    public File getTempPath();

    public void close();

    /**
     * 読み込みエラー時に発生される例外.
     */
    public class ReaderException extends Exception {

        /** Serial Version UID. */
        private static final long serialVersionUID = 1L;

        /**
         * エラーコード
         */
        public enum ErrorCode {
            /** 不明. */
            UNKNOWN,
            /** 整合性エラー. */
            FILE_BROKEN_ERROR,
            /** ライセンス認証錯誤（ログイン失敗）. */
            LICENSE_NEED_LOGIN_ERROR,
            /** ライセンス認証錯誤（ライセンス取得失敗）. */
            LICENSE_GET_LICENSE_FAILED_ERROR,
            /** ライセンス認証錯誤（ネットワークエラー）. */
            LICENSE_NETWORK_ERROR,
            /** コンテント読み込み失敗. */
            LOAD_CONTENT_FILE_ERROR;
        }

        /** エラーコード. */
        public ErrorCode mError;

        /** 追加情報. */
        public String mString = null;

        /**
         * コンストラクタ.
         * @param errorCode エラーコード
         * @param string 追加情報
         */
        public ReaderException(ErrorCode errorCode, String string) {
            // The code and the extra text are kept only in these public fields. No message is
            // passed to Exception, so getMessage returns null.
            mError = errorCode;
            mString = string;
        }

        /**
         * @return errorCode エラーコード
         */
        public ErrorCode getErrorCode() {
            return mError;
        }
    }
}
