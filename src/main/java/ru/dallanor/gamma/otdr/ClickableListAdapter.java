/*
 * Backs a list whose rows all come from one layout resource. getView inflates a row only when no
 * recycled view is passed, has the subclass build a ViewHolder for it and keeps that holder as the
 * view's tag. On every call it then stores the item at the position in holder.data and has the
 * subclass bind it. Each nested listener keeps the holder it was built with and passes it to an
 * abstract callback, so a listener set up in createHolder sees whatever item its row shows when
 * the event fires.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter whose rows keep a ViewHolder in their tag. The listeners hand the holder of their
 * row to the subclass. A null array of items is an empty list.
 */
public abstract class ClickableListAdapter extends BaseAdapter {
	private final LayoutInflater	mInflater;
	private final int				mViewId;
	private final Object[]			mDataObjects;
	
	public ClickableListAdapter(Context context, int viewId, Object[] objects) {
		mInflater= LayoutInflater.from(context);
		mViewId= viewId;
		// The given array is kept by reference, so later changes to its elements show up the next
		// time rows are bound.
		mDataObjects= (null == objects)? new Object[0] : objects;
	}
	
	public static class ViewHolder {
		public Object data;
	}
	
	public static abstract class OnClickListener implements View.OnClickListener {
		private final ViewHolder mViewHolder;
		
		public OnClickListener(ViewHolder holder) {
			mViewHolder= holder;
		}
		
		public void onClick(View v) {
			onClick(v, mViewHolder);
		}
		
		public abstract void onClick(View v, ViewHolder holder);
	}
	
	public static abstract class OnLongClickListener implements View.OnLongClickListener {
		private final ViewHolder mViewHolder;
		
		public OnLongClickListener(ViewHolder holder) {
			mViewHolder= holder;
		}
		
		public boolean onLongClick(View v) {
			onLongClick(v, mViewHolder);
			// Returning true marks the long click as consumed, so no ordinary click follows it.
			return true;
		}
		
		public abstract void onLongClick(View v, ViewHolder holder);
	}
	
	public static abstract class OnFocusChangeListener implements View.OnFocusChangeListener {
		private final ViewHolder mViewHolder;
		
		public OnFocusChangeListener(ViewHolder holder) {
			mViewHolder= holder;
		}
		
		public void onFocusChange(View v, boolean hasFocus) {
			onFocusChange(v, hasFocus, mViewHolder);
		}
		
		public abstract void onFocusChange(View v, boolean hasFocus, ViewHolder holder);
	}
	
	public static abstract class OnEditorActionListener implements TextView.OnEditorActionListener {
		private final ViewHolder mViewHolder;
		
		public OnEditorActionListener(ViewHolder holder) {
			mViewHolder= holder;
		}
		
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return onEditorAction(v, actionId, event, mViewHolder);
		}
		
		public abstract boolean onEditorAction(TextView v, int actionId, KeyEvent event, ViewHolder holder);
	}
	
	protected abstract ViewHolder createHolder(View v);
	
	protected abstract void bindHolder(ViewHolder holder);
	
	public int getCount() {
		return mDataObjects.length;
	}
	
	public Object getItem(int position) {
		return mDataObjects[position];
	}
	
	/**
	 * Ids are just positions, so an id does not stay tied to an item if the array's elements are
	 * rearranged.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder	holder;
		
		if (null == convertView) {
			convertView= mInflater.inflate(mViewId, parent, false);
			holder= createHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled view must carry the ViewHolder set above; a view with any other tag fails
			// this cast.
			holder= (ViewHolder) convertView.getTag();
		}
		// Set on every call, not only at inflation, because a recycled row may now show a
		// different item.
		holder.data= getItem(position);
		bindHolder(holder);
		return convertView;
	}
}
