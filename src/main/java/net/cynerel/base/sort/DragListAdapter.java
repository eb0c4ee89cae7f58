/*
 * Backs a reorderable list of DragListItem rows, each showing the item's display title and URL.
 * The row at the lifted position is drawn invisible. Calls must run in order: startDrag, then any
 * number of doDrag, then stopDrag. doDrag moves the lifted item inside the list and keeps
 * mCurrentPosition on its new index, which is -1 while no drag is active.
 */
package net.cynerel.base.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import net.cynerel.base.R;

public class DragListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * -1 matches no position, so every row is visible.
     */
    private int mCurrentPosition = -1;

    private ArrayList<DragListItem> mItems;
    private TextView mTitle;
    private TextView mSubTitle;
    private SwitchCompat mShowSwitch;
    private LayoutInflater mInflater;

    public DragListAdapter(Context context){
        super();

        this.mContext=context;
        this.mItems=new ArrayList<DragListItem>();
        this.mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(DragListItem item) {
        mItems.add(item);
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * The id is the position, so an item's id changes whenever doDrag moves it.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DragListItem item=(DragListItem)getItem(position);

        View viewItem=convertView;
        if(viewItem==null){
            viewItem=mInflater.inflate(R.layout.drag_list_item_row, null);
        }
        // Looked up again on every call because a recycled view keeps no reference to its
        // children.
        mTitle=viewItem.findViewById(R.id.drag_list_item_title);
        mTitle.setText(item.getmTitle());

        mSubTitle=viewItem.findViewById(R.id.drag_list_item_subTitle);
        mSubTitle.setText(item.getmUrl());

        if (position == mCurrentPosition) {
            // がんばって隠す処理
            viewItem.setVisibility(View.INVISIBLE);
        }
        else {
            // This reset is needed because a recycled view may come from a row that was hidden
            // earlier.
            viewItem.setVisibility(View.VISIBLE);
        }

        return viewItem;
    }

    public void startDrag(int itemIndex) {

        this.mCurrentPosition = itemIndex;
    }

    public void doDrag(int itemOver) {
        // With [A,B,C,D], lifted index 1 and itemOver 3, the loop shifts C and D left and B lands
        // at 3, giving [A,C,D,B].
        DragListItem item = mItems.get(mCurrentPosition);
        // 持ち上げ中の位置から、ドラッグ位置上のアイテムへスライドする
        if (mCurrentPosition < itemOver) {
            int i;
            for (i = mCurrentPosition; i < itemOver; i++) {
                mItems.set(i, mItems.get(i+1));
            }
        }
        else if (mCurrentPosition > itemOver) {
            int i;
            for (i = mCurrentPosition; i > itemOver; i--) {
                mItems.set(i, mItems.get(i-1));
            }
        }
        // When itemOver equals the lifted index, neither loop runs and the item is written back in
        // place.
        mItems.set(itemOver, item);

        mCurrentPosition = itemOver;
    }

    public void stopDrag(){
        this.mCurrentPosition = -1;
    }
}
