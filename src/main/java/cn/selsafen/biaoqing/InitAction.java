package cn.selsafen.biaoqing;

import android.app.Activity;

import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.NetManager;

public class InitAction {

    /**
     * Issues five separate requests. This sets the order they are sent, not the order they finish.
     * log_upload uses the stored user id, not the userId parameter.
     */
    protected  static void onGetUserId(Activity activity,final String userId) {
        NetManager.getUserinfo(userId, activity);
        new NetManager().log_upload(UserInfoS2C.getUserId());
        new NetManager().postlocalapplist(userId,activity);
        NetManager.queryremains(userId, activity);
        new NetManager().queryaward(activity);
    }

    public static void createUser(final Activity activity,final boolean simple_mode) {
        String userId = UserInfoS2C.getUserId(activity);
        if (!userId.equals("0")) onGetUserId(activity, userId);
    }

    public interface InitActionCaller {
        void displayUserId();
        void inited();
    }

    public static InitActionCaller mCaller = null;

}
