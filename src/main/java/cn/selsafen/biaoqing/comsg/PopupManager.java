package cn.selsafen.biaoqing.comsg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.wxapi.WXEntryActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The popups shown over a screen: the ask to bind WeChat, and the invite link's QR code.
 */
public class PopupManager {
    static final int QR_SIZE = 400;

    static PopupWindow show(Activity activity, int layout, View anchor) {
        View view = activity.getLayoutInflater().inflate(layout, null);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0x80000000));
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        return popup;
    }

    /** Asks the user to log in with WeChat first; OK starts the WeChat login. */
    public static void bindwx_show(Activity activity, View anchor) {
        final PopupWindow popup = show(activity, R.layout.popup_bindwx, anchor);
        View view = popup.getContentView();
        view.findViewById(R.id.btn_bindwx_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                WXEntryActivity.wxlogin();
            }
        });
        view.findViewById(R.id.btn_bindwx_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    public static void bindwx_show_old(Activity activity, View anchor) {
        bindwx_show(activity, anchor);
    }

    /** Shows the link as a QR code; a tap anywhere closes it. */
    public static void qrcode_show(Activity activity, View anchor, String url) {
        final PopupWindow popup = show(activity, R.layout.popup_qrcode, anchor);
        View view = popup.getContentView();
        ((ImageView) view.findViewById(R.id.iv_qrcode)).setImageBitmap(qrcode(url));
        ((TextView) view.findViewById(R.id.tv_qrtext)).setText(url);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    static Bitmap qrcode(String text) {
        Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            for (int x = 0; x < QR_SIZE; x++) {
                for (int y = 0; y < QR_SIZE; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
