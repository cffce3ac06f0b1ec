/*
 * Tracks favorited emotion ids in a static list backed by a SharedPreferences file. AddEmotion
 * writes to both, and FindEmotion checks the list first and then the file. The file name is "u"
 * plus the user id when UserInfoS2C has a user, otherwise "i" plus DeviceInfoC2S.get_imei(), so
 * each account keeps its own set. SetContext must run first.
 */
package cn.selsafen.biaoqing.jsondata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTable {
	static List<String>mEmotionTable;
	static Context mContext;
	
	static {
		mEmotionTable=new ArrayList<String>();
	}
	
	public static void SetContext(Context context) {
		mContext=context;
	}
	
	/**
	 * Empties only the list; stored entries are still found through load.
	 */
	public static void Clear() {
		mEmotionTable.clear();
	}
	
	public static void AddEmotion(String emotion_id) {
		mEmotionTable.add(emotion_id);
		save(emotion_id);
	}
	
	public static Boolean FindEmotion(String emotion_id) {
		int index=mEmotionTable.indexOf(emotion_id);
		return index>=0 || load(emotion_id);
	}
	
	protected static void save(String emotion_id)	{
		String tableId="i"+DeviceInfoC2S.get_imei();
		if ( UserInfoS2C.hasUser() )
			tableId="u"+UserInfoS2C.getUserId();
		SharedPreferences sp=mContext.getSharedPreferences(tableId, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=sp.edit();
		ed.putInt("e"+emotion_id, 1);
		ed.commit();
	}
	
	protected static boolean load(String emotion_id)	{
		String tableId="i"+DeviceInfoC2S.get_imei();
		if ( UserInfoS2C.hasUser() )
			tableId="u"+UserInfoS2C.getUserId();
		SharedPreferences sp=mContext.getSharedPreferences(tableId, Context.MODE_PRIVATE);
		int favorite=sp.getInt("e"+emotion_id, 0);
		return 0 != favorite;
	}
}
