/*
 * Opens the store page named by the ml_market_link resource, choosing an Amazon scheme, a custom
 * market URL or a Google Play market URI, each passed to MarketHelper.openUrl with a matching web
 * address.
 */
package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.widget.Toast;

import unnamed.MarketHelper;

public class Market111495 {

   public void runIntent(Context context) {
      String link = context.getApplicationContext().getResources().getString(R.string.ml_market_link);
      if (MarketHelper.isAmazon()) {
         String appPackageName = MarketHelper.extractPackageName(link);
         // An empty package name means none could be extracted, so a toast is shown instead.
         if (appPackageName.length() > 0) {
            String path = "amzn://apps/" + appPackageName;
            String url = "http://www.amazon.com/gp/mas/dl/" + appPackageName;
            MarketHelper.openUrl(context, path, url);
         } else {
            Toast.makeText(context, R.string.ml_market_link_invalid, Toast.LENGTH_SHORT).show();
         }
      } else if (MarketHelper.useCustomMarket()) {
         String url = MarketHelper.getMarketUrl(context, link);
         // A null or empty custom URL opens nothing.
         if(url != null && !url.equals("")) {
            MarketHelper.openUrl(context, url, url);
         }
      } else {
         String url = "market://" + link;
         String webUrl;
         if (link.startsWith("details?") || link.startsWith("developer?"))
            webUrl = "http://play.google.com/store/apps/" + link;
         else if (link.startsWith("dev?"))
            webUrl = "https://play.google.com/store/apps/" + link;
         else
            webUrl = "http://play.google.com/store/" + link;
         MarketHelper.openUrl(context, url, webUrl);
      }
   }

}
