package org.ixnozo.supervisor.android.model;

import java.io.File;
import java.io.Serializable;

/**
 * A media item. As a recording it holds the local file and its length in milliseconds; as an
 * image sent by the server it holds the paths of the original and of its thumbnail, both
 * relative to the server's Public/upload/ directory.
 */
public class MediaFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;
	private long millis;
	private String originalId;
	private String thumbId;

	public MediaFile(File file, Long millis) {
		this.file = file;
		this.millis = millis;
	}

	public File getFile() {
		return file;
	}

	public long getMillis() {
		return millis;
	}

	public String getOriginalId() {
		return originalId;
	}

	public String getThumbId() {
		return thumbId;
	}
}
