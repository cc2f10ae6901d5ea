/*
 * Shows a downloaded e-book page by page with a page-turn widget, plus a pop-up menu for
 * catalogue, text size, line spacing and day/night mode, and an optional footer page after the
 * last page. onCreate reads the intent extras and the saved reading position, builds two
 * screen-sized bitmaps that the reader draws the current and target pages into, and starts a
 * background loader whose download result comes back through a Handler that opens the book. Page
 * touches either turn pages or go to a GestureDetector whose callbacks open the menu or slide the
 * footer page in and out. Position and display settings are saved in onPause and read back in
 * onCreate. When the book is not bought, reaching a chapter past the free count finishes the
 * activity with a result carrying the callback extra.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.core.ui.MessageTip;
import com.obvanex.appcloud.download.BookDownloader;
import com.obvanex.appcloud.ebook.Book;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.ebook.PageReader;
import com.obvanex.appcloud.ebook.PageWidget;
import com.obvanex.appcloud.util.BitmapCache;
import com.obvanex.appcloud.util.DensityUtil;
import com.obvanex.appcloud.util.UrlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class EbookReaderActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	/**
	 * Name of the preferences file holding display settings shared by all books; per-book
	 * positions go to a file named by bookKey instead.
	 */
	private static String SETTINGS_PREF_NAME = "read_book_setting";
	Context context = this;
	private Thread loaderThread = null;
	private String bookUrl = "";
	String bookTitle = "";
	private Handler handler = null;
	int screenWidth = 0;
	int screenHeight = 0;
	/**
	 * File name taken from the book URL; used both as the downloaded file name under bookPath and
	 * as the per-book preferences file name.
	 */
	String bookKey = "";
	ProgressDialog progressDialog = null;
	String bookPath = "";
	/**
	 * Serializable extras that configure the two buttons of the footer page shown after the last
	 * page.
	 */
	PageEndAttibute downloadButtonInfo = null;
	PageEndAttibute linkButtonInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		setContentView(R.layout.read);
		containerView = findViewById(R.id.container);

		gestureDetector = new GestureDetector(this);
		pageView = (PageWidget) this.findViewById(R.id.read_view);
		nextLayout = (RelativeLayout) this.findViewById(R.id.read_next);
		pageView.setScreen(screenWidth, screenHeight);
		bookUrl = getIntent().getStringExtra("bookUrl");
		bookKey = UrlUtil.getFileName(bookUrl);
		bookTitle = getIntent().getStringExtra("bookTitle");
		downloadButtonInfo = (PageEndAttibute) getIntent().getExtras().get("client_download_button");
		linkButtonInfo = (PageEndAttibute) getIntent().getExtras().get("book_link_button");
		showFooterPage = getIntent().getIntExtra("show_footer_page", 0);
		hasBuy = getIntent().getIntExtra("has_buy", 0);
		freeChargePages = getIntent().getIntExtra("chargesfirstnum", 0);
		callback = getIntent().getStringExtra("callback");
		// Both pages are full-screen RGB_565 bitmaps; the reader draws into them through canvasCur
		// and canvasNext, and they are also registered in BitmapCache under fixed keys.
		bitmapCur = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		BitmapCache.getInstance(context).put("book_bitmap_cur", bitmapCur);
		bitmapNext = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		BitmapCache.getInstance(context).put("book_bitmap_next", bitmapNext);
		canvasCur = new Canvas(bitmapCur);
		canvasNext = new Canvas(bitmapNext);
		pageReader = new PageReader(this, screenWidth, screenHeight);
		SharedPreferences bookRecord = context.getSharedPreferences(bookKey, Context.MODE_PRIVATE);
		int recordIndex = bookRecord.getInt("chapter", 0);
		int recordBegin = bookRecord.getInt("bufBegin", 0);
		playOrder = bookRecord.getInt("playOrder", 0);
		// Gate on the saved position: with free pages 5, saved playOrder 7 and not bought, reading
		// restarts at chapter 0; with no free pages at all and not bought, the activity returns
		// the callback and finishes at once.
		if (playOrder > freeChargePages && freeChargePages != 0 && hasBuy == 0) {
			recordIndex = 0;
		} else if (freeChargePages == 0 && hasBuy == 0) {
			Intent sendIntent = new Intent();
			sendIntent.putExtra("callback", callback);
			setResult(RESULT_OK, sendIntent);
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			finish();
		}
		// Begin offset and chapter must be set before openBook runs in the handler, so the book
		// reopens where onPause left it.
		pageReader.setBufBegin(recordBegin);
		pageReader.setChapterIndex(recordIndex);
		SharedPreferences readSetting = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
		pageReader.setReadModeDay(readSetting.getBoolean("readModeDay", true));
		pageReader.setLineSpacingLevel(readSetting.getInt("lineSpacingLevel", 1));
		pageReader.setTextSize(readSetting.getInt("textSize", DensityUtil.dip2px(18)));
		pageReader.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.bg));
		if (showFooterPage == 1) {
			pageReader.enableFooterPage();
		}
		// Until the first touch, both sides of the widget show the same bitmap, so nothing is
		// revealed behind the current page.
		pageView.setBitmaps(bitmapCur, bitmapCur);
		pageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				// On ACTION_DOWN the page is prepared for the turn: the shown page is drawn into
				// bitmapCur, the reader moves one page, and the target page is drawn into
				// bitmapNext before the widget animates between them.
				if (v == pageView) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						// Taps in the middle third never turn pages; they only feed the gesture
						// detector, which opens the menu on a single tap.
						if (isCenterTouch(e)) {
							isDragging = true;
							return gestureDetector.onTouchEvent(e);
						} else {
							pageView.abortAnimation();
							pageView.calcCorner(e.getX(), e.getY());
						}
						// Drawn before prePage or nextPage moves the reader, so bitmapCur keeps
						// the page being left.
						pageReader.drawPage(canvasCur);
						if (pageView.isDragToRight()) {// 上一页
							try {
								pageReader.prePage();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// Already at the start: the widget plays its animation and the touch
							// returns false, so the rest of this gesture is not delivered here.
							if (pageReader.isFirstPage()) {
								pageView.playAnimation(1200);
								return ret;
							}
							pageReader.drawPage(canvasNext);
						} else {// 下一页
							try {
								pageReader.nextPage();
								// Moving into a chapter whose play order is above the free count,
								// without a purchase, ends reading with the callback result.
								if (null != book && book.getPlayOrder(pageReader.getChapterIndex()) > freeChargePages && hasBuy == 0) {
									Intent sendIntent = new Intent();
									sendIntent.putExtra("callback", callback);
									setResult(RESULT_OK, sendIntent);
									if (null != progressDialog && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									finish();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// On the last page without a footer page the turn is refused; with
							// one, the down event is passed to the gesture detector so a following
							// left fling can open the footer page.
							if (pageReader.isLastPage() && showFooterPage != 1) {
								pageView.playAnimation(1000);
								return ret;
							} else if (pageReader.isLastPage()) {
								pageView.playAnimation(1000);
								return gestureDetector.onTouchEvent(e);
							}
							pageReader.drawPage(canvasNext);
						}
						pageView.setBitmaps(bitmapCur, bitmapNext);
					} else if (e.getAction() == MotionEvent.ACTION_MOVE && pageReader.isLastPage()) {
						return gestureDetector.onTouchEvent(e);
					} else if (e.getAction() == MotionEvent.ACTION_MOVE && isDragging) {
						gestureDetector.onTouchEvent(e);
						return true;
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						// Releasing ends a centre drag so the next touch is classified again.
						isDragging = false;
					}
					// All other events drive the curl animation and are also offered to the
					// gesture detector, whose result is returned.
					pageView.handleTouchEvent(e);
					ret = gestureDetector.onTouchEvent(e);
				}
				return ret;
			}
		});

		menuView = getLayoutInflater().inflate(R.layout.layout_book_context_menu, null);
		// Giving the popup a background drawable together with outside-touchable lets a touch
		// outside it dismiss it.
		menuPopup = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		menuPopup.setBackgroundDrawable(new BitmapDrawable());
		menuPopup.setTouchable(true);
		menuPopup.setOutsideTouchable(true);

		settingsLayout = menuView.findViewById(R.id.layout_settings);
		emptyView = menuView.findViewById(R.id.view_empty);
		catalogueButton = (ImageView) menuView.findViewById(R.id.iv_menu_catalogue);
		settingButton = (ImageView) menuView.findViewById(R.id.iv_menu_setting);
		modeButton = (ImageView) menuView.findViewById(R.id.iv_menu_mode);
		backButton = (ImageView) menuView.findViewById(R.id.btn_back);
		increaseButton = (ImageView) settingsLayout.findViewById(R.id.btn_increase_textsize);
		decreaseButton = (ImageView) settingsLayout.findViewById(R.id.btn_decrease_textsize);
		lineSpaceGroup = (RadioGroup) settingsLayout.findViewById(R.id.rg_linespace);
		titleView = (TextView) menuView.findViewById(R.id.tv_title);
		titleView.setText(bookTitle);
		// Child 1 of the group is the medium line spacing, matching the default level 1 read from
		// settings.
		RadioButton rbDefault = (RadioButton) lineSpaceGroup.getChildAt(1);// medium
		rbDefault.setChecked(true);
		menuPopup.dismiss();
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitReader();

			}
		});

		// Opens the catalogue with request code 3; the chosen chapter comes back in
		// onActivityResult.
		catalogueButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshPage();
				menuPopup.dismiss();
				Intent intent = new Intent();
				intent.setClass(context, BookCatalogueActivity.class);
				intent.putExtra("book", book);
				intent.putExtra("index", pageReader.getChapterIndex());
				intent.putExtra("has_buy", hasBuy);
				intent.putExtra("chargesfirstnum", freeChargePages);
				startActivityForResult(intent, 3);
			}
		});

		settingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshPage();
				// The selected state of the settings button records whether the settings panel is
				// open, so a second tap hides it.
				if (settingButton.isSelected()) {
					hideSettings();
				} else {
					settingsLayout.setVisibility(View.VISIBLE);
					settingButton.setSelected(true);
				}
			}
		});

		modeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshPage();
				hideSettings();
				toggleReadMode();
				// The image level chosen from integer resources shows the mode now in effect after
				// the toggle.
				modeButton.setImageLevel(pageReader.isReadModeDay() ? context.getResources().getInteger(R.integer.level_read_mode_day) : context.getResources().getInteger(R.integer.level_read_mode_night));
			}
		});

		emptyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuPopup.dismiss();
			}
		});

		increaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTextSize(true);
			}
		});

		decreaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTextSize(false);
			}
		});

		lineSpaceGroup.check(R.id.rb_line_small + this.pageReader.getLineSpacingLevel());
		lineSpaceGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio id to spacing levels 0 to 2, then redraws the page with
				// the new spacing.
				int level = -1;
				switch (checkedId) {
					case R.id.rb_line_small:
						level = 0;
						break;
					case R.id.rb_line_medium:
						level = 1;
						break;
					case R.id.rb_line_large:
						level = 2;
					default:
						break;
				}
				pageReader.setLineSpacingLevel(level);
				pageReader.refresh(pageView);
			}
		});

		try {
			// The dialog clears its own field when dismissed, so a later dismissProgress call sees
			// null and does nothing.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						progressDialog = null;
					}
				});
				progressDialog.setMessage(getResources().getString(R.string.connection_net));
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Footer page margins follow the reader margins: a margin height of 40 and width of 30
		// give margins 30, 20, 30, 20.
		int vChunk = pageReader.getMarginHeight() / 2;
		int hChunk = pageReader.getMarginWidth();
		params.setMargins(hChunk, vChunk, hChunk, vChunk);
		nextLayout.setLayoutParams(params);

		// Touches on the footer page only feed the gesture detector, which lets a right fling
		// slide it back out.
		nextLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// When the display size changes, the bitmaps, canvases and reader sizes are rebuilt
			// for the new size and the reader is reset, then one page is read forward and the
			// current page redrawn.
			pageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					if (screenWidth != dm.widthPixels || screenHeight != dm.heightPixels) {
						screenWidth = dm.widthPixels;
						screenHeight = dm.heightPixels;
						Bitmap bmpBg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
						pageReader.setBackground(bmpBg);
						bitmapCur = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
						BitmapCache.getInstance(context).put("book_bitmap_cur", bitmapCur);
						bitmapNext = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
						BitmapCache.getInstance(context).put("book_bitmap_next", bitmapNext);
						canvasCur = new Canvas(bitmapCur);
						canvasNext = new Canvas(bitmapNext);
						pageReader.setScreenSize(screenWidth, screenHeight);
						pageView.setScreen(screenWidth, screenHeight);
						pageReader.reset();
						try {
							pageReader.nextPage();
							pageReader.drawPage(canvasNext);
							refreshPage();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		// Must exist before the loader thread starts, because BookLoader passes this handler to
		// the downloader, which reports back with what -1 on failure or 1 on success.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case -1:
						MessageTip tip = new MessageTip(context);
						tip.show("电子书下载失败，请稍后重试!", 2000);
						dismissProgress();
						finish();
						break;
					case 1:
						dismissProgress();
						// A null Book on success means the reader opens the plain file at bookPath
						// plus bookKey instead.
						book = (Book) msg.obj;
						try {
							if (book != null) {
								pageReader.openBook(book);
							} else {
								pageReader.openBook(bookPath + File.separator + bookKey, bookTitle);
							}
							pageReader.drawPage(canvasCur);
							pageView.postInvalidate();
						} catch (IOException e) {
							MessageTip tip1 = new MessageTip(context);
							tip1.show("电子书打开失败，请稍后重试!", 2000);
							finish();
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}
		};
		// Downloading runs off the UI thread; the handler brings the result back to the UI thread.
		loaderThread = new Thread(new BookLoader());
		loaderThread.start();
	}

	/**
	 * Redraws the current page into bitmapCur and shows it on both sides of the widget, cancelling
	 * any half-prepared turn.
	 */
	public final void refreshPage() {
		pageReader.drawPage(canvasCur);
		pageView.setBitmaps(bitmapCur, bitmapCur);
		pageView.postInvalidate();
	}

	/**
	 * Animates the footer page out to the right, then hides it after 200 ms and shows the page
	 * view after 300 ms; the timer tasks run on the timer thread, so the view changes go through
	 * runOnUiThread, and the second task cancels the timer.
	 */
	public final void slideOutNext() {
		nextLayout.clearAnimation();
		final Timer timer = new Timer();
		TimerTask task1 = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						nextLayout.setVisibility(View.GONE);
					}
				});
			}
		};
		TimerTask task2 = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						pageView.setVisibility(View.VISIBLE);
					}
				});
				timer.cancel();
			}
		};
		timer.schedule(task1, 200);
		timer.schedule(task2, 300);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		nextLayout.startAnimation(animation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves position under the same keys onCreate reads; playOrder is saved only once a Book
		// is known, and it drives the free-page gate on the next launch.
		SharedPreferences bookRecord = context.getSharedPreferences(bookKey, Context.MODE_PRIVATE);
		Editor recordEditor = bookRecord.edit();
		recordEditor.putInt("bufBegin", pageReader.getBufBegin());
		recordEditor.putInt("chapter", pageReader.getChapterIndex());
		if (book != null) {
			recordEditor.putInt("playOrder", book.getPlayOrder(pageReader.getChapterIndex()));
		}
		recordEditor.commit();
		// Display settings go to the shared settings file so every book opens with them.
		SharedPreferences readSetting = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
		Editor settingEditor = readSetting.edit();
		settingEditor.putBoolean("readModeDay", pageReader.isReadModeDay());
		settingEditor.putInt("lineSpacingLevel", pageReader.getLineSpacingLevel());
		settingEditor.putInt("textSize", pageReader.getTextSize());
		settingEditor.commit();
	}

	@Override
	protected void onDestroy() {
		if (null != book) {
			book = null;
		}
		if (null != bookDownloader) {
			bookDownloader = null;
		}
		super.onDestroy();
	}

	/**
	 * Marks the dialog cancelable, dismisses it and drops the reference; exceptions while
	 * dismissing are only logged.
	 */
	final void dismissProgress() {
		try {
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.setCancelable(true);
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for x strictly inside the middle third: with width 1080, touches between 360 and
	 * 720.
	 */
	private boolean isCenterTouch(MotionEvent e) {
		float leftPart = screenWidth * 0.333333333f;
		float rightPart = screenWidth * 0.666666666f;
		if (leftPart < e.getX() && rightPart > e.getX()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW in another app; an empty or null URL, or one Uri.parse
	 * rejects, does nothing.
	 */
	public final void openExternal(String url) {
		if (null != url && url.length() > 0) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = null;
			try {
				content_url = Uri.parse(url);
			} catch (Exception e) {

			}
			if (null != content_url) {
				intent.setData(content_url);
				context.startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	}

	/**
	 * Opens the URL inside AppcloudActivity, passing it under UrlUtil.EXTRA_URL.
	 */
	public final void openInApp(String url) {
		Intent intent = new Intent();
		intent.setClass(context, AppcloudActivity.class);
		intent.putExtra(UrlUtil.EXTRA_URL, url);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				exitReader();
				break;
			case KeyEvent.KEYCODE_MENU:
				if (menuPopup.isShowing()) {
					menuPopup.dismiss();
				} else {
					showMenu();
				}
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	final void exitReader() {
		dismissProgress();
		finish();
	}

	public final void changeTextSize(boolean isIncrease) {
		pageReader.changeTextSize(isIncrease);
		pageReader.refresh(pageView);
	}

	public final void toggleReadMode() {
		pageReader.toggleReadMode();
		pageReader.refresh(pageView);
	}

	PageReader pageReader;
	Bitmap bitmapCur;
	Bitmap bitmapNext;
	Canvas canvasCur;
	Canvas canvasNext;
	PageWidget pageView;
	private BookDownloader bookDownloader;

	/**
	 * Runs on loaderThread: creates the downloader, records the book directory that the handler
	 * later uses for the plain-file case, and starts the download that reports to handler.
	 */
	final class BookLoader implements Runnable {
		public final void run() {
			bookDownloader = new BookDownloader(context);
			bookPath = BookDownloader.getBookDir();
			bookDownloader.download(bookUrl, bookKey, handler);
		}
	}

	int showFooterPage;
	private View containerView;

	/**
	 * Returning true claims the gesture, so the detector goes on to report taps and flings for it.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * A single tap in the middle third opens the menu.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (isCenterTouch(e)) {
			showMenu();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A fling to the right slides the footer page out when it is showing; a fling to the left on
	 * the last page, with the page view showing and the footer page enabled, fills in and slides
	 * in the footer page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e2.getX() > e1.getX()) {
			if (nextLayout.getVisibility() != View.VISIBLE) {
				return false;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					slideOutNext();
				}
			});
		} else {
			if (null == pageReader || !pageReader.isLastPage() || pageView.getVisibility() != View.VISIBLE
					|| showFooterPage != 1) {
				return false;
			}
			TextView book_name = (TextView) findViewById(R.id.book_name);
			TextView current_time = (TextView) findViewById(R.id.current_time);
			book_name.setText(bookTitle);
			// Calendar.HOUR runs 0 to 11; morning hours get a leading zero and afternoon hours
			// have 12 added, so 9:05 AM shows 09:05 and 3:07 PM shows 15:07.
			Calendar calendar = Calendar.getInstance();
			int minute = calendar.get(Calendar.MINUTE);
			int hour = calendar.get(Calendar.HOUR);
			String time;
			if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
				// 上午
				if (hour < 10) {
					time = "0" + hour;
				} else {
					time = "" + hour;
				}
			} else {
				// 为24小时增加12
				hour += 12;
				time = "" + hour;
			}
			if (minute < 10) {
				time += (":0" + minute);
			} else {
				time += (":" + minute);
			}
			current_time.setText(time);

			Button skip = (Button) findViewById(R.id.read_skip);
			// A visible value of 1 shows the button; the link button opens in-app and the download
			// button opens externally, and an empty URL shows a short message instead.
			if (linkButtonInfo.getVisible() == 1) {
				skip.setVisibility(View.VISIBLE);
			} else {
				skip.setVisibility(View.GONE);
			}
			skip.setText(linkButtonInfo.getTitle());
			skip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != linkButtonInfo.getUrl() && !linkButtonInfo.getUrl().equals("")) {
						openInApp(linkButtonInfo.getUrl());
					} else {
						MessageTip tip = new MessageTip(context);
						tip.show("地址为空", 2000);
					}

				}
			});
			Button download = (Button) findViewById(R.id.read_download);
			if (downloadButtonInfo.getVisible() == 1) {
				download.setVisibility(View.VISIBLE);
			} else {
				download.setVisibility(View.GONE);
			}
			download.setText(downloadButtonInfo.getTitle());
			download.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != downloadButtonInfo.getUrl() && !downloadButtonInfo.getUrl().equals("")) {
						openExternal(downloadButtonInfo.getUrl());
					} else {
						MessageTip tip = new MessageTip(context);
						tip.show("地址为空", 2000);
					}

				}
			});
			Button back = (Button) findViewById(R.id.read_back);
			back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					menuPopup.dismiss();
					slideOutNext();
				}
			});
			// The footer page replaces the page view while it is shown; slideOutNext reverses
			// this.
			if (showFooterPage == 1) {
				nextLayout.clearAnimation();
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				nextLayout.startAnimation(animation);
				nextLayout.setVisibility(View.VISIBLE);
				pageView.setVisibility(View.GONE);
			}
		}
		return true;
	}

	GestureDetector gestureDetector;
	ImageView catalogueButton;
	ImageView settingButton;
	ImageView modeButton;
	ImageView backButton;

	View settingsLayout;
	ImageView increaseButton;
	ImageView decreaseButton;
	RadioGroup lineSpaceGroup;
	private RelativeLayout nextLayout;
	private View menuView;
	private View emptyView;
	TextView titleView;
	Book book = null;
	int hasBuy = 0;
	int freeChargePages = 0;
	String callback = "";
	PopupWindow menuPopup = null;
	private int playOrder = 0;
	/**
	 * Set when a touch starts in the middle third, so its moves go only to the gesture detector
	 * and not to the page turn.
	 */
	boolean isDragging = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the catalogue opened with request code 3; the returned Book replaces the
		// current one.
		if (requestCode == 3 && resultCode == RESULT_OK && null != data) {
			int index = data.getIntExtra("index", 0);
			book = (Book) data.getSerializableExtra("book");
			int oldIndex = pageReader.getChapterIndex();
			// Picking a chapter past the free count without a purchase ends reading with the
			// callback result, as in onCreate.
			if (null != book && book.getPlayOrder(index) > freeChargePages && hasBuy == 0) {
				Intent sendIntent = new Intent();
				sendIntent.putExtra("callback", callback);
				setResult(RESULT_OK, sendIntent);
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}
			// The reader opens a new chapter from its start only when the index changed and is not
			// negative.
			if (oldIndex != index && index >= 0) {
				try {
					pageReader.openChapter(index, PageReader.START_POSITION);
					pageReader.refresh(pageView);
				} catch (FileNotFoundException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always opens with the settings panel closed, centred over the container view.
	 */
	private void showMenu() {
		hideSettings();
		menuPopup.update();
		menuPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
	}

	final void hideSettings() {
		settingsLayout.setVisibility(View.GONE);
		settingButton.setSelected(false);
	}
}
