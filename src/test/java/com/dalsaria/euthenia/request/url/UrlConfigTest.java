/*
 * Checks the URLs UrlConfig builds for each channel and how switchUrl moves later URLs to the
 * other domain. Each case uses initFresh to get a new copy of the SDK classes from a child-first
 * class loader, initialises the manager there with the channel, and returns that copy of
 * UrlConfig. Its static methods are then called reflectively through call(), because that class is
 * not the one this test was compiled against.
 */
package com.dalsaria.euthenia.request.url;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalsaria.euthenia.manager.DalsariaAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    /**
     * UrlConfig reads the channel once per class loader, and Robolectric shares one sandbox between test classes
     * of one configuration: each case loads the SDK's classes afresh, inits the manager and returns UrlConfig.
     */
    private static Class<?> initFresh(String channel) throws Exception {
        // The parent is the test's loader, so Android, Robolectric and JUnit classes are still
        // shared; only classes under target/classes in the SDK package are defined again.
        ClassLoader loader = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()},
                UrlConfigTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names outside the SDK package use normal parent-first delegation.
                if (!name.startsWith("com.dalsaria.euthenia.")) {
                    return super.loadClass(name, resolve);
                }
                // Each name is defined at most once per loader: findLoadedClass returns an earlier
                // definition, since calling findClass again for the same name would throw
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // The manager is reached by reflection because this copy of the class differs from the
        // compiled-in one, so a cast or direct call would fail.
        Class<?> manager = loader.loadClass(DalsariaAdManager.class.getName());
        manager.getMethod("init", Context.class, String.class, String.class, String.class).invoke(
                manager.getMethod("getInstance").invoke(null), RuntimeEnvironment.getApplication(), "k", "0123456789abcdef", channel);
        return loader.loadClass(UrlConfig.class.getName());
    }

    /**
     * Takes the first public method with a matching name and argument count and invokes it with a
     * null target, so it only fits static methods.
     */
    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void eachChannelUsesItsOwnHosts() throws Exception {
        String[][] cases = {
                {"alidb", "https://eyunossdk", "http://eyunosapi", "http://eyunossw"},
                {"aligamedb", "https://eyungamesdk", "http://eyungameapi", "http://eyungamesw"},
                {"tv", "https://esdk", "http://eapi", "http://eapi"}};
        for (String[] c : cases) {
            Class<?> urls = initFresh(c[0]);
            assertEquals(c[1] + ".primary.example/dbGold/v1/getMaterials.do", call(urls, "getMaterialsUrl"));
            // An empty host argument gives the channel's default host, and a given host replaces
            // it, as the next assertion shows.
            assertEquals(c[2] + ".primary.example/dbGold/v2/transmitResult.do", call(urls, "getTransmitResultUrl", ""));
            assertEquals(c[3] + ".primary.example/dbGold/v1/liveReveal.do", call(urls, "getLiveRevealUrl"));
            assertEquals("http://h/dbGold/v2/transmitResult.do", call(urls, "getTransmitResultUrl", "http://h"));
        }
    }

    @Test
    public void switchUrlMovesTheHostToTheOtherDomainForLaterUrls() throws Exception {
        Class<?> urls = initFresh("tv");
        // switchUrl swaps the primary domain for the fallback one and keeps the path and query
        // unchanged.
        assertEquals("http://eapi.fallback.example/dbGold/v1/deviceRegister.do?a=1", call(urls, "switchUrl",
                "http://eapi.primary.example/dbGold/v1/deviceRegister.do?a=1", UrlConfig.PRIMARY_DOMAIN));
        // Switching is remembered: later URLs from the same UrlConfig copy are built on the
        // fallback domain.
        assertEquals("http://eapi.fallback.example/dbGold/v1/deviceRegister.do", call(urls, "getDeviceRegisterUrl"));
        // Passing the fallback domain switches the other way, back to the primary host.
        assertEquals("https://esdk.primary.example/x.do", call(urls, "switchUrl",
                "https://esdk.fallback.example/x.do", UrlConfig.FALLBACK_DOMAIN));
    }
}
