/*
 * Holds one site's title, page URL, RSS address and int show flag as a plain mutable record. The
 * list view's dialog flips the flag between 0 and 1 and stores it by RSS address.
 */
package net.cynerel.base.ShowHide;

public class ShowHideItem {
    String mTitle;
    String mUrl;
    String mRssAddress;
    int mShow;

    /**
     * Only the title is set here, so the URL and RSS address stay null and the show flag is 0.
     */
    public ShowHideItem(){
        mTitle="";
    }
    public ShowHideItem(String title,String rss,String url,int show){
        mTitle=title;
        mUrl=url;
        mRssAddress=rss;
        setmShow(show);
    }

    public String getmTitle() {
        return mTitle;
    }
    /**
     * Returns the same title as getmTitle, with no hidden-item marker added.
     */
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

    /**
     * The list view's dialog uses this text as its title.
     */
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
