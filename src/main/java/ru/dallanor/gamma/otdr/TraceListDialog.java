/*
 * Shows the application's trace files as a single-choice list with a checkbox per row and keeps
 * the checkboxes in step with each SorFile's isChecked flag. onStart builds the rows from the
 * OTDRApp's SorFile list. Ticking a box goes through checkSelectedItems, which writes the marks
 * back to the traces. Tapping a row makes that trace the current one. On dismiss the two-trace
 * mode is turned off unless exactly two traces are checked, the views and events are refreshed,
 * and the adapter is detached so the next onStart rebuilds the list.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Составление списка трасс
 */
public class TraceListDialog extends DialogFragment {
	private ListView lvTraces;
	private OTDRApp m_app = null;				// Приложение
	/**
	 * -1 means no default row colour has been captured yet; the first inflated row supplies it,
	 * and unhighlighted rows are painted with it.
	 */
	private int defBackColor = -1;
	
	public TraceListDialog() 
	{ 
		// m_app stays null when no activity is available; prepareTraceListDialog then shows an
		// alert and leaves the list without an adapter.
		OTDRActivity act = OTDRActivity.getActivity();		
		if ( act != null ) m_app = (OTDRApp)act.getApplication();	
	}
	
	static TraceListDialog newInstance() 
	{
		return new TraceListDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.trace_list_dialog, container);
		getDialog().setTitle(R.string.trace_list_dialog);
		
		lvTraces = view.findViewById(R.id.listViewTraces);
		lvTraces.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Button btnClose = view.findViewById(R.id.tlButtonClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View buttonView) {
				dismiss();
			}
		});

		return view;
	}
	
	/**
	 * Получить адаптер для списка с трассами
	 * @return Адаптер
	 */
	private SorFileListAdapter getSorFileListAdapter() 
	{
		// Returns null before the list is filled, when filling was aborted, and after onDismiss
		// clears the adapter, so callers must check for null.
		ListAdapter adapter = lvTraces.getAdapter();	
		return (adapter instanceof SorFileListAdapter) ? (SorFileListAdapter)adapter : null;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		SorFileListAdapter adapter = getSorFileListAdapter();
		if ( null != adapter )
		{
			// Counts checked rows; for example, one or three checked rows turn off the two-trace
			// mode, while exactly two leave it unchanged.
			int numChecked = 0;	// Должно быть 2 сигнатуры
			for ( int i=0; i<adapter.getCount(); ++i )
				if ( adapter.getItem(i).isChecked() ) 
					++numChecked;
			
			// Может случиться так, что просмотр был в режиме двух сигнатур, а в списке теперь выбрана только одна,
			// или просмотр в режиме 1 сигнатуры, а в списке выбрать больших 1
			if ( 2 != numChecked && m_app != null ) m_app.setTwoWayChecked(false);
		}
		
		if ( m_app != null ) 
		{
			m_app.updateOTDRView();
			m_app.updateEvents();
		}
		// Detaching the adapter means a dialog shown again always starts from fresh trace data
		// instead of stale rows.
		lvTraces.setAdapter(null);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		prepareTraceListDialog();
	}
	
	public void updateListChecks() 
	{
		// The cast has no null check, so this may be called only while the list is filled and
		// m_app is set. It copies isChecked from each trace into the matching row and redraws only
		// if at least one row differed.
		SorFileListAdapter adapter = (SorFileListAdapter)lvTraces.getAdapter();

		boolean hasChanged = false;		
		for ( int i=0; i<adapter.list.size(); ++i )
		{
			SorFile sorFile = m_app.getSorFile(i);
			boolean checked = ( sorFile != null ) ? sorFile.isChecked : false;	// Если файл рфв не инициализирован, то невыбранный
			Model model = adapter.getItem(i); 
			if ( model.isChecked() != checked )
			{
				model.setChecked(checked);
				hasChanged = true;
			}
		}
		
		if ( hasChanged ) adapter.notifyDataSetChanged();
	}
	
    /**
     * Заполнить список в диалоге
     */
    private void prepareTraceListDialog()
    {
    	String selSorFileName[] = null;

    	List<Model> list = new ArrayList<Model>();
        
        int numSorFiles = 0;
    	
        if ( m_app != null ) numSorFiles = m_app.getSorFilesCount();
        else { OTDRActivity.reactOnException(new Exception("OTDRApp is null!"), OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG); return; }
    	
		// Row names follow this order: a missing SorFile shows "null", and a trace with no data
		// points or no file name shows a single space.
		selSorFileName = new String[numSorFiles];

		// Генерируем массив строк с именами трасс
		for ( int i=0; i<selSorFileName.length; ++i )
		{
			SorFile sorFile = m_app.getSorFile(i);
			if ( sorFile == null ) selSorFileName[i] = "null";
			else if ( !sorFile.isDataPtsPresent ) selSorFileName[i] = " ";
			else if ( sorFile.getFileName() == null ) selSorFileName[i] = " ";
			else selSorFileName[i] = sorFile.getFileName();
			
			boolean isChecked = (sorFile != null) ? sorFile.isChecked : false;	// Если файл рфв не инициализирован, то невыбранный
			
			Model model = new Model(selSorFileName[i]);
			model.setChecked(isChecked);
			list.add(model);
		}
 
		// Готовим адаптер и присваиваем его списку
    	SorFileListAdapter sorFileListAdapter = new SorFileListAdapter(getActivity(), list);
    	lvTraces.setAdapter(sorFileListAdapter);
    	// Scrolls the list so the current trace's row is in view.
    	lvTraces.setSelection(m_app.getCurrentSorFileIndex());
    }

    /**
     * Перенести отметки из списка в трассы; если всё отменено, выбрать первую трассу с данными
     */
    private void checkSelectedItems()
    {
    	SorFileListAdapter sfAdapter = getSorFileListAdapter();
    	if ( null == sfAdapter ) return;
    	
		// Stays true if every trace is unchecked or absent, which triggers the fallback below.
		boolean canceledAll = true;
		int i;
		for ( i=0; i<sfAdapter.getCount(); ++i ) {
			Model model = sfAdapter.getItem(i);
			SorFile sfile = (null == m_app) ? null : m_app.getSorFile(i);
			
			// Если данных трассы нет, то трасса у нас и не "выбрана"
			if ( null != sfile ) 
			{
				// A trace without data points can never stay checked, and its row's tick is
				// cleared to match.
				if ( sfile.isDataPtsPresent ) sfile.isChecked = model.isChecked();
				else sfile.isChecked = false;
				
				model.setChecked(sfile.isChecked);	// Выставляем видимость галочки
				
				if ( sfile.isChecked ) canceledAll = false;
			}
		}
		
		if ( canceledAll )
		{
			int sorFilesCount = (m_app != null) ? m_app.getSorFilesCount() : 0;
			// Fallback example: trace 0 has no data and trace 1 has data, and both are unchecked;
			// trace 1 is then checked and made current. If no trace has data, i ends equal to the
			// count and nothing is selected.
			for ( i=0; i<sorFilesCount; ++i ) 
			{
				SorFile sfile = (m_app != null) ? m_app.getSorFile(i) : null;
				if ( sfile != null && sfile.isDataPtsPresent ) 
				{
					sfile.isChecked = true;
					break;
				}
			}
			
			if ( sorFilesCount > i ) 
			{
				if ( m_app != null ) m_app.setCurrentSorFileIndex(i);
				// Assumes the adapter still has as many rows as the app has traces, as it did when
				// prepareTraceListDialog built it.
				sfAdapter.getItem(i).setChecked(true);
			}
		}
		
		sfAdapter.notifyDataSetChanged();	// Чтобы выставить лисбоксы
	}
    
	/**
	 * Адаптер для вьюхи с трассами
	 */
	private class SorFileListAdapter extends ArrayAdapter<Model> {

		private final Activity context;
		private final List<Model> list;

		public SorFileListAdapter(Activity context, List<Model> list)
		{
			super(context, R.layout.trace_list_row, list);
			this.context = context;
			this.list = list;
		}

		class ViewHolder {
			protected TextView text;
			protected CheckBox checkbox;
			protected int position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = null;
			if (convertView == null) 
			{
				LayoutInflater inflator = context.getLayoutInflater();
				// A new row gets its click and checkbox listeners once. Recycled rows keep those
				// listeners and receive only a new Model tag and position.
				view = inflator.inflate(R.layout.trace_list_row, null);

				// Нажатие обрабатывается на всей строке, а не только на дочерних вью
				view.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder = (ViewHolder)view.getTag();	// This view holder object is the tag you
																			// stored in your original list view.
						if ( m_app != null ) 
							m_app.setCurrentSorFileIndex(viewHolder.position);
						
						// The position stored by getView identifies the tapped trace. Redrawing
						// the list moves the highlight to the new current row.
						System.out.printf("Куйняшка: viewHolder.position = %d\n", viewHolder.position);
						
						// Перерисовываем всё
						getSorFileListAdapter().notifyDataSetChanged();							
					}
				});
				
				if ( -1 == defBackColor ) defBackColor = view.getSolidColor();

				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = view.findViewById(R.id.tlrowtext);
				viewHolder.checkbox = view.findViewById(R.id.tlrowcheck);
				viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						// The Model is read from the checkbox tag, not captured here, so a
						// recycled row updates the trace it currently shows.
						Model element = (Model) viewHolder.checkbox.getTag();	
						element.setChecked(buttonView.isChecked());
						
						checkSelectedItems();	// Если всё отменили, выбирается первая трасса с данными
					}
				});
				view.setTag(viewHolder);
				// The tag is set before setChecked below. setChecked may fire the listener, which
				// then writes the row's own value back to its own Model.
				viewHolder.checkbox.setTag(list.get(position));
			} 
			else 
			{
				view = convertView;
				((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
			}
			
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.position = position;
			holder.text.setText(list.get(position).getName());
			holder.checkbox.setChecked(list.get(position).isChecked());

			// Надо подцветить трассу, если она сейчас служит репером
			if ( m_app != null ) 
			{
				// The current trace row is highlighted; prepareTraceListDialog scrolls it into view.
				if ( m_app.getCurrentSorFileIndex() == position ) 
				{
					view.setBackgroundColor(OTDRActivity.LIST_VIEW_SEL_COLOR);
				} 
				else 
					view.setBackgroundColor(defBackColor);
			}
			
			// The position indexes OTDRView.COLOR_RFG, so the number of traces must not exceed
			// that array's length.
			holder.text.setTextColor(OTDRView.COLOR_RFG[position]);
			return view;
		}
	}
	
	/**
	 * Holds a row's name and tick; a new Model starts unchecked until prepareTraceListDialog
	 * copies the trace's flag into it.
	 */
	private class Model 
	{
		private String name;
		private boolean checked;

		public Model(String name) 
		{
			this.name = name;
			this.checked = false;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

	}		
}
