/*
 * Shows the page named by the launch extras' url in a WebView with JavaScript, DOM storage and
 * zoom turned on, and can dress a navigation bar and back button with images. onCreate reads the
 * extras from the intent, or after recreation from the bundle that onSaveInstanceState fills. It
 * finishes at once on an invalid url. Otherwise it sets up image loading, the progress-aware
 * client and a download listener. The methods that take a View all act on webView, which is
 * assigned only when the url was valid.
 */
package hr.lanlelin.n195345331.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.R;

@SuppressLint({"SetJavaScriptEnabled"})
public class WebActivity extends Activity {
	private static final String INTENT_EXTRAS = "intent_extras";

	static final String TAG = WebActivity.class.getName();

	private boolean showNavigationBar;

	WebView webView;

	// Maps relative paths to bundled assets when local resources are enabled
	private String resolveContent(String content) {
		// Only a non-empty relative path is rewritten, and only when loadLocalResources parses as
		// true, since Boolean.valueOf gives false for a missing property. For example
		// "img/bar.png" becomes the provider's assets/www/img/bar.png. Values starting with http
		// (https too) or with the provider URI, and null or empty values, pass through unchanged.
		return Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources")) && !TextUtils.isEmpty(content) && !content.startsWith("http") && !content.startsWith("content://hr.lanlelin.n195345331.provider") ? "content://hr.lanlelin.n195345331.provider/assets/www/" + content : content;
	}

	public void navigateBack(View view) {
		if (webView.canGoBack()) webView.goBack();
	}

	public void navigateForward(View view) {
		if (webView.canGoForward()) webView.goForward();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		// After recreation the saved copy of the original extras is used, so the activity reloads
		// the launch url and not the page the user had reached.
		Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState.getBundle(INTENT_EXTRAS);
		final String url = extras.getString("url");
		// On this path webView is never assigned.
		if (!URLUtil.isValidUrl(url)) {
			Log.e(TAG, "Not a valid url: " + url);
			finish();
		} else {
			showNavigationBar = extras.getBoolean("showNavigation", false);
			ImageLoader loader = ImageLoader.getInstance();
			String backgroundResource = resolveContent(extras.getString("navigationBarBackground"));
			if (!TextUtils.isEmpty(backgroundResource)) loader.loadImage(backgroundResource, new SimpleImageLoadingListener() {
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					final int height = getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
					// Scales to the fixed bar height and keeps the aspect ratio. With a height of
					// 48 px and a 100 wide by 200 high image, the width is round(48 / 200 * 100) =
					// 24.
					Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, (int) Math.round((double) height / loadedImage.getHeight() * loadedImage.getWidth()), height, false);
					final BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledImage);
					// Repeats the scaled image across the bar's width; the height already fits.
					drawable.setTileModeX(Shader.TileMode.REPEAT);
					View navBar = findViewById(R.id.navigation_bar);
					// setBackground exists only from API 16.
					if (Build.VERSION.SDK_INT < 16) navBar.setBackgroundDrawable(drawable);
					else navBar.setBackground(drawable);
				}
			});
			String backBtnResource = resolveContent(extras.getString("backButton"));
			if (!TextUtils.isEmpty(backBtnResource)) {
				final ImageView backBtn = (ImageView) findViewById(R.id.back_button);
				// Draws the button above any overlapping views. Its click closes the activity
				// rather than stepping back through WebView history.
				backBtn.bringToFront();
				backBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						WebActivity.this.finish();
					}
				});
				loader.loadImage(backBtnResource, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						final int height = getResources().getDimensionPixelSize(R.dimen.back_button_height);
						Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, (int) Math.round((double) height / loadedImage.getHeight() * loadedImage.getWidth()), height, false);
						backBtn.setImageBitmap(scaledImage);
					}
				});
			}
			webView = (WebView) findViewById(R.id.web_view);
			webView.setWebViewClient(new ProgressAwareClient(this));
			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(true);
			webView.setDownloadListener(new DownloadListener() {
				private static final String GOOGLE_DOCS_EMBEDD_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
				private static final String PDF_EXTENSION = ".pdf";
				private static final String PDF_MIME_TYPE = "application/pdf";

				private boolean isPdf(String url, String contentDisposition, String mimeType) {
					// A page counts as a PDF if the url ends in .pdf, the mime type is exactly
					// application/pdf, or a quoted filename in Content-Disposition ends in .pdf.
					// For attachment; filename="report.pdf" the lookarounds capture report.pdf. An
					// unquoted filename or ".PDF" does not match.
					if ((!TextUtils.isEmpty(url) && url.endsWith(PDF_EXTENSION)) || PDF_MIME_TYPE.equals(mimeType)) return true;
					if (!TextUtils.isEmpty(contentDisposition)) {
						Matcher matcher = Pattern.compile("(?<=filename=\").*?(?=\")").matcher(contentDisposition);
						if (matcher.find()) {
							String filename = matcher.group();
							return !TextUtils.isEmpty(filename) && filename.endsWith(PDF_EXTENSION);
						}
					}
					return false;
				}

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Log.d(TAG, "Download requested: url - " + url + ", contentDisposition - " + contentDisposition + ", mimetype - " + mimetype);
					if (isPdf(url, contentDisposition, mimetype)) {
						// The raw url is appended to the viewer prefix and loaded in this same
						// WebView.
						String pdfUrl = GOOGLE_DOCS_EMBEDD_PDF_URL + url;
						Log.i(TAG, "Opening PDF: " + pdfUrl);
						webView.loadUrl(pdfUrl);
					} else {
						HtmlWebViewClient.openOutside(WebActivity.this, url);
					}
				}
			});
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setDomStorageEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			// Hides the on-screen zoom buttons while built-in pinch zoom stays on; this call needs
			// API 11.
			if (Build.VERSION.SDK_INT >= 11) webSettings.setDisplayZoomControls(false);
			if (Build.VERSION.SDK_INT >= 19) webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			webView.loadUrl(url);
		}
	}

	protected void onResume() {
		super.onResume();
		// This code only ever shows the bar and never hides it.
		if (showNavigationBar) findViewById(R.id.navigation_toolbar).setVisibility(View.VISIBLE);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the launch extras, not the current page, for use by onCreate.
		outState.putBundle(INTENT_EXTRAS, getIntent().getExtras());
	}

	public void openInBrowser(View view) {
		String pageUrl = webView.getUrl();
		// Does nothing before any page has a url.
		if (!TextUtils.isEmpty(pageUrl)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
	}

	public void reload(View view) {
		webView.reload();
	}
}
