/*
 * Tests VideoEncodeConfig against codecs registered in Robolectric's shadow codec list. Each test
 * adds its own decoders and encoders and then checks which encoder the config picks, the size it
 * settles on and the MediaFormat it builds.
 */
package com.instabug.library.internal.video.encoder

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

// Robolectric's codec list starts empty on every machine; each test adds the codecs it needs.
@RunWith(RobolectricTestRunner::class)
class VideoEncodeConfigTest {

    /**
     * Registers one codec: an AVC video format at 1280x720 with surface color input, or an AAC
     * audio format, as an encoder or a decoder.
     */
    private fun addCodec(name: String, encoder: Boolean, video: Boolean) {
        val format = if (video) MediaFormat.createVideoFormat("video/avc", 1280, 720)
        else MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(arrayOf())
        if (video) caps.setColorFormats(intArrayOf(COLOR_FormatSurface))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setCapabilities(caps.build()).build())
    }

    @Test
    fun configUsesTheFirstAvcEncoderAndFitsTheSizeToItsBounds() {
        // The decoder and the audio encoder come first; the config must skip them and pick
        // "avc.encoder", the first AVC encoder in list order, over "avc.encoder.2".
        addCodec("avc.decoder", encoder = false, video = true)
        addCodec("aac.encoder", encoder = true, video = false)
        addCodec("avc.encoder", encoder = true, video = true)
        addCodec("avc.encoder.2", encoder = true, video = true)
        val config = VideoEncodeConfig(1080, 1920, 4320)
        // The 1920 height shrinks to 720, and the width keeps the ratio: 1080 × 720 / 1920 = 405.
        assertEquals(listOf(405, 720, 1080, "avc.encoder"),
            listOf(config.getWidth(), config.getHeight(), config.getStride(), config.getCodecName()))
        val format = config.toMediaFormat()
        assertEquals(listOf("video/avc", 405, 720, COLOR_FormatSurface, 8_000_000, 30, 5),
            listOf(format.getString(MediaFormat.KEY_MIME)) + listOf(MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT,
                MediaFormat.KEY_COLOR_FORMAT, MediaFormat.KEY_BIT_RATE, MediaFormat.KEY_FRAME_RATE,
                MediaFormat.KEY_I_FRAME_INTERVAL).map { format.getInteger(it) })
    }

    @Test
    fun noEncoderIsGivenForNoNameAndNoConfigWithoutAnAvcEncoder() {
        addCodec("avc.decoder", encoder = false, video = true)
        // With only an AVC decoder in the list, the constructor throws a NullPointerException.
        assertThrows(NullPointerException::class.java) { VideoEncodeConfig(640, 360, 2560) }
        // reset clears the codec list, so only the encoder added next is present.
        ShadowMediaCodecList.reset()
        addCodec("avc.encoder", encoder = true, video = true)
        assertNull(VideoEncodeConfig(640, 360, 2560).findEncoder(null))
    }
}
