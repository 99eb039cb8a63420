package jp.zensatec.ebireader.net;

import java.util.Map;

/**
 * 本棚通信に関する例外
 *
 */
public class EBITrunkException extends Exception {

	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * エラーコード
	 */
	public int code;
	
	/**
	 * エラーに対応する文字列リソースID
	 */
	public int errResID = 0;
	
	/**
	 * エラーコード→エラーに対応する文字列リソースID のMap
	 */
	public Map<Integer, Integer> status;
	
	/**
	 * ネットワーク関連のエラー
	 */
	public final static int NETWORK_ERROR = -4000;
	
	/**
	 * コンストラクタ
	 * @param msg エラーメッセージ 
	 */
	public EBITrunkException(String msg){
		this(0, null, msg);
	}
	
	/**
	 * コンストラクタ
	 * @param errCode エラーコード
	 * @param status エラーコード→エラーに対応する文字列リソースID のMap
	 * @param msg エラーメッセージ
	 */
	public EBITrunkException(int errCode, Map<Integer, Integer> status, String msg){
		super(msg);
		this.code = errCode;
		this.status = status;
		
		if(status != null && status.containsKey(code)){
			errResID = status.get(code);
		}
	}

}
