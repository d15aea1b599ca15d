/*
 * Records microphone audio to AMR files, plays audio through one shared MediaPlayer field, and
 * plays a notification beep with a vibration. startRecordFile creates the recorder and the output
 * file and stamps the start time. stopRecordFile must follow it: it works out the elapsed
 * milliseconds from that stamp, hands the file and duration to the closure, then clears both
 * fields. startPlayer and playBeepSoundAndVibrate each release the player the field holds, through
 * stopPlayerFile, before creating a new one.
 */
package org.ixnozo.supervisor.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Vibrator;

import java.io.File;
import java.io.IOException;

import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.FileUtils;

public class MediaSupportManagerImpl implements MediaSupportManager {

	/**
	 * {@link MediaSupportManagerImpl} instance
	 */
	private static MediaSupportManagerImpl instance;

	/**
	 * Process the media file recording
	 */
	private MediaRecorder mediaRecorder;

	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate after the beep starts.
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Process the media playing
	 */
	protected MediaPlayer mediaPlayer;
	/**
	 * Context
	 */
	private Context context;
	/**
	 * Record audio file
	 */
	private File recAudioFile;
	/**
	 * Record start time
	 */
	private Long recordStartTime = 0L;

	/**
	 * Static, so one listener is shared by every instance; it is only consulted in onPrepared.
	 */
	private static MediaPlayerListener mediaPlayerListener;

	/**
	 * Initialize the context
	 */
	public MediaSupportManagerImpl(Context mContext) {
		this.context = mContext;
	}

	/**
	 * Get the instance of {@link MediaSupportManagerImpl}
	 * 
	 * @param context
	 *            the context
	 * @return the shared instance
	 */
	public static MediaSupportManagerImpl getInstance(Context context) {
		// The context is captured only on the first call; later calls return the existing instance
		// with that original context.
		if (instance == null) {
			instance = new MediaSupportManagerImpl(context);
		}

		return instance;
	}

	@Override
	public void takePicture(Closure<File> closure) {
	}

	/**
	 * @see MediaSupportManager#startRecordFile(String, String)
	 */
	@Override
	public void startRecordFile(String recordPath, String fileName) {
		// A fresh recorder is made on each call, and the setters run in the order MediaRecorder
		// needs: source, format, encoder, output file, then prepare and start.
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		File voiceFile = new File(FileUtils.createRecordResourceFile(recordPath));
		try {
			// createTempFile adds a generated unique part between the prefix and ".amr", so a
			// prefix "note" yields something like note123.amr inside the resource directory.
			recAudioFile = File.createTempFile(fileName, ".amr", voiceFile);
			mediaRecorder.setOutputFile(recAudioFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Stamped only after start succeeds; if an IOException occurs, the previous value
			// stays.
			recordStartTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecordFile(Closure<MediaFile> closure) {
		Long millis = 0L;
		// Does nothing, and never calls the closure, unless a recording was started.
		if (recAudioFile != null && mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.release();
				// Duration in milliseconds: a start at 10000 and a stop at 13500 gives 3500.
				millis = (System.currentTimeMillis() - recordStartTime);
			} catch (Exception e) {
				e.printStackTrace();
				mediaRecorder.release();
				// If stop fails, the recorder is released and the file is deleted, but the closure
				// still gets it with duration 0.
				if (recAudioFile != null && recAudioFile.exists()) {
					recAudioFile.delete();
				}
			}

			closure.execute(new MediaFile(recAudioFile, millis));
			// Clearing both fields makes a second stop call do nothing.
			mediaRecorder = null;
			recAudioFile = null;
		}
	}

	@Override
	public void stopPlayerFile() {
		try {
			// The null check makes repeated calls harmless when nothing is playing.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see MediaSupportManager#startPlayer(String)
	 */
	@Override
	public void startPlayer(String filePath) {
		stopPlayerFile();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(filePath);
			// Preparation runs in the background, so playback begins in onPrepared, not here.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				/**
				 * @see MediaPlayer.OnPreparedListener#onPrepared(MediaPlayer)
				 */
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					if (mediaPlayerListener != null) {
						mediaPlayerListener.mediaPlayerStart(mp);
					}
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void playBeepSoundAndVibrate() {
		// Releases the current player first, as startPlayer does, so an earlier beep or playback ends.
		stopPlayerFile();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// Unlike startPlayer, this prepares synchronously, so the short sound starts before
			// the method returns.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Outside the try, so the vibration happens even if the sound failed to load.
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
	public static void setMediaPlayerListener(MediaPlayerListener mediaPlayStartListener) {
		mediaPlayerListener = mediaPlayStartListener;
	}
	
	public interface MediaPlayerListener {
		public void mediaPlayerStart(MediaPlayer mediaPlayer);
		public void mediaPlayerStop(MediaPlayer mediaPlayer);
		public void mediaPlayerCompletion(MediaPlayer mediaPlayer);
	}

}
