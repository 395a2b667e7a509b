/*
 * Each append overload writes the element at index currentSize, first copying the used part into a
 * larger array of the same component type when there is no room. Callers track the size themselves
 * and must keep the returned array, since it may be a new one.
 */
package android.support.v7.appcompat.resources;

import java.lang.reflect.Array;

/**
 * Appends to an array that may have spare room at its end, growing it when it is full.
 */
final class GrowingArrayUtils {

    static int[] append(int[] array, int currentSize, int element) {
        if (currentSize + 1 > array.length) {
            int[] newArray = new int[growSize(currentSize)];
            System.arraycopy(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] append(T[] array, int currentSize, T element) {
        if (currentSize + 1 > array.length) {
            T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), growSize(currentSize));
            System.arraycopy(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    private static int growSize(int currentSize) {
        // Small arrays jump to 8 slots and larger ones double: a full array of 3 grows to 8, and
        // one of 10 grows to 20.
        return currentSize <= 4 ? 8 : currentSize * 2;
    }

    private GrowingArrayUtils() {
    }
}
