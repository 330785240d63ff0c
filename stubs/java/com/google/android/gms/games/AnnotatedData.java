// Stand-in for Google Play Games' AnnotatedData: a loaded value, null when there is none.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
