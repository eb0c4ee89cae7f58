/*
 * Holds the display data for one article entry: title, description, dates, article and site
 * addresses, site name, a point string, and read and bookmark flags. Most setters ignore null, so
 * a field keeps its earlier value. setTitle turns HTML into plain text, and setPubDate parses a
 * feed-style date into a local timestamp string stored in mDate.
 */
package net.cynerel.base;

import android.net.ParseException;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListItem{
	public String getmSiteUrl() {
		return siteUrl;
	}

	public void setmSiteUrl(String mSiteUrl) {
		this.siteUrl = mSiteUrl;
	}

	/**
	 * Sets every text field to empty; siteUrl is left null.
	 */
	public ListItem() {
		mTitle = "";
		mDescription = "";
		mDate = "";
		mPubDate = "";
		mArticleUrl = "";
		mBlogtitle = "";
		mPoint = "";
		isRead = false;
		isInBookmark = false;
	}

	/**
	 * The title is stored as given, without the trimming and HTML decoding setTitle applies;
	 * mPubDate, mArticleUrl and siteUrl stay null.
	 */
	public ListItem(CharSequence title) {
		this.mTitle = title;
		this.mDescription = "";
		this.mDate = "";
		this.mBlogtitle = "";
		this.mPoint = "";
		this.isRead = false;
		this.isInBookmark = false;
	}

	public ListItem(CharSequence title, CharSequence siteUrl) {
		this.mTitle = title;
		this.mDescription = "";
		this.mDate = "";
		// A non-empty value must be a String at runtime because it is cast; null or "" becomes "".
		if(siteUrl!=null && siteUrl.equals("") == false) {
			this.siteUrl = (String) siteUrl;
		} else {
			this.siteUrl = "";
		}
		this.isRead = false;
		this.isInBookmark = false;
	}

	public String getArticleUrl() {
		return mArticleUrl;
	}

	public void setArticleUrl(String address) {
		// Null or empty input stores the fixed string "xx" instead, so after this call the field
		// is never empty.
		if(address!=null && address.equals("") == false) {
			this.mArticleUrl = address;
		} else {
			this.mArticleUrl = "xx";
		}
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isInBookmark() {
		return isInBookmark;
	}

	public void setIsInBookmark(boolean isInBookmark) {
		this.isInBookmark = isInBookmark;
	}


	public CharSequence getDescription() {
		return mDescription;
	}

	public void setDescription(CharSequence text) {
		if(text!=null) {
			this.mDescription = text;
		}
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public void setTitle(CharSequence text) {
		if(text!=null) {
			// Trims, then decodes tags and entities to plain text, for example "&amp; <b>A</b>"
			// becomes "& A".
			mTitle = text.toString().trim();

			// The pattern has no regex metacharacters, so only its first literal occurrence gets a
			// space inserted before it.
			mTitle = Html.fromHtml((String)mTitle,Html.FROM_HTML_MODE_LEGACY).toString().replaceFirst("ｗｗｗｗ", " ｗｗｗｗ");
		}

	}

	public CharSequence getDate() {
		return mDate;
	}

	public void setDate(CharSequence text) {
		if(text!=null) {
			this.mDate = text;
		}
	}

	@Override
	public String toString() {
		return mTitle + mArticleUrl ;
	}

	public void setPubDate(CharSequence text) {
		if(text!=null) {
			// The raw text is kept even if parsing below fails.
			mPubDate = text;
			String pubDate  = mPubDate.toString(); 				//文字列に変換
			// This expects the RFC 822 pattern "EEE, dd MMM yyyy HH:mm:ss Z" with US day and month
			// names. The zone ("+0900", "GMT") is applied, so the time is converted to local time.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);		//DateFormatクラスを継承したSimpleDateFormatクラスを指定
			try {
				Date date = simpledateformat.parse(pubDate);									//文字列から日付に変換
				// The output has no zone field and uses the default zone, so "12:00:00 +0000" read
				// on a +0900 device becomes "21:00:00".
				simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");								//仕様を変更
				pubDate = simpledateformat.format(date);									//日付から文字列に再変換
				mDate = pubDate;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Same as setmBlogtitle: null is ignored.
	 */
	public void setSiteName(String text) {
		setmBlogtitle(text);
	}

	public CharSequence getPubDate() {
		return mPubDate;
	}

	public String getmSiteName() {
		return mBlogtitle;
	}

	public void setmBlogtitle(String text) {
		if(text!=null) {
			mBlogtitle  = text;
		}
	}

	public String getmPoint() {
		return mPoint;
	}

	public void setmPoint(String text) {
		if(text!=null) {
			mPoint  = text;
		}
	}

	private CharSequence mTitle;
	private CharSequence mDescription;
	private CharSequence mDate;
	private CharSequence mPubDate;
	private String mArticleUrl;
	private String mBlogtitle;
	private String mPoint;
	private boolean isRead;
	private boolean isInBookmark;
	private String siteUrl;

}
