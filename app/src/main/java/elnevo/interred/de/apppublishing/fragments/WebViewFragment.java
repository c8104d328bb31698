/*
 * Shows one page from the app's server in a WebView inside a pull-to-refresh layout, with a share
 * menu item and swipe navigation through an optional list of urls. The start url comes from
 * setArguments or a restored state bundle, is kept as listUrl, and gets output and _XML query
 * parameters before it is loaded with the app's headers (client markers, an optional X-TOKEN hash
 * and an optional edition). appHosts, built in onCreateView, is shared by link handling and HTTP
 * auth: headers go only to those hosts, and credentials go to them or to hosts with a stored
 * entry. The page's JavaScript interface reaches swipeLeft and swipeRight through
 * JavaScriptCallbackHandler, which move listUrl along urlsForSwipe. onCreateView must run before
 * the refresh, link, swipe and lifecycle callbacks, because they use the webView, rootLayout and
 * headers it sets up.
 */
package elnevo.interred.de.apppublishing.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.JavaScriptWebInterface;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;

import appublishingnewsv2.interred.de.datalibrary.data.RegionData;
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard;
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityHtAccess;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class WebViewFragment extends Fragment {

  /**
   * The inflated root view, which doubles as the loading indicator; it is null until onCreateView
   * runs, which setLoadingIndicator checks for.
   */
  private SwipeRefreshLayout rootLayout;
  private WebView webView;
  /**
   * The url that is loaded and refreshed: listUrl with the output and _XML parameters after
   * onCreateView, and the bare list entry after a swipe.
   */
  private String url;
  private ArrayList<String> urlsForSwipe = new ArrayList<>();
  /**
   * Marks the current place in urlsForSwipe; onSaveInstanceState stores it under "URL", so a
   * restored fragment rebuilds url from it.
   */
  private String listUrl;
  /**
   * Sent only with explicit loadUrl calls; the WebView does not add them to navigations it
   * performs itself, which is why openLink reloads app links with them.
   */
  private HashMap<String, String> extraHeaders = new HashMap<>();
  /** Hosts of the app's server (base url and selected region); only they get the app's headers and credentials. */
  private ArrayList<String> appHosts = new ArrayList<>();

  private LinearLayout mContainer = null;
  /**
   * -1 means the logo container's original right padding has not been captured yet.
   */
  private int mLogoPadding = -1;
  /**
   * Vertical offset applied after every finished page; it stays 0 unless restored from saved
   * state, and nothing shown resets it.
   */
  private int scrollPosition = 0;

  /**
   * New instance web view fragment.
   *
   * @param url the url to be shown
   * @return the web view fragment
   */
  public static WebViewFragment newInstance(String url) {
    Bundle args = new Bundle();
    args.putString("URL", url);

    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * New instance web view fragment.
   *
   * @param url           the url of the target
   * @param urlsForSwipes the available urls for swipes. Uses a list of urls to be able to
   *                      switch the page when executing a swipe gesture
   * @return the web view fragment
   */
  public static WebViewFragment newInstance(String url, ArrayList<String> urlsForSwipes) {
    Bundle args = new Bundle();
    args.putString("URL", url);
    args.putSerializable("urls_list", urlsForSwipes);

    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void setArguments(Bundle args) {
    // Adds the list entries without clearing urlsForSwipe first, so the entries come only from
    // this bundle as long as it is called once per fragment.
    url = args.getString("URL");
    Serializable obj = args.getSerializable("urls_list");
    if (obj instanceof ArrayList<?>) {
      for (Object object : (ArrayList<?>) obj) {
        if (object instanceof String) {
          urlsForSwipe.add((String) object);
        }
      }
    }
    super.setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.webview_fragment, container, false);

    // On recreation the saved bundle overrides the arguments; its "URL" holds the saved listUrl,
    // not the parametrised url.
    if (savedInstanceState != null) {
      url = savedInstanceState.getString("URL");
      Serializable obj = savedInstanceState.getSerializable("urls_list");
      if (obj instanceof ArrayList<?>) {
        urlsForSwipe.clear();
        for (Object object : (ArrayList<?>) obj) {
          if (object instanceof String) {
            urlsForSwipe.add((String) object);
          }
        }
      }
      scrollPosition = savedInstanceState.getInt("recycler_position", 0);
    }

    setHasOptionsMenu(true);
    // set dynamic padding to move logo for share item
    if (mContainer == null) {
      Activity activity = getActivity();
      if (activity != null) {
        mContainer = activity.findViewById(R.id.logo_container);
      }
    }
    // The original padding is captured once; after that the container always gets 16dp of right
    // padding, making room for the share item.
    if (mLogoPadding == -1) {
      mLogoPadding = mContainer.getPaddingRight();
    }
    mContainer.setPadding(0, 0, AppUtils.INSTANCE.dp2px(getResources(), 16), 0);

    // listUrl is set only the first time, so a view recreated on the same fragment does not append
    // the query parameters twice.
    if (listUrl == null) {
      listUrl = url;
    }
    url = Uri.parse(listUrl).buildUpon()
        .appendQueryParameter("output", "webview")
        .appendQueryParameter("_XML", "EPAPERAPP").build().toString();

    rootLayout = (SwipeRefreshLayout) view;

    extraHeaders.put("x-client", "wrapper-app");
    extraHeaders.put("HTTP-X-CLIENT", "wrapper-app");
    extraHeaders.put("source-type", "grid");
    Serializable obj = UserConfigurationManager
        .getPropertySerializable(getContext(), "user_selected_region");
    RegionData region = null;
    if (obj instanceof RegionData) {
      region = (RegionData) obj;
    }
    String baseUrl = AppUtils.INSTANCE.getStoredUrl(getContext(), "base");
    // Rebuilt on each view creation; it falls back to the base_url resource when no stored base
    // url exists.
    appHosts.clear();
    appHosts.add(Uri.parse(baseUrl != null ? baseUrl : getString(R.string.base_url)).getHost());
    if (region != null) {
      appHosts.add(Uri.parse(region.getCurrSchemeAndHost()).getHost());
      // The token is the SHA-512 of the network token concatenated with the region's scheme and
      // host; if the algorithm is missing, the header is simply left out.
      String stringToHash =
          NetworkUtils.INSTANCE.getTheToken() + region.getCurrSchemeAndHost();
      try {
        extraHeaders.put("X-TOKEN", AppUtils.INSTANCE.sha512(stringToHash));
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }

    if (getResources().getBoolean(R.bool.target_chooser)) {
      extraHeaders.put("x-edition", UserConfigurationManager.getTarget(getContext()));
    }

    rootLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Stops any load in progress, then reloads url with the same headers as the first load.
        WebViewFragment.this.setLoadingIndicator(true);
        webView.stopLoading();
        webView.loadUrl(url, extraHeaders);
      }
    });

    //setup WebView
    webView = view.findViewById(R.id.web_view);
    // JavaScript and DOM storage are needed for the page's scripts and for the appListener
    // interface added below.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAppCacheEnabled(true);

    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);

    // The handler is created here on the thread running onCreateView, so the swipe messages it
    // receives are handled on that thread's looper.
    webView
        .addJavascriptInterface(new JavaScriptWebInterface(new JavaScriptCallbackHandler(this)),
            "appListener");
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openLink(view, request.getUrl().toString());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openLink(view, url);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
          String realm) {
        // Credentials default to the htaccess string resources. A database entry for the exact
        // host overrides them and also admits hosts outside appHosts; any other host is cancelled.
        DatabaseStandard db = DatabaseStandard.Companion.getInstance(getActivity());
        String username = WebViewFragment.this.getString(R.string.htaccess_username);
        String password = getString(R.string.htaccess_password);
        boolean knownHost = appHosts.contains(host);
        if (db != null) {
          EntityHtAccess htAccess = db.daoHtAccessTable().getHtAccessByBaseUrl(host);
          if (htAccess != null) {
            username = htAccess.getUsername();
            password = htAccess.getPassword();
            knownHost = true;
          }
        }
        if (knownHost) {
          handler.proceed(username, password);
        } else {
          handler.cancel();
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Non-http pages, such as the about:blank loaded before a swipe, do not turn the indicator
        // on.
        if (url.startsWith("http")) {
          super.onPageStarted(view, url, favicon);
          WebViewFragment.this.setLoadingIndicator(true);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WebViewFragment.this.setLoadingIndicator(false);
        // Also applies after swipes and refreshes, since scrollPosition is not cleared.
        view.scrollTo(0, scrollPosition);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
      }

    });
    // set the Chrome client to support Javascript alert, prompt and confirm dialogs
    webView.setWebChromeClient(new WebChromeClient());

    //set urls to be load from the webview provider
    if (AppUtils.INSTANCE.isNetworkOnline(getActivity())) {
      setLoadingIndicator(true);
      webView.loadUrl(url, extraHeaders);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setCancelable(false);
      builder.setTitle(R.string.error_message_title);
      builder.setMessage(R.string.dialog_webview_offline);
      builder.setPositiveButton(R.string.alert_dialog_ok_button,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

      builder.create();
      builder.show();
    }

    return view;
  }

  /**
   * Loads a link to the app's server with the app's headers; a link to another host opens in the
   * browser, without the headers and the page's app interface.
   */
  private boolean openLink(WebView view, String link) {
    // Always returns true, so the WebView never follows a link by itself. A link whose host is not
    // an app host opens through ACTION_VIEW, and the page's headers and JavaScript interface are
    // not passed along; if no app can handle it, the exception is only printed.
    if (appHosts.contains(Uri.parse(link).getHost())) {
      view.loadUrl(link, extraHeaders);
    } else {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  private void setLoadingIndicator(boolean isLoading) {
    if (rootLayout != null) {
      rootLayout.setRefreshing(isLoading);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.webview_fragment_share_menu, menu);

    // Tints every inflated icon with the toolbar icon colour.
    for (int pos = 0; pos < menu.size(); pos++) {
      MenuItem menuItem = menu.getItem(pos);
      Drawable drawable = menuItem.getIcon();
      drawable.setColorFilter(ResourcesCompat
          .getColor(getResources(), R.color.toolbar_icon_color, getContext().getTheme()),
          PorterDuff.Mode.SRC_ATOP);
      menuItem.setIcon(drawable);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Tracked for any selected item, before the share id is checked.
    TrackingManager.getInstance().trackEventNew(this.getContext(), "navbar",
        "click_right_item", "share", 0);

    String shareArticle =
        "Ich habe einen Artikel gefunden, der f\u00fcr dich interessant sein k\u00f6nnte";
    String baseUrl;

    // strip the query string from the article url
    int endIndex = url.lastIndexOf('?');
    String articleUrl;
    if (endIndex == -1) {
      articleUrl = url;
    } else {
      articleUrl = url.substring(0, endIndex);
    }

    if (item.getItemId() == R.id.webview_fragment_share) {
      String[] projection = {"VALUE"};
      String[] selectionArgs = {"base"};
      Context context = this.getContext();
      if (context != null) {
        // Reads the "base" entry from the config provider and falls back to the base_url resource
        // when the cursor is null or empty. Without a context, the text is shared without a link.
        Cursor cursor = context.getContentResolver()
            .query(ConfigContract.UrlEntry.CONTENT_URI, projection,
                "KEY = ?", selectionArgs, null);
        if (cursor != null) {
          cursor.moveToFirst();
          if (cursor.getCount() > 0) {
            baseUrl = cursor.getString(cursor.getColumnIndex("VALUE"));
          } else {
            baseUrl = context.getResources().getString(R.string.base_url);
          }
          cursor.close();
        } else {
          baseUrl = context.getResources().getString(R.string.base_url);
        }

        if (articleUrl != null) {
          if (!articleUrl.startsWith("http")) {
            shareArticle =
                "Ich habe einen Artikel gefunden, der f\u00fcr dich interessant sein k\u00f6nnte: "
                    + (baseUrl + articleUrl);
          } else {
            shareArticle =
                "Ich habe einen Artikel gefunden, der f\u00fcr dich interessant sein k\u00f6nnte: "
                    + articleUrl;
          }
        }
      }

      // share the text with another app
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);

      Spanned shareText;
      // The flag overload of fromHtml exists only from API 24. toString drops any markup and
      // leaves the plain text for text/plain.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        shareText = Html
            .fromHtml(shareArticle, Html.FROM_HTML_MODE_LEGACY);
      } else {
        shareText = Html.fromHtml(shareArticle);
      }

      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
      sendIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
      sendIntent.setType("text/plain");
      sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      try {
        // The chooser lets the user pick the target app; without any target, a toast is shown
        // instead.
        startActivity(Intent.createChooser(sendIntent, "TEILEN"));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(getContext(),
            getResources().getString(R.string.no_share_method_found),
            Toast.LENGTH_LONG).show();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    webView.onResume();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("URL", listUrl);
    outState.putSerializable("urls_list", urlsForSwipe);
    // Only the scroll offset and listUrl are saved, not the WebView's history.
    outState.putInt("recycler_position", webView.getScrollY());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (rootLayout != null && rootLayout.isRefreshing()) {
      rootLayout.setRefreshing(false);
    }
    if (rootLayout != null) {
      rootLayout.setRefreshing(false);
      rootLayout.destroyDrawingCache();
      rootLayout.clearAnimation();
    }
    // Stops loading and pauses the WebView's timers and scripts while the fragment is not visible.
    webView.stopLoading();
    webView.onPause();
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (rootLayout != null && rootLayout.isRefreshing()) {
      rootLayout.setRefreshing(false);
    }
    if (webView != null) {
      try {
        // Calls WebView.onPause by reflection; any failure is only printed.
        final Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
        method.invoke(webView);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loads the previous url of the swipe list.
   */
  private void swipeRight() {
    // indexOf returns the first match, so with duplicate entries the position is that of the first
    // one. With [A, B, C] and listUrl B, this loads A; at A nothing happens.
    if (urlsForSwipe.contains(listUrl)) {
      int position = urlsForSwipe.indexOf(listUrl);
      if (position > 0) {
        // The url takes the bare list entry, so a later refresh reloads it without the output and
        // _XML parameters.
        url = listUrl = urlsForSwipe.get(position - 1);
        // Blanks the old page so it is not shown while the next one loads.
        webView.loadUrl("about:blank");
        webView.loadUrl(urlsForSwipe.get(position - 1), extraHeaders);
        this.setLoadingIndicator(true);
      }
    }
  }

  /**
   * Loads the next url of the swipe list.
   */
  private void swipeLeft() {
    if (urlsForSwipe.contains(listUrl)) {
      int position = urlsForSwipe.indexOf(listUrl);
      // With [A, B, C] and listUrl B, this loads C; at C the check 2 < 2 fails and nothing
      // happens. A listUrl not in the list, such as one from the single-url newInstance, disables
      // swiping.
      if (position < urlsForSwipe.size() - 1) {
        url = listUrl = urlsForSwipe.get(position + 1);
        webView.loadUrl("about:blank");
        webView.loadUrl(urlsForSwipe.get(position + 1), extraHeaders);
        this.setLoadingIndicator(true);
      }
    }
  }

  /**
   * Handles swipe messages sent by the JavaScript interface of the web page.
   */
  static class JavaScriptCallbackHandler extends Handler {

    /**
     * A weak reference, so the handler held by the WebView's JavaScript interface does not keep a
     * destroyed fragment alive; messages arriving after collection are ignored.
     */
    private WeakReference<WebViewFragment> parent;

    /**
     * Instantiates a new Java script callback handler.
     *
     * @param parent the parent
     */
    JavaScriptCallbackHandler(WebViewFragment parent) {
      this.parent = new WeakReference<>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
      WebViewFragment parentFragment = parent.get();
      if (parentFragment != null) {

        // Message 1 moves to the next list url and 2 to the previous one; other values are
        // ignored.
        switch (msg.what) {
          case 1:
            parentFragment.swipeLeft();
            break;
          case 2:
            parentFragment.swipeRight();
            break;
          default:
            break;
        }

      }
      super.handleMessage(msg);
    }
  }
}
