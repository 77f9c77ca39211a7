/*
 * Lets the user pick a player background from ten drawables named music_bg1 to music_bg10, shown
 * as swipeable full pages with left and right arrows and in a grid that is built but hidden.
 * Choosing an image, from a page's own button, the grid or the fragment's set button, stores its
 * name under the key "imagebackground" in the "MY_PREFS" preferences, broadcasts a background
 * update, shows a toast and finishes the host activity. The inner ImageAdapter builds the pages
 * and ImageAdapterGallery the grid cells; both take their size from imageUrls, which onCreate
 * fills before any view is made. A banner ad in the layout stays hidden until an ad has loaded.
 */
package toh.app.studio.mp3player.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import toh.app.studio.mp3player.R;
import toh.app.studio.mp3player.listener.UpdateBackground;

public class ImagePagerFragment extends Fragment {
	private static Logger mLog = Logger.getLogger(ImagePagerFragment.class);
	public static String MY_PREFS = "MY_PREFS";
	/**
	 * Used both as the asset folder listed in onCreate and as the preference key for the chosen
	 * image name.
	 */
	public static String ASSET_FOLDER = "imagebackground";
	public static final int INDEX = 2;
	AdView adView;
	Context context;
	private SharedPreferences mySharedPreferences;
	GridView galleryImage;
	private int indexImage = 0;
	int prefMode = 0;
	String[] filelist = null;
	DisplayImageOptions options;
	Button setwallpaper;
	ProgressBar spinner;
	boolean flag = true;
	/**
	 * Page index kept in step by the page listener; the arrow clicks move one page from it.
	 */
	int currentPos = 0;
	String[] imageUrls;
	LinearLayout lnAdsStartApp;
	List<Object> fragments = new Vector<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AssetManager assetManager = getActivity().getAssets();
		context = getActivity();
		try {
			filelist = assetManager.list(ASSET_FOLDER);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The ten names are built rather than read from the asset listing: i = 0 gives music_bg1
		// and i = 9 gives music_bg10.
		imageUrls = new String[10];

		for (int i = 0; i < imageUrls.length; i++) {
			imageUrls[i] = "music_bg" + (i + 1);
			Log.e("SIZE", imageUrls[i]);
		}

		// DisplayImageOptions is a set of options for image displaying.
		options = new DisplayImageOptions.Builder()
				// image that will be displayed if the image URI is empty
				.showImageForEmptyUri(R.drawable.ic_empty)
				// image that will be displayed if load image fails
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	private void callAds() {
		// The banner takes no space until onAdLoaded makes it visible.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// The other ad container is hidden only when it has been set.
				if (lnAdsStartApp != null) {
					lnAdsStartApp.setVisibility(View.GONE);
				}
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_image_pager, container,
				false);
		final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		final ImageView imgLeft = (ImageView) rootView
				.findViewById(R.id.swip_left);
		// The pager opens on page 0, where there is nothing to the left.
		imgLeft.setVisibility(View.GONE);
		final ImageView imgRight = (ImageView) rootView
				.findViewById(R.id.swip_right);
		adView = (AdView) rootView.findViewById(R.id.adView);
		final ImageAdapter adapter = new ImageAdapter(pager, imgLeft, imgRight);
		// Arrow visibility follows the selected page: page 0 hides the left arrow, page 9
		// (imageUrls.length - 1) hides the right one, and any page in between shows both.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				currentPos = arg0;
				mLog.info("currentPos: " + currentPos + ", imageUrls: "
						+ imageUrls.length);
				if (currentPos == 0) {
					imgLeft.setVisibility(View.GONE);
					imgRight.setVisibility(View.VISIBLE);
				} else if (currentPos == imageUrls.length - 1) {
					imgLeft.setVisibility(View.VISIBLE);
					imgRight.setVisibility(View.GONE);
				} else {
					imgLeft.setVisibility(View.VISIBLE);
					imgRight.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		pager.setAdapter(adapter);
		imgRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLog.info("imgRight currentPos before: " + currentPos);
				// ViewPager clamps the target to the adapter's range, and the right arrow is
				// hidden on the last page in any case.
				pager.setCurrentItem(currentPos + 1, true);
				mLog.info("imgRight currentPos: " + currentPos);
			}
		});
		imgLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLog.info("imgLeft currentPos before: " + currentPos);
				pager.setCurrentItem(currentPos - 1, true);
				mLog.info("imgLeft currentPos: " + currentPos);
			}
		});
		galleryImage = (GridView) rootView.findViewById(R.id.gallery123);
		galleryImage.setAdapter(new ImageAdapterGallery(getActivity()));
		// The grid is filled but starts hidden, and no code in this fragment shows it.
		galleryImage.setVisibility(View.GONE);
		galleryImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				indexImage = position;
				pager.setCurrentItem(indexImage);
				adapter.notifyDataSetChanged();
				// setBg saves the tapped image and closes the host activity.
				setBg(position);
			}
		});

		Button buttonSetWall = (Button) rootView.findViewById(R.id.buttonSetWall);
		buttonSetWall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mySharedPreferences = getActivity().getSharedPreferences(
						MY_PREFS, prefMode);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				// Saves whichever page is showing, read from the pager's current item rather than
				// from currentPos.
				editor.putString(ASSET_FOLDER, imageUrls[pager.getCurrentItem()]);
				// commit writes synchronously, so the value is stored before the broadcast goes
				// out.
				editor.commit();
				UpdateBackground.sendBroadcastUpdateBackground(context);
				Toast.makeText(getActivity(),
						getString(R.string.set_wallpaper), Toast.LENGTH_SHORT)
						.show();
				getActivity().finish();
			}
		});
		
		callAds();

		return rootView;
	}

	/**
	 * Shared save path for each page's button and for the grid: stores imageUrls[position] under
	 * the ASSET_FOLDER key, announces the change with a broadcast and a toast, then finishes the
	 * activity that context has held since onCreate.
	 */
	private void setBg(int position) {
		mySharedPreferences = getActivity().getSharedPreferences(MY_PREFS,
				prefMode);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(ASSET_FOLDER, imageUrls[position]);
		editor.commit();
		UpdateBackground.sendBroadcastUpdateBackground(context);
		Toast.makeText(getActivity(), getString(R.string.set_wallpaper),
				Toast.LENGTH_SHORT).show();
		((Activity) context).finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Creates one page view per image name; the inflated view itself is returned as the page key,
	 * which is why isViewFromObject compares with equals and destroyItem removes the object
	 * directly.
	 */
	private class ImageAdapter extends PagerAdapter {

		private ViewPager page;
		private ImageView imgLeft;
		private ImageView imgRight;

		private LayoutInflater inflater = LayoutInflater
				.from(getActivity());

		ImageAdapter(ViewPager page, ImageView imgLeft, ImageView imgRight) {
			this.page = page;
			this.imgLeft = imgLeft;
			this.imgRight = imgRight;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			// spinner and setwallpaper are fragment fields, so after each call they refer to the
			// most recently created page's views.
			spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			setwallpaper = (Button) imageLayout.findViewById(R.id.setwallpaper);

			String PACKAGE_NAME = context.getPackageName();
			// Looks the name up as a drawable in this package; getIdentifier returns 0 when no
			// such drawable exists.
			int imgId = context
					.getResources()
					.getIdentifier(imageUrls[position], "drawable", PACKAGE_NAME);
			imageView.setImageResource(imgId);

			// position is captured per page, so each page's button saves its own image.
			setwallpaper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setBg(position);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved or restored when the pager is recreated.
			return null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The banner is paused and resumed with the fragment, and onDestroy releases it.
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Grid adapter whose items are their own positions; each cell is a 220 by 220 pixel ImageView,
	 * reused when the grid passes one back.
	 */
	public class ImageAdapterGallery extends BaseAdapter {
		private Context mContext;
		private int mGalleryItemBackground;

		public ImageAdapterGallery(Context c) {
			mContext = c;
			TypedArray typedArray = getActivity().obtainStyledAttributes(
					R.styleable.MyGallery);
			typedArray.recycle();
		}

		public int getCount() {
			return imageUrls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			if (convertView == null) {
				i = new ImageView(mContext);
				i.setLayoutParams(new AbsListView.LayoutParams(220, 220));
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				i = (ImageView) convertView;
			}
			try {
				String PACKAGE_NAME = context.getPackageName();
				int imgId = context
						.getResources()
						.getIdentifier(imageUrls[position], "drawable", PACKAGE_NAME);
				i.setImageResource(imgId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Layout and scale are set again here so new and recycled cells match; FIT_XY replaces
			// the CENTER_CROP set when a cell is created.
			i.setLayoutParams(new AbsListView.LayoutParams(220, 220));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setBackgroundResource(mGalleryItemBackground);
			return i;
		}

		private Bitmap decodeSampledBitmapFromUri(InputStream ims,
				int reqWidth, int reqHeight) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(ims, null, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(ims, null, options);
		}

		private int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = Math.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}

			return inSampleSize;
		}

	}

}
