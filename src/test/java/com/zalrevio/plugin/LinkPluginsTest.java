/*
 * Robolectric tests for two deep-link plugins, run through AppRule. Each test opens the app on a
 * VIEW intent, registers a callback or reads getData, and then feeds further links through the
 * activity controller's newIntent. MagicWindowPlugin answers only links of its own scheme and
 * strips the scheme. JMLinkPlugin answers only its own scheme and keeps the whole URI. Each plugin
 * skips the other's links. A launch with no link data gives a fixed answer only after the
 * installer package has been set.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zalrevio.AppRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkPluginsTest {

    /**
     * Wraps a URI string in an ACTION_VIEW intent, the form in which a link opens the app.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Sets the installer recorded for the app's package, which the plugins check on a launch that
     * carries no link.
     */
    private static void installedByTheAppStore() {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.zalrevio.ydgcxt", "com.tencent.android.qqdownloader");
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void magicWindowLinksReachThePage() {
        AppRule app = AppRule.open(link("mwydgcxt://goods/1?from=mw"));
        AppRule.Calls calls = app.exec("MagicWindowPlugin", "registerCallback");
        assertEquals("goods/1?from=mw", calls.text());
        // The kept callback is what lets later links reach the same page callback.
        assertTrue(calls.last().getKeepCallback());
        // This link has the other plugin's scheme and is skipped, so only the next newIntent adds
        // a result: 1 at registration plus 1 here makes 2.
        app.controller.newIntent(link("jmydgcxt://other"));
        app.controller.newIntent(link("mwydgcxt://goods/2"));
        assertEquals(2, calls.results.size());
        assertEquals("goods/2", calls.text());

        app = AppRule.open(link("mwydgcxt://page"));
        assertEquals("page", app.exec("MagicWindowPlugin", "getData").text());
        // The link is handed out once; a second read gives the empty string.
        assertEquals("", app.exec("MagicWindowPlugin", "getData").text());
    }

    @Test
    public void jmLinkLinksReachThePageWhole() {
        AppRule app = AppRule.open(link("jmydgcxt://open?id=7"));
        AppRule.Calls calls = app.exec("JMLinkPlugin", "registerCallback");
        assertEquals("jmydgcxt://open?id=7", calls.text());
        app.controller.newIntent(link("mwydgcxt://other"));
        app.controller.newIntent(link("jmydgcxt://again"));
        assertEquals(2, calls.results.size());
        assertEquals("jmydgcxt://again", calls.text());
        // JMLinkPlugin does not take getData, so the call's returned flag is false.
        assertEquals(false, app.exec("JMLinkPlugin", "getData").returned);
    }

    @Test
    public void launchWithoutDataAsksTheAppStore() {
        // Before the installer is set, a launch without link data sends nothing to either
        // callback.
        assertTrue(AppRule.start().exec("JMLinkPlugin", "registerCallback").results.isEmpty());
        assertTrue(AppRule.start().exec("MagicWindowPlugin", "registerCallback").results.isEmpty());
        installedByTheAppStore();
        assertEquals("应用宝打开", AppRule.start().exec("JMLinkPlugin", "registerCallback").text());
        assertEquals("应用宝打开", AppRule.start().exec("MagicWindowPlugin", "registerCallback").text());
    }

    @Test
    public void magicWindowSchemeIsTheBuildsOwn() {
        // Switches the build_env resource to 2, which appends "2" to the MagicWindow scheme, so
        // the plain scheme no longer matches.
        WeixinPluginTest.buildResources("build_env", 2);
        assertEquals("p", AppRule.open(link("mwydgcxt2://p")).exec("MagicWindowPlugin", "getData").text());
        assertEquals("", AppRule.open(link("mwydgcxt://p")).exec("MagicWindowPlugin", "getData").text());
    }
}
