/*
 * Holds the metadata of one book or magazine: identity and catalog strings, protection type,
 * display size, thumbnail, feature permission flags and, for each jump-search group, a set of
 * parallel arrays describing its table. The constructor checks the coded values and array sizes
 * through the ArgumentCheck singleton and assigns fields only after every check has passed, so a
 * rejected argument yields no object. There are no setters. The scalar getters return stored
 * values, and the indexed getters run an index check before reading the matching array. The arrays
 * are kept by reference, so changes the caller makes to them afterwards are visible through the
 * getters.
 */
package jp.co.welrirel.android.xmdf2;

/**
 * 本・雑誌の情報を保持するクラスです。
 * 
 */
public class SimpleBookInfo {
    /**
     * Single-bit kind flags, one per bit from 0x80 down to 0x04; this set is what the constructor
     * passes to checkflag for each tableKind element.
     */
    final public static int XE_STABLE_KIND_KANJI = 0x80; /** 漢字 */
    final public static int XE_STABLE_KIND_NOKANJI = 0x40; /** かな */
    final public static int XE_STABLE_KIND_WILD = 0x20; /** ワイルド */
    final public static int XE_STABLE_KIND_BLANK = 0x10; /** ブランク */
    final public static int XE_STABLE_KIND_END = 0x08; /** エンド */
    final public static int XE_STABLE_HELP_PAGE = 0x04; /** ヘルプページ */

    /**
     * Protection-type codes accepted for protectType; the values are 0, 1, 2, 3 and 5, so 4 is not
     * in the accepted set.
     */
    final public static int XE_PROTECT_FREE = 1; /** プロテクトなし */
    final public static int XE_PROTECT_PASSWORD = 2; /** パスワード */
    final public static int XE_PROTECT_TICKET = 3; /** DRM */
    final public static int XE_PROTECT_KEYFILE = 5; /** キーファイル */
    final public static int XE_PROTECT_OTHER = 0; /** プロテクトと認識できない */

    /**
     * Thumbnail format codes; the constructor casts thumbnailImageType to int and checks it
     * against these four values.
     */
    final public static int FILETYPE_UNKNOWN = 0; /** 不明 */
    final public static int FILETYPE_IMAGE_PNG = 1; /** PNG */
    final public static int FILETYPE_IMAGE_JPEG = 2; /** JPEG */
    final public static int FILETYPE_IMAGE_CCF = 3; /** CCF */

    /**
     * No string field is checked for null or content; each is stored exactly as passed.
     */
    private String idType; /** ID種別:ID を表す文字列 */
    private String id; /** ID */
    private String title; /** タイトル */
    private String author; /** 著者 */
    private String publisher; /** 提供者 */
    private String url; /** URL */
    private short protectType; /** プロテクト種別(XE_PROTECT_*) */
    private String contentsType; /** コンテンツの種別 */
    private String archiveType; /** アーカイブの種別 */
    private String memo; /** メモ */
    private String defaultCcs; /** CSSファイル名 */
    private String productCode; /** 商品コード */
    private String prevProductCode; /** バージョンアップ前の商品コード */
    private String storeName; /** 配信サイト */
    private String introduction; /** 商品説明 */
    private String volumeNo; /** 巻数 */
    private short displaySizeX; /** 想定実効ディスプレイサイズ X */
    private short displaySizeY; /** 想定実効ディスプレイサイズ Y */
    private long thumbnailImageType; /** サムネイル画像タイプ */
    /**
     * Must lie in 0 to 0xFFFFFFFF, the unsigned 32-bit range, which is why it is a long; it is not
     * compared with the length of thumbnailImage.
     */
    private long thumbnailImageSize; /** サムネイル画像サイズ */
    private byte[] thumbnailImage; /** サムネイルデータ */
    private boolean bookmarkFlag; /** しおり機能の許可／禁止フラグ (true:許可) */
    private boolean wordBookFlag; /** ワードブック機能の許可／禁止フラグ (true : 許可) */
    private boolean jumpSearchRootFlag; /** 飛び検機能の根番号からの許可／禁止フラグ (true : 許可) */
    private boolean jumpSearchFlag; /** 飛び検機能の指定字以降の許可／禁止フラグ (true : 許可) */
    private boolean searchAllFlag; /** 全文検索機能の許可／禁止フラグ (true : 許可) */
    /**
     * Number of jump-search groups, from 0 to Short.MAX_VALUE; each of the five arrays below is
     * checked against it, with element i describing group i.
     */
    private short groupNum; /** 飛び検グループ数 */
    private short[] tableKind; /**
                                   * 該当の飛び検テーブルの索引の飛び検インデックス種別[tableKind[0] : 一番目の飛び検テーブル。
                                   * groupNum=3の場合、tableKind[0],tableKind[1],tableKind[2]の3つがある。
                                   * ]
                                   */
    private long[] pageID; /** 飛び検テーブルのルートページのID */
    /**
     * Each element is checked against the values 0x01, 0x02, 0x04 and 0x08.
     */
    private short[] inputType; /** 飛び検索引のサーチタイプ */
    /**
     * Only the length of this array and of shortTableName is checked; their strings are not
     * inspected.
     */
    private String[] tableName; /** 飛び検索引のテーブル名 */
    private String[] shortTableName; /** 飛び検索引のテーブル名(略名) */

    /*
     * コンストラクタ
     */
    public SimpleBookInfo(String idType, String id, String title, String author,
            String publisher, String url, short protectType, String contentsType,
            String archiveType, String memo, String defaultCcs, String productCode,
            String prevProductCode, String storeName, String introduction, String volumeNo,
            short displaySizeX, short displaySizeY, long thumbnailImageType,
            long thumbnailImageSize, byte[] thumbnailImage, boolean bookmarkFlag,
            boolean wordBookFlag, boolean jumpSearchRootFlag, boolean jumpSearchFlag,
            boolean searchAllFlag, short groupNum, short[] tableKind, long[] pageID,
            short[] inputType, String[] tableName, String[] shortTableName)
            throws IllegalArgumentException, RuntimeException
    {
        // One shared ArgumentCheck instance performs every validation below.
        final ArgumentCheck ac = ArgumentCheck.getInstance();
        // The catch only rethrows, so an IllegalArgumentException from a check, like any other
        // exception, reaches the caller unchanged and before any field is assigned.
        try {
            /* 引数値チェック */
            /* 値定義チェック */
            ac.checkdefineFlag(protectType, new int[] {
                    XE_PROTECT_FREE, XE_PROTECT_PASSWORD, XE_PROTECT_TICKET,
                    XE_PROTECT_KEYFILE, XE_PROTECT_OTHER
            });
            /* short範囲チェック */
            ac.check(Short.MIN_VALUE, Short.MAX_VALUE, displaySizeX);
            /* short範囲チェック */
            ac.check(Short.MIN_VALUE, Short.MAX_VALUE, displaySizeY);
            /* 値定義チェック */
            ac.checkdefineFlag((int)thumbnailImageType, new int[] {
                    FILETYPE_UNKNOWN, FILETYPE_IMAGE_PNG, FILETYPE_IMAGE_JPEG, FILETYPE_IMAGE_CCF
            });
            /* int(uint)範囲チェック */
            ac.check(0L, 0xFFFFFFFFL, thumbnailImageSize);
            /* 正の値＋範囲=正の値であるかチェック */
            ac.check(0, Short.MAX_VALUE, groupNum);
            // With groupNum 0 none of the arrays is touched, so they may be null or of any length.
            // Otherwise each array is dereferenced for its length, so a null array throws
            // NullPointerException here. The element checks on tableKind, pageID and inputType run
            // only when checkCount returns true for that array.
            if (groupNum != 0) {
                /* 引数の配列の要素数チェック */
                if (ac.checkCount(tableKind.length, groupNum)) {
                    /* 全要素のフラグ定義チェック */
                    ac.checkflag(tableKind, new int[] {
                            XE_STABLE_KIND_KANJI, XE_STABLE_KIND_NOKANJI, XE_STABLE_KIND_WILD,
                            XE_STABLE_KIND_BLANK, XE_STABLE_KIND_END, XE_STABLE_HELP_PAGE
                    });
                }
                /* 引数の配列の要素数チェック */
                if (ac.checkCount(pageID.length, groupNum)) {
                    /* 各要素のuint範囲チェック */
                    ac.check(0L, 0xFFFFFFFFL, pageID);
                }
                /* 引数の配列の要素数チェック */
                if (ac.checkCount(inputType.length, groupNum)) {
                    /* 全要素のフラグ定義チェック */
                    ac.checkflag(inputType, new int[] {
                            0x01, 0x02, 0x04, 0x08
                    });
                }
                /* 引数の配列の要素数チェック */
                ac.checkCount(tableName.length, groupNum);
                /* 引数の配列の要素数チェック */
                ac.checkCount(shortTableName.length, groupNum);
            }

            // Reached only when every check passed; each argument is stored as given, with no copy
            // and no default for null.
            this.idType = idType;
            this.id = id;
            this.title = title;
            this.author = author;
            this.publisher = publisher;
            this.url = url;
            this.protectType = protectType;
            this.contentsType = contentsType;
            this.archiveType = archiveType;
            this.memo = memo;
            this.defaultCcs = defaultCcs;
            this.productCode = productCode;
            this.prevProductCode = prevProductCode;
            this.storeName = storeName;
            this.introduction = introduction;
            this.volumeNo = volumeNo;
            this.displaySizeX = displaySizeX;
            this.displaySizeY = displaySizeY;
            this.thumbnailImageType = thumbnailImageType;
            this.thumbnailImageSize = thumbnailImageSize;
            this.thumbnailImage = thumbnailImage;
            this.bookmarkFlag = bookmarkFlag;
            this.wordBookFlag = wordBookFlag;
            this.jumpSearchRootFlag = jumpSearchRootFlag;
            this.jumpSearchFlag = jumpSearchFlag;
            this.searchAllFlag = searchAllFlag;
            this.groupNum = groupNum;
            // The arrays are stored by reference, so a caller that modifies them after
            // construction changes what getTableKind, getPageID and the other indexed getters
            // return.
            this.tableKind = tableKind;
            this.pageID = pageID;
            this.inputType = inputType;
            this.tableName = tableName;
            this.shortTableName = shortTableName;

        } catch (IllegalArgumentException e) {
            /* 引数チェックNG時はIllegalArgumentExceptionを投げる */
            throw e;
        }
    }

    /*
     * getter
     */
    public String getIDType() {
        return idType;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getURL() {
        return url;
    }

    public short getProtectType() {
        // Returns the code that passed the constructor's check against the XE_PROTECT_* values.
        return protectType;
    }

    public String getContentsType() {
        return contentsType;
    }

    public String getArchiveType() {
        return archiveType;
    }

    public String getMemo() {
        return memo;
    }

    public String getDefaultCss() {
        return defaultCcs;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPrevProductCode() {
        return prevProductCode;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getVolumeNo() {
        return volumeNo;
    }

    public short getDisplaySizeX() {
        return displaySizeX;
    }

    public short getDisplaySizeY() {
        return displaySizeY;
    }

    public long getThumbnailImageType() {
        return thumbnailImageType;
    }

    public long getThumbnailImageSize() {
        // The value lies in 0 to 0xFFFFFFFF, as checked by the constructor.
        return thumbnailImageSize;
    }

    public byte[] getThumbnailImage() {
        // Returns the stored array itself, not a copy, so writes through it alter this object.
        return thumbnailImage;
    }

    public boolean getBookmarkFlag() {
        return bookmarkFlag;
    }

    public boolean getWordBookFlag() {
        return wordBookFlag;
    }

    public boolean getJumpSearchRootFlag() {
        return jumpSearchRootFlag;
    }

    public boolean getJumpSearchFlag() {
        return jumpSearchFlag;
    }

    public boolean getSearchAllFlag() {
        return searchAllFlag;
    }

    public short getGroupNum() {
        // When this is 0 the arrays were never checked and may be null, in which case the indexed
        // getters below throw NullPointerException while reading the length, before the index
        // check runs.
        return groupNum;
    }

    /**
     * The index is checked by checkCountFn against the array length before the read; the catch
     * just rethrows, so an IllegalArgumentException from that check passes to the caller
     * unchanged. With groupNum 3 the arrays hold groups 0, 1 and 2.
     */
    public short getTableKind(short a_idx) throws IllegalArgumentException {
        try {
            /* 要素数範囲チェック */
            ArgumentCheck.getInstance().checkCountFn(tableKind.length, a_idx);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this.tableKind[a_idx];
    }

    /**
     * Same index check as getTableKind; the returned value lies in the unsigned 32-bit range
     * checked at construction.
     */
    public long getPageID(short a_idx) throws IllegalArgumentException {
        try {
            /* 要素数範囲チェック */
            ArgumentCheck.getInstance().checkCountFn(pageID.length, a_idx);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this.pageID[a_idx];
    }

    /**
     * Same index check as getTableKind, against the inputType array.
     */
    public short getInputType(short a_idx) throws IllegalArgumentException {
        try {
            /* 要素数範囲チェック */
            ArgumentCheck.getInstance().checkCountFn(inputType.length, a_idx);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this.inputType[a_idx];
    }

    /**
     * Same index check as getTableKind, against the tableName array.
     */
    public String getTableName(short a_idx) throws IllegalArgumentException {
        try {
            /* 要素数範囲チェック */
            ArgumentCheck.getInstance().checkCountFn(tableName.length, a_idx);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this.tableName[a_idx];
    }

    /**
     * Same index check as getTableKind, against the shortTableName array.
     */
    public String getShortTableName(short a_idx) throws IllegalArgumentException {
        try {
            /* 要素数範囲チェック */
            ArgumentCheck.getInstance().checkCountFn(shortTableName.length, a_idx);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this.shortTableName[a_idx];
    }
}
