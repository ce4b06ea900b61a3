package com.pelveto;

import java.util.List;

/**
 * The texts a VerticalRollingTextView rolls through: one per item of the list.
 */
public abstract class DataSetAdapter<T> {

    private final List<T> mData;

    public DataSetAdapter(List<T> data) {
        mData = data;
    }

    /**
     * The text shown for one item.
     */
    public abstract String text(T t);

    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public String getText(int index) {
        return text(mData.get(index));
    }
}
