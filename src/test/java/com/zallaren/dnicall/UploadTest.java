/*
 * Checks that the home WebActivity's WebChromeClient turns a page's file input into the right
 * picker or camera intent and hands the chosen Uris back through the callback the WebView gave it.
 * fileInput calls onShowFileChooser directly with chosen::add as that callback, so the answers
 * land in chosen in the order the inputs were made, and it returns the activity the client started
 * for result. Each test then replays that activity's result into home with receiveResult. Images
 * come from MediaStoreStandIn, registered under the MediaStore authority, whose rows are the files
 * image writes.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.GridView;

import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends Harness {
	/**
	 * Each element is the Uri array of one chooser callback; tests index it by the order of their
	 * file inputs.
	 */
	private final List<Uri[]> chosen = new ArrayList<>();

	/** J25: a page's file input in image mode opens the picker; the chosen image goes back to the page. */
	@Test
	public void pickedImageGoesBackToThePage() throws Exception {
		WebActivity home = home();
		File first = image("first.png");
		image("second.png");
		// The upload type and picker options go through the same setters a page calls; with multi
		// mode on and a limit of 1, only one of two clicked images may come back.
		home.setUploadType("imageonly");
		home.setImagePickerMultiModeJS("true");
		home.setImagePickerCrop("false");
		home.setImagePickerLimitJS("1");
		idle();

		IntentForResult pick = fileInput(home, false, "image/*");
		assertEquals(ImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());
		ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick.intent).setup().get();
		// The picker's root layout holds its confirm button as child 0 and the image grid as child
		// 1, and the test relies on that order.
		ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		GridView grid = (GridView) layout.getChildAt(1);
		// The count of 2 comes from the two rows MediaStoreStandIn.query returns, one for
		// first.png and one for second.png.
		assertEquals("the device's images", 2, grid.getCount());
		// Position 0 selects first.png; the click on position 1 meets the limit of 1, so only
		// first.png may be returned, as the last assertion checks.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		((Button) layout.getChildAt(0)).performClick();
		// The picker's own result code and intent are replayed into home as the answer to the
		// request that fileInput captured.
		shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		assertEquals(1, chosen.size());
		assertArrayEquals("one image within the limit", new Uri[]{Uri.fromFile(first)}, chosen.get(0));
	}

	/** J25: with video enabled a video input records (thumbnail for the page) or picks a video. */
	@Test
	public void recordedOrPickedVideoGoesBackToThePage() throws Exception {
		WebActivity home = home();
		home.setUploadType("videoimage");
		home.uploadVideoEnable(true);

		String page = page("home.html"); // its video inputs: with capture one records, without one picks
		assertTrue(page.contains("<input type=\"file\" accept=\"video/*\" capture") && page.contains("<input type=\"file\" accept=\"video/*\" onchange"));
		IntentForResult camera = fileInput(home, true, "video/*");
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		Uri recorded = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the recorded video's first frame (the shadow reads getFrameAtTime() at 1 us)
		ShadowMediaMetadataRetriever.addFrame(app, recorded, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The camera returns an empty intent, so the Uri given back is the output Uri the client
		// chose, and the thumbnail, 64 by 48, comes from that file's first frame.
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new Uri[]{recorded}, chosen.get(0));
		assertEquals(64, (int) home.getVideoThumbnailWidth());
		assertEquals(48, (int) home.getVideoThumbnailHeight());
		assertNotNull(home.getVideoThumbnail());

		// Without capture the same accept type opens a content picker, and its result Uri arrives
		// as the second callback.
		IntentForResult gallery = fileInput(home, false, "video/*");
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri video = Uri.parse("content://media/external/video/media/42");
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(video));
		assertArrayEquals(new Uri[]{video}, chosen.get(1));
	}

	private WebActivity home() throws Exception {
		signedIn(7, "seven");
		// The provider is registered before launch so that queries under MediaStore.AUTHORITY
		// reach MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		launcher();
		return next(WebActivity.class);
	}

	/** The page's <input type=file> as the WebView reports it to the chrome client; returns the activity asked for. */
	private IntentForResult fileInput(WebActivity home, boolean capture, String accept) {
		WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
		// Only the mode MODE_OPEN_MULTIPLE, the one accept type and the capture flag carry values;
		// the title, filename hint and createIntent are null.
		chrome.onShowFileChooser(home.webView, chosen::add, new WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN_MULTIPLE;
			}

			public String[] getAcceptTypes() {
				return new String[]{accept};
			}

			public boolean isCaptureEnabled() {
				return capture;
			}

			public CharSequence getTitle() {
				return null;
			}

			public String getFilenameHint() {
				return null;
			}

			public Intent createIntent() {
				return null;
			}
		});
		// Returns only the next activity started for result, or null if the client started none.
		return shadowOf(home).getNextStartedActivityForResult();
	}

	private File image(String name) throws Exception {
		// Each image is a 40 by 30 PNG in the app's external files dir, the same size the provider
		// reports in every row.
		File file = new File(app.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// images is static, shared by every provider instance, and this is the only place files
		// are added to it.
		MediaStoreStandIn.images.add(file);
		return file;
	}

	/** The device's media store: lists the images written by the test, gives new rows an id. */
	public static class MediaStoreStandIn extends ContentProvider {
		static final List<File> images = new ArrayList<>();
		private long rows;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores uri, selection and order and returns a row for every listed file; the cursor's
		 * columns are the caller's projection, and each row keeps only the values of the columns
		 * in it.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File file : images) {
				cursor.newRow().add(MediaStore.Images.Media.DISPLAY_NAME, file.getName())
						.add(MediaStore.Images.Media.DATA, file.getPath()).add(MediaStore.Images.Media.SIZE, file.length())
						.add(MediaStore.Images.Media.WIDTH, 40).add(MediaStore.Images.Media.HEIGHT, 30)
						.add(MediaStore.Images.Media.MIME_TYPE, "image/png");
			}
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Each insert gets the next id from 1 upward appended to the given uri, so the first
			// insert on a media uri returns that uri with /1.
			return ContentUris.withAppendedId(uri, ++rows);
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
