package jp.zensatec.ebireader.book;

public class EBookChapter {
    private String mName = null;
    public int mIndex;
    private byte[] bName;

    // constructor
    public EBookChapter(byte[] name,int index){
        mIndex = index;
        bName = name;
    }

    /**
     * Text is cut at the first NUL; a name without one is kept whole.
     */
    public String getName(){
        if(mName != null){
            return mName;
        }

        try {
            mName = new String(bName,"Shift_JIS");
            if(mName != null && mName.indexOf(0) >= 0) mName = mName.substring(0,mName.indexOf(0));
        }catch(Exception e){
            mName = null;
        }

        return mName;
    }
}
