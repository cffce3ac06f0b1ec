/*
 * Adapter that binds a list of EmoticonItem to grid cells inflated from item_emoticon. getView
 * reuses recycled cells through an EmoticonHolder stored as the view's tag, and displayView fills
 * in each cell's name and icon. setData replaces the whole list and refreshes the grid. showtext
 * switches name visibility, which takes effect on the next bind. EmoticonItem is the serializable
 * record that the fragments pass to EmoticonActivity through intents.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmoticonAdapter extends BaseAdapter implements View.OnClickListener
{
    Activity mContext;
    LayoutInflater inflater = null;
    /**
     * setData replaces this list as a whole. getCount treats null as empty, but getItem does not.
     */
    List<EmoticonItem> listData = new ArrayList<EmoticonItem>();
    public EmoticonItem mCurrentItem = null;
    Boolean mshowText;

    public EmoticonAdapter(Activity context)
    {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mCurrentItem = null;
        mshowText = true;
    }

    @Override
    public int getCount()
    {
        // A null list reports zero items, so the grid shows nothing.
        return listData!=null?listData.size():0;
    }

    @Override
    public Object getItem(int i)
    {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The item id is the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        EmoticonHolder holder;
        if(view==null)
        {
            // The cell is inflated without a parent; the holder's fields are filled in by
            // displayView.
            view = inflater.inflate(R.layout.item_emoticon, null);
            holder = new EmoticonHolder();
            view.setTag(holder);
        }
        else
        {
            holder = (EmoticonHolder) view.getTag();
        }

        EmoticonItem item = (EmoticonItem)getItem(i);
        displayView(view, holder, item, i);
        return view;
    }

    public void displayView(View view, EmoticonHolder holder, EmoticonItem item, final int index)
    {
        // Views are looked up again on every bind, so new and recycled cells go through the same
        // path.
        holder.tv_appname = (TextView) view.findViewById(R.id.tv_appname);
        holder.iv_appicon = (SimpleDraweeView) view.findViewById(R.id.iv_appicon);

        if(mshowText)
        {
            holder.tv_appname.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tv_appname.setVisibility(View.GONE);
        }
        holder.tv_appname.setText(item.name);

        // Items without an icon URL show a local mipmap image instead.
        if (item.icon != null)
        {
            displayBlock(holder.iv_appicon, item);
        }
        else
        {
            holder.iv_appicon.setImageResource(R.mipmap.yizhuanqian);
        }
    }

    private void displayBlock(SimpleDraweeView iv_block, EmoticonItem item)
    {
        // The full URL is set first. For GIFs, the controller set below replaces it with the
        // query-stripped URL and autoplay.
        iv_block.setImageURI(Uri.parse(item.icon));

        if(item.isGIF())
        {
            String[] substr = item.icon.split("\\?");
            Uri uri = Uri.parse(substr[0]);
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            iv_block.setController(draweeController);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

        }
    }

    public void showtext(boolean bshow) {
        mshowText = bshow;
    }

    /**
     * The list is stored by reference and the grid is redrawn at once; null is accepted and shows
     * as empty.
     */
    public void setData(List<EmoticonItem> emotion_group)
    {
        listData = emotion_group;
        notifyDataSetChanged();
    }

    public class EmoticonItem implements Serializable
    {
        public String groupid;
        public String id;
        public String name;
        public String url;
        public String icon;
        public String size;
        private String fileext;
        public String typeid;

        /**
         * A non-null fileext takes precedence and is compared without regard to case. Otherwise
         * the icon URL's suffix decides, so "x.GIF" is a GIF but "a.gif?x=1" is not. When fileext
         * is null, icon must be non-null.
         */
        public boolean isGIF()
        {
            return fileext!=null? fileext.equalsIgnoreCase("gif") : icon.toLowerCase().endsWith(".gif");
        }
    }
}
