/*
 * Checks AudioRecorderPlayer's static calls under Robolectric by reading the shadow recorder, the
 * shadow player and the latest toast after each call. Recording must create the target folder, use
 * the expected encoder settings and release the recorder on stop. Without RECORD_AUDIO it is
 * refused by an exception, and while a file plays it is refused by a false return. Every test ends
 * with stopRecording and five seconds of main-looper time, so recorder and player state does not
 * carry into the next test.
 */
package com.jalnetor.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice messages (PLAN.md job 13), called as the game's C++ side calls them. */
public class AudioTest extends GameHarness {

    @After
    public void finishAudio() {
        AudioRecorderPlayer.stopRecording();
        // idleFor runs main-thread tasks due within those five seconds, such as a playback
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private String voiceFile(String name) {
        // Absolute, so it compares equal to the recorder's output path as a plain string.
        return new File(activity.getFilesDir(), "voice/new-folder/" + name).getAbsolutePath();
    }

    @Test
    public void recordsAacInMpeg4IntoANewFolderAndStops() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = voiceFile("message.m4a");

        assertTrue(AudioRecorderPlayer.startRecording(path));
        assertTrue(new File(path).getParentFile().isDirectory());
        // The private static recorder field is read by reflection to reach its shadow.
        Field field = AudioRecorderPlayer.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(null));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(path, recorder.getOutputPath());
        // 120000 ms is a two-minute cap; one channel at 8000 Hz are the expected mono settings.
        assertEquals(120000, recorder.getMaxDuration());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(8000, recorder.getAudioSamplingRate());

        AudioRecorderPlayer.stopRecording();
        // After stopRecording the recorder must be released, not merely stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void withoutThePermissionRecordingIsRefused() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            AudioRecorderPlayer.startRecording(voiceFile("message.m4a"));
            fail("recording started without RECORD_AUDIO");
        } catch (SecurityException expected) {
            // The toast is read only after the main looper has run its pending tasks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Ứng dụng chưa được cấp quyền ghi âm.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void recordingIsRefusedWhileAFilePlays() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String played = voiceFile("received.m4a");
        // A 1000 ms file with no preparation delay, so playAudio can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioRecorderPlayer.playAudio(played);

        // Here refusal is a false return, whereas a missing permission throws instead.
        assertFalse(AudioRecorderPlayer.startRecording(voiceFile("message.m4a")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Không thể ghi âm khi đang phát!", ShadowToast.getTextOfLatestToast());

        // Once playback completes, recording is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time exceed the 1000 ms duration, so playback has completed by
        // this call.
        assertTrue(AudioRecorderPlayer.startRecording(voiceFile("message.m4a")));
    }

    @Test
    public void aFileThatCannotBePlayedThrowsAndTellsThePlayer() {
        String broken = voiceFile("broken.m4a");
        // The shadow player throws this IOException when given this path as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        try {
            AudioRecorderPlayer.playAudio(broken);
            fail("an unreadable file played");
        } catch (IOException expected) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Không thể phát lại file ghi âm.", ShadowToast.getTextOfLatestToast());
        }
    }
}
