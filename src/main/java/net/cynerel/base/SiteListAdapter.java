/*
 * Renders ListItem entries as card rows, with the item title on the first line, the site URL in
 * the date slot and the blog-title line hidden. Views are recycled through a ViewHolder stored as
 * the view tag.
 */
package net.cynerel.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SiteListAdapter extends ArrayAdapter<ListItem> {
  private LayoutInflater mInflater;
  /**
   * Overwritten on every getView call, so these hold only the most recently bound row.
   */
  ListItem item;
  String title;
  String url;

  static class ViewHolder {
    TextView title;
    TextView blogTitle;
    TextView date;
  }
  public SiteListAdapter(Context context, List<ListItem> items) {
    super(context, 0, items);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ViewHolder holder = null;
    if (view == null) {
      view = mInflater.inflate(R.layout.item_row_card, null);
      holder = new ViewHolder();
      holder.title = view.findViewById(R.id.item_title);
      holder.date = view.findViewById(R.id.item_date);
      holder.blogTitle = view.findViewById(R.id.item_blog_title);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // For a non-null item every bind sets the same fields, so recycled card views carry no text
    // from earlier items.
    item = getItem(position);
    if ( item != null ) {
      title = item.getTitle().toString();
      holder.title.setText(title);
      url = item.getmSiteUrl();
      holder.date.setText(url);
      holder.blogTitle.setVisibility(View.GONE);
    }
    return view;
  }
}
