package com.rallaro.ka.beta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;
import standin.CompanyServer;
import standin.MediaStoreProvider;

/**
 * Starts the app under its host here: Robolectric launches MainActivity with the stand-ins from
 * stubs/ in place, and the web layer's first calls reach the plugins. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    try (CompanyServer server = new CompanyServer("start")) {
      AndroidKeyStoreProvider.install();
      Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
      WebLayer web = new WebLayer();
      System.out.println("MainActivity started, web layer at " + web.activity.getBridge().getServerBasePath()
          + ", company server stand-in at " + server.baseUrl());
      System.out.println("RallaroAssetSync.getDevice: " + web.call("RallaroAssetSync", "getDevice"));
      System.out.println("RallaroSecureAuth.biometricStatus: " + web.call("RallaroSecureAuth", "biometricStatus"));
      System.out.println("RallaroBundle.getDiagnostics: " + web.call("RallaroBundle", "getDiagnostics"));
    }
  }
}
