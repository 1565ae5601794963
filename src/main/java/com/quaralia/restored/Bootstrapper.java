/*
 * Opens the local web interface on port 8128 by passing its URL to the Windows URL handler through
 * rundll32.
 */
package com.quaralia.restored;

import java.io.IOException;
import java.net.URL;

public class Bootstrapper {
  public static void main(String[] args) throws IOException {
    launchBrowser(new URL("http://127.0.0.1:8128"));
  }

  public static void launchBrowser(URL target) throws IOException {
    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + target);
  }
}
