/*
 * Keeps a Vector together with a cached typed array of its elements, which getArray builds lazily
 * through the subclass's createArray. Each overridden mutator calls super first and then sets the
 * cache to null, so the next getArray rebuilds it from the current contents. The boolean ones do
 * this only when they report a change. set and setElementAt write the one changed slot into the
 * cache instead. getArray and the overridden mutators are declared synchronized, matching Vector's
 * own locking on the instance.
 */
package unique.packagename.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class ArrayVector<T> extends Vector<T> {
	/**
	 * Wraps Vector's own iterator so that removing through it also drops the cached array; every
	 * other call is passed straight through.
	 */
	private class ArrayVectorIterator implements Iterator<T> {
		private Iterator<T> mIterator;
		
		public ArrayVectorIterator(Iterator<T> iterator) {
			mIterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return mIterator.hasNext();
		}

		@Override
		public T next() {
			return mIterator.next();
		}

		@Override
		public void remove() {
			mIterator.remove();
			// Removal through the iterator bypasses this class's remove overrides, so without this
			// line the cached array would still hold the removed element.
			invalidateArray();
		}
	}
	
	/**
	 * Cached element array; null means stale, and getArray or setArrayItem rebuild it on demand.
	 */
	private T[] mArray;
	
	/**
	 * Must return an array of at least the given length, because recreateArray keeps this array
	 * and ignores the value returned by toArray.
	 */
	public abstract T[] createArray(int size);
	
	/**
	 * Returns the cached array itself, not a copy, so callers share it: writes into it are seen by
	 * later getArray calls until a mutation rebuilds it.
	 */
	public synchronized T[] getArray() {
		recreateArrayIfInvalidated();
		return mArray;
	}
	
	private void invalidateArray() {
		mArray = null;
	}
	
	private void recreateArrayIfInvalidated() {
		if (mArray == null) {
			recreateArray();
		}
	}
	
	private void recreateArray() {
		T[] array = createArray(size());
		// Vector.toArray fills the given array in place when it is large enough, which
		// createArray's size argument is meant to ensure.
		toArray(array);
		
		mArray = array;
	}
	
	/**
	 * Updates one slot instead of discarding the cache, since set keeps the size unchanged. If the
	 * cache was stale, it is rebuilt first and already holds the new item, so the write only
	 * repeats it.
	 */
	private void setArrayItem(int i, T item) {
		recreateArrayIfInvalidated();
		mArray[i] = item;
	}
	
	/**
	 * Starts stale, so the first getArray call builds the array.
	 */
	public ArrayVector() {
		invalidateArray();
	}

	public ArrayVector(Collection<? extends T> collection) {
		super(collection);
		invalidateArray();
	}

	public ArrayVector(int capacity, int capacityIncrement) {
		super(capacity, capacityIncrement);
		invalidateArray();
	}

	public ArrayVector(int capacity) {
		super(capacity);
		invalidateArray();
	}

	@Override
	public synchronized void add(int index, T object) {
		super.add(index, object);
		invalidateArray();
	}

	/**
	 * Only a true result invalidates the cache; false means the contents did not change.
	 */
	@Override
	public synchronized boolean add(T object) {
		boolean result = super.add(object);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> collection) {
		boolean result = super.addAll(collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean addAll(int index, Collection<? extends T> collection) {
		boolean result = super.addAll(index, collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void addElement(T object) {
		super.addElement(object);
		invalidateArray();
	}

	@Override
	public synchronized void clear() {
		super.clear();
		invalidateArray();
	}

	@Override
	public synchronized void insertElementAt(T object, int index) {
		super.insertElementAt(object, index);
		invalidateArray();
	}

	@Override
	public synchronized T remove(int index) {
		T item = super.remove(index);
		invalidateArray();
		return item;
	}

	@Override
	public synchronized boolean remove(Object object) {
		boolean result = super.remove(object);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean removeAll(Collection<?> collection) {
		boolean result = super.removeAll(collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void removeAllElements() {
		super.removeAllElements();
		invalidateArray();
	}

	@Override
	public synchronized boolean removeElement(Object object) {
		boolean result = super.removeElement(object);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
		invalidateArray();
	}

	@Override
	protected synchronized void removeRange(int start, int end) {
		super.removeRange(start, end);
		invalidateArray();
	}

	@Override
	public synchronized T set(int index, T object) {
		// super.set runs first, so an out-of-range index throws before the cache is touched.
		T oldObject = super.set(index, object);
		setArrayItem(index, object);
		return oldObject;
	}

	@Override
	public synchronized void setElementAt(T object, int index) {
		super.setElementAt(object, index);
		setArrayItem(index, object);
	}

	@Override
	public Iterator<T> iterator() {
		// Returning the wrapper is what lets iterator removals invalidate the cache.
		return new ArrayVectorIterator(super.iterator());
	}

	@Override
	public synchronized boolean equals(Object object) {
		// Delegates to Vector; the override only adds the synchronized modifier.
		return super.equals(object);
	}

	@Override
	public synchronized int hashCode() {
		return super.hashCode();
	}
}
