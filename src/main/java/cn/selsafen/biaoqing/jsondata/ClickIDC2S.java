/*
 * Wraps one click id as a one-key JSON object and returns it URL-encoded as UTF-8.
 */
package cn.selsafen.biaoqing.jsondata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ClickIDC2S {
	private String click_id;
	
	public ClickIDC2S(String click_id_) {
		this.click_id = click_id_;
	}
	
	public String toJson(){
		String jsonExt = "";
		jsonExt += "{";
		jsonExt += "\"" + "click_id" + "\":\"" + this.click_id + "\"";
		jsonExt += "}";
		String json_ext_encode = "";
		try {  
			// For click id 7, {"click_id":"7"} becomes %7B%22click_id%22%3A%227%22%7D; if encoding
			// threw, the method would return an empty string.
			json_ext_encode = URLEncoder.encode(jsonExt, "UTF-8");  
		 } catch (UnsupportedEncodingException e) {  
		    e.printStackTrace();  
		 }
		return json_ext_encode;
	}
}
