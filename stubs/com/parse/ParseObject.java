/*
 * Stand-in for com.parse.ParseObject (Parse Android SDK 1.x): a key/value object of a Parse class,
 * saved into the local store of com.parse.Parse with an objectId and createdAt. A save writes the
 * object's current values (and saves unsaved objects and files it points to first); relation
 * changes are applied to the stored relation. getList returns a raw List, as the callers need.
 */
package com.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Parse SDK, which sends only the changed fields and operations to the server, a save
 * here rebuilds the whole stored record from this object's local values, keeping only the stored
 * underscore fields and relations.
 */
public class ParseObject {
	private static final Map<String, Class<? extends ParseObject>> subclasses = new HashMap<String, Class<? extends ParseObject>>();

	static {
		registerSubclass(ParseUser.class);
		registerSubclass(ParseInstallation.class);
	}

	final String className;
	private String objectId;
	private Date createdAt;
	final Map<String, Object> data = new LinkedHashMap<String, Object>();
	private final Map<String, ParseRelation<?>> relations = new HashMap<String, ParseRelation<?>>();

	protected ParseObject() {
		ParseClassName name = getClass().getAnnotation(ParseClassName.class);
		if (name == null) {
			throw new IllegalArgumentException("No ParseClassName annotation on " + getClass().getName());
		}
		className = name.value();
	}

	ParseObject(String className) {
		this.className = className;
	}

	public static void registerSubclass(Class<? extends ParseObject> subclass) {
		subclasses.put(subclass.getAnnotation(ParseClassName.class).value(), subclass);
	}

	static ParseObject create(String className) {
		Class<? extends ParseObject> subclass = subclasses.get(className);
		if (subclass == null) return new ParseObject(className);
		try {
			return subclass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + subclass.getName(), e);
		}
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void put(String key, Object value) {
		if (value == null) throw new IllegalArgumentException("value may not be null.");
		data.put(key, value);
	}

	public boolean has(String key) {
		return containsKey(key);
	}

	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	public void remove(String key) {
		data.remove(key);
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLong(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object value = data.get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	@SuppressWarnings("rawtypes")
	public List getList(String key) {
		Object value = data.get(key);
		return value instanceof List ? (List) value : null;
	}

	public JSONArray getJSONArray(String key) {
		Object value = data.get(key);
		if (value instanceof Collection) return (JSONArray) encode(value);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public JSONObject getJSONObject(String key) {
		Object value = data.get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public ParseFile getParseFile(String key) {
		Object value = data.get(key);
		return value instanceof ParseFile ? (ParseFile) value : null;
	}

	public ParseUser getParseUser(String key) {
		Object value = data.get(key);
		return value instanceof ParseUser ? (ParseUser) value : null;
	}

	/**
	 * Unlike the SDK, no Add operation is queued for the server: the merged list becomes the local
	 * value, and save writes that list whole.
	 */
	public void addAll(String key, Collection<?> values) {
		List<Object> list = new ArrayList<Object>();
		List<?> old = getList(key);
		if (old != null) list.addAll(old);
		list.addAll(values);
		data.put(key, list);
	}

	public void addUnique(String key, Object value) {
		addAllUnique(key, Collections.singletonList(value));
	}

	/**
	 * As with addAll, no AddUnique operation reaches a server; the deduplicated local list is what
	 * save stores.
	 */
	public void addAllUnique(String key, Collection<?> values) {
		List<Object> list = new ArrayList<Object>();
		List<?> old = getList(key);
		if (old != null) list.addAll(old);
		for (Object value : values) {
			if (!list.contains(value)) list.add(value);
		}
		data.put(key, list);
	}

	/**
	 * The SDK saves an atomic Increment operation that the server applies to its own count; here
	 * the local value plus one is stored as is on the next save.
	 */
	public void increment(String key) {
		Object old = data.get(key);
		if (old instanceof Long) data.put(key, (Long) old + 1);
		else if (old instanceof Number) data.put(key, ((Number) old).intValue() + 1);
		else data.put(key, 1);
	}

	@SuppressWarnings("unchecked")
	public <T extends ParseObject> ParseRelation<T> getRelation(String key) {
		ParseRelation<?> relation = relations.get(key);
		if (relation == null) {
			relation = new ParseRelation<T>(this, key);
			relations.put(key, relation);
		}
		return (ParseRelation<T>) relation;
	}

	public final void save() throws ParseException {
		synchronized (Parse.LOCK) {
			saveChildren(data.values());
			for (ParseRelation<?> relation : relations.values()) saveChildren(relation.pendingObjects());
			beforeSave();

			JSONObject table = Parse.table(className);
			JSONObject old = objectId == null ? null : table.optJSONObject(objectId);
			if (objectId != null && old == null) {
				throw new ParseException("object not found for update: " + className + " " + objectId);
			}
			JSONObject record = new JSONObject();
			if (old != null) {
				// server-side fields ("_" keys) and relations are kept; relations take the pending changes
				for (Iterator<String> it = old.keys(); it.hasNext();) {
					String key = it.next();
					JSONObject value = old.optJSONObject(key);
					if (key.startsWith("_") || value != null && "Relation".equals(value.optString("__type"))) {
						Parse.put(record, key, old.opt(key));
					}
				}
			}
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				Parse.put(record, entry.getKey(), encode(entry.getValue()));
			}
			for (Map.Entry<String, ParseRelation<?>> entry : relations.entrySet()) {
				JSONObject applied = entry.getValue().apply(record.optJSONObject(entry.getKey()));
				if (applied != null) Parse.put(record, entry.getKey(), applied);
			}
			fillRecord(record);

			long now = System.currentTimeMillis();
			if (old == null) {
				objectId = Parse.newId();
				createdAt = new Date(now);
			} else {
				createdAt = new Date(old.optLong("createdAt"));
			}
			Parse.put(record, "objectId", objectId);
			Parse.put(record, "createdAt", createdAt.getTime());
			Parse.put(record, "updatedAt", now);
			Parse.put(table, objectId, record);
			for (ParseRelation<?> relation : relations.values()) relation.clear();
			afterSave();
			Parse.write();
		}
	}

	public final void saveInBackground() {
		saveInBackground(null);
	}

	/**
	 * Unlike the SDK, the save runs at once on the calling thread, and only the callback is posted
	 * to the main thread.
	 */
	public final void saveInBackground(SaveCallback callback) {
		ParseException error = null;
		try {
			save();
		} catch (ParseException e) {
			error = e;
		}
		Parse.postSaved(callback, error);
	}

	/** Runs before this object is written; ParseUser gives itself a username here. */
	void beforeSave() {
	}

	/** Adds server-side fields to the record about to be stored. */
	void fillRecord(JSONObject record) {
	}

	/** Runs inside the save, after the object got its id. */
	void afterSave() {
	}

	private static void saveChildren(Collection<?> values) throws ParseException {
		for (Object value : values) {
			if (value instanceof ParseObject && ((ParseObject) value).objectId == null) ((ParseObject) value).save();
			else if (value instanceof ParseFile && ((ParseFile) value).getUrl() == null) ((ParseFile) value).save();
			else if (value instanceof Collection) saveChildren((Collection<?>) value);
		}
	}

	/** Rebuilds an object from its stored record. */
	static ParseObject fromRecord(String className, JSONObject record) {
		ParseObject object = create(className);
		object.objectId = record.optString("objectId");
		object.createdAt = new Date(record.optLong("createdAt"));
		for (Iterator<String> it = record.keys(); it.hasNext();) {
			String key = it.next();
			Object value = record.opt(key);
			if (key.startsWith("_") || key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")
					|| value instanceof JSONObject && "Relation".equals(((JSONObject) value).optString("__type"))) {
				continue;
			}
			object.data.put(key, decode(value));
		}
		return object;
	}

	/** Store form of a value: pointers and files as typed JSON objects, lists as arrays. */
	static Object encode(Object value) {
		try {
			if (value instanceof ParseObject) {
				ParseObject object = (ParseObject) value;
				return new JSONObject().put("__type", "Pointer").put("className", object.className).put("objectId", object.objectId);
			} else if (value instanceof ParseFile) {
				ParseFile file = (ParseFile) value;
				return new JSONObject().put("__type", "File").put("name", file.getName()).put("url", file.getUrl());
			} else if (value instanceof JSONObject) {
				return new JSONObject(value.toString());
			} else if (value instanceof JSONArray) {
				return new JSONArray(value.toString());
			} else if (value instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object element : (Collection<?>) value) array.put(encode(element));
				return array;
			} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
				return value;
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("invalid type for value: " + value.getClass());
	}

	static Object decode(Object value) {
		try {
			if (value instanceof JSONObject) {
				JSONObject object = (JSONObject) value;
				String type = object.optString("__type");
				if ("Pointer".equals(type)) {
					ParseObject pointer = create(object.getString("className"));
					pointer.objectId = object.getString("objectId");
					return pointer;
				} else if ("File".equals(type)) {
					return new ParseFile(object.getString("name"), object.getString("url"));
				}
				return new JSONObject(object.toString());
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
				return list;
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return value == JSONObject.NULL ? null : value;
	}
}
