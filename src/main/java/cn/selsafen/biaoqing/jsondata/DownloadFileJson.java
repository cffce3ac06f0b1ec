/*
 * Reads a download result: materialclass pulls clickid, dstlink and ret from a JSON string and
 * writes ret into its enclosing DownloadFileJson.
 */
package cn.selsafen.biaoqing.jsondata;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileJson {
	public class materialclass  {

		public String dstlink;
		public String clickid;

		/**
		 * Keys are read in the order clickid, dstlink, ret. The first missing key throws
		 * JSONException, which is printed and leaves the remaining fields unset.
		 */
		materialclass(String response) {
			try {
				JSONObject jsonMeterial = new JSONObject(response);
				if (jsonMeterial != null) {
					this.clickid = jsonMeterial.getString("clickid");
					this.dstlink = jsonMeterial.getString("dstlink");
					ret = jsonMeterial.getInt("ret");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int ret;
	public materialclass data;
	
    public DownloadFileJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
