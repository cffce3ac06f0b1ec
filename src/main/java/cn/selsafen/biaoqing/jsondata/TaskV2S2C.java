/*
 * Describes a task list: each taskclass carries app details and a list of stepclass entries, each
 * with a title, timing, award and string lists for views, clicks and the check stages.
 */
package cn.selsafen.biaoqing.jsondata;

import java.util.List;

public class TaskV2S2C {

	public class stepclass {
		public String title;
		/**
		 * The Integer fields are null, not 0, when never set, while award defaults to 0.0.
		 */
		public Integer num;
		public String loop_title;
		public Integer loop_time;
		public Integer sec;
		public Integer a_status;
		public String guide;
		public double award;
		public Integer award_checkin;
		public List<String> views;
		public List<String> clicks;
		public List<String> check_downloads;
		public List<String> check_taskfinish;
		public List<String> check_downloadeds;
		public List<String> check_installs;
		public List<String> check_installeds;
			}

	public class taskclass {
		public String app_name;
		public String app_award;
		public String icon;
		public String description;
		public String download_count;
		public String size;
		public String package_name;
		public double taward;
		public String url;
		public List<stepclass> list;
			}

	public int code;
	public List<taskclass> tasks;
}
