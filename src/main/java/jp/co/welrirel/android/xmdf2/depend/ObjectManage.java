package jp.co.welrirel.android.xmdf2.depend;

import java.util.HashMap;

/** 
 * 汎用クラスのインスタンスを管理するクラス
 * 
 */
public class ObjectManage<T> {
    private int mID;// IDを生成するカウンタ
    private HashMap<String, T> mHashMap; // インスタンスを管理するHashMap
    
    /** 
     * コンストラクタ
     */
    public ObjectManage() {
        mID = 0;
        mHashMap = new HashMap<String, T>();
    }

    /**
     * インスタンスを投入後、インスタンスIDを返す
     * 
     * @param  aObj 汎用クラスのインスタンス
     * @return インスタンスID
     */
    public int setObject(T aObj) {
        // The counter is incremented before use, so the first object gets ID 1 and IDs are never
        // reused after deletion. After Integer.MAX_VALUE stores, the next increment wraps to
        // Integer.MIN_VALUE.
        mID++;
        mHashMap.put(Integer.toString(mID), aObj);
        return mID;
    }
    
    /**
     * 汎用クラスのインスタンスを返す
     * 
     * @param  aID インスタンスID
     * @return 汎用クラスのインスタンス
     */
    public T getObject(int aID) {
        // Returns null for an ID never issued or already deleted, and also for an ID whose stored
        // object was null.
        return mHashMap.get(Integer.toString(aID));
    }

    /**
     * 汎用クラスのインスタンスを削除する
     * 
     * @param  aID インスタンスID
     */
    public void deleteObject(int aID) {
        // Deleting an unknown or already deleted ID does nothing.
        if (mHashMap.containsKey(Integer.toString(aID))) {
            mHashMap.remove(Integer.toString(aID));
        }
    
    }
}
