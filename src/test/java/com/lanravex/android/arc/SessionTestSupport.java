/*
 * Shared steps for the Robolectric tests: starting a session and waiting until it runs, picking
 * out a started activity, clearing FileProvider's static cache, JUnit rules that run a WebStandIn
 * or CoreUdpStandIn for each test and point the app at it, and registering an AVC encoder with
 * ShadowMediaCodecList. The rules start their server in before and stop it in after.
 */
package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import android.support.v4.content.FileProvider;

import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.stub.CoreUdpStandIn;
import com.lanravex.android.arc.stub.RelayStandIn;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;


/** Starts a session through startControl against the relay stand-in; waits on the main looper; shared set-up steps. */
public final class SessionTestSupport {

    /**
     * The single session id the relay waits for, the app starts with and the reconnection test
     * looks up again.
     */
    public static final String SESSION_ID = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

    private SessionTestSupport() {
    }


    /**
     * The order matters. waitFor must come before startControl, or the relay refuses the session
     * (refusedConnectionSendsFailedBroadcast skips it on purpose). Host and port must be set
     * before the start reads them. The method returns only after the relay has the viewer session
     * and the app reports running.
     */
    public static RelayStandIn.ViewerSession startSession(RemoteControlApplication app, RelayStandIn relay) throws Exception {
        relay.waitFor(SESSION_ID);
        app.getConfig().setRelayHost(relay.host());
        app.getConfig().setRelayPort(relay.port());
        app.startControl(SESSION_ID);
        RelayStandIn.ViewerSession viewer = relay.awaitSession(SESSION_ID);
        assertNotNull(viewer);
        until(() -> app.remoteControlRunning);
        return viewer;
    }

    /** The next activity the app started for cls, skipping others. */
    public static Intent nextStarted(RemoteControlApplication app, Class<?> cls) throws InterruptedException {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        until(() -> {
            Intent i;
            // Drains the started-activity queue, so intents for other classes are discarded for
            // good. A null cls matches the first intent; an intent without a component is skipped.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (cls == null || i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The support FileProvider caches its roots, which are each test's own temporary folders: forgets them. */
    public static void resetFileProviderCache() {
        // Swaps the private static sCache for an empty map through reflection.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** A web stand-in for each test, the app pointed at it. */
    public static class Web extends ExternalResource {
        /**
         * Public so that tests can read its url.
         */
        public WebStandIn web;

        @Override
        protected void before() throws Throwable {
            web = new WebStandIn();
            // Saved before each test, so the app's web requests go to this server.
            PrefsHelper.putDefaultPref(RuntimeEnvironment.getApplication(), "webServerHostAndPort", web.url());
        }

        @Override
        protected void after() {
            web.stop();
        }
    }

    /** The external core's UDP answer for each test, UdpSender pointed at it. */
    public static class CoreUdp extends ExternalResource {
        private CoreUdpStandIn core;

        @Override
        protected void before() throws Throwable {
            core = new CoreUdpStandIn();
            // The port is a static field, set again by each test that uses the rule.
            UdpSender.port = core.port();
        }

        @Override
        protected void after() {
            core.stop();
        }
    }

    /** Registers an AVC encoder (the host has none) so that the capture size can be computed. */
    public static void addAvcEncoder() {
        // A 1920 by 1920 AVC format, offered with High profile at level 5.2 and the surface color
        // format.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level })
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build())
                .build());
    }
}
