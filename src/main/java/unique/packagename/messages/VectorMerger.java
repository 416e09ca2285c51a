/*
 * Presents several vectors, each stored under an int key, as one concatenated list in ascending
 * key order, since SparseArray keeps its keys sorted. A null vector is stored as a shared empty
 * one, and clear empties every slot but keeps its key.
 */
package unique.packagename.messages;

import android.util.SparseArray;

import java.util.Vector;

public class VectorMerger<T> {
    private final Vector<T> EMPTY_VECTOR = new Vector<T>(0);

    private final SparseArray<Vector<T>> mVectors;

    public VectorMerger() {
        mVectors = new SparseArray<Vector<T>>(20);
    }

    public void set(int index, Vector<T> vector) {
        Vector<T> newVector = (vector == null) ? EMPTY_VECTOR : vector;
        mVectors.put(index, newVector);
    }

    public int size() {
        int size = 0;
        for (int i = 0; i < mVectors.size(); ++i) {
            int key = mVectors.keyAt(i);
            size += mVectors.get(key).size();
        }
        return size;
    }

    public T get(int index) {
        int indexShift = 0;
        for (int i = 0; i < mVectors.size(); ++i) {
            int key = mVectors.keyAt(i);
            Vector<T> vector = mVectors.get(key);
            int vectorSize = vector.size();
            // indexShift counts the elements in earlier slots; with key 0 holding [a, b] and key 5
            // holding [c], get(2) skips the first slot (shift becomes 2) and returns c.
            if (index < indexShift + vectorSize) {
                return vector.get(index - indexShift);
            }

            indexShift += vectorSize;
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    public void clear() {
        for (int i = 0; i < mVectors.size(); ++i) {
            int key = mVectors.keyAt(i);
            mVectors.put(key, EMPTY_VECTOR);
        }
    }
}
