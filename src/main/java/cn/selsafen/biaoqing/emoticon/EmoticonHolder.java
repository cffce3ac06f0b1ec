/*
 * View slots for one grid cell, kept as the cell's tag by EmoticonAdapter.
 */
package cn.selsafen.biaoqing.emoticon;

import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class EmoticonHolder
{
    public SimpleDraweeView iv_appicon;
    public TextView tv_appname;
}
