package jp.zensatec.libebook.book;

/**
 * EBookのオープン時に発生した例外を示すオブジェクト。 EBiPreの場合、オープン時などにStatus(ステータス)という概念でエラーが判別されており、
 * それに応じた例外処理がアプリ側で必要なので、独立させて扱う。
 * 
 */
public class EBookException extends Exception {
    /** EBiPreファイルが指定されたが、開けなかった。 */
    public static final int EBIPRE_FILE_OPEN_ERROR = 1;
    /** EBiPre デコードエラー */
    public static final int EBIPRE_DECODE_ERROR = 8;
    /** ステータス。 */
    public int status;

    /**
     * そのまま導出。
     * 
     * @param message
     *            エラーメッセージ
     */
    public EBookException(String message) {
        // status stays 0 here; EbiPre sets it to the native error code after construction.
        super(message);
    }
}
