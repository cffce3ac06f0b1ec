/*
 * Base for screens that show one emoticon and let the user share it to QQ or WeChat or add it to
 * favorites. Subclasses supply the shown item through getCurrentItem and must call registerButton
 * after setting their layout so the three rows reach onClick. Sharing takes the image file from
 * Fresco's main disk cache and copies it to a path with an image extension, which goes to
 * ShareActivity. Favoriting checks login and the local FavoriteTable, posts to the server, and
 * marks the item locally only on a zero errcode.
 */
package cn.selsafen.biaoqing.emoticon;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.CommonS2C;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.io.File;

public abstract class ShareBaseActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The layout must contain rl_shareqq, rl_sharemm and rl_favorite; a missing one makes
     * findViewById return null and this throws.
     */
    protected void registerButton() {
        findViewById(R.id.rl_shareqq).setOnClickListener(this);
        findViewById(R.id.rl_sharemm).setOnClickListener(this);
        findViewById(R.id.rl_favorite).setOnClickListener(this);
    }



    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.rl_shareqq:
            {
                String destfile = copyCachedEmoji();
                if (destfile != null)
                    ShareActivity.shareToQQImage(this, destfile);
            }
            break;
            case R.id.rl_sharemm:
            {
                String destfile = copyCachedEmoji();
                if (destfile != null)
                    ShareActivity.shareEmojiToWXFriends(this, destfile, ShareActivity.SHARE_FRIENDS);
            }
            break;
            case R.id.rl_favorite:{
                onFavorite();
            }
            default:
                break;
        }
    }

    public void onFavorite() {
        if (!UserInfoS2C.hasUser()) {
            Toast.makeText(this, "您还没有登录账号！", Toast.LENGTH_SHORT).show();
        } else {
            final EmoticonAdapter.EmoticonItem item = getCurrentItem();
            // The local table is checked first, so an item already in it sends no request.
            if (FavoriteTable.FindEmotion(item.id)) {
                Toast.makeText(this, "表情已经收藏了！", Toast.LENGTH_SHORT).show();
            } else {
                NetManager.favorite_emotion(item.id, UserInfoS2C.getToken(), new IHttpRequestCallback() {
                    @Override
                    public void onHttpSuccess(String body) {
                        // The reply is parsed on the callback's thread; only the toasts and view
                        // change are posted to the UI thread, where views must be touched.
                        CommonS2C reply = new Gson().fromJson(body, CommonS2C.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (reply.errcode != 0) {
                                    Toast.makeText(ShareBaseActivity.this, "表情收藏失败！" + reply.errmsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ShareBaseActivity.this, "表情收藏成功！", Toast.LENGTH_SHORT).show();
                                    // The local table and the iv_favorite view change only when
                                    // errcode is 0, so a refused request leaves both as they were.
                                    FavoriteTable.AddEmotion(item.id);
                                    findViewById(R.id.iv_favorite).setSelected(true);
                                }
                            }
                        });

                    }

                    @Override
                    public void onHttpFailure(int errcode) {
                    }
                });
            }
        }

    }

    /**
     * Read at click time by both sharing and favoriting, which use its id and icon directly.
     */
    abstract EmoticonAdapter.EmoticonItem getCurrentItem();

    /**
     * Finds the image in Fresco's main disk cache, first by the full icon URL, then by the URL cut
     * at the first "?". The cached file is copied, not renamed. Returns null when neither is cached.
     */
    public String copyCachedEmoji() {
        final EmoticonAdapter.EmoticonItem item = getCurrentItem();
        FileBinaryResource resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(item.icon));

        if (resource == null) {
            String[] url = item.icon.split("\\?");
            resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(url[0]));
        }
        if (resource == null) {
            Toast.makeText(this, "表情文件找不到！", Toast.LENGTH_LONG).show();
            return null;
        }

        File file = resource.getFile();
        String filename = file.getAbsolutePath();
        String destfile = filename;
        // Example: "/c/xyz.cnt" becomes "/c/xyz.gif" for a GIF item and "/c/xyz.jpg" otherwise; a
        // path with another ending keeps its name, so source and target are the same.
        if (filename.endsWith(".cnt")) {
            if (item.isGIF())
                destfile = filename.substring(0, filename.length() - 4) + ".gif";
            else
                destfile = filename.substring(0, filename.length() - 4) + ".jpg";
        }

        Log.e("rl_sharemm", item.icon);
        Log.e("rl_sharemm", filename);
        Log.e("rl_sharemm", destfile);

        ShareActivity.CopySdcardFile(filename, destfile);
        return destfile;
    }

    protected void displayBlock(SimpleDraweeView iv_block, EmoticonAdapter.EmoticonItem item) {
        iv_block.setImageURI(Uri.parse(item.icon));        //显示gif图片
        if (item.isGIF()) {
            Uri uri = Uri.parse(item.icon.split("\\?")[0]);

            DraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build();

            iv_block.setController(draweeController);
        }
    }
}
