package cn.selsafen.biaoqing;

public class InformationItem {// 用户信息

    public int icon; // 头像icon

    public String action;

    public String desc;
    /**
     * 0 from the three-argument constructor, 1 from the two-argument one. The adapter treats 1 as
     * a bind row.
     */
    public int fresh_mode;

    InformationItem(int the_icon, String the_action, String the_descr) {
        this.icon = the_icon;
        this.action = the_action;
        this.desc = the_descr;
        this.fresh_mode = 0;
    }

    InformationItem(int the_icon, String the_action) {
        this.icon = the_icon;
        this.action = the_action;
        this.desc = "";
        this.fresh_mode = 1;
    }

}
