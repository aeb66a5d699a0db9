package rs.lib.collection;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
	/** Tells whether its item (set before each call of matches) is the one looked for. */
	public static abstract class ListFinder<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		protected abstract boolean matches();
	}

	/** Runs on each item in turn (set before each call of run). */
	public static abstract class ItemAction<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		public abstract void run();
	}

	/** Index of the first matching item, or -1. */
	public static <T> int findIndex(List<T> list, ListFinder<T> finder) {
		// The finder is reused and its item overwritten, so one finder must not serve two searches
		// at once.
		for (int i = 0; i < list.size(); i++) {
			finder.item = list.get(i);
			if (finder.matches()) return i;
		}
		return -1;
	}

	/** The first matching item, or null. */
	public static <T> T find(List<T> list, ListFinder<T> finder) {
		int i = findIndex(list, finder);
		// A matching null item also gives null, the same as no match.
		return i == -1 ? null : list.get(i);
	}

	/**
	 * Always returns a new list, and the input list is left unchanged.
	 */
	public static <T> List<T> filter(List<T> list, ListFinder<T> finder) {
		List<T> result = new ArrayList<>();
		for (T item : list) {
			finder.item = item;
			if (finder.matches()) result.add(item);
		}
		return result;
	}

	/**
	 * The same action object receives every item, and its item holds the last one after the loop.
	 */
	public static <T> void forEach(Iterable<T> items, ItemAction<T> action) {
		for (T item : items) {
			action.item = item;
			action.run();
		}
	}
}
