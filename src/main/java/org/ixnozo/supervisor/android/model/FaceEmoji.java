/*
 * Pairs an image resource id with the emoji code inserted into text; both are fixed at
 * construction, as there are no setters.
 */
package org.ixnozo.supervisor.android.model;

/**
 * 表情：图片资源id与插入文字中的表情代码（如“[微笑]”）
 */
public class FaceEmoji {

	private int id;

	private String character;

	public FaceEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	/**
	 * @return 表情图片的资源id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return 表情代码，如“[微笑]”
	 */
	public String getCharacter() {
		return character;
	}
}
