package cn.selsafen.biaoqing.comsg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;

/**
 * A small waiting dialog with an optional message.
 */
public class ProgressDialog extends Dialog {
    final String mMessage;

    public ProgressDialog(Context context, String message) {
        super(context);
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ((TextView) findViewById(R.id.tv_msg)).setText(mMessage);
    }
}
