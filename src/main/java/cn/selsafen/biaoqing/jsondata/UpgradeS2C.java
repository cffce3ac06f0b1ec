/*
 * Carries an upgrade check result: error fields, latest version and link, a description and the
 * update flags.
 */
package cn.selsafen.biaoqing.jsondata;

public class UpgradeS2C {

	public int errcode;
	public String errmsg;
	public String latest_version;
	public String latest_link;
	public boolean needUpdate;
	public String desc;
	public boolean forceUpdate;
}
