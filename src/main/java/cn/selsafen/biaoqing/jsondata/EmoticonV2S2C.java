/*
 * Holds the emoticon lists from a response and indexes into emotion_type.
 */
package cn.selsafen.biaoqing.jsondata;

import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;

import java.util.List;

public class EmoticonV2S2C {

	public int code;
	public List<EmoticonAdapter.EmoticonItem> emotion_type;
	public List<EmoticonAdapter.EmoticonItem> emotion_group;

	public EmoticonAdapter.EmoticonItem getClaim(int i) {
		return emotion_type.get(i);
	}

	public EmoticonAdapter.EmoticonItem getBlock(int i) {
		// Shifts the index by two, so getBlock(0) returns the same item as getClaim(2). An index
		// past the end throws IndexOutOfBoundsException.
		return emotion_type.get(i + 2);
	}
}
