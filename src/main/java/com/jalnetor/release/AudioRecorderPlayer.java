/*
 * Records microphone audio to an MPEG-4/AAC file and plays audio files back, using static flags to
 * track what is running. Only one recorder is held at a time: startRecording first stops any
 * recording in progress, refuses to start while playback is running, and fails if the folder
 * cannot be made or permission is missing. Each playAudio call builds its own player, which the
 * completion or error listener releases and which then clears the playing flag. Every failure
 * shows a toast through the Cocos2dx activity's UI thread, and start failures are also rethrown to
 * the caller.
 */
package com.jalnetor.release;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class AudioRecorderPlayer {
    /**
     * The single live recorder; it is set only by startRecording and set back to null when a start
     * fails or stopRecording runs.
     */
    private static MediaRecorder recorder = null;
    private static boolean recording = false;
    /**
     * Set once playback has started and cleared by the completion or error listener; only
     * startRecording reads it.
     */
    private static boolean playing = false;

    // Khi phát xong file
    private static void releasePlayer(MediaPlayer mp) {
        // Releasing here is the only cleanup for a player that finishes normally, and clearing the
        // flag lets recording start again.
        mp.release();
        playing = false;
    }

    // Khi phát bị lỗi
    private static boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        showToastOnUiThread("Đã xảy ra lỗi khi phát file.");
        mp.release();
        playing = false;
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener for this player.
        return true;
    }

    private static void showToast(String message) {
        // Toast must be created on the UI thread, so callers go through showToastOnUiThread rather
        // than calling this directly.
        Toast.makeText(Cocos2dxHelper.getActivity(), message, Toast.LENGTH_LONG).show();
    }


    public static void playAudio(String filePath) throws IOException {
        final MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(1.0f, 1.0f);
            // prepare() is synchronous and blocks until the file is ready; a bad path or format
            // throws here and is handled by the catch below.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playing = true;

            // ✅ Lambda: Giải phóng tài nguyên khi phát xong
            mediaPlayer.setOnCompletionListener(AudioRecorderPlayer::releasePlayer);
        } catch (IOException | IllegalStateException e) {
            // Show error toast
            showToastOnUiThread("Không thể phát lại file ghi âm.");
            e.printStackTrace();
            // No listener owns the player yet at this point, so it must be released here or it
            // would leak.
            mediaPlayer.release();
            throw new IOException("Failed to play audio", e);
        }

        // ✅ Lambda: Bắt lỗi khi phát
        mediaPlayer.setOnErrorListener(AudioRecorderPlayer::onPlaybackError);
    }

    private static void showToastOnUiThread(String message) {
        Cocos2dxHelper.getActivity().runOnUiThread(() -> showToast(message));
    }


    public static boolean startRecording(String saveAudioFilePath) throws IOException {
        if (recording) {
            // Finishes the earlier file first so that only one MediaRecorder is ever held in the
            // static field.
            stopRecording(); // Dừng bản ghi âm cũ nếu đang ghi âm
        }
        if (playing) {
            showToastOnUiThread("Không thể ghi âm khi đang phát!");
            return false;
        }

        // Tạo thư mục lưu nếu chưa tồn tại
        File outputDirectory = new File(saveAudioFilePath).getParentFile();
        // mkdirs also creates missing parent folders; an existing folder skips creation entirely.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            showToastOnUiThread("Không thể tạo thư mục để ghi âm.");
            throw new IOException("Path to file " + saveAudioFilePath + " could not be created.");
        }

        if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showToastOnUiThread("Ứng dụng chưa được cấp quyền ghi âm.");
            throw new SecurityException("RECORD_AUDIO permission not granted.");
        }

        // MediaRecorder needs this order: source, then output format, then encoder and its
        // settings, then prepare() and start().
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(saveAudioFilePath);
        // 120000 ms is 120 seconds.
        recorder.setMaxDuration(120000); // Giới hạn thời gian 120 giây
        recorder.setAudioChannels(1); // Mono
        recorder.setAudioSamplingRate(8000); // Tần số mẫu 8 kHz

        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            return true;
        } catch (IllegalStateException | IOException e) {
            showToastOnUiThread("Không thể bắt đầu ghi âm.");
            e.printStackTrace();
            if (recorder != null) {
                // reset() and release() free the half-configured recorder, and nulling it means
                // the next start builds a new one.
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            recording = false;
            throw new IOException("Failed to start recording", e);
        }
    }

    public static void stopRecording() {
        // Does nothing when no recording is running, so calling it twice is harmless.
        if (recorder != null && recording) {
            try {
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // when called right after start; the finally block releases the recorder either
                // way.
                recorder.stop();
            } catch (RuntimeException e) {
                showToastOnUiThread("Ghi âm chưa bắt đầu hoặc đã lỗi.");
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
                recording = false;
            }
        }
    }

}
