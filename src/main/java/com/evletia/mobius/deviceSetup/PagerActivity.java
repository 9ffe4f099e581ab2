/*
 * Runs a multi-page setup flow. A subclass supplies the page fragments through pages(), and each
 * page sits in its own full-size FrameLayout below the progress bar, with only the current one
 * visible. Pages drive the flow through the PagerControllerDelegate methods: forward, backward,
 * close and the two action-bar buttons. The current index and the container IDs are saved so that,
 * after recreation, the containers are rebuilt with the same IDs and the restored fragments tagged
 * page_N are found again. onResume redisplays the current page without animation, while forward
 * and backward slide between pages.
 */
package com.evletia.mobius.deviceSetup;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PagerActivity extends BaseActivity implements PagerControllerDelegate {
	
	private final static String KEY_CURRENT_PAGE_INDEX = "CURRENT_PAGE_INDEX";
	private final static String KEY_CONTAINER_IDS = "CONTAINER_IDS";
	
	/**
	 * Parallel to mPages by position: container i holds page i, and goToPage uses the same index
	 * for both lists.
	 */
	private final List<FrameLayout> mPageContainers = new List<>();

	/**
	 * goToPage casts every entry to PageDelegate without checking, so each page must implement it.
	 */
	protected List<Fragment> mPages = new List<>();

	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTitleText;
	private TextView mSubtitleText;
	private SeekBar mProgressView;
	private int mCurrentPageIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setup);
		RelativeLayout parent = findViewById(R.id.parent);
		mTitleText = findViewById(R.id.titleText);
		mSubtitleText = findViewById(R.id.subtitleText);
		mProgressView = findViewById(R.id.progressBar);

		// Consumes every touch so the user cannot drag the bar; it only shows progress set by
		// goToPage.
		mProgressView.setOnTouchListener((v, e) -> true);
		
		// Assigns mLeftButton and mRightButton, which the back callback and goToPage use; they
		// stay null if there is no action bar.
		showActionBar();

		FragmentManager manager = getSupportFragmentManager();
		
		// The containers are recreated with their saved IDs so the fragments restored by the
		// fragment manager can be placed back into matching containers.
		if (savedInstanceState != null) {
			mCurrentPageIndex = savedInstanceState.getInt(KEY_CURRENT_PAGE_INDEX);

			Gson gson = new Gson();
			Type listType = new TypeToken<List<Integer>>(){}.getType();
			// The saved value is a JSON array of container IDs in page order, for example [12, 13,
			// 14].
			List<Integer> pageContainers = gson.fromJson(savedInstanceState.getString(KEY_CONTAINER_IDS), listType);

			if (pageContainers != null) {
				for (Integer containerId : pageContainers) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.BELOW, R.id.progressBar);
					FrameLayout container = new FrameLayout(this);
					container.setLayoutParams(params);
					container.setVisibility(View.GONE);
					container.setId(containerId);
					parent.addView(container);
					mPageContainers.add(container);
				}
			}
		}

		// Collects page_0, page_1 and so on in order, stopping at the first missing tag, with a
		// cap of 100. On a first launch nothing is found and the loop ends at i = 0.
		for (int i = 0; i < 100; i++) {

			Fragment fragment = manager.findFragmentByTag("page_" + i);

			if (fragment == null) {
				break;
			}

			mPages.add(fragment);
		}

		// First launch: each page gets a hidden container with a generated ID and is added under
		// the tag page_i, which the loop above relies on after recreation.
		if (mPages.size() == 0) {
			mPages = pages();

			for (int i = 0; i < mPages.size(); i++) {

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.BELOW, R.id.progressBar);
				FrameLayout container = new FrameLayout(this);
				container.setLayoutParams(params);
				container.setVisibility(View.GONE);
				container.setId(View.generateViewId());
				parent.addView(container);
				mPageContainers.add(container);

				manager.beginTransaction().add(container.getId(), mPages.get(i), "page_" + i).commit();

			}
		}

		// Runs on both the fresh and the restored path, so restored fragment instances also
		// receive this controller.
		for (Fragment f : mPages) {
			if (f instanceof PageDelegate) {
				((PageDelegate) f).setPageInterface(this);
			}
		}
		
		// The callback is always enabled, so back never finishes the activity directly. It only
		// clicks the left button when that button is visible and enabled, and otherwise does
		// nothing.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (mLeftButton.getVisibility() == View.VISIBLE && mLeftButton.isEnabled()) {
					mLeftButton.callOnClick();
				}
			}
		});
	}
	
	/**
	 * With the default empty list no page is ever shown, because goToPage rejects index 0 when the
	 * size is 0.
	 */
	protected List<Fragment> pages() {
		return new List<>();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs after recreation, showing the restored index without animation and reapplying
		// titles and visibility.
		goToPage(mCurrentPageIndex, false, false);
	}
	
	/**
	 * Replaces the title and home icon with a centred custom view holding the left and right
	 * buttons.
	 */
	private void showActionBar() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		ActionBar actionBar = getSupportActionBar();
		
		if ((actionBar != null) && (inflater != null)) {
			
			View v = inflater.inflate(R.layout.action_bar_device_setup, null);
			mLeftButton = v.findViewById(R.id.left_button);
			mRightButton = v.findViewById(R.id.right_button);
			
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(v, params);
		}
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_CURRENT_PAGE_INDEX, mCurrentPageIndex);
		// Container IDs in page order, read back in onCreate.
		outState.putString(KEY_CONTAINER_IDS, new Gson().toJson(mPageContainers.map(FrameLayout::getId)));
	}
	
	@Override
	public void close() {
		finish();
	}

	@Override
	public void forward(int numberOfPages) {
		// For example, at index 2, forward(2) goes to index 4 with a forward slide; a target
		// outside the page range is ignored by goToPage.
		goToPage(mCurrentPageIndex + numberOfPages, true);
	}

	@Override
	public void backward(int numberOfPages) {
		goToPage(mCurrentPageIndex - numberOfPages, false);
	}

	/**
	 * Hook for subclasses, called before each display with the target page's class; didChange is
	 * false when the same page is shown again, as in onResume.
	 */
	public void prepareForPageChange(Class<? extends Fragment> fragment, boolean didChange) {

	}

	@Override
	public int getIndex(PageDelegate page) {
		// Position of the page in mPages.
		return mPages.indexOf(page);
	}

	private void goToPage(int index, boolean forward) {
		goToPage(index, forward, true);
	}
	
	/**
	 * The keyboard is dismissed before the range check, so it closes even when the requested index
	 * is rejected.
	 */
	private void goToPage(int index, boolean forward, boolean animate) {

		// Dismiss keyboard
		View view = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if ((view != null) && (imm != null)) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		if ((index < 0) || (index >= mPages.size())) {
			return;
		}

		prepareForPageChange(mPages.get(index).getClass(), index != mCurrentPageIndex);
		
		// Both buttons are hidden before every page display; they appear again only if something
		// shows them through getLeftButton or getRightButton.
		mLeftButton.setVisibility(View.GONE);
		mRightButton.setVisibility(View.GONE);

		// Integer percentage of pages reached: with 5 pages, index 1 gives 100 * 2 / 5 = 40, and
		// the last page gives 100; with 3 pages, index 0 gives 33.
		mProgressView.setProgress(100 * (index + 1) / mPages.size());
		
		// Forward moves the old page a full parent width to the left while the new one enters from
		// the right; backward mirrors this. Both animations take 300 ms.
		if (animate) {
			TranslateAnimation animationOut, animationIn;
			animationOut = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT,
					0f,
					Animation.RELATIVE_TO_PARENT,
					forward ? -1f : 1f,
					Animation.RELATIVE_TO_SELF,
					0f,
					Animation.RELATIVE_TO_SELF,
					0f);
			animationIn = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT,
					forward ? 1f : -1f,
					Animation.RELATIVE_TO_PARENT,
					0f,
					Animation.RELATIVE_TO_SELF,
					0f,
					Animation.RELATIVE_TO_SELF,
					0f);
			
			animationOut.setDuration(300);
			animationIn.setDuration(300);
			animationOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				// Reads mCurrentPageIndex, which is already the target by the time the animation
				// ends, so the title, subtitle, current flags and visibility reflect the new page.
				public void onAnimationEnd(Animation animation) {
					mTitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getTitleId());
					mSubtitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getSubtitleId());

					for (int i = 0; i < mPages.size(); i++) {
						((PageDelegate) mPages.get(i)).setCurrent(i == mCurrentPageIndex);
						mPageContainers.get(i).setVisibility(i == mCurrentPageIndex ? View.VISIBLE : View.INVISIBLE);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			mPageContainers.get(mCurrentPageIndex).startAnimation(animationOut);
			mPageContainers.get(index).startAnimation(animationIn);
			// Set only after the outgoing animation has started, because that call still needs the
			// old index.
			mCurrentPageIndex = index;
		}
		else {
			// Immediate switch: translationX is reset to 0 so no container is left offset.
			mCurrentPageIndex = index;
			mTitleText.setText(((PageDelegate) mPages.get(index)).getTitleId());
			mSubtitleText.setText(((PageDelegate) mPages.get(mCurrentPageIndex)).getSubtitleId());
			for (int i = 0; i < mPages.size(); i++) {
				((PageDelegate) mPages.get(i)).setCurrent(i == mCurrentPageIndex);
				mPageContainers.get(i).setVisibility(i == mCurrentPageIndex ? View.VISIBLE : View.INVISIBLE);
				mPageContainers.get(i).setTranslationX(0f);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears every item so the pager shows no options menu.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Button getLeftButton() {
		return mLeftButton;
	}

	@Override
	public Button getRightButton() {
		return mRightButton;
	}
}
