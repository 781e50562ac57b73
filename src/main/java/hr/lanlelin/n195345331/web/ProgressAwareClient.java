package hr.lanlelin.n195345331.web;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import hr.lanlelin.n195345331.R;

/**
 * Shows the progress bar from page start until the page finishes or fails. It is hidden as
 * INVISIBLE, so the bar keeps its layout space.
 */
class ProgressAwareClient extends HtmlWebViewClient {
	final WebActivity activity;
	private final ProgressBar progress;

	public ProgressAwareClient(WebActivity activity) {
		this.activity = activity;
		progress = (ProgressBar) activity.findViewById(R.id.progress);
	}

	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		progress.setVisibility(View.INVISIBLE);
	}

	public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
		super.onPageStarted(webView, url, bitmap);
		progress.setVisibility(View.VISIBLE);
	}

	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		super.onReceivedError(webView, errorCode, description, failingUrl);
		progress.setVisibility(View.INVISIBLE);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// URLs the superclass handles stop here. Every other URL loads in this same view instead
		// of leaving the app.
		if (super.shouldOverrideUrlLoading(view, url)) return true;
		view.loadUrl(url);
		return false;
	}
}
