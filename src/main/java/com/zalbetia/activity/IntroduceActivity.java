/*
 * Runs a swipeable introduction of six pages and ends by opening EnterPhoneActivity. Each page is
 * a SectionFragment that fills in a title, summary and background image for its position. onCreate
 * looks up the views and calls initPager, which gives the pager an IntroPagerAdapter and hooks a
 * page listener in through the circle indicator. That listener swaps the next and continue buttons
 * on the last page and recolors the skip strip for each page. Skip and continue both start
 * EnterPhoneActivity and finish this activity.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetia.view.CusViewPager;
import com.imchat.R;
import com.viewpagerindicator.CirclePageIndicator;

public class IntroduceActivity extends BaseActivity {
	private CusViewPager pager;
	private View nextButton, continueButton, skipButton;
	private IntroPagerAdapter pagerAdapter;
	/**
	 * Page count shared by the adapter and the page listener; it has to match the positions
	 * handled in bindSection and onPageSelected (0 to 5), or extra pages would show the layout's
	 * default content and keep the previous skip color.
	 */
	private static int pageCount = 6;
	private View skipView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduce);
		skipView = findViewById(R.id.v_skip);
		pager = (CusViewPager) findViewById(R.id.v_pager);

		skipButton = findViewById(R.id.btn_skip);
		nextButton = findViewById(R.id.btn_next);
		continueButton = findViewById(R.id.btn_continue);

		// initPager must run after the pager and buttons are looked up, because its listener reads
		// nextButton, continueButton and skipView.
		initPager();
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(IntroduceActivity.this,
						EnterPhoneActivity.class));
				// Finishing takes the introduction off the back stack, so pressing back on the
				// next screen does not return here.
				finish();

			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves one page forward; the button is hidden on the last page, and ViewPager
				// clamps an index past the end anyway.
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroduceActivity.this,
						EnterPhoneActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public static class IntroPagerAdapter extends FragmentPagerAdapter {

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each position gets a new SectionFragment; FragmentPagerAdapter reuses fragments it
			// already holds, so this is asked for at most once per position while the fragment
			// manager keeps them.
			return SectionFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}

	public static class SectionFragment extends Fragment {
		private ImageView backgroundImage;
		private TextView titleText, summaryText;

		/**
		 * The position is kept in the arguments bundle rather than a field, so the framework can
		 * restore it when it recreates the fragment through the empty constructor.
		 */
		public static SectionFragment newInstance(int sectionNumber) {
			SectionFragment fragment = new SectionFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public SectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_photo_introduce, container, false);
			backgroundImage = (ImageView) rootView
					.findViewById(R.id.im_background);
			summaryText = (TextView) rootView.findViewById(R.id.tv_sumary);
			titleText = (TextView) rootView.findViewById(R.id.tv_tittle);
			Bundle args = getArguments();
			// Without arguments no section is bound, and the inflated layout keeps its default
			// texts and image.
			if (args != null) {
				bindSection(args.getInt("section_number"));
			}
			return rootView;
		}

		/**
		 * Maps positions 0 to 5 onto matching title, summary and image resources; any other number
		 * leaves the views untouched. It relies on onCreateView having set the three view fields
		 * first.
		 */
		public void bindSection(int sectionNumber) {
			switch (sectionNumber) {
			case 0:
				titleText.setText(getResources()
						.getString(R.string.welcom_title));
				summaryText.setText(getResources().getString(R.string.welcom_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_1);
				break;
			case 1:
				titleText.setText(getResources().getString(R.string.free_title));
				summaryText.setText(getResources().getString(R.string.free_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_2);
				break;
			case 2:
				titleText.setText(getResources().getString(R.string.fast_title));
				summaryText.setText(getResources().getString(R.string.fast_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_3);
				break;
			case 3:
				titleText.setText(getResources().getString(
						R.string.power_full_title));
				summaryText.setText(getResources().getString(
						R.string.power_full_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_4);
				break;
			case 4:
				titleText.setText(getResources().getString(
						R.string.security_title));
				summaryText.setText(getResources().getString(
						R.string.security_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_5);
				break;
			case 5:
				titleText.setText(getResources().getString(
						R.string.connect_title));
				summaryText.setText(getResources().getString(
						R.string.connect_sum));
				backgroundImage.setImageResource(R.drawable.photo_introduce_6);
				break;
			default:
				break;
			}
		}

	}
	
	private void initPager() {
		pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// With pageCount 6 the last index is 5, so only position 5 shows the continue
				// button in place of next.
				if (position == pageCount - 1) {
					nextButton.setVisibility(View.GONE);
					continueButton.setVisibility(View.VISIBLE);
				} else {
					nextButton.setVisibility(View.VISIBLE);
					continueButton.setVisibility(View.GONE);
				}
				// Each page gets its own skip-strip color; positions outside 0 to 5 keep whatever
				// color is current.
				switch (position) {
				case 0:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_1));
					break;
				case 1:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_2));
					break;
				case 2:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_3));
					break;
				case 3:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_4));
					break;
				case 4:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_5));
					break;
				case 5:
					skipView.setBackgroundColor(getResources().getColor(
							R.color.skip_background_6));
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		};

		// setViewPager makes the indicator the pager's page-change listener, so pageListener is
		// handed to the indicator, which forwards page events to it.
		CirclePageIndicator createCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circle);
		createCirclePageIndicator.setViewPager(pager);
		createCirclePageIndicator.setOnPageChangeListener(pageListener);
	}
}
