package cn.selsafen.biaoqing;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

/**
 * Binds a mobile number to the current user.
 */
public class MobileActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
        // UserInfoS2C.hasPhone counts a number of 11 digits or more.
        if (phone.length() < 11) {
            Toast.makeText(this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
            return;
        }
        UserInfoS2C.setPhone(phone);
        Toast.makeText(this, "手机绑定成功！", Toast.LENGTH_SHORT).show();
        finish();
    }
}
