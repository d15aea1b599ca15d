/*
 * Part of the backend stand-in (see Backend.java): the plain HTML pages the app opens in its WebViews, made from the
 * stored data, with the script functions the app calls (editor_save(), report_save(json), funFromjs()) answering
 * through the bridge object the app registers as "control" (returnResult(String)).
 */
package org.ixnozo.supervisor.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.backend.Store.User;

class Pages {

	private static final String[][] BLOCK_TITLES = {{}, {"督导情况记录", "典型经验与做法", "存在问题与建议"}, {"督导建议"},
			{"事由", "处理过程", "备注"}};
	private static final String[] TYPE_NAMES = {"", "工作记录", "建议", "事件", "报告"};

	static String notLoggedIn() {
		return page("提示", "<p>" + Backend.NOT_LOGGED_IN + "，请重新登录</p>", null);
	}

	/** message detail: sender, addressees, time, text, pictures, voice clip; for its sender and addressees */
	static String message(Store s, User u, int id) {
		Store.Message message = s.message(id);
		if (message == null || message.fromId != u.id && s.delivery(message, u.id) == null) {
			return page("消息详情", "<p>消息不存在</p>", null);
		}
		List<String> names = new ArrayList<String>();
		for (Store.Delivery delivery : message.to) {
			names.add(s.user(delivery.userId).realName);
		}
		String body = "<h1>" + esc(message.title) + "</h1>"
				+ "<p class=\"meta\">发件人：" + esc(s.user(message.fromId).realName)
				+ "　" + Backend.format(message.time, "yyyy-MM-dd HH:mm") + "</p>"
				+ "<p class=\"meta\">收件人：" + esc(join(names, "、")) + "</p>"
				+ "<div class=\"text\">" + text(message.content) + "</div>"
				+ media(message.images, message.audio, message.audioTime);
		return page("消息详情", body, null);
	}

	/** topic (page 1) and a page of its replies; each floor can be answered through control.returnResult("floor;name") */
	static String topic(Store s, User u, Map<String, String> p) {
		Store.Topic topic = s.topic(Backend.num(p.get("topicId")));
		if (topic == null) {
			return page("帖子", "<p>帖子不存在</p>", null);
		}
		int size = Backend.num(p.get("pagesize"));
		int current = Math.max(Backend.num(p.get("currentPage")), 1);
		StringBuilder body = new StringBuilder("<h1>" + esc(topic.title) + "</h1>");
		if (current == 1) {
			body.append("<p class=\"meta\">楼主：").append(esc(s.user(topic.userId).realName)).append("　")
					.append(Backend.format(topic.time, "yyyy-MM-dd HH:mm")).append("</p>")
					.append("<div class=\"text\">").append(text(topic.content)).append("</div>")
					.append(media(topic.images, topic.audio, topic.audioTime));
		}
		Map<String, Object> paging = new LinkedHashMap<String, Object>();
		List<Store.Reply> replies = Backend.page(topic.replies, size, current, paging);
		int floor = (current - 1) * (size > 0 ? size : 0);
		for (Store.Reply reply : replies) {
			floor++;
			String name = s.user(reply.userId).realName;
			body.append("<div class=\"block\"><p class=\"meta\">").append(floor).append("楼　").append(esc(name))
					.append("　").append(Backend.format(reply.time, "yyyy-MM-dd HH:mm"))
					.append("　<a class=\"reply\" style=\"display:none\" href=\"javascript:void(0)\" onclick=\"control.returnResult('")
					.append(esc(js(floor + ";" + name))).append("')\">回复</a></p><div class=\"text\">")
					.append(text(reply.content)).append("</div>").append(media(reply.images, reply.audio, reply.audioTime))
					.append("</div>");
		}
		String link = "mobile-topic-readtopic-token-" + p.get("token") + "-topicId-" + topic.id + "-pagesize-" + size
				+ "-currentPage-";
		body.append("<p>");
		if (current > 1) {
			body.append("<a href=\"").append(link).append(current - 1).append(".html\">上一页</a>　");
		}
		if (((Integer) paging.get("pageSize")).intValue() != -1) {
			body.append("<a href=\"").append(link).append(current + 1).append(".html\">下一页</a>");
		}
		body.append("</p>");
		// the app calls funFromjs() when the page has loaded: the floors then offer a reply
		String script = "function funFromjs() {\n"
				+ "\tvar links = document.getElementsByClassName('reply');\n"
				+ "\tfor (var i = 0; i < links.length; i++) {\n"
				+ "\t\tlinks[i].style.display = 'inline';\n"
				+ "\t}\n"
				+ "}\n";
		return page(topic.title, body.toString(), script);
	}

	/** resource text and its evaluations; opening a resource that counts for study marks it studied */
	static String resource(Store s, User u, Map<String, String> p) {
		Store.Resource resource = s.resource(Backend.num(p.get("id")));
		if (resource == null) {
			return page("资源", "<p>资源不存在</p>", null);
		}
		boolean newlyStudied = resource.study == 1 && !resource.studiedBy.contains(Integer.valueOf(u.id));
		if (newlyStudied) {
			resource.studiedBy.add(Integer.valueOf(u.id));
		}
		StringBuilder body = new StringBuilder("<h1>" + esc(resource.title) + "</h1>");
		body.append("<p class=\"meta\">创建人：").append(esc(resource.creator)).append("　发布时间：")
				.append(Backend.format(resource.time, "yyyy-MM-dd")).append("</p>")
				.append("<div class=\"text\">").append(text(resource.body)).append("</div>");
		if (resource.study == 1) {
			body.append("<p class=\"meta\">已学习</p>");
		}
		Map<String, Object> paging = new LinkedHashMap<String, Object>();
		List<Store.Evaluation> evaluations = Backend.page(resource.evaluations, Backend.num(p.get("pagesize")),
				Backend.num(p.get("currentPage")), paging);
		body.append("<h2>评价（").append(resource.evaluations.size()).append("）</h2>");
		for (Store.Evaluation evaluation : evaluations) {
			body.append("<div class=\"block\"><p class=\"meta\">").append(esc(s.user(evaluation.userId).realName))
					.append("　").append(evaluation.xingji).append("星　")
					.append(Backend.format(evaluation.time, "yyyy-MM-dd HH:mm")).append("</p><div class=\"text\">")
					.append(text(evaluation.content)).append("</div></div>");
		}
		// tells the app the study state changed, so that it reloads its lists
		String script = newlyStudied
				? "window.onload = function () {\n\tif (window.control) {\n\t\tcontrol.returnResult('1');\n\t}\n};\n" : null;
		return page(resource.title, body.toString(), script);
	}

	/** detail of a work record, suggestion or event */
	static String record(Store s, int id) {
		Store.Record record = s.record(id);
		if (record == null || record.workType < 1 || record.workType > 3) {
			return page("记录", "<p>记录不存在</p>", null);
		}
		Store.School school = s.school(String.valueOf(record.schoolId));
		List<String> labels = new ArrayList<String>();
		for (String labelId : record.labelIds) {
			Store.Label label = s.label(labelId);
			if (label != null) {
				labels.add(label.name);
			}
		}
		StringBuilder body = new StringBuilder("<h1>" + TYPE_NAMES[record.workType] + "</h1>");
		body.append(row("学校", school == null ? "" : school.name))
				.append(row("督学", s.user(record.userId).realName))
				.append(row("标签", join(labels, "、")))
				.append(row(record.workType == 3 ? "时间" : "督导时间", record.happenTime == 0 ? ""
						: Backend.format(record.happenTime, record.workType == 3 ? "yyyy年MM月dd日 HH:mm" : "yyyy年MM月dd日")));
		if (record.workType != 3) {
			body.append(row("接待人员", record.receptionist));
		}
		if (record.workType == 1) {
			body.append(row("参与督学", record.participant))
					.append(row("巡视校园", record.patrolCampus == 1 ? "是" : "否"))
					.append(row("查阅资料", record.lookUpData == 1 ? "是" : "否"))
					.append(row("听课", record.lessons + "节"))
					.append(row("访谈", record.interview + "节"))
					.append(row("问卷", record.questionnaire + "份"))
					.append(row("备注", record.remark));
		}
		for (int i = 0; i < record.blocks.size() && i < BLOCK_TITLES[record.workType].length; i++) {
			Store.Block block = record.blocks.get(i);
			body.append("<div class=\"block\"><h2>").append(BLOCK_TITLES[record.workType][i]).append("</h2><div class=\"text\">")
					.append(block.contentHtml != null && block.contentHtml.length() > 0 ? block.contentHtml : text(block.content))
					.append("</div>").append(media(block.images, block.audio, block.audioDuration)).append("</div>");
		}
		body.append(row("提交时间", record.status == 0 ? "未提交" : Backend.format(record.createTime, "yyyy-MM-dd HH:mm")));
		return page(TYPE_NAMES[record.workType], body.toString(), null);
	}

	/**
	 * Report form of a template, empty or holding a stored report; read-only for a submitted report unless isedit.
	 * report_save(json) of the app posts it with the form's values to Mobile-Report-save.html and hands the answer
	 * ({"code":200,"msg":...} when saved) to control.returnResult.
	 */
	static String reportForm(Store s, int templateId, int recordId, boolean isEdit) {
		Store.Template template = s.template(templateId);
		Store.Record record = recordId > 0 ? s.record(recordId) : null;
		if (template == null || recordId > 0 && (record == null || record.workType != 4)) {
			return page("报告", "<p>报告不存在</p>", null);
		}
		boolean editable = record == null || record.status == 0 || isEdit;
		StringBuilder body = new StringBuilder("<h1>" + esc(template.title) + "</h1>");
		if (record != null) {
			Store.School school = s.school(String.valueOf(record.schoolId));
			body.append(row("学校", school == null ? "" : school.name)).append(row("督学", s.user(record.userId).realName));
		}
		for (int i = 0; i < template.fields.size(); i++) {
			String value = record != null && i < record.fields.size() ? record.fields.get(i) : "";
			body.append("<div class=\"block\"><h2>").append(esc(template.fields.get(i))).append("</h2><textarea name=\"f")
					.append(i).append("\"").append(editable ? "" : " readonly").append(">").append(esc(value))
					.append("</textarea></div>");
		}
		String script = "var templateId = " + template.id + ";\n"
				+ "var recordId = " + (record == null ? 0 : record.id) + ";\n"
				+ "function report_save(json) {\n"
				+ "\tvar data = JSON.parse(json);\n"
				+ "\tdata.templateId = templateId;\n"
				+ "\tdata.recordId = recordId;\n"
				+ "\tdata.fields = [];\n"
				+ "\tvar areas = document.getElementsByTagName('textarea');\n"
				+ "\tfor (var i = 0; i < areas.length; i++) {\n"
				+ "\t\tdata.fields.push(areas[i].value);\n"
				+ "\t}\n"
				+ "\tvar xhr = new XMLHttpRequest();\n"
				+ "\txhr.open('POST', '/Mobile-Report-save.html');\n"
				+ "\txhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');\n"
				+ "\txhr.onload = function () {\n"
				+ "\t\tvar answer = JSON.parse(xhr.responseText);\n"
				+ "\t\tif (answer.recordId) {\n"
				+ "\t\t\trecordId = answer.recordId;\n"
				+ "\t\t}\n"
				+ "\t\tcontrol.returnResult(xhr.responseText);\n"
				+ "\t};\n"
				+ "\txhr.onerror = function () {\n"
				+ "\t\tcontrol.returnResult(JSON.stringify({code: 0, msg: '网络错误'}));\n"
				+ "\t};\n"
				+ "\txhr.send('key=' + encodeURIComponent(JSON.stringify(data)));\n"
				+ "}\n";
		return page(template.title, body.toString(), script);
	}

	/** rich text editor holding the posted HTML; editor_save() hands {"text","editor_html"} to control.returnResult */
	static String editor(String html) {
		String body = "<div id=\"editor\" contenteditable=\"true\" style=\"min-height:200px;border:1px solid #ccc;padding:6px\">"
				+ html + "</div>";
		String script = "function editor_save() {\n"
				+ "\tvar editor = document.getElementById('editor');\n"
				+ "\tcontrol.returnResult(JSON.stringify({text: editor.innerText, editor_html: editor.innerHTML}));\n"
				+ "}\n";
		return page("编辑", body, script);
	}

	private static String page(String title, String body, String script) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}"
				+ "h1{font-size:18px}h2{font-size:15px}.meta{color:#888;font-size:13px}.block{margin:10px 0}"
				+ "img{max-width:100%}textarea{width:100%;min-height:80px}</style></head>\n<body>\n" + body + "\n"
				+ (script == null ? "" : "<script>\n" + script + "</script>\n") + "</body></html>\n";
	}

	private static String row(String name, String value) {
		return "<p><span class=\"meta\">" + name + "：</span>" + esc(value) + "</p>";
	}

	/** pictures and the voice clip, as files of this server */
	private static String media(List<String> images, String audio, int seconds) {
		StringBuilder html = new StringBuilder();
		for (String image : images) {
			html.append("<img src=\"/Public/upload/").append(esc(image)).append("\">");
		}
		if (audio != null && audio.length() > 0) {
			html.append("<p><a href=\"/Api-Index-showAudio-audio-").append(esc(audio)).append(".html\">语音 ")
					.append(seconds).append("″</a></p>");
		}
		return html.toString();
	}

	private static String text(String text) {
		return esc(text).replace("\n", "<br>");
	}

	static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String js(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (text.length() > 0) {
				text.append(separator);
			}
			text.append(part);
		}
		return text.toString();
	}
}
