/*
 * Shows the chapter list of a Book passed in the launching Intent and sends a chapter choice back
 * to the caller. onCreate reads the book, the current chapter index and the free chapter count
 * from the extras, then binds a CatalogueAdapter that reads titles and numbers directly from the
 * book field. Every exit finishes with RESULT_OK and an Intent carrying the book and an index: the
 * back button, the hardware back key or a tapped row. Only a row tap changes that index, setting
 * it to the tapped position.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.ebook.Book;

/**
 * 电子书目录界面
 */
public class BookCatalogueActivity extends Activity{
	private ListView listView;
	Book book;
	
	private BaseAdapter adapter;
	private LayoutInflater inflater;
	
	/**
	 * Row position drawn as selected. It is set once from the incoming index, so the highlight
	 * marks the chapter being read, not a later tap.
	 */
	private int selectedIndex = -1;
	private ImageView backButton;
	/**
	 * Chapter number above which the free marker is hidden; 0 means every chapter shows the
	 * marker.
	 */
	private int chargesFirstNum = 0;
	private int hasBuy = 0;
	int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_book_catalogue);

		book = (Book) getIntent().getSerializableExtra("book");
		index = getIntent().getIntExtra("index", 0);
		chargesFirstNum = getIntent().getIntExtra("chargesfirstnum", 0);
		hasBuy = getIntent().getIntExtra("has_buy", 0);
		backButton = (ImageView)findViewById(R.id.btn_back);
		
		inflater = getLayoutInflater();
		listView = (ListView)findViewById(R.id.lv_book_catalogue);
		adapter = new CatalogueAdapter();
		listView.setAdapter(adapter);
		// Scrolls the current chapter into view on open; the adapter must already be set or there
		// is nothing to scroll to.
		listView.setSelection(index);
		selectedIndex = index;

		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("book", book);
				// Returns the unchanged starting index, so the caller stays on the chapter it was
				// showing.
				intent.putExtra("index", index);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				// The list position is used as the chapter index, so positions must follow the
				// book's chapter order.
				intent.putExtra("index", position);
				intent.putExtra("book", book);
				setResult(RESULT_OK, intent);
				finish();
			}});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends the same result as the back button; super then still handles the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.putExtra("book", book);
			intent.putExtra("index", index);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public final class CatalogueAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A missing book extra gives an empty list instead of a crash.
			return book == null ? 0 : book.getChapterCount();
		}
		@Override
		public Object getItem(int position) {
			return book == null ? null : book.getChapterTitle(position);
		}
		@Override
		public long getItemId(int position) {
			return book == null ? 0 : book.getChapterNumber(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.book_catalogue_item, null);
			
			TextView titleView = (TextView)convertView.findViewById(R.id.tv_label);
			ImageView viewfree = (ImageView)convertView.findViewById(R.id.iv_free);
			titleView.setText((CharSequence)getItem(position));
			
			// Uses the chapter number, not the position. With chargesFirstNum 5, chapters 1 to 5
			// show the marker and 6 upward hide it; with 0, all show it.
			if(getItemId(position)>chargesFirstNum && chargesFirstNum != 0){
				viewfree.setVisibility(View.GONE);
			}else{
				viewfree.setVisibility(View.VISIBLE);
			}
			
			// Both branches are needed because convertView is recycled and may carry the selected
			// state of another row.
			if(position == selectedIndex){
				titleView.setSelected(true);
			}
			else{
				titleView.setSelected(false);
			}
			return convertView;
		}
	}
}
