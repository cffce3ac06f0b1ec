/*
 * Holds two float award values in one shared instance that getInstance creates on its first call
 * and reuses afterwards.
 */
package cn.selsafen.biaoqing.jsondata;

public class AwardS2C {

	static AwardS2C instance=null;
	
	public float invite_award;
	public float bind_invite_code;

	static public AwardS2C getInstance() {
		if ( null == instance )
			instance = new AwardS2C();
		return instance;
	}
}
