/*
 * A generic RecyclerView adapter that inflates one fixed layout for each row and hands each holder
 * and its item to the subclass's convert(). The row count and the item for each position come
 * straight from the list it was given.
 */
package com.example.pricetag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows one item per row from one row layout; subclasses bind each item in convert().
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected final Context mContext;
    private final int mLayoutId;
    private final List<T> mDatas;

    public RecyclerAdapter(Context ctx, int layoutId, List<T> datas) {
        mContext = ctx;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the row gets the parent's layout params, and RecyclerView
        // attaches the row itself.
        return new RecyclerViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // The position indexes the list directly, so the list must not shrink between getItemCount
        // and binding.
        convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public abstract void convert(RecyclerViewHolder holder, T item);
}
