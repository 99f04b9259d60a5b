/*
 * Switches the SDK between server environments: switchServer passes the type on to the util
 * ServerConfig, points ApiUrls.baseUrl at the matching base and then rebuilds the derived URLs.
 */
package com.seldenia;

import com.seldenia.util.ApiUrls;

/**
 * Config server
 *
 */
public class ServerConfig {
  public static int TYPE_PRODUCTION = 0;
  public static int TYPE_STAGING = 1;
  public static int TYPE_LOCAL = 2;
  public static int TYPE_AUTO = TYPE_PRODUCTION;

  private static String primaryUrl = "https://primary.sdk.example/";
  private static String secondaryUrl = "https://staging.sdk.example/api/public_html/";

  private String token;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void switchServer(int serverType) {
    com.seldenia.util.ServerConfig.selectEnvironment(serverType);
    // Types without a branch, such as TYPE_LOCAL (2), leave baseUrl as it was, yet refreshUrls
    // still runs on that earlier base.
    if (serverType == TYPE_PRODUCTION) {
      ApiUrls.baseUrl = primaryUrl;
    } else if (serverType == TYPE_STAGING) {
      ApiUrls.baseUrl = secondaryUrl;
    } else if (serverType == 999) {
      ApiUrls.baseUrl = "http://dev.sdk.example/sdk/public_html/";
    }
    ApiUrls.refreshUrls();
  }
}
