package com.htc.opensense2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用法: 呼叫 onCreate 及 onDestroy 來直接進行 adapter 生命週期的管理
 * 用法: 呼叫 onPrepareDropList() 進行當下 adapter 資料的準備
 * @param <T> Data container generic
 */
public abstract class AdapterBaseDropList<T> extends BaseAdapter
{
	/** get the context of the adapter */
	protected Context 		 mContext = null;
	/** get the inflater of the adapter */
	protected LayoutInflater mInflater = null;
	
	/** base constructor */
	public AdapterBaseDropList(Context context)
	{
		mContext = context;
	}
	
	/** Must be implement in subclass to prepare list action when call {@link #onPrepareDropList()} */
	public abstract void
		doPrepareDropList();
	
	/** call this function before using the adapter to force re-prepare the adapter data */
	public void
		onPrepareDropList()
	{
		// The list is emptied before the subclass refills it, so doPrepareDropList must add every
		// item each time. Observers are notified once, after the refill.
		mList.clear();
		doPrepareDropList();
		notifyDataSetChanged();
		mIsPrepared = true;
	}
	
	/**
	 * The synchronized wrapper guards single calls only. The clear-then-refill sequence is not
	 * atomic.
	 */
	protected List<T> mList = Collections.synchronizedList(new ArrayList<T>());
	
	/**
	 * You must call this function first before using the adapter
	 * @see {@link #onDestroy}
	 */
	public void
		onCreate()
	{
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Call this function if you want to destroy the adapter
	 * @see  {@link #onCreate()}
	 */
	public void
		onDestroy()
	{
		// The data is cleared and observers notified, so attached views show an empty list.
		mInflater = null;
		mContext = null;
		mIsPrepared = false;
		mList.clear();
		notifyDataSetChanged();
	}
	
	private boolean mIsPrepared = false;
	
	@Override
	public int
		getCount()
	{
		return mList.size();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T
		getItem(int nIndex)
	{
		Object Item	= null;
		
		try
		{
			// An out-of-range index, or any other exception, returns null instead of throwing.
			Item	= mList.get(nIndex);
		} catch (Exception e)
		{}
		
		return (T) Item;
	}
	
	@Override
	public long
		getItemId(int nIndex)
	{
		return 0;
	}
	
	@Override
	public View
		getView(int nIndex, View converView, ViewGroup root)
	{
		return null;
	}
}
