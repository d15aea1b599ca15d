/*
 * Maps bracketed emoji codes to mipmap images and turns text containing them into image spans or
 * HTML img tags. A lazily created singleton fills an insertion-ordered map once, then splits it
 * into pages for the emoji panel. getExpressionString also reports each recognized emoji through
 * an optional callback. Codes are found with a single regex and then looked up in the map, so a
 * bracketed one- or two-character text that is not in the map stays plain text.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.FaceEmoji;

/**
 * 表情工具类：表情代码（如“[微笑]”）与表情图片之间的转换
 */
public class FaceUtils {

	/** 每页表情个数，加上删除按钮正好三行（每行6个） */
	private static final int PAGE_SIZE = 17;

	/** 表情显示大小（dp） */
	private static final int FACE_SIZE_DP = 20;

	/** 表情代码：方括号内一到两个字符 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,2}\\]");

	/**
	 * The single shared instance, created on first use by getInstance, so the map and pages are
	 * built only once.
	 */
	private static FaceUtils instance;

	/** 表情面板每页的表情列表 */
	public List<List<FaceEmoji>> emojiLists = new ArrayList<>();

	/** 表情代码与图片资源id */
	private Map<String, Integer> faceMap = new LinkedHashMap<>();

	/**
	 * Optional. While it is null, getExpressionString only builds spans and notifies nobody.
	 */
	private CallBack<String, SpannableString> callFaceBack;

	/**
	 * The insertion order here fixes the panel order, because the pages are filled by iterating
	 * this LinkedHashMap.
	 */
	private FaceUtils() {
		faceMap.put("[微笑]", R.mipmap.face_000);
		faceMap.put("[大笑]", R.mipmap.face_001);
		faceMap.put("[呲牙]", R.mipmap.face_002);
		faceMap.put("[偷笑]", R.mipmap.face_003);
		faceMap.put("[害羞]", R.mipmap.face_004);
		faceMap.put("[调皮]", R.mipmap.face_005);
		faceMap.put("[得意]", R.mipmap.face_006);
		faceMap.put("[可爱]", R.mipmap.face_007);
		faceMap.put("[惊讶]", R.mipmap.face_008);
		faceMap.put("[疑问]", R.mipmap.face_009);
		faceMap.put("[流泪]", R.mipmap.face_010);
		faceMap.put("[大哭]", R.mipmap.face_011);
		faceMap.put("[难过]", R.mipmap.face_012);
		faceMap.put("[委屈]", R.mipmap.face_013);
		faceMap.put("[生气]", R.mipmap.face_014);
		faceMap.put("[发怒]", R.mipmap.face_015);
		faceMap.put("[鄙视]", R.mipmap.face_016);
		faceMap.put("[冷汗]", R.mipmap.face_017);
		faceMap.put("[抓狂]", R.mipmap.face_018);
		faceMap.put("[睡觉]", R.mipmap.face_019);
		faceMap.put("[哈欠]", R.mipmap.face_020);
		faceMap.put("[晕]", R.mipmap.face_021);
		faceMap.put("[酷]", R.mipmap.face_022);
		faceMap.put("[色]", R.mipmap.face_023);
		faceMap.put("[亲亲]", R.mipmap.face_024);
		faceMap.put("[鼓掌]", R.mipmap.face_025);
		faceMap.put("[握手]", R.mipmap.face_026);
		faceMap.put("[胜利]", R.mipmap.face_027);
		faceMap.put("[点赞]", R.mipmap.face_028);
		faceMap.put("[再见]", R.mipmap.face_029);
		faceMap.put("[爱心]", R.mipmap.face_030);
		faceMap.put("[心碎]", R.mipmap.face_031);
		faceMap.put("[玫瑰]", R.mipmap.face_032);
		faceMap.put("[咖啡]", R.mipmap.face_033);

		// The 34 codes are cut into pages of PAGE_SIZE: a new page opens whenever the current one
		// is full, which gives two pages of 17. A last partial page would be kept as it is.
		List<FaceEmoji> page = null;
		for (Map.Entry<String, Integer> entry : faceMap.entrySet()) {
			if (page == null || page.size() == PAGE_SIZE) {
				page = new ArrayList<>();
				emojiLists.add(page);
			}
			page.add(new FaceEmoji(entry.getValue(), entry.getKey()));
		}
	}

	/**
	 * Synchronized so that threads racing on first use still get the same instance.
	 */
	public static synchronized FaceUtils getInstance() {
		if (instance == null) {
			instance = new FaceUtils();
		}
		return instance;
	}

	/**
	 * 设置回调：文字转换时生成的每个表情SpannableString都会通过它传出
	 */
	public void setCallFaceBack(CallBack<String, SpannableString> callFaceBack) {
		this.callFaceBack = callFaceBack;
	}

	/**
	 * 生成带表情图片的文字
	 * @param resId 表情图片资源id
	 * @param character 表情代码
	 */
	public SpannableString addFace(Context context, int resId, String character) {
		SpannableString spannableString = new SpannableString(character);
		// The span covers the whole code, so the image is drawn in place of all of its characters.
		spannableString.setSpan(createFaceSpan(context, resId), 0, character.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	private ImageSpan createFaceSpan(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// Converts 20 dp to pixels, rounding half up: at density 2.625, 52.5 + 0.5 truncates to
		// 53.
		int size = (int) (FACE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		drawable.setBounds(0, 0, size, size);
		// ALIGN_BOTTOM lines the image up with the bottom of the line rather than with the text
		// baseline.
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}

	/**
	 * 把文字中的表情代码换成表情图片，用于EditText
	 */
	public SpannableString getExpressionString(Context context, String str) {
		// A null input yields an empty span string instead of failing.
		SpannableString spannableString = new SpannableString(str == null ? "" : str);
		// The matcher reads the SpannableString as a CharSequence; spans set inside the loop leave
		// its text, and so the match positions, unchanged.
		Matcher matcher = FACE_PATTERN.matcher(spannableString);
		while (matcher.find()) {
			Integer resId = faceMap.get(matcher.group());
			if (resId != null) {
				spannableString.setSpan(createFaceSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (callFaceBack != null) {
					// Every recognized code fires its own callback with a fresh span string
					// holding just that code, tagged "face". A text with three emojis fires three
					// callbacks.
					callFaceBack.execute("face", addFace(context, resId, matcher.group()));
				}
			}
		}
		return spannableString;
	}

	/**
	 * 把文字中的表情代码换成html图片标签，配合Html.fromHtml与HtmlUtils.getImageGetter使用
	 */
	public String getExpressionText(Context context, String str) {
		if (str == null) {
			return "";
		}
		Matcher matcher = FACE_PATTERN.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			Integer resId = faceMap.get(matcher.group());
			String replacement = matcher.group();
			if (resId != null) {
				// The src is the resource entry name, such as "face_000", which HtmlUtils' image
				// getter turns back into an id with getIdentifier and type "mipmap".
				replacement = "<img src=\"" + context.getResources().getResourceEntryName(resId) + "\"/>";
			}
			// quoteReplacement stops a '$' or '\' in the kept text from being read as a group
			// reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		// Copies the text after the last match. Without this call the end of the string would be
		// lost.
		matcher.appendTail(sb);
		return sb.toString();
	}
}
