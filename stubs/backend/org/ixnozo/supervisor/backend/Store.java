/*
 * Part of the backend stand-in (see Backend.java): the server's state, held in memory and seeded from the class-path
 * resource /backend-data.json. Times are unix seconds; in the data file they may be written "yyyy-MM-dd HH:mm".
 */
package org.ixnozo.supervisor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class Store {

	String edition;
	String description;
	List<District> districts = new ArrayList<District>();
	List<User> users = new ArrayList<User>();
	List<School> schools = new ArrayList<School>();
	List<Label> labels = new ArrayList<Label>();
	List<Template> templates = new ArrayList<Template>();
	List<Area> areas = new ArrayList<Area>();
	List<Topic> topics = new ArrayList<Topic>();
	List<Resource> resources = new ArrayList<Resource>();
	List<Message> messages = new ArrayList<Message>();
	List<Record> records = new ArrayList<Record>();
	List<Sign> signs = new ArrayList<Sign>();
	List<Correction> corrections = new ArrayList<Correction>();
	/** token -> user id */
	Map<String, Integer> tokens = new LinkedHashMap<String, Integer>();
	/** stored name -> uploaded file */
	Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	int uploadCount;
	/** last record id given (records are deleted, their ids are not given again) */
	int recordSeq;
	/** call name -> the JSON its next call answers instead (a server's failure) */
	Map<String, String> once = new LinkedHashMap<String, String>();

	static class District {
		String id;
		String name;
	}

	static class User {
		int id;
		String userName;
		String password;
		/** non-zero: administrator, sees every school */
		int admin;
		String districtId;
		String HXName;
		String portrait;
		String realName;
		String sex;
		String birthday;
		String card;
		String phoneNumber;
		String email;
		String unit;
		String code;
		String address;
		String supervisorType;
		String fullTime;
		String jobTitle;
		String district;
		String majorType;
		String qualificationNo;
		String education;
		String speciality;
	}

	static class School {
		String id;
		String districtId;
		String name;
		String grade;
		String principal;
		String tel;
		String officePhone;
		String secretary;
		String secPhone;
		String secOfficePhone;
		String code;
		String fax;
		String address;
		String intro;
		/** user ids of the duty supervisors A and B, 0 = none */
		int supervisorA;
		int supervisorB;
	}

	/** record label (type 1) or report label (type 2); districtId "" = city label */
	static class Label {
		String id;
		String name;
		int type;
		String districtId;
	}

	/** report template; districtId "" = city template */
	static class Template {
		int id;
		String title;
		String districtId;
		List<String> fields = new ArrayList<String>();
	}

	/** discussion area; type "1" city, "2" district */
	static class Area {
		int id;
		String type;
		String name;
		String districtId;
	}

	static class Topic {
		int id;
		int areaId;
		int userId;
		String title;
		String content;
		List<String> images = new ArrayList<String>();
		String audio;
		int audioTime;
		long time;
		int stick;
		int essence;
		List<Reply> replies = new ArrayList<Reply>();
	}

	static class Reply {
		int userId;
		String content;
		List<String> images = new ArrayList<String>();
		String audio;
		int audioTime;
		long time;
	}

	/** resource; type 1 policy, 2 training; study 1 = counts for study */
	static class Resource {
		int id;
		int type;
		String title;
		String content;
		String body;
		String creator;
		long time;
		int study;
		List<Integer> studiedBy = new ArrayList<Integer>();
		List<Evaluation> evaluations = new ArrayList<Evaluation>();
	}

	static class Evaluation {
		int userId;
		double xingji;
		String content;
		long time;
	}

	static class Message {
		int id;
		int fromId;
		String title;
		String content;
		List<String> images = new ArrayList<String>();
		String audio;
		int audioTime;
		long time;
		boolean senderDeleted;
		List<Delivery> to = new ArrayList<Delivery>();
	}

	/** one addressee of a message */
	static class Delivery {
		int userId;
		boolean read;
		boolean deleted;
	}

	/** work record (1), suggestion (2), event (3) or report (4); status 0 draft, 1 submitted */
	static class Record {
		int id;
		int userId;
		int schoolId;
		int workType;
		int status;
		List<String> labelIds = new ArrayList<String>();
		long happenTime;
		long createTime;
		long lastModifyTime;
		String receptionist;
		String participant;
		String remark;
		int patrolCampus;
		int lookUpData;
		int lessons;
		int interview;
		int questionnaire;
		List<Block> blocks = new ArrayList<Block>();
		/** reports: template, its title and the values of its fields */
		int templateId;
		String title;
		List<String> fields = new ArrayList<String>();
	}

	/** content block of a record: text, editor HTML, pictures and a voice clip */
	static class Block {
		String content;
		String contentHtml;
		List<String> images = new ArrayList<String>();
		String audio;
		int audioDuration;
	}

	static class Sign {
		int userId;
		String schoolId;
		String placeName;
		String street;
		double latitude;
		double longitude;
		long time;
	}

	static class Correction {
		int userId;
		String content;
		long time;
	}

	static class Upload {
		String type;
		byte[] data;
	}

	static Store load() {
		Gson gson = new GsonBuilder().registerTypeAdapter(long.class, new JsonDeserializer<Long>() {
			@Override
			public Long deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
				String text = json.getAsString();
				if (text.indexOf('-') < 0) {
					return Long.valueOf(json.getAsLong());
				}
				try {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime() / 1000;
				} catch (ParseException e) {
					throw new JsonParseException(text, e);
				}
			}
		}).create();
		try {
			Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/backend-data.json"), "UTF-8");
			try {
				return gson.fromJson(reader, Store.class);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read /backend-data.json", e);
		}
	}

	User user(int id) {
		return find(users, x -> x.id == id);
	}

	User userByToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : user(id.intValue());
	}

	District district(String id) {
		return find(districts, x -> x.id.equals(id));
	}

	School school(String id) {
		return find(schools, x -> x.id.equals(id));
	}

	Label label(String id) {
		return find(labels, x -> x.id.equals(id));
	}

	Template template(int id) {
		return find(templates, x -> x.id == id);
	}

	Area area(int id) {
		return find(areas, x -> x.id == id);
	}

	Topic topic(int id) {
		return find(topics, x -> x.id == id);
	}

	Resource resource(int id) {
		return find(resources, x -> x.id == id);
	}

	Message message(int id) {
		return find(messages, x -> x.id == id);
	}

	Record record(int id) {
		return find(records, x -> x.id == id);
	}

	int nextRecordId() {
		for (Record record : records) {
			recordSeq = Math.max(recordSeq, record.id);
		}
		return ++recordSeq;
	}

	int nextMessageId() {
		int max = 0;
		for (Message message : messages) {
			max = Math.max(max, message.id);
		}
		return max + 1;
	}

	int nextTopicId() {
		int max = 0;
		for (Topic topic : topics) {
			max = Math.max(max, topic.id);
		}
		return max + 1;
	}

	/** a supervisor works for the schools he is duty supervisor A or B of */
	boolean supervises(User user, School school) {
		return school != null && (school.supervisorA == user.id || school.supervisorB == user.id);
	}

	/** the author sees his records; submitted ones are seen by the admin and the school's supervisors */
	boolean canSee(User user, Record record) {
		return record.userId == user.id
				|| record.status != 0 && (user.admin != 0 || supervises(user, school(String.valueOf(record.schoolId))));
	}

	/** the author may withdraw his submitted record (the app limits it to 24 hours after submitting) */
	int judge(User user, Record record) {
		return record.userId == user.id && record.status != 0 ? 2 : 1;
	}

	Delivery delivery(Message message, int userId) {
		return find(message.to, x -> x.userId == userId);
	}

	static <T> T find(List<T> list, Predicate<T> match) {
		for (T item : list) {
			if (match.test(item)) {
				return item;
			}
		}
		return null;
	}
}
