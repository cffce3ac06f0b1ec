/*
 * Holds balance totals and task rows, where taskdetail can render its reportdt timestamp as text.
 */
package cn.selsafen.biaoqing.jsondata;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemainsS2C {

	public static class taskdetail{
		int id;
		public String taskname;
		public float income;
		public String desc;
		public boolean direction;
		long dt;
		long date;
		long reportdt;

		public static String dateToString(Date data, String formatType) {
			return new SimpleDateFormat(formatType).format(data);
		}

		/**
		 * Overwrites desc with reportdt, read as milliseconds since 1970 and formatted in the
		 * default time zone. A reportdt of 0 gives 1970-01-01 00:00:00 only when that zone is UTC.
		 */
		public void convertdate() {
			String formatType = "yyyy-MM-dd HH:mm:ss";
			Date dateOld = new Date(reportdt);
			desc = dateToString(dateOld, formatType);
		}
	}
	
	public class remainclass	{
		public float total;
		public float today;
		public float income;
		
	}
	
	public int code;
	public remainclass data;
}
