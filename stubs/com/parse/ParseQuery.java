/*
 * Stand-in for com.parse.ParseQuery (Parse Android SDK 1.x): runs against the local store of
 * com.parse.Parse. Equality filters, one sort key, skip and limit (100 when not set, as the server
 * does); a relation's query reads the relation's stored members. Results are cached in memory
 * once a cache policy is set; CACHE_ELSE_NETWORK answers from a cached result younger than the max
 * cache age.
 */
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseQuery<T extends ParseObject> {

	/**
	 * Only two of the SDK's cache policies exist in this stub; the SDK's enum also has
	 * IGNORE_CACHE, CACHE_ONLY, NETWORK_ELSE_CACHE and CACHE_THEN_NETWORK.
	 */
	public enum CachePolicy {
		NETWORK_ONLY, CACHE_ELSE_NETWORK
	}

	private static final Map<String, CachedResult> cache = new HashMap<String, CachedResult>();

	private static class CachedResult {
		final String className;
		final List<JSONObject> records;
		final long time = System.currentTimeMillis();

		CachedResult(String className, List<JSONObject> records) {
			this.className = className;
			this.records = records;
		}
	}

	private final String className;
	private final ParseRelation<T> relation;
	private final Map<String, Object> where = new LinkedHashMap<String, Object>();
	private String orderKey;
	private boolean descending;
	private int limit = -1;
	private int skip;
	/** Null until set: no cache, as the SDK's IGNORE_CACHE. */
	private CachePolicy cachePolicy;
	private long maxCacheAge = Long.MAX_VALUE;

	public ParseQuery(Class<T> subclass) {
		className = subclass.getAnnotation(ParseClassName.class).value();
		relation = null;
	}

	ParseQuery(ParseRelation<T> relation) {
		className = null;
		this.relation = relation;
	}

	static void clearCache() {
		synchronized (Parse.LOCK) {
			cache.clear();
		}
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		where.put(key, ParseObject.encode(value));
		return this;
	}

	public ParseQuery<T> orderByDescending(String key) {
		orderKey = key;
		descending = true;
		return this;
	}

	/**
	 * No upper bound is applied here, while the Parse server caps a query's limit at 1000.
	 */
	public ParseQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public ParseQuery<T> setSkip(int skip) {
		this.skip = skip;
		return this;
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public void setMaxCacheAge(long maxAgeInMilliseconds) {
		this.maxCacheAge = maxAgeInMilliseconds;
	}

	public boolean hasCachedResult() {
		synchronized (Parse.LOCK) {
			return cache.containsKey(cacheKey());
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> find() throws ParseException {
		synchronized (Parse.LOCK) {
			String key = cacheKey();
			CachedResult result = cache.get(key);
			if (cachePolicy != CachePolicy.CACHE_ELSE_NETWORK || result == null
					|| System.currentTimeMillis() - result.time > maxCacheAge) {
				result = run();
				if (cachePolicy != null) cache.put(key, result);
			}
			List<T> objects = new ArrayList<T>();
			for (JSONObject record : result.records) objects.add((T) ParseObject.fromRecord(result.className, record));
			return objects;
		}
	}

	/**
	 * Unlike the SDK, which runs the query on a background thread, this stub runs find on the
	 * calling thread and posts only the callback.
	 */
	public void findInBackground(final FindCallback<T> callback) {
		List<T> objects = null;
		ParseException error = null;
		try {
			objects = find();
		} catch (ParseException e) {
			error = e;
		}
		final List<T> o = objects;
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(o, e);
			}
		});
	}

	public T getFirst() throws ParseException {
		int oldLimit = limit;
		limit = 1;
		try {
			List<T> objects = find();
			if (objects.isEmpty()) throw new ParseException("no results found for query");
			return objects.get(0);
		} finally {
			limit = oldLimit;
		}
	}

	public T get(String objectId) throws ParseException {
		whereEqualTo("objectId", objectId);
		return getFirst();
	}

	/** The server's side of the query. */
	private CachedResult run() {
		String cls = className;
		JSONObject table;
		Set<String> members = null;
		if (relation != null) {
			JSONObject stored = relation.stored();
			if (stored == null) return new CachedResult(null, new ArrayList<JSONObject>());
			cls = stored.optString("className");
			members = new HashSet<String>();
			JSONArray ids = stored.optJSONArray("objects");
			for (int i = 0; ids != null && i < ids.length(); i++) members.add(ids.optString(i));
		}
		table = Parse.table(cls);
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (Iterator<String> it = table.keys(); it.hasNext();) {
			JSONObject record = table.optJSONObject(it.next());
			if (members != null && !members.contains(record.optString("objectId"))) continue;
			boolean match = true;
			for (Map.Entry<String, Object> entry : where.entrySet()) {
				match &= same(record.opt(entry.getKey()), entry.getValue());
			}
			if (match) records.add(record);
		}
		if (orderKey != null) {
			Collections.sort(records, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					int c = compareValues(a.opt(orderKey), b.opt(orderKey));
					return descending ? -c : c;
				}
			});
		}
		int from = Math.min(skip, records.size());
		int to = Math.min(records.size(), from + (limit < 0 ? 100 : limit));
		return new CachedResult(cls, new ArrayList<JSONObject>(records.subList(from, to)));
	}

	private static boolean same(Object stored, Object wanted) {
		if (stored instanceof Number && wanted instanceof Number) {
			return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
		}
		return stored != null && stored.equals(wanted);
	}

	/** Missing values sort lowest, numbers by value, anything else by its text. */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}

	private String cacheKey() {
		String owner = relation == null ? "" : relation.cacheKey();
		return className + owner + where + orderKey + descending + limit + "/" + skip;
	}
}
