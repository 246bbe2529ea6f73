package com.ralnoro.ia.android.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class InterstitialWebActivity extends LaggingActivity {
  WebView webView;

  private ImageView backButton;
  private ImageView forwardButton;
  private ImageView refreshButton;
  private ImageView closeButton;
  private ProgressBar progressBar;

  private MenuItem backItem;
  private MenuItem forwardItem;
  private MenuItem refreshItem;
  private MenuItem closeItem;

  private final String RES_PREFIX = "com/ralnoro/ia/android/sdk/res/icons/";
  private final String RES_IC_MENU_FORWARD = "ic_menu_forward.png";
  private final String RES_IC_MENU_BACK = "ic_menu_back.png";
  private final String RES_IC_MENU_REFRESH = "ic_menu_refresh.png";
  private final String RES_BTN_CLOSE_NORMAL = "btn_close_normal.png";

  InterstitialWebBrowser browser = null;

  boolean firstStart = true;

  @Override
  void onCreate(Bundle savedInstanceState, Object intentData) {
    browser = (InterstitialWebBrowser)intentData;
    // Hide the action bar
    Honeycomb.showActionBar(this, false);
    // --
    backButton = new ImageView(this);
    backButton.setId(ImageView.generateViewId());
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.setMargins(10,0,10,0);
    backButton.setLayoutParams(rlp);
    backButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_BACK));
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        back();
      }
    });
    // --
    forwardButton = new ImageView(this);
    forwardButton.setId(ImageView.generateViewId());
    rlp = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.RIGHT_OF,backButton.getId());
    rlp.setMargins(10,0,10,0);
    forwardButton.setLayoutParams(rlp);
    forwardButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_FORWARD));
    forwardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        forward();
      }
    });
    // --
    refreshButton = new ImageView(this);
    rlp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.RIGHT_OF,forwardButton.getId());
    rlp.setMargins(10,0,10,0);
    refreshButton.setLayoutParams(rlp);
    refreshButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_REFRESH));
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        refresh();
      }
    });
    // --
    closeButton = new ImageView(this);
    rlp = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    closeButton.setLayoutParams(rlp);
    closeButton.setImageDrawable(getEmbeddedGraphic(RES_BTN_CLOSE_NORMAL));
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    // --
    progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,8);
    rlp.addRule(RelativeLayout.BELOW,backButton.getId());
    rlp.setMargins(0,-4,0,0);
    progressBar.setLayoutParams(rlp);
    // --
    RelativeLayout toolbar = new RelativeLayout(this);
    toolbar.setLayoutParams(new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT
    ));
    toolbar.addView(backButton);
    toolbar.addView(forwardButton);
    toolbar.addView(refreshButton);
    toolbar.addView(closeButton);
    toolbar.addView(progressBar);
    // --
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // Window.open support
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // Use the wide viewport
    webView.getSettings().setUseWideViewPort(true);
    // Built in zoom controls
    webView.getSettings().setBuiltInZoomControls(true);
    Honeycomb.setLoadWithOverviewMode(webView);
    webView.setLayoutParams(new LinearLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,0,1
    ));
    webView.setWebViewClient(new InterstitialWebClient());
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        progressBar.setProgress(progress);
      }
    });
    adjustButtons();
    // The linear layout for the activity
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT
    ));
    linearLayout.addView(toolbar);
    linearLayout.addView(webView);
    // Display
    setContentView(linearLayout,linearLayout.getLayoutParams());
    // Notify the browser we are open
    browser.onOpen(this);
  }

  @Override
  protected void onDestroy() {
    if (browser != null) {
      webView.stopLoading();
      webView.setWebViewClient(null);
      if (!softDestroy) {
        browser.onClose();
      }
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Update the menu
    backItem = menu.add("Back");
    backItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_BACK));
    forwardItem = menu.add("Forward");
    forwardItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_FORWARD));
    refreshItem = menu.add("Refresh");
    refreshItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_REFRESH));
    closeItem = menu.add("Close");
    closeItem.setIcon(getEmbeddedGraphic(RES_BTN_CLOSE_NORMAL));
    // Make sure the menu state is adjusted
    adjustButtons();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (firstStart) {
      firstStart = false;
      webView.loadUrl(browser.getUrl());
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (item == backItem) {
      back();
      return true;
    }
    if (item == forwardItem) {
      forward();
      return true;
    }
    if (item == refreshItem) {
      refresh();
      return true;
    }
    if (item == closeItem) {
      finish();
      return true;
    }
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onBackPressed() {
    back();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button closes the browser
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  private void showError(int code, String desc, String failingUrl) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Cannot load web page");
    builder.setMessage(desc);
    builder.setCancelable(false);
    builder.setPositiveButton(android.R.string.ok,null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private class InterstitialWebClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      progressBar.setProgress(0);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      progressBar.setVisibility(View.INVISIBLE);
      adjustButtons();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      if (request.isForMainFrame()) {
        progressBar.setVisibility(View.INVISIBLE);
        adjustButtons();
        showError(error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Any non-http(s) resource e.g. mailto: will be dispatched to external handlers if supported
      Uri uri = request.getUrl();
      String scheme = uri.getScheme();
      if (scheme.equals("http") || scheme.equals("https")) {
        return false;
      }
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
      } catch (Exception e) {
        // There is no handler for that type
      }
      return true;
    }
  }

  private void adjustButtons() {
    if (forwardItem != null) {
      forwardItem.setEnabled(webView.canGoForward());
    }
    if (Honeycomb.running()) {
      Honeycomb.setViewAlpha(forwardButton, webView.canGoForward() ? 1 : 0.6F);
    } else {
      forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void back() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      finish();
    }
  }

  private void forward() {
    if (webView.canGoForward()) {
      webView.goForward();
    }
  }

  private void refresh() {
    webView.reload();
  }

  private Drawable getEmbeddedGraphic(String name) {
    Drawable drawable;
    InputStream is = getClassLoader().getResourceAsStream(RES_PREFIX + name);
    if (is != null) {
      Bitmap bm = BitmapFactory.decodeStream(is);
      drawable = new BitmapDrawable(
        getResources(), bm
      );
    } else {
      Bitmap bm;
      try {
        is = getAssets().open(name);
        bm = BitmapFactory.decodeStream(is);
        drawable = new BitmapDrawable(
          getResources(), bm
        );
      }
      catch (IOException e) {
        Log.e(
          "InterstitialWebActivity",
          "Error loading resource: " + e, e
        );
        drawable = null;
      }
    }
    if (is != null) {
      try {
        is.close();
      } catch (IOException ignored) {
        // the graphic is already read
      }
    }
    return drawable;
  }

}
