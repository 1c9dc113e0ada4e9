/*
 * Image creative that starts fetching its picture through a shared Volley ImageLoader as soon as
 * it is constructed, and counts as ready once a bitmap has arrived. The loader is static and must
 * be set with setImageLoader before creatives are built; otherwise no fetch starts and isReady
 * stays false. show packs ids and texts into a Bundle and shows an ImageFragment. That fragment
 * gets the bitmap through the static getBitmap, using the campaign and creative ids instead of
 * holding the creative itself.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImageCreative extends Creative {
    public static final String TAG = "[NN]ImageCreative";
    /**
     * Read from the required "image_url" key.
     */
    public final String imageUrl;

    /**
     * Loader shared by all image creatives; it is null until setImageLoader is called.
     */
    private static ImageLoader _imageLoader = null;
    private Bitmap bitmap = null;
    public static ImageLoader sharedImageLoader() {
        return _imageLoader;
    }

    public ImageCreative(Campaign campaign, JSONObject replyOffering) throws JSONException {
        super(Type.IMAGE, campaign, replyOffering);
        this.imageUrl = replyOffering.getString("image_url");
        if (sharedImageLoader() != null) {
            sharedImageLoader().get(this.imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap()!=null) {
                        Bitmap bmp = response.getBitmap();
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        int maxSize = Utils.getMaxTextureSize();
                        float scale = 1.0f;
                        // Shrink images that exceed the GPU's maximum texture size
                        if (maxSize < w) {
                            scale = (float) maxSize / w;
                            w = maxSize;
                            h = (int) Math.floor(h * scale);
                        }
                        // Checked against the height already reduced by the width pass, so both
                        // limits hold and the aspect ratio is kept. With a limit of 4096, an
                        // 8192x16384 bitmap first becomes 4096x8192, then 2048x4096.
                        if (maxSize < h) {
                            scale = (float) maxSize / h;
                            h = maxSize;
                            w = (int) Math.floor(w * scale);
                        }
                        // scale stays exactly 1.0 only when neither dimension exceeded the limit;
                        // the fetched bitmap is then kept as is.
                        if (scale != 1) {
                            bitmap = Bitmap.createScaledBitmap(bmp, w, h, false);
                        } else {
                            bitmap = bmp;
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.tag(TAG).d("Error caching:" + error.getMessage());
                }
            });
        }
    }

    /**
     * Finds the creative by id and casts it to ImageCreative. It returns null while the bitmap has
     * not arrived, and a null campaign lookup throws NullPointerException here.
     */
    public static Bitmap getBitmap(int campaign_id, int creative_id) {
        ImageCreative creative = (ImageCreative) NoodleNewsClient.internal(Creative.key).getCampaignById(campaign_id).getCreativeById(creative_id);
        return creative.bitmap;
    }

    public static void setImageLoader(ImageLoader imageLoader) {
        _imageLoader = imageLoader;
    }

    @Override
    public boolean isReady() {
        return this.bitmap != null;
    }

    @Override
    public void show(Activity activity) {
        Bundle bundle = new Bundle();
        // startShow fills the shared keys and creates the View before the image-specific keys are
        // added.
        super.startShow(activity, bundle);
        bundle.putString("image_url", this.imageUrl);
        bundle.putString("image_positive_text", this.positiveText);
        bundle.putString("image_negative_text", this.negativeText);
        ImageFragment frag = new ImageFragment();
        frag.setArguments(bundle);
        frag.show(activity.getFragmentManager(), "noodlenews_image");
    }

    /**
     * Holds a copy of the bitmap reference, fetched again by id each time its view is built.
     */
    public static class ImageFragment extends VisualCreativeFragment {
        String url;
        Bitmap bitmap;

        @Override
        protected void parseBundle(Bundle bundle) {
            super.parseBundle(bundle);
            this.url = bundle.getString("image_url");
        }

        @Override
        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                parseBundle(savedInstanceState);
            }

            this.bitmap = ImageCreative.getBitmap(this.campaignId, this.creativeId);

            android.view.View frame = super.setupDialog(inflater, R.id.news_image);

            ImageView img = (ImageView) frame.findViewById(R.id.news_image);

            img.setImageBitmap(this.bitmap);
            img.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    positiveClicked();
                }
            });
            super.applyBranding(frame);
            if (this.branded) {
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            return frame;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            Timber.d(TAG, "saving state...");
            outState.putString("image_url", this.url);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setArguments(Bundle bundle) {
            Timber.d(TAG, "setting arguments...");
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }
}
