/*
 * Stores the press and release coordinates as strings in a map and serializes them under the key
 * "s" as a URL-encoded JSON object.
 */
package cn.selsafen.biaoqing.jsondata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ClickXYC2S {

	private Map<String, String> s;

	public ClickXYC2S(int x_down, int y_down, int x_up, int y_up) {
		this.s = new HashMap<String, String>();
		this.s.put("down_x", ""+x_down);
		this.s.put("down_y", ""+y_down);
		this.s.put("up_x", ""+x_up);
		this.s.put("up_y", ""+y_up);
	}
	
	public String toJson(){
		String jsonExt = "";
		jsonExt += "{";
		jsonExt += mapToJson("s", this.s);
		jsonExt += "}";
		String json_ext_encode = "";
		 try {  
		  json_ext_encode = URLEncoder.encode(jsonExt, "UTF-8");
		 } catch (UnsupportedEncodingException e) {  
		        e.printStackTrace();  
		 }
		return json_ext_encode;
	}
	
	/**
	 * Joins the entries with commas and wraps them as "key":{...}, so an empty map gives "key":{}.
	 * HashMap iteration sets the key order, so the order in the output is not fixed. Values are
	 * written as JSON strings, so down_x 10 appears as "10".
	 */
	public static String mapToJson(String key, Map<String, String> mapValue) {
		String result = "";
		for(String mapkey:mapValue.keySet()){
			if(result.length() > 0) {
				result += ",";
			}
			result += "\"" + mapkey + "\":\"" + mapValue.get(mapkey) + "\"";
		}
		
		return "\"" + key + "\":{" + result + "}";
	}
}
