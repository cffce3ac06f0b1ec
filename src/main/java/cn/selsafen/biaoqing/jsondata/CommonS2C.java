/*
 * Carries an error code and message pair from a response.
 */
package cn.selsafen.biaoqing.jsondata;

public class CommonS2C {

	public int errcode;
	public String errmsg;
}
