/*
 * Stand-in for the phone's H.264 decoder and display surface, which Robolectric lacks: lists one
 * decoder for video/avc in Robolectric's MediaCodecList, whose MediaCodec hands every input sample
 * to a listener and puts out a blank frame, and makes a Surface for the player to draw on, also
 * held by a SurfaceHolder as a SurfaceView's callbacks are given it. As a phone's codec does, its
 * input buffers hold the max input size that the format asks for (Buffers, a shadow registered in
 * robolectric.properties), so a sample larger than that does not fit.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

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

    /** Robolectric's codec with its input buffers grown to the max input size the format gives. */
    @Implements(MediaCodec.class)
    public static class Buffers extends ShadowMediaCodec {
        @Implementation(minSdk = 27)
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object descrambler, int flags) {
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
            int at = Arrays.asList(keys).indexOf(MediaFormat.KEY_MAX_INPUT_SIZE);
            ByteBuffer[] inputs = ReflectionHelpers.getField(this, "inputBuffers");
            for (int i = 0; at >= 0 && i < inputs.length; i++)
                if ((Integer) values[at] > inputs[i].capacity())
                    inputs[i] = ByteBuffer.allocateDirect((Integer) values[at]).order(ByteOrder.LITTLE_ENDIAN);
        }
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
