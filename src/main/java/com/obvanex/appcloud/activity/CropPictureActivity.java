/*
 * Lets the user pan and pinch-zoom a picture under a fixed crop frame, then cuts out the framed
 * area and uploads it. onCreate decodes the image from the Intent data Uri and fits and centres it
 * through baseMatrix; onTouch then edits baseMatrix from finger moves. On confirm, a worker thread
 * runs cropBitmap on the UI thread through a FutureTask, writes the result as a JPEG file and
 * sends it with UploadUtil, returning the server reply as the "result" extra. baseMatrix is the
 * shared state: imageView always shows it, and cropBitmap reads it back from the view to find the
 * image.
 */
package com.obvanex.appcloud.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.util.ImageRect;
import com.obvanex.appcloud.util.StorageUtil;
import com.obvanex.appcloud.util.UploadUtil;
import com.obvanex.appcloud.core.appui.CropView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 图片裁切界面
 *
 */
public class CropPictureActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/** 图片源操作View     */
	public ImageView imageView;
	public Button sureButton;
	public Button backButton;
	public CropView clipView;
	public Bitmap bitmap;
	//上传画面的路径
	public String uploadPath = "/upload_file";
	/**
	 * Fit factor of the image to the display: the smaller of the width and height ratios, so the
	 * whole image fits on screen.
	 */
	public float scale ;
	public DisplayMetrics displayMetrics;
	/**
	 * Current image transform shown in imageView. savedMatrix holds a copy taken when a gesture
	 * starts, so each move applies to that start state instead of stacking onto the last move.
	 */
	public Matrix baseMatrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	public PointF lastPoint = new PointF(); //记录开始触点坐标
	int touchMode = 0;  //0：没有触屏  1：单触点   2：多触点
	PointF midPoint = new PointF(); //触点中间点
	/**
	 * Finger gap at the second finger's down event; the pinch scale is the current gap divided by
	 * this.
	 */
	float oldDistance = 1f; //记录前一次两触点距离
	
	public ProgressDialog progressDialog = null; 
	int statusBarHeight = 0;
	int titleBarHeight = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_main);
		
		//初始化控件
		imageView = (ImageView)findViewById(R.id.src_pic);
		imageView.setOnTouchListener(this);
		
		sureButton = (Button)findViewById(R.id.sure);
		sureButton.setOnClickListener(this);
		
		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		// Builds the upload target from the requesturl extra followed by the field's default path.
		uploadPath = getIntent().getStringExtra("requesturl")+File.separator + uploadPath;
		//设置图片到控件上
		Uri uri = getIntent().getData();
		this.bitmap = decodeUri(uri);
		// Without a decodable image there is nothing to crop, so the screen closes. Returning here
		// skips the setup below, which divides by the bitmap size.
		if (this.bitmap == null) {
			finish();
			return;
		}
		this.imageView.setImageBitmap(this.bitmap);
		
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 2000x1000 image on a 1080x1920 screen gives min(0.54, 1.92) = 0.54, so the
        // image fills the width.
        scale = Math.min((float)displayMetrics.widthPixels / bitmap.getWidth(), (float)displayMetrics.heightPixels / bitmap.getHeight());
        
        baseMatrix.postScale(scale, scale);//初试化图片到屏幕大小
        Matrix m = new Matrix();
        m.set(baseMatrix);
        RectF drawableRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Maps the image bounds through the scale to get its on-screen size before choosing a
        // shift.
        m.mapRect(drawableRect);
        float height = drawableRect.height();
        float width = drawableRect.width();
        float deltaX = 0, deltaY = 0;
        // In the example the height is 540 < 1920, so deltaY = (1920 - 540)/2 - 0 = 690 and the
        // image is centred vertically. The other branches only close a gap at one edge.
        if (height < displayMetrics.heightPixels) {
            deltaY = (displayMetrics.heightPixels - height) / 2 - drawableRect.top;
        } else if (drawableRect.top > 0) {
            deltaY = -drawableRect.top;
        } else if (drawableRect.bottom < displayMetrics.heightPixels) {
            deltaY = imageView.getHeight() - drawableRect.bottom;
        }
        // Same rule horizontally. In the example the width is 1080, equal to the screen, so no
        // branch applies and deltaX stays 0.
        if (width < displayMetrics.widthPixels) {
            deltaX = (displayMetrics.widthPixels - width) / 2 - drawableRect.left;
        } else if (drawableRect.left > 0) {
            deltaX = -drawableRect.left;
        } else if (drawableRect.right < displayMetrics.widthPixels) {
            deltaX = displayMetrics.widthPixels - drawableRect.right;
        }
        baseMatrix.postTranslate(deltaX, deltaY);
        imageView.setImageMatrix(baseMatrix);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: //第一个点被按下
                savedMatrix.set(baseMatrix);
                lastPoint.set(event.getX(), event.getY());
                touchMode = 1; //单触点
                break;
            case MotionEvent.ACTION_UP: //最后一个点离开
            // Lifting any finger ends the gesture; moves are ignored until a new first touch.
            case MotionEvent.ACTION_POINTER_UP: 
                touchMode = 0; //没有触屏
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //某一个点(非第一个点)被按下
                oldDistance = spacing(event);
                // A pinch starts only when the fingers are more than 10 pixels apart, which keeps
                // the later division by oldDistance away from tiny values.
                if (spacing(event) > 10f) {
                    savedMatrix.set(baseMatrix);
                    midPoint.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
                    touchMode = 2; //多触点
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    baseMatrix.set(savedMatrix);
                    // The offset is measured from the first touch point and applied to the saved
                    // matrix, so the image tracks the finger without drift.
                    baseMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                }
                else if (touchMode == 2) {
                    float distance = spacing(event);
                    if (distance > 10f) {
                        baseMatrix.set(savedMatrix);
                        float scale = distance / oldDistance;
                        // Scales about the starting midpoint. For example, fingers moving from 200
                        // to 300 pixels apart give 1.5 times the starting size.
                        baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        // Applied on every event, including ones that change nothing.
        imageView.setImageMatrix(baseMatrix);
        return true;
	}
	
	/** 两触点距离 */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @SuppressWarnings("deprecation")
	@SuppressLint("FloatMath")
    private static float spacing(MotionEvent event) {
        // Reads pointers 0 and 1; it is only reached in cases where a second finger is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
	
	//空间做监听
	@SuppressLint("SdCardPath")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			//获取到不做处理的图
			progressDialog = ProgressDialog.show(CropPictureActivity.this, "", "头像上传过程中", true);  
			// 获取截取的图
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// cropBitmap reads views and the window's drawing cache, so it is posted
						// to the UI thread. get() blocks this worker until the crop finishes.
						FutureTask<Bitmap> crop = new FutureTask<Bitmap>(new Callable<Bitmap>() {
							public Bitmap call() {
								return cropBitmap();
							}
						});
						runOnUiThread(crop);
						Bitmap clip = crop.get();
						ByteArrayOutputStream out = new ByteArrayOutputStream(); 
						// Quality 100 keeps the cropped pixels with the least JPEG loss.
						clip.compress(Bitmap.CompressFormat.JPEG, 100, out); 
						
						// The same temp file name is used every time, so each crop overwrites the
						// previous one.
						String pathName =StorageUtil.getDirPath(CropPictureActivity.this,StorageUtil.DEFAULT_DIR)+"temp.jpg";
						File file = saveBytesToFile(out.toByteArray(),pathName);
						
						// The network upload runs here, on the worker thread rather than the UI
						// thread.
						String result = UploadUtil.uploadFile(file, uploadPath);
						
						Intent intent = new Intent();//对应开始的intent
						intent.putExtra("result", result);
						setResult(RESULT_OK, intent); 
						progressDialog.dismiss();
						finish();
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.dismiss();
					}
				}
				
			}
			).start(); 

			break;
		case R.id.back:
			// 返回
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the written file, or null if opening, writing or closing failed.
	 */
	public static File saveBytesToFile(byte[] b, String pathName){  
        BufferedOutputStream stream = null;  
        File file = null;  
        try {  
            file = new File(pathName);  
            FileOutputStream fstream = new FileOutputStream(file);  
            stream = new BufferedOutputStream(fstream);  
            stream.write(b);  
        } catch (Exception e) {  
            e.printStackTrace();  
            file = null;  
        } finally {  
            // Closing the buffered stream flushes the bytes and closes the file stream beneath it,
            // so a failed close also counts as a failure.
            if(stream != null) {  
                try {  
                    stream.close();  
                } catch (IOException e1) {  
                    e1.printStackTrace();  
                    file = null;  
                }  
            }  
        }  
        return file;  
    } 
	
	/**
	 * 获取截取的图
	 */
	private Bitmap cropBitmap() {
		Rect frame = new Rect();
		// 获取状态栏高度
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is the status bar height; the content view's top minus that
		// gives the title bar height.
		statusBarHeight = frame.top;
		titleBarHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop()-statusBarHeight;
		Log.v("11","statusBarHeight = "+statusBarHeight+", titleBarHeight = "+titleBarHeight);
		
		View view = this.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// This is a screenshot of the whole window, so crop coordinates must be in window pixels.
		// That is why the status bar height is added at the end.
		Bitmap b = view.getDrawingCache();
		
		clipView = (CropView)findViewById(R.id.clipview);

		int clipViewWidth = clipView.getWidth();//clipView的宽度
		int clipViewHeight = clipView.getHeight();//clipView的高度
		Matrix imageMatrix = imageView.getImageMatrix();
		Rect drawableBounds = imageView.getDrawable().getBounds();
		float[] imgValues = new float[9];
		imageMatrix.getValues(imgValues);
		ImageRect currentImg = new ImageRect();
		// The image's on-screen bounds come from the matrix translation and scale. The x scale is
		// used for the height too, since onCreate and onTouch only scale uniformly.
		currentImg.setLeft(imgValues[Matrix.MTRANS_X]);
		currentImg.setTop(imgValues[Matrix.MTRANS_Y]);
		currentImg.setRight(currentImg.getLeft() + drawableBounds.width() * imgValues[Matrix.MSCALE_X]);
		currentImg.setBottom(currentImg.getTop() + drawableBounds.height() * imgValues[Matrix.MSCALE_X]);
		int currentX1 = (int) currentImg.getLeft();
		int currentY1 = (int) currentImg.getTop();
		int currentX2 = (int) currentImg.getRight();
		int currentY2 = (int) currentImg.getBottom();
		
		// The crop frame is a centred square 80% of the view width. For example, width 1000 and
		// height 1600 give x 100 to 900 and y 400 to 1200.
		int clipX1 = (int) (clipViewWidth*0.1);
		int clipX2 = clipViewWidth-clipX1;
		int clipY1 = (clipViewHeight-((int)(clipViewWidth*0.8)))/2;
		int clipY3 = ((int)(clipViewWidth*0.8)+clipViewHeight)/2;
		
		Log.i("~", "clipX1:" + clipX1 + " clipX2:" + clipX2 + " clipY1:" + clipY1 + " clipY3:" + clipY3);
		Log.i("~", "currentX1:" + currentX1 + " currentX2:" + currentX2 + " currentY1:" + currentY1 + " currentY3:" + currentY2);
		Bitmap realBitmap;
		// Each of the four checks clamps one image edge to the frame. If the image and frame do
		// not overlap on that side, the whole decoded bitmap is returned uncropped instead.
		if (currentX1 > clipX1 && currentX1 < clipX2) {
			realBitmap = b;
		} else {
			if (clipX1 > currentX1 && clipX1 < currentX2) {
				realBitmap = b;
			} else {
				realBitmap = bitmap;
				return realBitmap;
			}
			currentX1 = clipX1;
		}
		if (currentY1 > clipY1 && currentY1 < clipY3) {
			realBitmap = b;
		} else {
			if (clipY1 > currentY1 && clipY1 < currentY2) {
				realBitmap = b;
			} else {
				realBitmap = bitmap;
				return realBitmap;
			}
			currentY1 = clipY1;
		}
		if (currentX2 > clipX1 && currentX2 < clipX2) {
			realBitmap = b;
		} else {
			if (clipX2 > currentX1 && clipX2 < currentX2) {
				realBitmap = b;
			} else {
				realBitmap = bitmap;
				return realBitmap;
			}
			currentX2 = clipX2;
		}
		if (currentY2 > clipY1 && currentY2 < clipY3) {
			realBitmap = b;
		} else {
			if (clipY3 > currentY1 && clipY3 < currentY2) {
				realBitmap = b;
			} else {
				realBitmap = bitmap;
				return realBitmap;
			}
			currentY2 = clipY3;
		}

		// Cuts the overlap of image and frame out of the screenshot. For example, an image
		// spanning x 0 to 1080 under that frame gives x 100 to 900.
		realBitmap = Bitmap.createBitmap(b, currentX1, statusBarHeight+currentY1, currentX2 - currentX1, currentY2 - currentY1);//截取
		return realBitmap;
	}
	
	@SuppressLint("Override")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	private Bitmap decodeUri(Uri uri) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize=5;
        Bitmap bm=null;
        AssetFileDescriptor ass_file=null;
        
        try {
        	ass_file=getContentResolver().openAssetFileDescriptor(uri,"r");
        	// The sample size grows by one for each 100 KiB of file size, so a 350 KiB file gives
        	// 3 and is decoded smaller. Files under 100 KiB give 0, which is raised to 1.
        	options.inSampleSize=(int) ass_file.getLength()/(100*1024);
        	if(options.inSampleSize==0)
        		options.inSampleSize=1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
        	try {
        		// Decoding happens in finally, but only with an open descriptor. If opening
        		// failed, bm stays null and onCreate closes the screen.
        		if (ass_file != null) {
        			bm=BitmapFactory.decodeFileDescriptor(ass_file.getFileDescriptor(),null,options);
        			ass_file.close();
        		}
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        }
        
        return bm;
    }
	
	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
        // bitmap is null when onCreate closed the screen early, hence the check.
        if (bitmap != null) {
        	bitmap.recycle();
        }
        System.gc();
    }
}
