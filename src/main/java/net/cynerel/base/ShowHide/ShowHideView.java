/*
 * A ListView that accepts only a ShowHideAdapter. On item click it opens a four-action dialog
 * titled with the item's text. The toggle action flips the item's show flag between 0 and 1,
 * stores it in the sites database keyed by RSS address, and redraws the rows. setAdapter must run
 * before onItemClick, because the click handler reads the adapter stored there.
 */
package net.cynerel.base.ShowHide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.cynerel.base.PopupView;
import net.cynerel.base.SitesDB;

public class ShowHideView extends ListView {
    private static final int SCROLL_SPEED_FAST = 25;
    private static final int SCROLL_SPEED_SLOW = 8;


    private boolean isPanningDetect;

    private PopupView mPopupView;
    public ShowHideView (Context context, AttributeSet attrs) {
        super(context, attrs);
        mPopupView=new PopupView(context);
    }

    private boolean mDragging = false;
    private MotionEvent mDownEvent;

    private ShowHideAdapter mAdapter;
    @Override
    public void setAdapter(ListAdapter adapter){
        // Failing here, before super.setAdapter, leaves the list unchanged and keeps mAdapter
        // typed for the casts in the click handler.
        if(!(adapter instanceof ShowHideAdapter)) throw new RuntimeException("引数adapterがShowHIdeAdapterクラスではありません。");
        super.setAdapter(adapter);

        mAdapter=(ShowHideAdapter) adapter;
    }

    public void onItemClick(AdapterView<?> parent,View view,final int position,long id){
        String[] items = {    "一番前へ移動する",    "一番最後に移動する",    "表示⇔非表示",    "閉じる"};
        mAdapter.getCount();
        // The dialog title is the item's toString, which for ShowHideItem is its bare title.
        String title=mAdapter.getItem(position).toString();
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(items,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items, so 2 is the toggle action and 3 just
                        // dismisses.
                        switch(which){
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                //表示と非表示の切り替え
                                ShowHideItem tmpItem=(ShowHideItem) mAdapter.getItem(position);
                                // (show+1)%2 maps 0 to 1 and 1 to 0; any other value is folded
                                // back, for example 3 becomes 0.
                                tmpItem.setmShow((tmpItem.getmShow()+1)%2);
                                // The sites database keeps the choice, as the row's switch does.
                                SitesDB sitesDB = new SitesDB(getContext());
                                sitesDB.updateShow(tmpItem.getmRssAddress(), tmpItem.getmShow());
                                // The database object is opened for this single update and closed
                                // right after it.
                                sitesDB.close();
                                // Redraws the visible rows so the new flag shows without replacing
                                // the adapter's data.
                                invalidateViews();
                                break;
                            case 3:
                                //何にもしない
                                break;
                        }
                    }
                })
                .show();
    }

    public void setPanning (boolean panning) {
        isPanningDetect = panning;
    }

}
