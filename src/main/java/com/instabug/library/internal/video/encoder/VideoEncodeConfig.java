/*
 * Builds the settings for H.264 ("video/avc") screen-recording encoding. The constructor clamps
 * the requested size to the limits of the first encoder on the device that supports the type, then
 * records that encoder's name and the caller's row byte count. The encoder lookup is cached in
 * codecInfo, so only the first lookup scans the codec list. toMediaFormat then turns the clamped
 * size and fixed rates into a MediaFormat for the encoder.
 */
package com.instabug.library.internal.video.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.instabug.library.internal.video.InstabugVideoUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncodeConfig {

    private static final int BIT_RATE = 8000000;


    private static final int FRAME_RATE = 30;

    private static final int IFRAME_INTERVAL = 5;

    private static final String MIME_TYPE = "video/avc";

    private static final String AVC_ENCODER_NAME = "OMX.MTK.VIDEO.ENCODER.AVC";

    public final int width;
    public final int height;

    public final String codecName;

    /**
     * Lazily filled by findEncoder and shared by the constructor and fitToCodecBounds, so it
     * cannot be final.
     */
    public MediaCodecInfo codecInfo;
    /**
     * Bytes per row as given by the caller; getStride turns it into a pixel count.
     */
    public final int rowBytes;


    public VideoEncodeConfig(int width, int height, int rowBytes) {
        // Bounds fitting runs first, and its findEncoder call fills codecInfo, so the codecName
        // lookup below reuses the cached encoder.
        double[] dimensInBounded = fitToCodecBounds(width, height);
        this.width = (int) dimensInBounded[0];
        this.height = (int) dimensInBounded[1];
        codecName = findEncoder(AVC_ENCODER_NAME).getName();
        this.rowBytes = rowBytes;
    }

    /**
     * The name only gates on null; any non-null name yields the same cached encoder for MIME_TYPE,
     * which is null if no encoder supports it.
     */
    @Nullable
    public final MediaCodecInfo findEncoder(@Nullable String codecName) {
        if (codecName == null) {
            return null;

        }
        if (codecInfo == null) {
            codecInfo = findCodecForType(MIME_TYPE);
        }
        return codecInfo;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Assumes 4 bytes per pixel, so a rowBytes of 4320 gives a stride of 1080 pixels.
     */
    public int getStride() {
        return rowBytes / 4;
    }

    public String getCodecName() {
        return codecName;
    }

    @NonNull
    public MediaFormat toMediaFormat() {
        // Input comes from a Surface, at 8,000,000 bits per second and 30 frames per second, with
        // a key frame every 5 seconds, using Baseline profile at level 1b.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1b);
        return mediaFormat;
    }

    @Size(2)
    public final double[] fitToCodecBounds(double width, double height) {
        // The upper ends of the encoder's supported width and height ranges become the limits that
        // the requested size is fitted into.
        MediaCodecInfo encoder = findEncoder(AVC_ENCODER_NAME);
        MediaCodecInfo.VideoCapabilities videoCapabilities = encoder.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();
        Integer widthUpper = videoCapabilities.getSupportedWidths().getUpper();
        Integer heightUpper = videoCapabilities.getSupportedHeights().getUpper();
        return InstabugVideoUtils.getDimensInBounded(width, height, widthUpper, heightUpper);
    }

    @Nullable
    public final MediaCodecInfo findCodecForType(@NonNull String type) {
        // Returns the first encoder in list order that reports capabilities for the type, skipping
        // decoders, or null if none does.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            try {
                // getCapabilitiesForType throws IllegalArgumentException when the codec
                // does not support the given type
                MediaCodecInfo.CodecCapabilities videoFormat = info.getCapabilitiesForType(type);

                if (videoFormat != null) {
                    return info;
                }
            } catch (IllegalArgumentException e) {
                // type not supported by this codec, try the next one
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "VideoEncodeConfig{" +
                "width=" + width +
                ", height=" + height +
                ", bitrate=" + BIT_RATE +
                ", framerate=" + FRAME_RATE +
                ", iframeInterval=" + IFRAME_INTERVAL +
                ", codecName='" + codecName + '\'' +
                ", mimeType='" + MIME_TYPE + '\'' +
                '}';
    }
}
