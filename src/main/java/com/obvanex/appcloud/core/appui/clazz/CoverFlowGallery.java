/*
 * Shows a cover-flow carousel of image items described by a CoverFlowStyle, plus two labels for
 * the selected item's album name and publish time. The constructor creates the adapter and the
 * labels, installs the listeners and then applies the style. That order matters because the style
 * step sets the labels' visibility and passes item sizes and items to the adapter. Static child
 * transformations let getChildStaticTransformation turn each child about its vertical axis in
 * proportion to its distance from the gallery center, using values cached in onSizeChanged.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.style.CoverFlowStyle;
import com.obvanex.appcloud.util.DensityUtil;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

public class CoverFlowGallery extends Gallery {

    /**
     * Read in initCoverFlowStyle; item sizes of zero or less are written back into it as 300 dp
     * defaults.
     */
    public CoverFlowStyle mStyle;

    /**
     * Largest Y rotation in degrees, reached by a child whose center is half a gallery width or
     * more from the gallery center.
     */
    private float mMaxRotationAngle = 70;

    /**
     * Base z translation for children within the rotation range; the centered child gets exactly
     * this plus the fixed 50.
     */
    private int mMinZoom = -450;

    private int mGalleryCenter = 0;

    private int mGalleryWidth;

    private Camera mCamera = new Camera();

    private float mRotationStep;

    private CoverFlowAdapter mCoverFlowAdapter;

    private CoverFlowGallery mCoverFlowGallery;

    private AppcloudActivity mActivity;

    public TextView mAlbumName;

    public TextView mAlbumTime;

    public CoverFlowGallery(Context context, CoverFlowStyle style) {
        super(context);

        mStyle = style;
        mActivity = (AppcloudActivity)context;
        mCoverFlowGallery = CoverFlowGallery.this;
        setStaticTransformationsEnabled(true);

        mCoverFlowAdapter = new CoverFlowAdapter(mActivity);

        setAdapter(mCoverFlowAdapter);

        /**
         * 初始化专辑相关
         */
        initAlbum(context);

        // 添加监听器
        addListener();
        // 创建之后就初始化布局时需要的样式
        initCoverFlowStyle();

    }

    /**
     * Creates the name and time labels with RelativeLayout params anchored bottom-center, the name
     * 100 dp up and the time 80 dp up. Nothing in this class adds them to a parent, so they only
     * appear once placed in a RelativeLayout.
     */
    public void initAlbum(Context context) {

        // 初始化专辑显示
        RelativeLayout.LayoutParams albumNameLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams albumTimeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        mAlbumName = new TextView(context);
        mAlbumTime = new TextView(context);

        albumNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        albumNameLayoutParams.bottomMargin = DensityUtil.dip2px(100);
        albumNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        albumTimeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        albumTimeLayoutParams.bottomMargin = DensityUtil.dip2px(80);
        albumTimeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mAlbumName.setTextSize(24);
        mAlbumTime.setTextSize(16);
        mAlbumName.setLines(2);
        mAlbumName.setWidth(DensityUtil.dip2px(150));
        mAlbumName.setGravity(Gravity.CENTER);
        mAlbumName.setEllipsize(TextUtils.TruncateAt.END);
        mAlbumName.setLayoutParams(albumNameLayoutParams);
        mAlbumTime.setLayoutParams(albumTimeLayoutParams);

    }

    private void addListener() {

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {

                // 点击的是选中的item
                if (mCoverFlowGallery.getSelectedItemPosition() == position) {
                    JSONObject target = (JSONObject) view.getTag();
                    if (target != null) {
                        String href = JsonUtil.getString(target, "href", null);
                        String targetid = JsonUtil.getString(target, "target", null);
                        if (href != null && href.length() > 0) {
                            mActivity.linkHandler.open(href, targetid);
                        }
                    }
                }
            }
        });

        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {

                // Each selection replaces both labels, falling back to empty text when the tag
                // lacks albumName or publishTime.
                JSONObject tag = (JSONObject) view.getTag();

                String name = JsonUtil.getString(tag, "albumName", "");
                String time = JsonUtil.getString(tag, "publishTime", "");
                mAlbumName.setText(name);
                mAlbumTime.setText(time);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * 根据新的样式来初始化一些样式
     */
    private void initCoverFlowStyle() {
        // 初始化专辑样式
        int vis = View.GONE;
        if (mStyle.showCoverFlow) {
            vis = View.VISIBLE;
        }
        this.setVisibility(vis);
        mAlbumName.setVisibility(vis);
        mAlbumTime.setVisibility(vis);
        mCoverFlowGallery.setSelection(mStyle.selectedIndex);
        if (mStyle.itemHeight <= 0) {
            mStyle.itemHeight = DensityUtil.dip2px(300);
        }
        if (mStyle.itemWidth <= 0) {
            mStyle.itemWidth = DensityUtil.dip2px(300);
        }
        mCoverFlowAdapter.setItemSize(mStyle.itemWidth, mStyle.itemHeight);
        mCoverFlowAdapter.setItems(mStyle.items);

        this.setBackgroundDrawable(null);

        // 设置间隙
        this.setSpacing((int) (30 * DensityUtil.scale));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                          ViewGroup.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        this.setLayoutParams(lp);
    }

    public float getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    public int getMinZoom() {
        return mMinZoom;
    }

    public void setMinZoom(int minZoom) {
        mMinZoom = minZoom;
    }

    // Get the center of the gallery
    private int getCenterOfGallery() {
        // Midpoint of the content area: half the width left between the paddings, shifted right by
        // the left padding.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    // Get the center of the child
    private int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mGalleryCenter = getCenterOfGallery();
        mGalleryWidth = getWidth();
        // Spreads the maximum angle over half the width: with 1000 px and 70 degrees, each pixel
        // of offset adds 0.14 degrees.
        mRotationStep = (float) (mMaxRotationAngle / (mGalleryWidth * 0.5));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        // Every child the adapter supplies must be an ImageView, or the casts below throw
        // ClassCastException.
        int childCenter = getCenterOfView(child);

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        // No need for transform
        if (childCenter == mGalleryCenter) {
            transformImage((ImageView) child, t, 0);
        } else {

            // Positive when the child lies left of center and negative when right, so the two
            // sides turn in opposite directions.
            float rotation = mGalleryCenter - childCenter;

            // 偏移超过画廊宽度的一半时，限制为半个宽度
            if (Math.abs((int) rotation) > mGalleryWidth / 2) {
                if (rotation < 0) {
                    rotation = -(mGalleryWidth / 2);
                } else {
                    rotation = (mGalleryWidth / 2);
                }
            }
            // Example with width 1000: a 300 px offset gives 300 * 0.14 = 42 degrees, and a 700 px
            // offset is clamped to 500 and gives 70.
            rotation = rotation * mRotationStep;
            transformImage((ImageView) child, t, rotation);
        }

        // Returning true makes Gallery apply the matrix in t when drawing this child.
        return true;
    }

    /**
     * The pivot lands on the item's center only when its layout params hold pixel sizes, since
     * width and height are read from them rather than from the measured view.
     */
    private void transformImage(ImageView child, Transformation t, float rotation) {

        mCamera.save();

        final Matrix imageMatrix = t.getMatrix();

        int imageWidth = child.getLayoutParams().width;
        int imageHeight = child.getLayoutParams().height;

        int rotAbs = Math.abs((int) rotation);

        mCamera.translate(0, 0, 50f);

        // Zoom
        float zoomAmount = 0;
        // Example: rotation 42 gives 42 * 0.4 - 450 = -433.2, which with the earlier 50 makes a
        // total z of -383.2. The centered child gets -400.
        if (rotAbs <= mMaxRotationAngle) {
            zoomAmount = rotAbs * 0.4f + mMinZoom;
        } else {
            zoomAmount = 0;
        }

        mCamera.translate(0.0f, 0.0f, zoomAmount);
        mCamera.rotateY(rotation);
        mCamera.getMatrix(imageMatrix);
        // Moving the item's center to the origin before the camera matrix and back after it makes
        // rotation and depth act around the center instead of the top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
    }

    public void stop() {
        if (mCoverFlowAdapter != null) {
            mCoverFlowAdapter.stop();

        }
    }

}
