/*
 * Stands in for the application server's database: one in-memory store shared by every session
 * of the server replacement (rxserver.RxServer). Rows are the client's own typesg beans; ids are
 * given out in order per table; queries match rows by example.
 */
package rxserver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RxStore {

	/**
	 * Last ids live only in this object, so every table's ids start again at 1 whenever a new
	 * store is made. Nothing here is kept on disk.
	 */
	private final Map<String, Integer> m_LastIds = new HashMap<String, Integer>();
	private final Map<String, LinkedList<Object>> m_Tables = new HashMap<String, LinkedList<Object>>();
	private final Map<String, Object> m_Values = new HashMap<String, Object>();

	/** Returns the next id of the table: 1, 2, 3... */
	public synchronized int nextId(String table) {
		Integer last = m_LastIds.get(table);
		int id = (last == null) ? 1 : last.intValue() + 1;
		m_LastIds.put(table, id);
		return id;
	}

	/** Returns the live rows of a table; callers synchronize on the store while they use it. */
	@SuppressWarnings("unchecked")
	public synchronized <T> LinkedList<T> table(String name) {
		LinkedList<Object> rows = m_Tables.get(name);
		if (rows == null) {
			rows = new LinkedList<Object>();
			m_Tables.put(name, rows);
		}
		return (LinkedList<T>) rows;
	}

	/** Keyed values (files, blobs) of a named map. */
	@SuppressWarnings("unchecked")
	public synchronized <V> Map<Object, V> map(String name) {
		Object map = m_Values.get(name);
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<Object, V>());
			m_Values.put(name, map);
		}
		return (Map<Object, V>) map;
	}

	/** The rows of the table that match the query by example (see matches). */
	public synchronized <T> LinkedList<T> select(String table, Object query, boolean caseSensitive) {
		LinkedList<T> result = new LinkedList<T>();
		for (Object row : this.<Object>table(table)) {
			if (query == null || matches(query, row, caseSensitive)) {
				@SuppressWarnings("unchecked")
				T t = (T) row;
				result.add(t);
			}
		}
		return result;
	}

	/** The rows of the table whose part (read with the getter path, see intValue) matches the query. */
	public synchronized <T> LinkedList<T> select(String table, String partPath, Object query, boolean caseSensitive) {
		LinkedList<T> result = new LinkedList<T>();
		for (T row : this.<T>table(table)) {
			if (query == null || matches(query, value(row, partPath), caseSensitive))
				result.add(row);
		}
		return result;
	}

	/** Stores the new row in the place of the old one: the new row takes the old row's id. */
	public synchronized <T> T update(String table, String idGetter, Object oldRow, T newRow) {
		setInt(newRow, idGetter.replaceFirst("get(?=[^.]*$)", "set"), intValue(oldRow, idGetter));
		return replace(table, idGetter, newRow);
	}

	/** The row whose id (read with the getter) is the given id, or null. */
	public synchronized <T> T find(String table, String idGetter, int id) {
		for (Object row : this.<Object>table(table)) {
			if (intValue(row, idGetter) == id) {
				@SuppressWarnings("unchecked")
				T t = (T) row;
				return t;
			}
		}
		return null;
	}

	/** Adds the row under a new id set with the setter; returns the row. */
	public synchronized <T> T insert(String table, String idSetter, T row) {
		setInt(row, idSetter, nextId(table));
		table(table).add(row);
		return row;
	}

	/**
	 * Replaces the row with the same id as the new row (an id of 0 or one not stored inserts it
	 * under a new id); returns the stored row.
	 */
	public synchronized <T> T replace(String table, String idGetter, T row) {
		int id = intValue(row, idGetter);
		LinkedList<Object> rows = table(table);
		for (int n = 0; n < rows.size(); n++) {
			if (id > 0 && intValue(rows.get(n), idGetter) == id) {
				rows.set(n, row);
				return row;
			}
		}
		return insert(table, idGetter.replaceFirst("get(?=[^.]*$)", "set"), row);
	}

	/** Removes the rows with the given id. */
	public synchronized void delete(String table, String idGetter, int id) {
		java.util.Iterator<Object> it = table(table).iterator();
		while (it.hasNext()) {
			if (intValue(it.next(), idGetter) == id)
				it.remove();
		}
	}

	/**
	 * A row matches when every field that the query sets (differs from a new bean of its class;
	 * an empty string counts as unset) has the same value in the row. Strings compare as SQL LIKE
	 * patterns ('%' any run, '_' any character, '' one quote), case-insensitively unless asked otherwise.
	 */
	public static boolean matches(Object query, Object row, boolean caseSensitive) {
		if (!query.getClass().isInstance(row))
			return false;
		Object empty;
		try {
			empty = query.getClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("No query by example for " + query.getClass(), e);
		}
		for (Class<?> c = query.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.getType() == boolean.class)
					continue;
				try {
					f.setAccessible(true);
					Object q = f.get(query);
					if (q == null || q.equals(f.get(empty)) || "".equals(q))
						continue;
					Object r = f.get(row);
					if (q instanceof String) {
						if (r == null || !like((String) q, (String) r, caseSensitive))
							return false;
					} else if (!q.equals(r)) {
						return false;
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return true;
	}

	static boolean like(String pattern, String value, boolean caseSensitive) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.replace("''", "'").toCharArray()) {
			if (ch == '%')
				re.append(".*");
			else if (ch == '_')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(ch)));
		}
		int flags = caseSensitive ? Pattern.DOTALL : (Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return Pattern.compile(re.toString(), flags).matcher(value).matches();
	}

	/** The value read with a getter path: getter names joined by dots ("getPlan.getPlanID"); null path: the bean. */
	static Object value(Object bean, String getterPath) {
		if (getterPath == null)
			return bean;
		try {
			for (String getter : getterPath.split("\\."))
				bean = bean.getClass().getMethod(getter).invoke(bean);
			return bean;
		} catch (Exception e) {
			throw new IllegalArgumentException(getterPath + " of " + bean.getClass(), e);
		}
	}

	static int intValue(Object bean, String getterPath) {
		return ((Number) value(bean, getterPath)).intValue();
	}

	/** Sets an int with a setter path: getters, then the setter ("getPlan.setPlanID"). */
	static void setInt(Object bean, String setterPath, int value) {
		int dot = setterPath.lastIndexOf('.');
		if (dot > 0)
			bean = value(bean, setterPath.substring(0, dot));
		String setter = setterPath.substring(dot + 1);
		try {
			bean.getClass().getMethod(setter, int.class).invoke(bean, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(setter + " of " + bean.getClass(), e);
		}
	}

	/** A deep copy of a serializable object. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T object) {
		if (object == null)
			return null;
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return (T) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies a list into a LinkedList (the type the proxies answer with). */
	static <T> LinkedList<T> linked(List<T> list) {
		return new LinkedList<T>(list);
	}
}
