/*
 * Checks that ResourceManager returns the empty string until it has a context, and the app's
 * strings after that. The strings can come from the app itself or from a resource package at a
 * given path. The singleton is first cleared through reflection, because another test in the same
 * run may already have initialised it.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertEquals;

import com.privilin.hmcp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

    @Test
    public void getStringReturnsTheAppsStringsAfterInit() {
        ReflectionHelpers.setStaticField(ResourceManager.class, "mResourceManager", null);
        // Before any init, getString gives the empty string rather than failing.
        assertEquals("", ResourceManager.getString(R.string.privilin_hmcp_net_error));

        // A null context still leaves getString returning the empty string.
        ResourceManager.getInstance().init(null, null);
        assertEquals("", ResourceManager.getString(R.string.privilin_hmcp_net_error));
        ResourceManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
        assertEquals("The network is unavailable", ResourceManager.getString(R.string.privilin_hmcp_net_error));
    }

    @Test
    public void getStringReadsAResourceApkAtThePathGiven() {
        ReflectionHelpers.setStaticField(ResourceManager.class, "mResourceManager", null);
        // The relative path resolves against the test's working directory.
        ResourceManager.getInstance().init(RuntimeEnvironment.getApplication(), new File("target/resources.ap_").getAbsolutePath());
        assertEquals("The network is unavailable", ResourceManager.getString(R.string.privilin_hmcp_net_error));
    }
}
