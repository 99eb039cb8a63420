package jp.co.welrirel.base.ebook.renderer;

public class RendererException extends Exception {
    /** Serialize UID. */
    private static final long serialVersionUID = 1L;

    /**
     * エラーコード
     */
    public enum ErrorCode {
        /** 不明. */
        UNKNOWN,
        /** コンストラクタ例外. */
        CONSTRUCTOR,
        /** 解析エラー. */
        PARSE_CONTENT,
        /** ロードエラー. */
        LOAD_PAGE,
        /** 未解析. */
        PARSE_INCOMPLETE,
        /** 作業域不足. */
        TEMP_USER_SIZE,
        /** 作業用入力ファイル領域不足. */
        TEMP_EXTRA_SIZE,
        /** バージョンが合わない. */
        VERSION_UNMATCH,
        /** ロードタイムアウト. */
        LOAD_TIMEOUT,
        /** スレッドの終了. */
        INTERUPPTED,
        /** フォントなし. */
        FONT_IS_NOT_PRESENTED,
        /** メモリーエラー. */
        OUT_OF_MEMORY,
        /** 無効なパラメーター. */
        INVALID_PARAMETER,
        /** 範囲外. */
        INDEX_OUT_OF_BOUNDS;
    }

    /** エラーコード. */
    public ErrorCode mError = null;

    /** 追加情報. */
    public String mString = null;

    /** スロー. */
    public Throwable mThrowable = null;

    /**
     * コンストラクタ.
     * @param eInputInfoCode エラーコード
     */
    public RendererException(ErrorCode eInputInfoCode) {
        // The new Throwable records the stack at construction. It is not a cause, so getCause
        // stays null.
        init(eInputInfoCode, "renderer", new Throwable());
    }

    /**
     * コンストラクタ.
     * @param eInputInfoCode エラーコード
     * @param string 追加情報
     */
    public RendererException(ErrorCode eInputInfoCode, String string) {
        // The detail text is stored as given and may be null. mThrowable gets a fresh Throwable,
        // not a cause.
        init(eInputInfoCode, string, new Throwable());
    }

    /**
     * コンストラクタ.
     * @param eInputInfoCode エラーコード
     * @param string 追加情報
     * @param throwable スロー
     */
    public RendererException(ErrorCode eInputInfoCode, String string,
            Throwable throwable) {
        init(eInputInfoCode, string, throwable);
    }

    /**
     * コンストラクタ.
     * @param eInputInfoCode エラーコード
     * @param throwable 追加情報
     */
    public RendererException(ErrorCode eInputInfoCode, Throwable throwable) {
        // The default detail text "renderer" matches the single-argument constructor.
        init(eInputInfoCode, "renderer", throwable);
    }

    /**
     * 初期化します。
     * @param eInputInfoCode エラーコード
     * @param string 追加情報
     * @param throwable スロー
     */
    public void init(ErrorCode eInputInfoCode, String string, Throwable throwable) {
        // init is public, so the code, detail text and throwable can be replaced after
        // construction. All three are overwritten together.
        mError = eInputInfoCode;
        mString = string;
        mThrowable = throwable;
    }

    /**
     * @return errorCode エラーコード
     */
    public ErrorCode getErrorCode() {
        // The same value as the public field mError. It is null only if init was given null.
        return mError;
    }
}
