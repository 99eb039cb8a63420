package jp.zensatec.ebireader.xmdf;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.libebook.book.EBook;

public class MojiPages {
    private static final String LOG_TAG = "MojiPages";
    /**
     * BODY pages are never stored in the lists; getPageType creates them as needed.
     */
    enum PageType {
        BODY, COVER, ADDENDUM, LINKJUMP, COPYRIGHT, INVALID,
    }
    public static class Page {
        PageType type;
        int index;
        public Page(PageType type, int index) {
            this.type = type;
            this.index = index;
        }
        /**
         * Gives the bookmark text for non-body pages as type name, colon and index. BODY and any
         * other type give null, so makeBookmarkString returns null for a body page index.
         */
        @Override
        public String toString() {
            if (type == PageType.COVER) {
                return "COVER:" + index;
            } else if (type == PageType.ADDENDUM) {
                return "ADDENDUM:" + index;
            } else if (type == PageType.LINKJUMP) {
                return "LINKJUMP:" + index;
            } else if (type == PageType.COPYRIGHT) {
                return "COPYRIGHT:" + index;
            } else if (type == PageType.BODY) {
                return null;
            } else {
                return null;
            }
        }
        
    }
    /**
     * Stays 0 until setBodyPages receives a positive count.
     */
    private int mojiTotalPage;
    private List<Page> prefixPages;
    private List<Page> postfixPages;
    /**
     * getPostfixPage adds these counts together to find where each kind starts in postfixPages.
     */
    private int coverTotalPage = 0;
    private int addendumTotalPage = 0;
    private int linkjumpTotalPage = 0;
    private int copyrightTotalPage = 0;
    /**
     * A position in the combined index space, as clamped by setCurrentPage.
     */
    private int currentPage = 0;
    /**
     * The character index is used while the page index is -1; once a page index is set, it takes
     * precedence.
     */
    private long autoBookmarkCharIndex = 0;
    private int  autoBookmarkPageIndex = -1;
    /**
     * -1 in both fields means there is no user bookmark.
     */
    private long userBookmarkCharIndex = -1;
    private int  userBookmarkPageIndex = -1;
    private XmdfViewerActivity viewer;
    private EBook ebook;

    public MojiPages(XmdfViewerActivity viewer, EBook ebook) {
        this.ebook = ebook;
        this.viewer = viewer;

        // With no book, both lists stay null. Only getPrefixPages, getPostfixPages and
        // getTotalPages check for null.
        if (ebook == null) {
            return;
        }
        prefixPages  = new ArrayList<Page>();
        postfixPages = new ArrayList<Page>();
        if (ebook.getBlockValidFlag(EBook.BLOCKVALID_COVER) == 1) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "postfixPages: COVER");
            }
            coverTotalPage = 1;
            prefixPages.add(new Page(PageType.COVER, coverTotalPage));
        }
        if (ebook.getAddImgCount() > 0) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "postfixPages: Addendum " + ebook.getAddImgCount());
            }
            addendumTotalPage = ebook.getAddImgCount();
            for (int i = 0; i < addendumTotalPage; i++) {
                postfixPages.add(new Page(PageType.ADDENDUM,  i));
            }
        }
        if (ebook.getBlockValidFlag(EBook.BLOCKVALID_LINK) == 1) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "postfixPages: LinkJump");
            }
            linkjumpTotalPage = 1;
            // The index is the list size before adding, for example 3 after three addenda.
            postfixPages.add(new Page(PageType.LINKJUMP, postfixPages.size()));
        }
        if (ebook.getBlockValidFlag(EBook.BLOCKVALID_COPYRIGHT) == 1) {
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "postfixPages: Copyright");
            }
            copyrightTotalPage = 1;
            postfixPages.add(new Page(PageType.COPYRIGHT, postfixPages.size()));
        }
    }
    public void setBodyPages(int numOfPages) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setBodyPages: " + numOfPages);
        }
        // A zero or negative count is ignored, so the previous value stays.
        if (numOfPages > 0) {
            this.mojiTotalPage = numOfPages;
        }
    }
    public int getBodyPages() {
        return mojiTotalPage;
    }

    public int getPrefixPages() {
        return prefixPages == null ? 0 : prefixPages.size();
    }
    /**
     * Only COVER is looked up, with num used directly as the list position. Any other type, an
     * out-of-range num, or a slot holding another kind gives null.
     */
    public Page getPrefixPage(PageType type, int num) {
        int realIndex = 0;
        Page page = null;
        if (type == PageType.COVER) {
            realIndex += num;
            page = (realIndex < prefixPages.size()) ? prefixPages.get(realIndex) : null;
            if (page != null && page.type != type) {
                page = null;
            }
        } else {
            page = null;
        }
        return page;
    }
    public int getPostfixPages() {
        return postfixPages == null ? 0 : postfixPages.size();
    }
    public Page getPostfixPage(PageType type, int num) {
        int realIndex = 0;
        Page page = null;
        if (type == PageType.ADDENDUM) {
            realIndex += num;
        } else if (type == PageType.LINKJUMP) {
            realIndex += (addendumTotalPage) + num;
        } else if (type == PageType.COPYRIGHT) {
            realIndex += (addendumTotalPage + linkjumpTotalPage) + num;
        } else {
            return null;
        }
        page = (realIndex < postfixPages.size()) ? postfixPages.get(realIndex) : null;
        if (page != null && page.type != type) {
            page = null;
        }
        return page;
    }
    public int getTotalPages() {
        int total = mojiTotalPage;
        if (prefixPages != null) {
            // Slot 0 is always counted, even with no cover. For example, 10 body pages, no cover
            // and 2 postfix pages give 10 + 1 + 2 = 13.
            total += (prefixPages.size() > 0) ? prefixPages.size() : 1;
        }
        if (postfixPages != null) {
            total += postfixPages.size();
        }

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "getTotalPages=" + total);
        }
        return total;
    }
    /**
     * The index of the first postfix page, directly after the last body page.
     */
    public int getPostfixOffset() {
        return mojiTotalPage + 1;
    }
    
    /**
     * On a body page, stores the viewer's current character index. On any other page, stores
     * currentPage itself, so the bookmark points at that page.
     */
    public void setAutoBookmark() {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setAutoBookmark()");
        }
        if (getPageType(currentPage).type == PageType.BODY) {
            autoBookmarkCharIndex = viewer.getCurrentCharIndex();
            autoBookmarkPageIndex = -1;
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "autoBookmarkCharIndex[" + autoBookmarkCharIndex + "]");
            }
        } else {
            autoBookmarkCharIndex = 0;
            autoBookmarkPageIndex = currentPage;
            if (Build.VERBOSE) {
                Log.d(LOG_TAG, "autoBookmarkPageIndex[" + autoBookmarkPageIndex + "]");
            }
        }
    }
    public void setUserBookmark(long charIndex, int pageIndex) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setUserBookmark(" + charIndex + ", " + pageIndex + ")");
        }
        userBookmarkCharIndex = charIndex;
        userBookmarkPageIndex = pageIndex;
    }
    public long getAutoBoomMarkCharIndex() {
        return autoBookmarkCharIndex;
    }
    public int getAutoBookmarkPageIndex() {
        return autoBookmarkPageIndex;
    }
    public long getUserBookmarkCharIndex() {
        return userBookmarkCharIndex;
    }
    public int getUserBookmarkPageIndex() {
        return userBookmarkPageIndex;
    }
    public String makeAutoBookmarkString() {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "makeAutoBookmarkString()");
        }
        // A set page index forces the character index to -1, so that makeBookmarkString takes the
        // page branch.
        return makeBookmarkString(autoBookmarkPageIndex >= 0 ? -1 : autoBookmarkCharIndex, autoBookmarkPageIndex);
    }
    public String makeUserBookmarkString() {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "makeUserBookmarkString()");
        }
        return makeBookmarkString(userBookmarkCharIndex, userBookmarkPageIndex);
    }
    /**
     * A non-negative character index wins and gives the SBDY form. Otherwise the page's type
     * string is used, and when both values are negative the result is null.
     */
    private String makeBookmarkString(long charIndex, int pageIndex) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "makeBookmarkString(" + charIndex + ", " + pageIndex + ")");
        }
        String string = null;
        if (charIndex >= 0) {
            string = "SBDY:" + Long.toString(charIndex);
        } else if (pageIndex >= 0) {
            string = getPageType(pageIndex).toString();
        }
        return string;
    }

    public Page getPageType(int index) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "getPageType: " + index);
        }
        if (Build.VERBOSE) {
            Log.d(LOG_TAG,
                    "currentPage[" + currentPage + "/" + (mojiTotalPage) + "/" + getTotalPages() + "] " +
                    "prefix[" + prefixPages.size() + "] postfix[" + postfixPages.size() + "]"
                 );
        }
        // An index below 1 means the cover slot, or body page 0 when there is no cover.
        if (index < 1) {
            return prefixPages.size() > 0 ? prefixPages.get(0) : new Page(PageType.BODY, 0);
        } else if (index > mojiTotalPage) {
            if (postfixPages.size() > 0) {
                // The offset is counted from the first postfix page, and an offset larger than the
                // list size is replaced by the last entry. For example, with 10 body pages, index
                // 12 gives offset 1.
                index = (index - (mojiTotalPage + 1)) > postfixPages.size() ? postfixPages.size() - 1 : (index - (mojiTotalPage + 1));
                return postfixPages.get(index);
            } else {
                // Without postfix pages, an index past the body maps to the last body page.
                return new Page(PageType.BODY,  mojiTotalPage);
            }
        } else {
            return new Page(PageType.BODY, index);
        }
    }

    /**
     * Only the sign of totalPage matters. When it is positive, a low index goes to 1 and an index
     * past the body is capped at the last body page.
     */
    public void setCurrentPage(int page, int totalPage) {
        if (page < 1) {
            page = prefixPages.size() > 0 ? 0 : 1;
            if (totalPage > 0) {
                page = 1;
            }
        }
        // For example, 10 body pages, a cover and 2 postfix pages give 13 in total. Page 20 then
        // becomes 12, or 10 when totalPage is positive.
        int total = this.getTotalPages();
        if (page >= total) {
            page = total -1;
        }
        if (totalPage > 0 && page > mojiTotalPage) {
            page =  mojiTotalPage;
        }
        currentPage = page;
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "setCurrentPage: currentPage=" + currentPage);
        }
    }
    public int getCurrentPage() {
        return currentPage;
    }

    public void loadBookmark(String auto, String user) {
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "loadBookmark(" + auto + ", " + user + ")");
        }
        // The auto bookmark falls back to body character 0 when the string is null, is a cover
        // string, or is not understood.
        autoBookmarkCharIndex = 0;
        autoBookmarkPageIndex = -1;
        if (auto != null) {
            if (auto.startsWith("SBDY:")) {
                try {
                    // A malformed number leaves the character index at 0.
                    autoBookmarkCharIndex = Long.parseLong(auto.substring("SBDY:".length()));
                } catch (Exception e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            } else if (auto.startsWith("LINKJUMP:")) {
                for (int i = 0; i < postfixPages.size(); i++) {
                    if (postfixPages.get(i).type == PageType.LINKJUMP) {
                        autoBookmarkCharIndex = 0;
                        autoBookmarkPageIndex = getPostfixOffset() + i;
                        break;
                    }
                }
            } else if (auto.startsWith("COPYRIGHT:")) {
                for (int i = 0; i < postfixPages.size(); i++) {
                    if (postfixPages.get(i).type == PageType.COPYRIGHT) {
                        autoBookmarkCharIndex = 0;
                        autoBookmarkPageIndex = getPostfixOffset() + i;
                        break;
                    }
                }
            } else if (auto.startsWith("ADDENDUM:")) {
                try {
                    int subIndex = Integer.parseInt(auto.substring("ADDENDUM:".length()));
                    for (int i = 0; i < postfixPages.size(); i++) {
                        if (postfixPages.get(i).type == PageType.ADDENDUM) {
                            autoBookmarkCharIndex = 0;
                            // For example, with 10 body pages and addenda first in the list,
                            // "ADDENDUM:1" gives 11 + 0 + 1 = 12.
                            autoBookmarkPageIndex = getPostfixOffset() + i + subIndex;
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                }
            }
            // A position past the end is dropped, such as an addendum number larger than the
            // current book has.
            if (autoBookmarkPageIndex >= getTotalPages()) {
                autoBookmarkPageIndex = -1;
            }
            // A negative SBDY value is reset to the start of the body.
            if (autoBookmarkCharIndex < 0 && autoBookmarkPageIndex < 0) {
                autoBookmarkCharIndex = 0;
            }
        }

        userBookmarkCharIndex = -1;
        userBookmarkPageIndex = -1;
        if (user != null) {
            if (user.startsWith("SBDY:")) {
                try {
                    userBookmarkCharIndex = Long.parseLong(user.substring("SBDY:".length()));
                } catch (Exception e) {
                    if (Build.VERBOSE) {
                        e.printStackTrace();
                    }
                    userBookmarkCharIndex = -1;
                }
            } else if (user.startsWith("COVER:")) {
                // The cover is always index 0, whatever index the string carries.
                userBookmarkPageIndex = 0;
            } else if (user.startsWith("LINKJUMP:")) {
                for (int i = 0; i < postfixPages.size(); i++) {
                    if (postfixPages.get(i).type == PageType.LINKJUMP) {
                        userBookmarkPageIndex = getPostfixOffset() + i;
                        break;
                    }
                }
            } else if (user.startsWith("COPYRIGHT:")) {
                for (int i = 0; i < postfixPages.size(); i++) {
                    if (postfixPages.get(i).type == PageType.COPYRIGHT) {
                        userBookmarkPageIndex = getPostfixOffset() + i;
                        break;
                    }
                }
            } else if (user.startsWith("ADDENDUM:")) {
                // Unlike in the auto branch, a malformed number here is not caught, so the
                // exception reaches the caller.
                int subIndex = Integer.parseInt(user.substring("ADDENDUM:".length()));
                for (int i = 0; i < postfixPages.size(); i++) {
                    if (postfixPages.get(i).type == PageType.ADDENDUM) {
                        userBookmarkPageIndex = getPostfixOffset() + i + subIndex;
                        break;
                    }
                }
            }
            if (userBookmarkPageIndex >= getTotalPages()) {
                userBookmarkPageIndex = -1;
            }
        }

        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "autoBookMark: charIndex[" + autoBookmarkCharIndex + "] pageIndex[" + autoBookmarkPageIndex + "]");
        }
        if (Build.VERBOSE) {
            Log.d(LOG_TAG, "userBookMark: charIndex[" + userBookmarkCharIndex + "] pageIndex[" + userBookmarkPageIndex + "]");
        }
    }

}
