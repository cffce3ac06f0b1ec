/*
 * Data holders for two response shapes: BrothersS2C, with a code and a detail block of counts,
 * reward rows and income rows, and ClaimS2C, with an integer code plus a title and link.
 */
package cn.selsafen.biaoqing.jsondata;

import cn.selsafen.biaoqing.network.CommonUtils;

import java.util.List;

public class ClaimS2C {
	
	public static class BrothersS2C
	{
		protected BrothersS2C() {}
		
		public String code;
		public static class tudiclass
		{
			public String date;
			public int    id;
			public String total;
		}
		
		public static class jiangliclass
		{
			public String date;
			public String reward;
			public String taskname;
			public boolean direction;
			
			/**
			 * Maps one income entry to a display row. An id of 42 becomes the date text "ID: 42",
			 * the entry's date becomes taskname, total goes through CommonUtils.convertmoney2str,
			 * and direction is always false.
			 */
			public jiangliclass(tudiclass tudi){
				this.date="ID: "+tudi.id;
				this.reward=CommonUtils.convertmoney2str(tudi.total);
				this.taskname=tudi.date;
				this.direction=false;
			}
		}
				
		public static class browserdetail{
			public int apprentices;
			public List<jiangliclass> rewardsDetails;
			public List<tudiclass> apprenticesIncome;
			public float totalReward;
		}
		
		public browserdetail data;
	}
	
	public class claimdetail{
		public String title;
		public String link;
	}
	
	public int code;
	public claimdetail data=new claimdetail();
}
