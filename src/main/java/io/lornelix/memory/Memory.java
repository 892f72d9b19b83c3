/*
 * Estimates heap usage of in-memory data and watches the JVM for heap pressure. The static
 * initializer registers a MemoryListener on the memory MXBean and arms a collection-usage
 * threshold on old-generation heap pools. It also obtains Unsafe, which getStructSize needs to
 * read field offsets. The getSize overloads add a fixed array header to per-element sizes and
 * recurse into nested arrays, lists and Sizable objects. The estimate methods use fixed per-type
 * figures, and the pooling methods replace equal values in arrays with one shared instance while
 * counting each distinct value once.
 */
package io.lornelix.memory;

import io.lornelix.Base;
import io.lornelix.collection.ArrayPooledByteArray;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfBaseOptions;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.NotificationEmitter;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

import sun.misc.Unsafe;

public class Memory {

	/**
	 * Fixed byte estimates used by the methods below: REFERENCE_SIZE is charged per slot of an
	 * object array and SIZE_ARRAY once per array header.
	 */
	public static final long REFERENCE_SIZE = 4;
	public static final long SHORT_CLASS_SIZE = 16L;
	public static final long INTEGER_CLASS_SIZE = Integer.BYTES + 12;
	public static final long LONG_CLASS_SIZE = 24L;
	public static final long DOUBLE_CLASS_SIZE = 24L;
	public static final long STRING_CLASS_SIZE = 40L;
	private static final long DATE_SIZE = LONG_CLASS_SIZE;
	private static final long TIMESTAMP_SIZE = LONG_CLASS_SIZE + 8;
	private static final long INSTANT_SIZE = LONG_CLASS_SIZE;
	public static final long SIZE_ARRAY = 16L;

	/**
	 * Per-class cache of getStructSize results, so each class is measured by reflection only once.
	 */
	private static final Map<Class<?>,Long> SIZES = new HashMap<>();
	private static final Logger LOGGER = LogManager.getLogger(Memory.class);


	/**
	 * Set by the static initializer; if that lookup fails it stays null, and getStructSize cannot
	 * compute an uncached class.
	 */
	static Unsafe unsafe;

	static {
		LOGGER.info("Initializing memory listener...");
		try {
			// Every step of this listener setup sits in one try block, so a failure is only logged
			// and class loading still succeeds.
			MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
			NotificationEmitter emitter = (NotificationEmitter) mbean;
			MemoryListener listener = new MemoryListener();
			emitter.addNotificationListener(listener, null, null);
			List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean pool : pools) {
				if (pool.getType() == MemoryType.HEAP) {
					long max = pool.getUsage().getMax();
					if (pool.isCollectionUsageThresholdSupported()
							&& (pool.getName().toLowerCase().contains("old"))) {
						long seuil = getMaxHeapBeforeMemoryLow(max);
						pool.setCollectionUsageThreshold(seuil);
						// The listener's free block is half the gap between pool max and
						// threshold: with max 1000 MB and a threshold of 750 MB it is 125 MB.
						listener.freeSize = (max - seuil) / 2;
						LOGGER.info(pool.getName() + ": max=" + FileUtils.byteCountToDisplaySize(max) + " threshold="
								+ FileUtils.byteCountToDisplaySize(seuil) + " free-bloc="
								+ FileUtils.byteCountToDisplaySize(listener.freeSize));
					} else
						LOGGER.info(pool.getName() + ": max=" + FileUtils.byteCountToDisplaySize(max));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail initializing memory listening.", e);
		}
		try {
			// Unsafe has no public constructor, so its singleton is read from the private static
			// field by reflection.
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
		} catch (Exception e) {
			Base.log(e);
		}
	}


	/**
	 * Threshold is the pool max times the configured coefficient, rounded down: a coefficient of
	 * 0.75 on 1000 bytes gives 750.
	 */
	public static long getMaxHeapBeforeMemoryLow(long max) {
		return (long) Math.floor(max * ConfBaseOptions.MEMORY_COEF.getDouble());
	}


	public static long getSize(byte[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length;
	}


	public static long getSize(byte[][] tab) {
		if (tab == null)
			return 0;
		// Header plus one reference per row plus each row's own size: two rows of 10 bytes give 16
		// + 8 + 26 + 26 = 76.
		long size = SIZE_ARRAY;
		size += REFERENCE_SIZE * tab.length;
		for (byte[] line: tab) {
			size += getSize(line);
		}
		return size;
	}


	public static long getSize(int[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length * Integer.BYTES;
	}


	public static long getSize(float[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length * Float.BYTES;
	}


	public static long getSize(double[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length * Double.BYTES;
	}


	public static long getSize(long[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length * Long.BYTES;
	}


	public static long getSize(short[] tab) {
		if (tab == null)
			return 0;
		return SIZE_ARRAY + tab.length * Short.BYTES;
	}


	public static long getSize(Sizable ref) {
		if (ref == null)
			return 0;
		return ref.getMemorySize();
	}


	public static long getSize(Sizable[] tab) {
		if (tab == null)
			return 0;
		// Each slot is charged 8 bytes here, and null elements add only that slot.
		long size = SIZE_ARRAY + 8 * tab.length;
		for (Sizable e: tab) {
			if (e != null) {
				size += e.getMemorySize();
			}
		}
		return size;
	}


	public static long getSize(RoaringBitmap tab) {
		if (tab == null)
			return 0;
		// trim() shrinks the bitmap's internal storage before it is measured, so this call changes
		// the bitmap as well as sizing it.
		tab.trim();
		return tab.getSizeInBytes();
	}


	public static long getSize(ArrayList<RoaringBitmap> tab) {
		if (tab == null)
			return 0;
		// Shallow size of the list object itself, then each element; null elements add 0 through
		// getSize.
		long size = getStructSize(tab);
		for (RoaringBitmap bit: tab) {
			size += getSize(bit);
		}
		return size;
	}


	public static long getSize(ArrayList<RoaringBitmap>[] tab) {
		if (tab == null)
			return 0;
		// Only the array header is charged; the slots get no reference size, and null lists add 0.
		long size = SIZE_ARRAY;
		for (ArrayList<RoaringBitmap> list: tab) {
			size += getSize(list);
		}
		return size;
	}


	public static long getSizeShort(ArrayList<short[]> tab) {
		if (tab == null)
			return 0;
		long size = getStructSize(tab);
		for (short[] bit: tab) {
			size += getSize(bit);
		}
		return size;
	}


	public static long getSizeShort(ArrayList<short[]>[] tab) {
		if (tab == null)
			return 0;
		long size = SIZE_ARRAY;
		for (ArrayList<short[]> list: tab) {
			size += getSizeShort(list);
		}
		return size;
	}


	public static long getSizeByte(ArrayList<byte[]> tab) {
		if (tab == null)
			return 0;
		long size = getStructSize(tab);
		for (byte[] bit: tab) {
			size += getSize(bit);
		}
		return size;
	}


	public static long getSizeByte(ArrayList<byte[]>[] tab) {
		if (tab == null)
			return 0;
		long size = SIZE_ARRAY;
		for (ArrayList<byte[]> list: tab) {
			size += getSizeByte(list);
		}
		return size;
	}


	public static long getStructSize(Object o) {
		Class<? extends Object> c = o.getClass();
		return getStructSize(c);
	}


	/**
	 * Shallow size of an instance, derived from the highest non-static field offset, rounded to 8 bytes.
	 */
	public static long getStructSize(Class clazz) {
		// A cached size is returned without reflection.
		Long sz = SIZES.get(clazz);
		if (sz != null) {
			return sz;
		}
		Set<Field> fields = new HashSet<>();
		Class tmp = clazz;
		// Walks up to Object and collects instance fields of the class and all its superclasses,
		// since inherited fields also take space in the instance.
		while (tmp != Object.class) {
			Field[] classfields = tmp.getDeclaredFields();
			for (Field f: classfields) {
				if ((f.getModifiers() & Modifier.STATIC) == 0) {
					fields.add(f);
				}
			}
			tmp = tmp.getSuperclass();
		}
		// Offsets start at 0, so a class with no instance fields gets 8.
		long maxSize = 0;
		for (Field f: fields) {
			long offset = unsafe.objectFieldOffset(f);
			if (offset > maxSize) {
				maxSize = offset;
			}
		}
		// The highest offset marks where the last field starts; the next multiple of 8 covers that
		// field's width: offset 12 gives 16, and offset 16 gives 24.
		sz = ((maxSize / 8) + 1) * 8;
		SIZES.put(clazz, sz);
		return sz;
	}


	public static long getSize(ArrayPooledByteArray[] datas, byte gen) {
		long result = 0;
		if (datas != null) {
			// Four bytes per slot plus each element's size for the given generation; no array
			// header is added.
			result += datas.length * 4L;
			for (ArrayPooledByteArray data: datas) {
				if (data != null) {
					result += data.getMemorySize(gen);
				}
			}
		}
		return result;
	}


	/**
	 * This method estimates the size of the given objects
	 */
	public static long estimateSizeWithJavaHeader(final Object[] result) {
		// Example: ["ab", 5] gives 12 + 2*8 + (32 + 4*2) + 16 = 84.
		if (result == null) {
			return 0;
		}
		// Take into account the java object overhead
		return 12 + result.length * 8 + Stream.of(result).mapToLong(Memory::estimateObjectSize).sum();
	}


	public static long estimateSizeWithoutJavaHeader(final Object[] result) {
		if (result == null) {
			return 0;
		}
		return Stream.of(result).mapToLong(Memory::estimateObjectSizeWithoutJavaHeader).sum();
	}


	/**
	 * Counts only payload bytes: one per string character, the primitive width for boxed numbers,
	 * and 128 for types not listed.
	 */
	public static long estimateObjectSizeWithoutJavaHeader(final Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Boolean || o instanceof Byte) {
			return 1;
		}
		if (o instanceof Integer || o instanceof Float) {
			return 4;
		}
		if (o instanceof Long || o instanceof Double) {
			return 8;
		}
		if (o instanceof String) {
			return o.toString().length();
		}
		if (o instanceof Short) {
			return 2;
		}
		if (o instanceof Timestamp || o instanceof Date) {
			return 8;
		}
		// The cast to Object[] lets nested arrays be summed recursively.
		if (o.getClass().isArray()) {
			Object[] tab = (Object[]) o;
			return estimateSizeWithoutJavaHeader(tab);
		}
		if (o instanceof Sizable) {
			return ((Sizable) o).getMemorySize();
		}
		return 128L;
	}


	/**
	 * Same idea as above, but with object overhead: strings are 32 plus 4 per character, and
	 * unknown types fall back to 1024.
	 */
	public static long estimateObjectSize(final Object o) {
		if (o == null) {
			return 0;
		}
		if (o.getClass().isArray()) {
			Object[] tab = (Object[]) o;
			return estimateSizeWithJavaHeader(tab);
		}
		if (o instanceof Integer) {
			return INTEGER_CLASS_SIZE;
		}
		if (o instanceof Long) {
			return LONG_CLASS_SIZE;
		}
		if (o instanceof Double) {
			return DOUBLE_CLASS_SIZE;
		}
		if (o instanceof String) {
			return 32L + 4L * o.toString().length();
		}
		if (o instanceof Short) {
			return SHORT_CLASS_SIZE;
		}
		if (o instanceof Timestamp) {
			return TIMESTAMP_SIZE;
		}
		if (o instanceof Date) {
			return DATE_SIZE;
		}
		if (o instanceof Sizable) {
			return ((Sizable) o).getMemorySize();
		}
		return 1024L;
	}


	public static int optimizeAndComputedUsedMemory(final Map<Object,Object> objectsPool, final Object[] objects1,
			final Object[] objects2, final Object[] objects3, final Object[] objects4) {
		// All four arrays share one pool, so a value already pooled from an earlier array is
		// replaced with that instance in a later one and is not counted again; the sum is capped
		// at Integer.MAX_VALUE.
		final long memoryUsage = updatePooledValues(objectsPool, objects1) + updatePooledValues(
				objectsPool, objects2) + updatePooledValues(objectsPool, objects3) + updatePooledValues(objectsPool,
						objects4);
		return (int) Math.min(Integer.MAX_VALUE, memoryUsage);
	}


	private static long updatePooledValues(final Map<Object,Object> map, final Object[] objs) {
		if (objs == null) {
			return 0;
		}
		if (objs.length == 0) {
			return SIZE_ARRAY;
		}
		// Header plus four bytes per slot, before any element is counted.
		long result = SIZE_ARRAY + 4L * objs.length;

		for (int i = 0; i < objs.length; i++) {
			final Object obj = objs[i];

			final Object existingObject = map.get(obj);

			// A value equal to one already pooled is swapped for the pooled instance and adds no
			// size.
			if (null != existingObject) {
				objs[i] = existingObject;
			} else {
				if (obj instanceof String) {
					final String str = (String) obj;
					// "NULL" and empty strings are replaced by literal constants and add no size;
					// other new strings add 40 + 2 per character, so "abc" adds 46.
					if ("NULL".equals(str))
						objs[i] = "NULL";
					else if (str.isEmpty())
						objs[i] = "";
					else
						result += STRING_CLASS_SIZE + 2L * str.length();
				} else if (obj instanceof Double) {
					final Double d = (Double) obj;
					// NaN and values equal to the shared zero and one constants are replaced by
					// those constants at no cost; other new doubles add DOUBLE_CLASS_SIZE.
					if (d.isNaN())
						objs[i] = Constants.DOUBLE_NAN;
					else if (Constants.DOUBLE_ZERO.equals(d))
						objs[i] = Constants.DOUBLE_ZERO;
					else if (Constants.DOUBLE_ONE.equals(d))
						objs[i] = Constants.DOUBLE_ONE;
					else
						result += DOUBLE_CLASS_SIZE;
				} else if (obj instanceof Short) {
					result += SHORT_CLASS_SIZE;
				} else if (obj instanceof Integer) {
					result += INTEGER_CLASS_SIZE;
				} else if (obj instanceof Long) {
					result += LONG_CLASS_SIZE;
				} else if (obj instanceof Instant) {
					result += INSTANT_SIZE;
				}
				// Every new value is pooled as its own key, whether or not a size was charged, so
				// later equal values reuse it; types not listed above add only their slot.
				map.put(obj, obj);
			}

		}

		return result;
	}
}
