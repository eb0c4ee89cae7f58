/*
 * Mutable record of a site's title, page URL, RSS address and show flag for the sort list. A flag
 * of 0 marks the item hidden, and getmTitle then prefixes the title with a hidden marker.
 * getRealTitle and toString give the bare title.
 */
package net.cynerel.base.sort;

public class DragListItem {
    private String mTitle;
    private String mUrl;
    private String mRssAddress;
    private int mShow;

    /**
     * The flag stays 0 here, so getmTitle returns the marker followed by an empty title.
     */
    public DragListItem(){
        mTitle="";
    }

    public DragListItem(String title,String rss,String url,int show){
        mTitle=title;
        mUrl=url;
        mRssAddress=rss;
        setmShow(show);
    }

    public String getmTitle() {
        // Only exactly 0 counts as hidden; 1 or any other value returns the bare title.
        if(mShow==0) return "（非表示） "+mTitle;
        else return mTitle;
    }

    public String getRealTitle(){
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmRssAddress() {
        return mRssAddress;
    }

    public void setmRssAddress(String mRssAddress) {
        this.mRssAddress = mRssAddress;
    }

    public String toString(){
        return mTitle;
    }

    public int getmShow() {
        return mShow;
    }

    public void setmShow(int mShow) {
        this.mShow = mShow;
    }
}
