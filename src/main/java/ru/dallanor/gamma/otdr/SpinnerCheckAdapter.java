/*
 * ArrayAdapter for a spinner whose drop-down rows carry a checkbox, while the closed spinner shows
 * only the title. Checked states live in the SpinnerCheckItem objects kept in listState. Ticking a
 * box updates its item and reports it through SpinnerCheckAdapterListener, and tapping a drop-down
 * title reports a click. The isFromView flag stops the binding code's own setChecked calls from
 * being taken as user changes.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SpinnerCheckAdapter extends ArrayAdapter<SpinnerCheckItem>
{
	/**
	 * Items whose titles and selection state the rows show and whose state the checkbox listener
	 * updates.
	 */
	private ArrayList<SpinnerCheckItem> listState;
	private SpinnerCheckAdapter spinnerCheckAdapter;
	private boolean isFromView = false;
	private Context mContext = null;
	private SpinnerCheckAdapterListener listener = null;
	
	public SpinnerCheckAdapter(Context context, int resource,
			List<SpinnerCheckItem> objects)
	{
		super(context, resource, objects);
		mContext = context;
		// The list passed in must be an ArrayList, or this cast throws ClassCastException.
		listState = (ArrayList<SpinnerCheckItem>)objects;
		spinnerCheckAdapter = this;
	}
	
	public SpinnerCheckAdapter(Context context, int resource, SpinnerCheckItem[] objects)
	{
		super(context, resource, objects);
		mContext = context;
		listState = new ArrayList<>();
		// The array's items are added to a new list that backs listState.
		for (SpinnerCheckItem obj : objects)
		{
			listState.add(obj);
		}
		spinnerCheckAdapter = this;
	}
	
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getCustomView(position, convertView, parent, false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getCustomView(position, convertView, parent, true);
	}
	
	/**
	 * Linear search for the first item whose title equals the argument; returns -1 when none
	 * matches or there is no list.
	 */
	public int getPosition(final String title)
	{
		if (null != listState)
		{
			for (int sc = 0; sc < listState.size(); ++sc)
			{
				if (0 == listState.get(sc).getTitle().compareTo(title))
				{
					return sc;
				}
			}
		}
		return -1;
	}
	
	public View getCustomView(final int position, View convertView, ViewGroup parent, boolean hideCheckBox)
	{
		// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
		// row is first inflated.
		final ViewHolder mViewHolder;
		View mView = convertView;
		if (null == convertView)
		{
			mView = LayoutInflater.from(mContext).inflate(R.layout.spinner_check_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.mTextView = mView.findViewById(R.id.text);
			mViewHolder.mCheckBox = mView.findViewById(R.id.checkbox);
			mView.setTag(mViewHolder);
		} else
		{
			mViewHolder = (ViewHolder)mView.getTag();
		}
		mViewHolder.mTextView.setText(listState.get(position).getTitle());
		// A recycled checkbox still holds the listener from its previous binding, and setChecked
		// would fire it; the flag makes that listener ignore this change.
		isFromView = true;
		mViewHolder.mCheckBox.setChecked((listState.get(position).isSelected()));
		isFromView = false;
		// INVISIBLE rather than GONE keeps the checkbox's space, so titles line up in both views.
		if (hideCheckBox)
		{
			mViewHolder.mCheckBox.setVisibility(View.INVISIBLE);
		} else
		{
			mViewHolder.mCheckBox.setVisibility(View.VISIBLE);
			mViewHolder.mTextView.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if (null != listener)
						{
							listener.onItemClicked(position);
						}
					}
				}
			);
		}
		// The listener reads the position from the tag, so each check change goes to the item the
		// row now shows.
		mViewHolder.mCheckBox.setTag(position);
		mViewHolder.mCheckBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int itemPosition = (int)buttonView.getTag();
					if (!isFromView && itemPosition >= 0 && listState.size() > itemPosition) // Ignore changes made while the view is being bound
					{
						listState.get(itemPosition).setSelected(isChecked);
						if (null != listener)
						{
							listener.onItemCheckChanged(itemPosition, isChecked);
						}
					}
				}
			}
		);
		return mView;
	}
	
	private class ViewHolder
	{
		private TextView mTextView;
		private CheckBox mCheckBox;
	}
	
	public void setSpinnerCheckAdapterListener(SpinnerCheckAdapterListener listener)
	{
		this.listener = listener;
	}
	
	public interface SpinnerCheckAdapterListener
	{
		void onItemClicked(int position);
		void onItemCheckChanged(int position, boolean isChecked);
	}
}
