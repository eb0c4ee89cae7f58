/*
 * Binds a mixed list to rows. ListItem entries become article rows with a title, a relative date,
 * the site name with points, and bookmark and read badges. Every other entry is a String whose
 * number chooses an ad view. Display settings and ad ratios are read from the default shared
 * preferences once, in the constructor, so later preference changes only show in a new adapter. Ad
 * rows come from two sources: a shuffled JSON list from preferences, rendered by makeA8NativeAd
 * into a fresh view, and a fixed pool of pre-inflated item_row_nend views picked by number modulo
 * the pool size.
 */
package net.cynerel.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RssListAdapter extends ArrayAdapter<Object> {
  public static final int NORMAL = 0;
  public static final int AD   = 1;
  /**
   * Size of the pre-inflated nend view pool. Ad numbers pick a view by number % 10, so two ad rows
   * whose numbers share a last digit get the same View instance.
   */
  public static final int nendAdViewSize = 10;
  private LayoutInflater mInflater;

  private List<JSONObject> a8JsonList;
  private String a8Url;
  private int a8index;
  private String a8Title;
  private String a8Subtitle;

  /**
   * Last view built by makeA8NativeAd; getView reads it right after making that call.
   */
  private View a8View;
  private View imobileView;
  private View nendView[] = new View[nendAdViewSize];
  private Context mContext;

  private boolean isShowBlogTitle;
  private boolean showIsRead;
  private boolean isBookmarkShow;
  private int mTitleFontSize;
  private int mSubTitleFontSize;
  private String adLink;
  /**
   * Number parsed from the current ad row's string; it is only read within the same getView call.
   */
  int adRandomNumber;

  static class ViewHolder {
    TextView title;
    TextView blogTitle;
    TextView date;
    TextView bookmark;
    TextView read;
  }

  boolean isFirstView;
  boolean isAnimOn;

  /**
   * Fixes everything the rows need. The nend pool is inflated up front. Font sizes come from the
   * string preference font_size, and a non-numeric value falls back to 16, giving a subtitle size
   * of 14. listA8Ratio is read before initializeA8NativeAd so it can be forced to 0 when no JSON
   * ads are stored.
   */
  public RssListAdapter(Context context, List<Object> items, boolean isBlogTitle) {
    super(context, 0, items);
    mContext = context;
    isShowBlogTitle = isBlogTitle;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (int i = 0; i < nendAdViewSize; i++) {
      nendView[i] = mInflater.inflate(R.layout.item_row_nend, null);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String fontSize = prefs.getString("font_size", "16");
    showIsRead = prefs.getBoolean("isReadShow", true);
    isBookmarkShow = prefs.getBoolean("isBookmarkShow", true);
    try{
      mTitleFontSize = Integer.parseInt(fontSize);
    } catch (NumberFormatException e){
      mTitleFontSize = 16;
    }
    mSubTitleFontSize = mTitleFontSize - 2;

    isFirstView = true;
    isAnimOn = false;
    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
      listA8Ratio =  pref.getInt("listA8Ratio",         100);
    }
    initializeA8NativeAd();
    // With no stored entries the ratio test never picks a JSON ad, so numbers below listNendRatio
    // go to the nend pool. Numbers above 2,000,000 still call makeA8NativeAd, which then shows its
    // built-in defaults.
    if(sizeA8Ad <= 0) listA8Ratio = 0;

    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
      listNendRatio =      pref.getInt("listNendRatio",         100);
      listImobileRatio =   pref.getInt("listImobileRatio",        0);
      listImobileRatio = 0;
    }
}

  /**
   * Read as cumulative ranges in getView: numbers in [0, listA8Ratio) show a JSON ad, and numbers
   * in [listA8Ratio, listA8Ratio + listNendRatio) show a nend view.
   */
  int listA8Ratio;
  int listNendRatio;
  int listImobileRatio;
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    Object item = getItem(position);

    if (item instanceof ListItem) {
      ViewHolder holder = null;
      ListItem rssItem = (ListItem) item;
      if (view == null) {
        view = mInflater.inflate(R.layout.item_row, null);
        holder = new ViewHolder();
        holder.title = view.findViewById(R.id.item_title);
        holder.blogTitle = view.findViewById(R.id.item_blog_title);
        holder.date = view.findViewById(R.id.item_date);
        holder.bookmark = view.findViewById(R.id.item_bookmark);
        holder.read = view.findViewById(R.id.item_read);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      if ( rssItem != null ) {
        String title = rssItem.getTitle().toString();
        holder.title.setTextSize(mTitleFontSize);
        holder.title.setText(title);
        holder.title.setTag("title");
        String date = rssItem.getDate().toString();
        // The date arrives as a zone-less string parsed in the default time zone. When it parses
        // it is replaced by the getDateDiff text; on ParseException the raw string is shown
        // unchanged.
        if (!TextUtils.isEmpty(date)){
          try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date targetDate = formatter.parse(date);
            date = getDateDiff(targetDate);
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        String blogTitle = rssItem.getmSiteName();
        // Example: site name S with point 12 shows as "S (12pt)", and with no point just "S". With
        // the blog-title flag off or an empty name the line is hidden.
        if (isShowBlogTitle && !TextUtils.isEmpty(blogTitle)){
          String point = rssItem.getmPoint();
          String ptOnTitle = "";
          if (!TextUtils.isEmpty(point)){
            ptOnTitle = " (" + point + "pt)";
            ptOnTitle = blogTitle + ptOnTitle;
          }else{
            ptOnTitle = blogTitle;
          }
          holder.blogTitle.setTextSize(mSubTitleFontSize);
          holder.blogTitle.setText(ptOnTitle);
          holder.blogTitle.setVisibility(View.VISIBLE);
        } else {
          holder.blogTitle.setVisibility(View.GONE);
        }
        // Theme colours are resolved again on every bind. typedValue is reused, so each value
        // must be copied out before the next resolveAttribute.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mContext.getTheme();
        theme.resolveAttribute(R.attr.readBackground, typedValue, true);
        int readBackground = typedValue.data;
        theme.resolveAttribute(R.attr.readTextColor, typedValue, true);
        int readTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.notReadBackground, typedValue, true);
        int notReadBackground = typedValue.data;
        theme.resolveAttribute(R.attr.notReadTextColor, typedValue, true);
        int notReadTextColor = typedValue.data;

        // When bookmarks are shown, the read badge first gets the read colours; the showIsRead
        // block below overrides them whenever the badge is visible.
        if (isBookmarkShow) {
          if (rssItem.isInBookmark()) {
            holder.bookmark.setText("BM");
            holder.bookmark.setVisibility(View.VISIBLE);
          } else {
            holder.bookmark.setVisibility(View.GONE);
          }
          holder.read.setBackgroundColor(readBackground);
          holder.read.setTextColor(readTextColor);
        }else{
          holder.bookmark.setVisibility(View.GONE);
        }
        holder.bookmark.setTag("bookmark");

        if (showIsRead){
          // Both states set colour, text and visibility, so a recycled row keeps nothing from its
          // previous item.
          if (rssItem.isRead()) {
            holder.read.setBackgroundColor(readBackground);
            holder.read.setTextColor(readTextColor);
            holder.read.setText("既読");
            holder.read.setVisibility(View.VISIBLE);
          } else {
            holder.read.setBackgroundColor(notReadBackground);
            holder.read.setTextColor(notReadTextColor);
            holder.read.setText("未読");
            holder.read.setVisibility(View.VISIBLE);
          }
        }else{
          holder.read.setVisibility(View.GONE);
        }
        holder.read.setTag("read");

        holder.date.setTextSize(mSubTitleFontSize);
        holder.date.setText(date);
      }
    } else {
      // The inflated item_row_ad is the fallback; it stays the result only when the parsed number
      // is negative and no branch below runs.
      view = mInflater.inflate(R.layout.item_row_ad, null);
      String adItem = (String) getItem(position);
      // Ad strings carry a number, optionally with the text end; for example "end57" becomes 57. A
      // string without a parsable integer throws NumberFormatException here.
      adRandomNumber = Integer.parseInt(adItem.replace("end", "").trim());
      // Numbers above 2,000,000 pick a JSON ad directly by offset and bypass the ratio test; for
      // example 2,000,005 passes 5.
      if(adRandomNumber > 2_000_000){
        makeA8NativeAd(adRandomNumber-2_000_000);
        view = a8View;
      }else if (adRandomNumber >= 0 && adRandomNumber < listA8Ratio) {//リストのA8広告表示率
        makeA8NativeAd(adRandomNumber);
        view = a8View;
      }else if (adRandomNumber >= 0 && adRandomNumber < listNendRatio + listA8Ratio) {//リストのnend広告表示率
        int i = adRandomNumber%nendAdViewSize;//0..n-1
        view = nendView[i];
      }else if (adRandomNumber >= 0) {
        int i = adRandomNumber%nendAdViewSize;//0..n-1
        view = nendView[i];
      }
    }

    // Only the first six positions animate, and only after setIsAnimOn(true). The duration shrinks
    // with position, from 500 ms at position 0 down to 0 ms at position 5.
    if (position < 6) {
      if(isAnimOn){
        Animation enterAnim = AnimationUtils.loadAnimation(mContext, R.anim.item_enter_anim);
        long delay = 100; //単位はmsec
        delay = Math.max(delay * (5-position),0);
        enterAnim.setDuration(delay);
        view.startAnimation(enterAnim);
      }
    }
    return view;
  }

  /**
   * Rebuilds the ad list from the a8JsonList preference on every call. A missing preference or a
   * null or empty result ends as an empty list, and sizeA8Ad mirrors the list size for the
   * constructor's check.
   */
  public void initializeA8NativeAd(){
    a8index = 0;
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    String jsonStr = pref.getString("a8JsonList", "");
    Gson gson = new Gson();
    a8JsonList = gson.fromJson(jsonStr, new TypeToken<ArrayList<JSONObject>>() {}.getType());
    if(a8JsonList!=null && a8JsonList.size() > 0) {
      // Shuffling maps an index to a random entry, with a new mapping after every reload.
      Collections.shuffle(a8JsonList);
    }else{
      a8JsonList = new ArrayList<>();
    }
    sizeA8Ad = a8JsonList.size();
  }
  int sizeA8Ad;
  /**
   * Builds a fresh ad row into a8View. The index is wrapped by the list size; for example index 7
   * with 3 entries uses entry 1. With no entries, the built-in defaults are shown.
   */
  public void makeA8NativeAd(int index) {
    a8View = mInflater.inflate(R.layout.item_row_ad, null);
    String adtitle = "株式についての記事を一覧表示。各種ニュースサイトの株式市況情報、最新の株式ニュースヘッドラインなどを閲覧できるアプリ";
    String adsubtitle = "株の新聞 - Google Play のアプリ";
    String adLink = "https://play.google.com/store/apps/details?id=net.cynerel.stock&hl=ja";
    try {
      int size = a8JsonList.size();
      if(size>0) {
        int i = index % size;
        JSONObject j = a8JsonList.get(i);
        // Keys are read in the order title, link, subtitle. If one is missing, the JSONException
        // keeps the values read so far and the defaults for the rest.
        adtitle = j.getString("title");
        adLink = j.getString("link");
        adsubtitle = j.getString("subtitle");
      }
    } catch (JSONException e) {
    }
    // Captured as a final copy for the click listener, which opens the link with ACTION_VIEW
    // through mContext.
    final String finalA8Url = adLink;
    a8View.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalA8Url));
        mContext.startActivity(intent);
      }
    });
    final TextView title = a8View.findViewById(R.id.ad_title);
    final TextView subtitle = a8View.findViewById(R.id.ad_sub_title);
    title.setText(adtitle);
    subtitle.setText(adsubtitle);
    title.setTextSize(mTitleFontSize);
    subtitle.setTextSize(mSubTitleFontSize);
    // Reloads and reshuffles after each ad, so the next call with the same index can show a
    // different entry.
    initializeA8NativeAd();// 次の広告のためにリストを読み直してシャッフル
  }

  /**
   * Returns the date formatted as yyyy/MM/dd HH:mm:ss plus an elapsed label chosen by range.
   * Future dates get no label; under one minute gets Just Right Now!; under an hour gets minutes;
   * under a day gets hours; beyond that, days or a years-months-days label.
   */
  public String getDateDiff(Date date) {
    long currentDate = new Date().getTime();
    long diff = currentDate - date.getTime();
    String msg;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    if(0 <= diff) {
      if (MILLISEC_DAY > diff) {
        if (MILLISEC_HOUR > diff) {
          // Example: 90 seconds gives minDiff 1, while 59 seconds gives 0 and falls to the Just
          // Right Now! label.
          long minDiff = diff / (60 * 1000);
          if (0 < minDiff) {
            msg = simpleDateFormat.format(date) + " (" + String.valueOf(minDiff) + "分前)";
          } else {
            msg = simpleDateFormat.format(date) + " (Just Right Now!)";
          }
        } else {
          // Integer division truncates, so 5 h 59 min shows 5.
          long hourDiff = diff / (MILLISEC_HOUR);
          msg = simpleDateFormat.format(date) + " (" + String.valueOf(hourDiff) + "時間前)";
        }
      }else {
        // The elapsed time is treated as an instant after the 1970 epoch in the default time zone,
        // and its calendar fields are read. In UTC, 400 days reads as 1971-02-05, giving
        // 1年1ヶ月と4日前, since the day of month starts at 1.
        long dateMillis = date.getTime();
        long elapsedMillis = System.currentTimeMillis() - dateMillis;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(elapsedMillis);
        int durationYears = cal.get(Calendar.YEAR) - 1970;
        int durationMonths = cal.get(Calendar.MONTH);
        int durationDays = cal.get(Calendar.DAY_OF_MONTH) - 1;
        if (durationYears > 0) {
          String beforeTime;
          beforeTime = String.valueOf(durationYears) + "年";
          if (durationMonths > 0) {
            beforeTime = beforeTime + String.valueOf(durationMonths) + "ヶ月";
          }
          if (durationDays > 0) {
            beforeTime = beforeTime + "と";
            beforeTime = beforeTime + String.valueOf(durationDays) + "日";
          }
          beforeTime = beforeTime + "前";
          msg = simpleDateFormat.format(date) + " (" + beforeTime + ")";
        } else {
          // Below one year the label counts whole days from diff; for example 30 hours gives 1.
          long diffDays = diff / (MILLISEC_DAY);
          msg = simpleDateFormat.format(date) + " (" + String.valueOf(diffDays) + "日前)";
        }
      }
    }else {
      msg = simpleDateFormat.format(date);
    }
    return msg;
  }
  /**
   * Computed in int arithmetic; 86,400,000 fits in an int, so nothing overflows before widening to
   * long.
   */
  private static final long MILLISEC_DAY = 1000 * 60 * 60 * 24;
  private static final long MILLISEC_HOUR = 1000 * 60 * 60;

  /**
   * Every non-ListItem entry counts as an ad, matching the cast to String in getView.
   */
  @Override
  public int getItemViewType(int position) {
    Object item = getItem(position);
    return item instanceof ListItem ? NORMAL : AD;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Affects only later getView calls; rows already on screen are not animated again.
   */
  public void setIsAnimOn(boolean isAnimOn) {
    this.isAnimOn = isAnimOn;
  }
}
