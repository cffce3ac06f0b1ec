/*
 * Fills a list with reward rows from one shared list, which either of two loaders replaces
 * wholesale. showIncome and showOutcome each clear the list, copy in their entries, refresh the
 * view and return the sum of the amounts. getView shows each entry's date, task name and amount,
 * with a "+" in front of incoming entries.
 */
package cn.selsafen.biaoqing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.jsondata.ClaimS2C;

import java.util.ArrayList;
import java.util.List;

public class ShoutuAdapter extends BaseAdapter implements View.OnClickListener{
	LayoutInflater inflater = null;
	Context mContext;
	List<ClaimS2C.BrothersS2C.jiangliclass> listData = new ArrayList<ClaimS2C.BrothersS2C.jiangliclass>();

	public ShoutuAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Every entry is marked incoming so getView adds a "+". Rewards "1.5" and "2" give a sum of
	 * 3.5. A reward that is not a number makes parseFloat throw after the list has already been
	 * cleared.
	 */
	protected float showIncome(List<ClaimS2C.BrothersS2C.jiangliclass> incomelist) {
		listData.clear();
		float fSum = 0;
		for(ClaimS2C.BrothersS2C.jiangliclass item:incomelist){
			item.direction = true;
			listData.add(item);
			fSum += Float.parseFloat(item.reward);
		}
		notifyDataSetChanged();
		return fSum;
	}
	/**
	 * Outgoing entries are wrapped as jiangliclass rows, and the sum uses each entry's total field
	 * rather than its reward.
	 */
	public float showOutcome(List<ClaimS2C.BrothersS2C.tudiclass> outcomelist) {
		listData.clear();
		float fSum = 0;
		for(ClaimS2C.BrothersS2C.tudiclass oitem:outcomelist){
			listData.add(new ClaimS2C.BrothersS2C.jiangliclass(oitem));
			fSum += Float.parseFloat(oitem.total);
		}
		notifyDataSetChanged();
		return fSum;
	}
	@Override
	public int getCount() {
		return listData != null ? listData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.item_income, null);
			holder = new ViewHolder();
			view.setTag(holder);// 将Holder存储到convertView中
		} else {
			holder = (ViewHolder) view.getTag();// 从convertView中获取Holder
		}
		holder.tv_paiming = (TextView) view.findViewById(R.id.tv_paiming);
		holder.tv_action = (TextView) view.findViewById(R.id.tv_action);
		holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);

		ClaimS2C.BrothersS2C.jiangliclass item = (ClaimS2C.BrothersS2C.jiangliclass)getItem(position);
		holder.tv_paiming.setText(item.date);
		holder.tv_desc.setText(item.taskname);
		// An incoming reward "2.5" shows as "+2.5元".
		holder.tv_action.setText((item.direction?"+":"")+item.reward+"元");
		return view;
	}

	public void onItemClick(int position) {
		notifyDataSetChanged();
	}
	/**
	 * Shows the clicked view's text in a toast. Every branch casts to TextView, so the listener is
	 * only valid on TextViews.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.tv_desc:
			case R.id.tv_action:
				Toast.makeText(mContext, ((TextView)v).getText(), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(mContext, ((TextView) v).getText(), Toast.LENGTH_SHORT).show();
		}

	}


	private class ViewHolder {
		TextView tv_action;
		TextView tv_jine;
		TextView tv_desc;
		TextView tv_paiming;
	}
}
