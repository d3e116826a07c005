/*
 * Routes a WebView's navigation. URLs with either of the two matched prefixes leave the app
 * through an ACTION_VIEW intent, other URLs load in the same WebView, and a page that fails to
 * load is reopened outside the app through its failing URL.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ValvaLia.CrimeFiles3.CrimeFiles3;

public class MarketLinkClient extends WebViewClient {
  final CrimeFiles3 activity;
  public MarketLinkClient(CrimeFiles3 activity)
  {
    this.activity = activity;
  }
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    System.err.println("shouldOverrideUrlLoading " + url);
    if (url.startsWith("http://market.android.com", 0) ||
        url.startsWith("market://details?id=", 0))
    {
      CrimeFiles3.appContext.startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return true;
    }
    view.loadUrl(url);
    // Returning true after loadUrl stops the WebView from loading the same URL a second time.
    return true;
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    CrimeFiles3.appContext.startActivity(
      new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
  }
}
