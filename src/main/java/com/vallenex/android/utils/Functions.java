package com.vallenex.android.utils;

import com.vallenex.android.utils.async.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set of static functional helpers.
 */

public final class Functions {
	/**
	 * Define the interface of any Function that returns a value based in one
	 * param.
	 * 
	 * @param <Result>
	 *            The type returned when executing this function.
	 * @param <Param>
	 *            The type of the param that is received by this function.
	 */
	public static interface F1<Result, Param> {

		/**
		 * The main method that apply each function.
		 * 
		 * @param p
		 *            The param.
		 * @return The resulting object.
		 */
		public Result apply(Param p);
	}

	/**
	 * Define the interface of any Function that returns a value based in two
	 * params.
	 * 
	 * @param <Result>
	 *            The type returned when executing this function.
	 * @param <Param1>
	 *            The type of the first param.
	 * @param <Param2>
	 *            The type of the second param.
	 */
	public static interface F2<Result, Param1, Param2> {

		/**
		 * The main method that apply each function.
		 * 
		 * @param p1
		 *            The first param.
		 * @param p2
		 *            The second param.
		 * @return The resulting object.
		 */
		public Result apply(Param1 p1, Param2 p2);

	}

	/**
	 * Define the interface of any Function that returns a value based in a list
	 * of params.
	 * 
	 * @param <Result>
	 *            The type returned when executing this function.
	 * @param <Param>
	 *            The type of the params that is received by this function.
	 */
	public static interface FN<Result, Param> {

		/**
		 * The main method that apply each function.
		 * 
		 * @param params
		 *            The array of params.
		 * @return The resulting object.
		 */
		public Result apply(Param... params);
	}

	/**
	 * A consumer that is not a producer. It can be used if you want to separate
	 * the effects (in system state) and some treatment in which you don't even
	 * care to produce a result. It is a shortcut for a F1 that contain
	 * the word <i>Void</i> in place of the result.
	 * 
	 * @param <T>
	 *            The type of the object that is received.
	 */
	public static interface Consumer<T> {
		/**
		 * The returned consumer runs this one and then after with the same argument. after is
		 * checked eagerly, so a null fails here and not on first use.
		 */
		public default Consumer<T> andThen(Consumer<? super T> after) {
            Objects.requireNonNull(after);
            return (T t) -> { accept(t); after.accept(t); };
        }

        /**
         * Performs this operation on the given argument.
         *
         * @param t the input argument
         */
        void accept(T t);

	}
	
	public interface BooleanSupplier {
        /**
         * Gets a result.
         *
         * @return a result
         */
        boolean getAsBoolean();
    }
	
	public interface Predicate<T> {
        boolean test(T t);

        default Predicate<T> and(Predicate<? super T> other) {
            Objects.requireNonNull(other);
            // Short-circuits: other is not tested when this predicate is false. In or() it is
            // skipped when this one is true.
            return (t) -> test(t) && other.test(t);
        }
        
        default Predicate<T> negate() {
            return (t) -> !test(t);
        }
        
        default Predicate<T> or(Predicate<? super T> other) {
            Objects.requireNonNull(other);
            return (t) -> test(t) || other.test(t);
        }
        
        static <T> Predicate<T> isEqual(Object targetRef) {
            // A null target matches only null items. Otherwise the target's equals decides, so it
            // is never called on a null receiver.
            return (null == targetRef)
                    ? object -> object == null
                    : targetRef::equals;
        }
    }

	/**
	 * A functional data object containing the first and the rest of a list.
	 * This data object is immutable.
	 * 
	 */
	public static final class Cell<CAR, CDR> {
		final private CAR car;
		final private CDR cdr;

		/**
		 * @param car
		 *            The first element of a list.
		 * @param cdr
		 *            The rest of a list.
		 */
		public Cell(CAR car, CDR cdr) {
			this.car = car;
			this.cdr = cdr;
		}

		/**
		 * @return The first element of a list.
		 */
		public CAR car() {
			return car;
		}

		/**
		 * @return The rest of the list.
		 */
		public CDR cdr() {
			return cdr;
		}

	}

	/**
	 * A functional object that keeps only the elements of a given type from a
	 * list. Each application will return a new unmodifiable list.
	 * 
	 * @param <O>
	 *            The type of the kept elements.
	 * @param <I>
	 *            The type of the elements to filter.
	 */
	public static class Filter<O, I> implements F1<List<O>, List<I>> {
		private final Class<O> type;

		/**
		 * @param type
		 *            The type used to filter objects.
		 */
		public Filter(Class<O> type) {
			this.type = type;
		}

		/**
		 * Filters the objects, returning a unmodifiable list with the desired
		 * objects.
		 * 
		 * @param objects
		 *            The objects to be filtered.
		 * @return The filtered objects.
		 */
		@Override
		public List<O> apply(List<I> objects) {
			final List<O> newObjects = new ArrayList<O>();

			for (final I object : objects) {
				// Matches subclasses too, so Filter(Number.class) keeps Integer and Double. A null
				// element throws NullPointerException here.
				if (type.isAssignableFrom(object.getClass())) {
					newObjects.add(type.cast(object));
				}
			}

			// Each call builds a fresh list and wraps it read-only. Editing the input later does
			// not change the result.
			return Collections.unmodifiableList(newObjects);
		}

	}

	/**
	 * A functional object that is able to collect elements from a group of
	 * {@link Future} lists. If one of the {@link Future}s fails, that future
	 * is returned instead.
	 * 
	 * @param <T>
	 *            The type objects that are inside the lists.
	 */
	public static class Collector<T> implements FN<Future<List<T>>, Future<List<T>>> {

		/**
		 * Returns a collected list of the futures received.
		 * 
		 * @param futures
		 *            The futures that should be collected.
		 * 
		 */
		@Override
		public Future<List<T>> apply(Future<List<T>>... futures) {
			final List<T> resources = new ArrayList<T>();
			// Futures are awaited in argument order and each get() blocks. On the first failure
			// that future is returned as-is, and the elements already collected are dropped.
			for (final Future<List<T>> future : futures) {
				try {
					resources.addAll(future.get());
				}
				catch (final Exception e) {
					return future;
				}
			}
			return new Present<List<T>>(resources);
		}
	}

	private static Random dice;

	/**
	 * Returns a list of filtered elements.
	 * 
	 * @param function
	 *            The function to filter the elements.
	 * @param list
	 *            The list of elements.
	 * @return A new list filtered.
	 */
	public static <E> List<E> filter(F1<Boolean, E> function, Collection<E> list) {
		final List<E> filtered = new ArrayList<E>(list.size());
		for (final E element : list) {
			if (function.apply(element)) {
				filtered.add(element);
			}
		}
		return filtered;
	}

	public static <O, I> List<O> map(F1<O, I> function, Collection<? extends I> collection) {
		final List<O> list = new ArrayList<O>(collection.size());
		for (final I element : collection) {
			list.add(function.apply(element));
		}
		return list;
	}

	public static <T> F1<Boolean, T> predicate(final T predicate) {
		return new F1<Boolean, T>() {

			@Override
			public Boolean apply(T item) {
				// Null-safe equality: both null gives true, and a null predicate against a
				// non-null item gives false.
				if (predicate == null && item == null) {
					return true;
				}
				if (predicate != null) {
					return predicate.equals(item);
				}
				return false;
			}
		};
	}

	public static <T> F1<Boolean, T> predicate(final T predicate, final Comparator<T> comparator) {
		return new F1<Boolean, T>() {

			@Override
			public Boolean apply(T item) {
				// The comparator takes the predicate as its first argument, so it must accept a
				// null predicate if one is passed.
				return comparator.compare(predicate, item) == 0;
			}
		};
	}

	public static <CAR, CDR> Cell<CAR, CDR> cons(CAR car, CDR cdr) {
		return new Cell<CAR, CDR>(car, cdr);
	}

	public static <T> F1<T, T> sleep(final long miliseconds) {
		return new F1<T, T>() {

			@Override
			public T apply(T result) {
				try {
					// An interrupt only cuts the wait short; the result is still returned and the
					// interrupt status is not restored.
					Thread.sleep(miliseconds);
				}
				catch (InterruptedException e) {

				}
				return result;
			}

		};
	}

	public static <T> F1<T, T> russianRoulette(final int chambers) {
		if (chambers < 1) {
			throw new IllegalArgumentException("Not enough chambers: " + chambers);
		}
		return new F1<T, T>() {

			@Override
			public T apply(T result) {
				// Fails on every call when chambers is 1. Otherwise it fails when nextInt(chambers
				// - 1) returns 0: with chambers 4 that is 1 in 3, not 1 in 4.
				if (chambers == 1 || dice().nextInt(chambers - 1) == 0) {
					throw new RuntimeException("The Russian roulette backfired at " + new Date());
				}
				return result;
			}

		};
	}

	private static Random dice() {
		// Lazy creation is unsynchronized, so concurrent first calls may each create a Random.
		if (dice == null) {
			dice = new Random();
		}
		return dice;
	}

	/**
	 * Converts a group of lists into a one.
	 * 
	 * @param lists
	 *            The lists to fold.
	 * @return The list folded.
	 */
	public static <T> List<T> collect(List<T>... lists) {
		final List<T> collect = new ArrayList<T>();
		for (final List<T> list : lists) {
			collect.addAll(list);
		}
		return collect;
	}

	public static boolean equals(Object object1, Object object2) {
		// Reference equality covers both-null. Otherwise object1 must be non-null for its equals
		// to be used.
		return object1 == object2 || (object1 != null && object1.equals(object2));
	}

	public static boolean areEqualJSON(JSONObject json1, JSONObject json2) {
		if (json1 == json2) {
			return true;
		}

		if (json1 == null || json2 == null) {
			return false;
		}

		// First compare length of both JSONs
		if (json1.length() != json2.length()) {
			return false;
		}

		// Iterate all json1 keys and compare the values of json1 and json2 for each key
		for (Iterator<String> iterator = json1.keys(); iterator.hasNext(); ) {
			String key = iterator.next();

			// Nested JSONObjects and JSONArrays are compared by content; other values use their
			// own equals. A key missing from json2
			// gives null from opt and fails against a non-null value.
			if (!jsonValuesEqual(json1.opt(key), json2.opt(key))) {
				return false;
			}
		}

		return true;
	}

	private static boolean jsonValuesEqual(Object value1, Object value2) {
		if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
			return areEqualJSON((JSONObject) value1, (JSONObject) value2);
		}
		if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
			final JSONArray array1 = (JSONArray) value1;
			final JSONArray array2 = (JSONArray) value2;
			if (array1.length() != array2.length()) {
				return false;
			}
			for (int i = 0; i < array1.length(); i++) {
				if (!jsonValuesEqual(array1.opt(i), array2.opt(i))) {
					return false;
				}
			}
			return true;
		}
		return equals(value1, value2);
	}
}
