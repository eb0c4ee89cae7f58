/*
 * Decides whether a URL belongs to an allowed or a blocked site, using site addresses read from
 * SitesDB and a fixed list of advertising hosts that isOk accepts and isNg never blocks. isOk,
 * numOfOk and getOkUrl load the allowed list on first use, and isNg loads the blocked list. Both
 * lists are then kept for the life of the object and never refreshed.
 */
package net.cynerel.base;

import android.content.Context;
import android.database.Cursor;

public class OkNgSiteList {
    Context context;
    int numOfOk;
    int numOfNg;
    private String[] okList;
    private String[] ngList;
    public OkNgSiteList(Context context) {
        this.context = context;
    }

    public void makeOkList() {
        SitesDB siDB = new SitesDB(context);
        Cursor cur;
        // Queries with show = 1, ordered by point descending; schemes are stripped below so isOk
        // can find the address anywhere inside a URL of either scheme, and a zero-row result
        // leaves an empty but non-null array, so the query is not repeated.
        cur = siDB.query(null, "show = ?", new String[]{"1"}, "point desc", null);
        this.numOfOk = cur.getCount();
        okList = new String[this.numOfOk];
        if (cur.moveToFirst()) {
            int i = 0;
            String siteAddress;
            while (i < this.numOfOk) {
                siteAddress = cur.getString(cur.getColumnIndex("site_address"));
                cur.moveToNext();
                siteAddress = siteAddress.replace("https://", "");
                siteAddress = siteAddress.replace("http://", "");
                okList[i] = siteAddress;
                i++;
            }
        }
        cur.close();
        siDB.close();
    }

    public void makeNgList() {
        SitesDB siDB = new SitesDB(context);
        Cursor cur;
        // Addresses keep their scheme here because isNg matches them as a prefix: a URL is blocked
        // only if it starts with a stored address exactly, scheme included.
        cur = siDB.query(null, "show = ?", new String[]{"0"}, "point desc", null);
        this.numOfNg = cur.getCount();
        this.ngList = new String[this.numOfNg];
        if (cur.moveToFirst()) {
            int i = 0;
            String siteAddress;
            while (i < this.numOfNg) {
                siteAddress = cur.getString(cur.getColumnIndex("site_address"));
                cur.moveToNext();
                this.ngList[i] = siteAddress;
                i++;
            }
        }
        cur.close();
        siDB.close();
    }

    /**
     * Plain substring test, so a listed host name anywhere in the URL, even inside a query string,
     * counts as an advertising link.
     */
    public static boolean isAdLink(String url) {
        if (url.indexOf("amazon.co.jp")>=0) return true;
        if (url.indexOf("a8.net")>=0) return true;
        if (url.indexOf("infotop.jp")>=0) return true;
        if (url.indexOf("rakuten.co.jp")>=0) return true;
        if (url.indexOf("shopping.yahoo.co.jp")>=0) return true;
        if (url.indexOf("play.google.com")>=0) return true;
        if (url.indexOf("service-one.example")>=0) return true;
        if (url.indexOf("i-mobile.co.jp")>=0) return true;
        if (url.indexOf("nend.net")>=0) return true;

        return false;
    }

    public boolean isOk(String url) {
        if (this.okList==null) this.makeOkList();
        if (true == isAdLink(url)) return true;

        for(int i =0; i<this.numOfOk; i++) {
            if (url.contains(okList[i])) return true;
        }
        return false;
    }

    public boolean isNg(String url) {
        if (this.ngList==null) this.makeNgList();
        // The blocked list is loaded before this test, even for advertising URLs, which are never
        // reported as blocked.
        if (true == isAdLink(url)) return false;

        for(int i =0; i<this.numOfNg; i++) {
            if (url.indexOf(ngList[i])==0) return true;
        }
        return false;
    }

    public int numOfOk() {
        if (this.okList==null) this.makeOkList();
        return this.numOfOk;
    }

    public String getOkUrl(int idx) {
        if (this.okList==null) this.makeOkList();
        // Out-of-range indexes, such as -1 or numOfOk itself, give "" instead of throwing.
        if (idx>=0 && idx < this.numOfOk) {
            return this.okList[idx];
        } else {
            return "";
        }
    }
}
