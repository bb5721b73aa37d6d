/*
 * Records the screen mirrored through a MediaProjection into an MP4 file, using an AVC encoder
 * driven by callbacks. The constructor picks a video size from the screen size, and start links
 * the projection's virtual display to the encoder's input surface and the encoder to a muxer. The
 * callback adds the track and starts the muxer on the first output format, then writes samples.
 * Pausing drops encoded frames and shifts later timestamps by the paused span. StopRecord and
 * CancelRecord tear everything down through release, and StopRecord also empties the destination
 * path that start opens.
 */
package com.qihoo.gamelive;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecorder {
    /**
     * Also used as the virtual display name.
     */
    private final static String TAG = "PhoneVideoRecorder";
    /**
     * Seconds between key frames.
     */
    private final static int IFRAME_INTERVAL = 5;
    private final static int FRAME_RATE = 60;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bits per second.
     */
    private final static int DEFAULT_BIT_RATE = 3*1024*1024;
    private final static int MAX_VIDEOWIDTH = 720;
    private final static int MAX_VIDEOHEIGHT = 1280;
    private final static int MIDDLE_VIDEOWIDTH = 480;
    private final static int MIDDLE_VIDEOHEIGHT = 640;
    private final static int MIN_VIDEOWIDTH = 320;
    private final static int MIN_VIDEOHEIGHT = 480;

    /**
     * While true, the output callback drops encoded frames instead of writing them.
     */
    private boolean m_bPauseRecord = false;

    /**
     * Density passed to the virtual display.
     */
    private int m_Dpi = 1;
    private int m_VideoWidth = 0;
    private int m_VideoHeight = 0;

    private String m_DstPath;
    /**
     * Becomes true once the encoder reports its output format; samples are only handled after
     * that.
     */
    private boolean m_MuxerStarted = false;
    private int m_VideoTrackIndex = -1;
    /**
     * Total paused time in microseconds, subtracted from every written timestamp.
     */
    private long m_AdjustPresentationTimeUs = 0;
    /**
     * Timestamp of the first frame seen while paused; 0 means no pause is being measured.
     */
    private long m_PausePresentationTimeUs = 0;

    private MediaMuxer m_Muxer = null;
    private Surface m_Surface = null;
    private MediaCodec m_MediaCodec = null;
    private VirtualDisplay m_VirtualDisplay = null;

    private boolean m_bScreenLandScape = false;

    public class MediaCodecCallBack extends MediaCodec.Callback{

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if ( m_MuxerStarted) {
                ByteBuffer encodedData = codec.getOutputBuffer(index);

                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is skipped; the muxer takes it from the output format.
                } else {
                    if (!m_bPauseRecord) {
                        // Shift timestamps by the time spent paused so the video has no gap
                        if (m_PausePresentationTimeUs != 0) {
                            // Example: a pause seen first at 10,000,000 us and the first frame
                            // after resume at 13,000,000 us add 3,000,000, so that frame is
                            // written at 10,000,000 and the file has no gap.
                            m_AdjustPresentationTimeUs += (info.presentationTimeUs - m_PausePresentationTimeUs);
                            m_PausePresentationTimeUs = 0;
                        }

                        info.presentationTimeUs -= m_AdjustPresentationTimeUs;

                        // Limiting the buffer to offset through offset + size writes exactly this
                        // sample's bytes.
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);

                        m_Muxer.writeSampleData(m_VideoTrackIndex, encodedData, info);
                    } else {
                        if (m_PausePresentationTimeUs == 0) {
                            // Only the first paused frame is kept, so the span is measured from
                            // the start of the pause.
                            m_PausePresentationTimeUs = info.presentationTimeUs;
                        }
                    }
                }

                // Returns the buffer to the encoder; false because output goes to the muxer, not
                // to a surface.
                codec.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Encoder errors are rethrown as unchecked exceptions from the callback.
            throw new RuntimeException(e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The muxer accepts tracks only before start, so the track is added once and the muxer
            // started straight after.
            if (!m_MuxerStarted) {
                m_VideoTrackIndex = m_Muxer.addTrack(format);
                m_MuxerStarted = true;

                m_Muxer.start();
            }
        }
    }

    /**
     * Chooses one of three fixed sizes from a single screen dimension: portrait uses the width,
     * landscape uses the height and swaps the pair. For example, portrait width 1080 gives
     * 720x1280, and landscape height 600 gives 640x480.
     */
    public VideoRecorder(String sDstPath, int screenWidth, int screenHeight, boolean bScreenOrientationLandscape) {
        m_DstPath = sDstPath;
        m_bScreenLandScape = bScreenOrientationLandscape;

        if (!m_bScreenLandScape) {
            m_VideoHeight = this.getVideoHeight(screenWidth);
            m_VideoWidth = this.getVideoWidth(screenWidth);
        } else {
            m_VideoWidth = this.getVideoHeight(screenHeight);
            m_VideoHeight = this.getVideoWidth(screenHeight);
        }
    }

    public void StartRecord(MediaProjection mediaProjection) {
        start(mediaProjection);
    }

    /**
     * The path is read after release, so it is empty when a failed muxer stop deleted the file.
     */
    public String StopRecord() {
        release();
        String strFileName = m_DstPath;

        m_DstPath = "";
        return strFileName;
    }

    public void CancelRecord() {
        // Captured before StopRecord empties the path, so the file can still be deleted.
        String strFile = m_DstPath;
        StopRecord();

        File file = new File(strFile);
        if (file.exists()) {
            file.delete();
        }
    }

    public void ClearRecordFile() {
        String strFile = m_DstPath;

        // Also called by release when the muxer fails to stop, which is why StopRecord can then
        // return an empty path.
        File file = new File(strFile);
        if (file.exists()) {
            file.delete();
        }

        m_DstPath = "";
    }

    /**
     * Only sets the flag; the callback measures the paused time from frame timestamps.
     */
    public void PauseRecord(){
        if (!m_bPauseRecord){
            m_bPauseRecord = true;
        }
    }

    public void ResumeRecord(){
        if (m_bPauseRecord){
            m_bPauseRecord = false;
        }
    }

    /**
     * An IOException creating the muxer or the encoder becomes a RuntimeException; if the encoder
     * fails, the muxer already created stays in m_Muxer for release to handle.
     */
    public void start(MediaProjection mediaProjection) {
        try {
            m_Muxer = new MediaMuxer(m_DstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (final IOException ioe) {
            throw new RuntimeException(ioe);
        }

        try{
            m_MediaCodec = MediaCodec.createEncoderByType("video/avc");
        }catch (IOException e) {
            throw new RuntimeException(e);
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", m_VideoWidth, m_VideoHeight);
        // Surface input means frames arrive through createInputSurface rather than input buffers,
        // which is why onInputBufferAvailable does nothing.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        m_MediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The callback is set before start, which MediaCodec requires for asynchronous mode.
        m_MediaCodec.setCallback(new MediaCodecCallBack());

        // The input surface is created after configure and before start, the order MediaCodec
        // requires.
        m_Surface = m_MediaCodec.createInputSurface();
        m_MediaCodec.start();

        // AUTO_MIRROR mirrors the device screen into the encoder's surface at the chosen video
        // size.
        m_VirtualDisplay = mediaProjection.createVirtualDisplay(TAG, m_VideoWidth, m_VideoHeight, m_Dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_Surface, null, null);
    }

    /**
     * Stops the muxer before the encoder. A failed muxer stop deletes the partial file and counts no
     * success. Each step nulls its field, so a second call does nothing.
     */
    private void release() {
        if (m_Muxer != null) {
            try {
                m_Muxer.stop();
                m_Muxer.release();
                StatisticsManager.getStatisticsManager().recordStat(StatisticsManager.StatID.STAT_VIDEO_SUCCEED);
            } catch (Exception e) {
                ClearRecordFile();
            } finally {
                m_Muxer = null;
            }
        }

        if (m_MediaCodec != null) {
            try {
                m_MediaCodec.stop();
                m_MediaCodec.release();
            } catch (Exception e) {
                MyLog.e(TAG, e.toString());
            } finally {
                m_MediaCodec = null;
            }
        }

        if (m_VirtualDisplay != null) {
            m_VirtualDisplay.release();
            m_VirtualDisplay = null;
        }

        if (m_Surface != null) {
            m_Surface.release();
            m_Surface = null;
        }
    }

    /**
     * Width tier for a dimension, e.g. 1080 gives 720, 600 gives 480 and 400 gives 320.
     */
    private int getVideoWidth(int width) {
        if (width >= MAX_VIDEOWIDTH) {
            return MAX_VIDEOWIDTH;
        } else if (width >= MIDDLE_VIDEOWIDTH) {
            return MIDDLE_VIDEOWIDTH;
        } else {
            return MIN_VIDEOWIDTH;
        }
    }

    /**
     * Height of the same tier, so a dimension of 720 or more gives 1280 and keeps each tier's
     * fixed pair.
     */
    private int getVideoHeight(int width) {
        if (width >= MAX_VIDEOWIDTH) {
            return MAX_VIDEOHEIGHT;
        } else if (width >= MIDDLE_VIDEOWIDTH) {
            return MIDDLE_VIDEOHEIGHT;
        } else {
            return MIN_VIDEOHEIGHT;
        }
    }
}
