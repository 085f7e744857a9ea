/*
 * Stand-in for the phone's H.264 decoder and display surface, which Robolectric lacks: lists one
 * decoder for video/avc in Robolectric's MediaCodecList, whose MediaCodec hands every input sample
 * to a listener and puts out a blank frame, and makes a Surface for the player to draw on, also
 * held by a SurfaceHolder as a SurfaceView's callbacks are given it.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class HostDecoder {
    public static void install(Consumer<ByteBuffer> samples) {
        // media3 keeps the decoders it found for the whole JVM, perhaps from before this install.
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stubs.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 4096, 2304))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel()})
                        .build()).build());
        ShadowMediaCodec.addDecoder("stubs.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 1024, (in, out) -> {
            samples.accept(in.slice());
            in.position(in.limit());
            out.put(new byte[16]);
        }));
    }

    /** High profile up to level 5.2, which frame sizes are checked against. */
    static MediaCodecInfo.CodecProfileLevel profileLevel() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return level;
    }

    public static Surface surface() {
        return new Surface(new SurfaceTexture(false));
    }

    /** A holder whose surface is a new one; it answers nothing else. */
    public static SurfaceHolder holder() {
        Surface surface = surface();
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null);
    }
}
