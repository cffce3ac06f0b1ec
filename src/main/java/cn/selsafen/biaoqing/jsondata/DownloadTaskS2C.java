/*
 * Parses download-task JSON by hand with org.json. The outer constructor reads only the integer
 * code. materialclass reads one task object: its adID, curl and appName, an optional apk_info
 * block that styleclass reduces to a package name and size, and the views and clicks string
 * arrays. Each step catches and prints JSONException, so a bad or missing key leaves the affected
 * fields at their defaults instead of failing the caller.
 */
package cn.selsafen.biaoqing.jsondata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskS2C {
    public class materialclass {

        public String adID;
        public String curl;
        public String appName;

        public double income;
        public String response_timestamp;
        public String icon;
        public styleclass apk_info;
        public List<String> views;
        public List<String> clicks;
        public List<String> check_downloads;
        public List<String> check_taskfinish;
        public List<String> check_downloadeds;
        public List<String> check_installs;
        public List<String> check_installeds;
        /**
         * adID, curl and appName are required, in that order. A missing one aborts the rest of the
         * constructor, so apk_info, views and clicks then stay null.
         */
        materialclass(String response) {
            try {
                JSONObject jsonMeterial = new JSONObject(response);
                if (jsonMeterial != null) {
                    this.adID = jsonMeterial.getString("adID");
                    this.curl = jsonMeterial.getString("curl");
                    this.appName = jsonMeterial.getString("appName");
                    if(jsonMeterial.has("apk_info"))
                    {
                        // The apk_info entry is passed in, and styleclass looks for a nested
                        // "style" entry in it.
                        this.apk_info = new styleclass(jsonMeterial.getJSONObject("apk_info"));
                    }

                    getviews(jsonMeterial);
                    getclicks(jsonMeterial);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		/**
		 * Reuses or creates the list, then copies each array element. Unlike clicks, the "views"
		 * key is not checked first, so when it is absent the exception is printed and views stays
		 * empty. Elements are cast to String, so each must be a JSON string.
		 */
		private  void getviews(JSONObject jsonMeterial) {
			if(views != null)
			{
				views.clear();
			}
			else
			{
				views = new ArrayList<String>();
			}
			try{
				JSONArray array = jsonMeterial.getJSONArray("views");
				for (int i = 0; i < array.length(); i++){
					views.add((String) array.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		private  void getclicks(JSONObject jsonMeterial) {
			if(clicks != null)
			{
				clicks.clear();
			}
			else
			{
				clicks = new ArrayList<String>();
			}
			// An absent "clicks" key leaves the list empty without any exception.
			if(jsonMeterial.has("clicks"))
			{
				try{
					JSONArray array = jsonMeterial.getJSONArray("clicks");
					for (int i = 0; i < array.length(); i++){
						clicks.add((String) array.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }

    public class styleclass{
        public String packagename;
        public Integer size;
        /**
         * Both values come from a nested "style" object, and without it packagename and size stay
         * null. A missing packagename stops size from being read.
         */
        public styleclass(JSONObject jsonMeterial){
            try{
                if(jsonMeterial.has("style"))
                {
                    JSONObject style = jsonMeterial.getJSONObject("style");
                    if(style != null) {
                        packagename = style.getString("packagename");
                        size = style.getInt("size");
                    }
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }
    public int code;
    public List<materialclass> tasks;
    public DownloadTaskS2C(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                code = jsonObject.getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
