/*
 * Shows one emoticon on its own screen. onCreate reads the EmoticonItem passed under the "data"
 * extra and works out the pixel area the image may fill. It then calls displayBlock, which strips
 * the query from GIF URLs and passes the URL to setControllerListener. That method loads the image
 * through Fresco and resizes the view once the final image size is known. The static ivHeight and
 * ivWidth are written in onCreate and read by that listener, so onCreate must set them before any
 * image finishes loading. Tapping the title more than six times reveals rl_setting, whose click
 * calls NetManager.delete_emotion and closes the screen on success.
 */
package cn.selsafen.biaoqing.emoticon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class EmoticonActivity extends ShareBaseActivity
{
    /**
     * Item being shown; it is read from the intent in onCreate and returned by getCurrentItem.
     */
    EmoticonAdapter.EmoticonItem mCurrentItem;
    /**
     * Height in pixels left for the image: screen height minus dp2px(144) minus the status bar. It
     * is static so the static listener built in setControllerListener can read it, and each new
     * instance overwrites it.
     */
    protected static int ivHeight;
    /**
     * Full screen width in pixels, used to center an image that had to be shrunk to fit ivHeight.
     */
    protected static int ivWidth;

    /**
     * Counts title taps. The seventh tap shows rl_setting, and any click that reaches the default
     * branch of onClick resets the count to zero.
     */
    protected int homeclickcount = 0;
    protected TextView tv_emotiontext;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        SimpleDraweeView iv_block = (SimpleDraweeView) findViewById(R.id.iv_focus);
        // Example: if dp2px(this,144) returns 432 and the status bar is 72 px, a 1920 px tall
        // screen leaves 1920 - 432 - 72 = 1416 px.
        ivHeight = dm.heightPixels - CommonUtils.dp2px(this,144)-getStatusBarHeight(this);
        ivWidth = dm.widthPixels;
        // The lines below dereference this item, so the "data" extra is required; the fragments'
        // onItemClick put it there.
        mCurrentItem = (EmoticonAdapter.EmoticonItem)getIntent().getSerializableExtra("data");
        // Called only after ivHeight and ivWidth are set, because the load listener reads both.
        displayBlock(iv_block, mCurrentItem);

        TextView tv_title = (TextView) findViewById(R.id.tv_home_title);
        tv_title.setText(mCurrentItem.name);
        tv_title.setOnClickListener(this);

        findViewById(R.id.rl_setting).setOnClickListener(this);

        tv_emotiontext = (TextView) findViewById(R.id.tv_emotiontext);
        tv_emotiontext.setText(mCurrentItem.name);

        registerButton();

        // The favorite icon's selected state mirrors whether FavoriteTable holds this id;
        // InformationFragment fills that table from the favorites response.
        if(FavoriteTable.FindEmotion(mCurrentItem.id))
        {
            findViewById(R.id.iv_favorite).setSelected(true);
        }
        else
        {
            findViewById(R.id.iv_favorite).setSelected(false);
        }

        NetManager netManager = new NetManager();
        // Sends the id through flag_emotion with no callback, so any result is ignored.
        netManager.flag_emotion(mCurrentItem.id);
        homeclickcount = 0;
    }

    /**
     * Builds a Fresco controller for imagePath. When the final image arrives, it scales the view
     * to imageWidth while keeping the aspect ratio. If the result fits ivHeight, the view is
     * centered vertically; otherwise it is fitted to ivHeight and centered horizontally. The cast
     * below requires the view to sit in a LinearLayout.
     */
    public static void setControllerListener(SimpleDraweeView simpleDraweeView, String imagePath, final int imageWidth, final boolean isGIF) {
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>()
        {
            @Override
            public void onFinalImageSet( String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim)
            {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) simpleDraweeView.getLayoutParams();
                // With no image info, the layout is left as it was.
                if (imageInfo == null)
                    return;

                int height = imageInfo.getHeight();
                int width = imageInfo.getWidth();

                layoutParams.width = imageWidth;
                // The product is taken in int and then divided as float. Example: a 400x300 image
                // at width 1080 gives height 1080*300/400 = 810.
                layoutParams.height = (int) ((float) (layoutParams.width * height) / width);
                // Continuing the example with ivHeight 1416: 810 < 1416, so the top and bottom
                // margins are each (1416-810)/2 = 303.
                if(layoutParams.height<ivHeight)
                {
                    layoutParams.setMargins(0,(ivHeight-layoutParams.height)/2,0,(ivHeight-layoutParams.height)/2);
                }
                else
                {
                    // Example: a 400x800 image at width 1080 would be 2160 tall. It is clamped to
                    // 1416, the width becomes 1416*400/800 = 708, and the side margins are
                    // (1080-708)/2 = 186 each.
                    layoutParams.height=ivHeight;
                    layoutParams.width = (int) ((float) (layoutParams.height * width) / height);
                    layoutParams.setMargins((ivWidth-layoutParams.width)/2,0,(ivWidth-layoutParams.width)/2,0);
                }
                simpleDraweeView.setLayoutParams(layoutParams);
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d("TAG", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
            }
        };
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(Uri.parse(imagePath));
        // Only GIFs get autoplay; still images use the same controller without it.
        if(isGIF)
        {
            builder = builder.setAutoPlayAnimations(true);
        }

        DraweeController controller = builder.build();
        simpleDraweeView.setController(controller);
    }

    public int getStatusBarHeight(Activity context) {

        int result = 0;
        // Looks up the platform dimension by name; if it is not found the id is 0, and the method
        // returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        Log.w("1",String.valueOf(result));
        return result;
    }
    @Override
    protected EmoticonAdapter.EmoticonItem getCurrentItem()
    {
        return mCurrentItem;
    }

    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_setting:
                NetManager netManager = new NetManager();
                // On success, finish is posted through runOnUiThread. On failure nothing happens
                // and the screen stays open.
                netManager.delete_emotion(mCurrentItem.id, new IHttpRequestCallback() {
                    @Override
                    public void onHttpSuccess(String responseString)
                    {
                        Log.e("delete:",responseString);
                        EmoticonActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                EmoticonActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onHttpFailure(int code) {

                    }
                });
                break;
            case R.id.tv_home_title:
                homeclickcount++;
                // The count must exceed 6, so the seventh tap is the first one that shows the
                // control.
                if(homeclickcount>6)
                {
                   findViewById(R.id.rl_setting).setVisibility(View.VISIBLE);
                }
                break;
            default:
                homeclickcount = 0;
                super.onClick(v);
                break;
        }

    }

    /**
     * Overrides the base class hook so the image is sized to this screen instead of being shown
     * plainly.
     */
    @Override
    protected void displayBlock(SimpleDraweeView iv_block, EmoticonAdapter.EmoticonItem item)
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        String icon = item.icon;
        if(item.isGIF())
        {
            // For GIFs, only the text before the first '?' is kept; for example "a.gif?x=1"
            // becomes "a.gif". Other URLs keep their query.
            String[] substr = item.icon.split("\\?");
            icon = substr[0];
        }

        // Passes the full screen width as the target width that the listener scales to.
        setControllerListener(iv_block, icon, dm.widthPixels,item.isGIF());
        iv_block.setOnClickListener(this);
    }
}
