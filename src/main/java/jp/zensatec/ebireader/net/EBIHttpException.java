package jp.zensatec.ebireader.net;

/**
 * HTTP通信に関する例外
 *
 */
public class EBIHttpException extends Exception {

	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * HTTPレスポンスコード
	 */
	public int code;
	
	/**
	 * ネットワークエラー
	 */
	public final static int NETWORK_ERROR = -4000;
	
	/**
	 * コンストラクタ
	 * @param msg エラーメッセージ 
	 */
	EBIHttpException(String msg){
		this(0, msg);
	}
	
	/**
	 * コンストラクタ
	 * @param code HTTPレスポンスコード
	 * @param msg エラーメッセージ 
	 */
	EBIHttpException(int code, String msg){
		super(msg);
		this.code = code;
		
	}

}
