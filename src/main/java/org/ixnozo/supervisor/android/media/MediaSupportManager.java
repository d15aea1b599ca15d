package org.ixnozo.supervisor.android.media;

import java.io.File;

import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.utils.Closure;

/**
 * Recording and playback keep state: stopRecordFile ends the recording begun by the last
 * startRecordFile, and stopPlayerFile stops what startPlayer began.
 */
public interface MediaSupportManager {

	/**
	 * Handle the record media file start action
	 * 
	 * @param recordPath
	 *            record destination path
	 * @param fileName
	 *            record file name
	 */
	public void startRecordFile(String recordPath, String fileName);

	/**
	 * Handle the record media file stop action
	 * <p>
	 * And do something after finished the record
	 * 
	 * @param closure
	 *            {@link Closure}
	 */
	public void stopRecordFile(Closure<MediaFile> closure);

	/**
	 * Handle the player stop action
	 */
	public void stopPlayerFile();

	/**
	 * Handle the player start action
	 * 
	 * @param filePath
	 *            record path
	 */
	public void startPlayer(String filePath);

	/**
	 * Handle the camera take picture action
	 * <p>
	 * And do something after finished the taking picture
	 * 
	 * @param closure
	 *            {@link Closure}
	 */
	public void takePicture(Closure<File> closure);

	/**
	 * Play the beep sound and vibrate
	 */
	public void playBeepSoundAndVibrate();
}
