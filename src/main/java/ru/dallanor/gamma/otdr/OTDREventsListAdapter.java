/*
 * Adapter that shows the key events of an OTDR trace as table rows, in a one-run layout or a
 * two-run layout picked by OTDRApp.isTwoWayChecked(). createHolder finds the row's cells for the
 * current mode, attaches listeners and sizes the columns to match the on-screen header. bindHolder
 * fills each cell from the row's KeyEventsItem and colours the row, highlighting the SorFile's
 * current event. Clicking a row makes its event current in the SorFile, scrolls OTDRView to it if
 * needed and refreshes the activity. Comment edits are written back into the item when focus
 * leaves the field or an editor action arrives.
 */
package ru.dallanor.gamma.otdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dallanor.gamma.otdr.SorFile.KeyEventsItem;

public class OTDREventsListAdapter extends ClickableListAdapter {
	/**
	 * When false, row clicks are ignored, the comment field is disabled and the current row uses a
	 * grey background instead of the light one.
	 */
	private boolean isAllItemsEnabled= true;
	/**
	 * Index into OTDRView.COLOR_RFG for the text colour of run-1 columns in two-run mode; -1, or
	 * any value outside the array, keeps the default text colour.
	 */
	private int reference2WSorFileIndex= -1;
	/**
	 * Same colour role for run-2 columns; bindHolder also passes it to otdrApp.getSorFile() to
	 * fetch the second run's SorFile.
	 */
	private int memory2WSorFileIndex= -1;
	/**
	 * Measured text widths are scaled by this factor to leave room around the text, so a 40 px
	 * header becomes a 56 px column.
	 */
	private final static float TEXT_WIDTH_MULT= 1.4f;
	/**
	 * Reference text whose scaled width is the minimum column width, so no column is narrower than
	 * three digits.
	 */
	private final static String MIN_TEXT= "999";
	
	/**
	 * Leaves both two-run indices at -1, so in two-run mode the run columns get the default text
	 * colour and the second SorFile is looked up with -1.
	 */
	public OTDREventsListAdapter(Context context, int resource, KeyEventsItem[] objects) {
		super(context, resource, objects);
	}
	
	public OTDREventsListAdapter(Context context, int resource, KeyEventsItem[] objects, int reference2WSorFileIndex, int memory2WSorFileIndex) {
		super(context, resource, objects);
		
		this.reference2WSorFileIndex= reference2WSorFileIndex;
		this.memory2WSorFileIndex= memory2WSorFileIndex;
	}
	
	/**
	 * @return the isAllItemsEnabled
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Reports the flag set by setAllItemsEnabled().
		return isAllItemsEnabled;
	}

	/**
	 * @param isAllItemsEnabled the isAllItemsEnabled to set
	 */
	public void setAllItemsEnabled(boolean isAllItemsEnabled) {
		this.isAllItemsEnabled = isAllItemsEnabled;
		
		// Rebinds the visible rows so the comment enabled state and the highlight colour follow
		// the new flag.
		notifyDataSetChanged(); // обновим список
	}

	/**
	 * Holds one row's cells. createHolder fills only the field set of the mode active at that
	 * moment; the other set stays null, so bindHolder and setColorFromResource must run in the
	 * same mode as the holder was created in.
	 */
	public class EventsViewHolder extends ViewHolder implements Cloneable {
		LinearLayout	linearLayoutImageViewEventType;
		ImageView		iconType;
		TextView		etNumber, etLocation, etLoss, etReflectance, etAttenuation, etFullLoss;
		EditText		etComment;
		
		// для режима двух прогонов
		TextView		et2WNumber1, et2WNumber2, et2WLocation, et2WLoss1, et2WLoss2, et2WLossAverage, et2WAttenuation1, et2WAttenuation2, et2WAttenuationAverage;
		ImageView		icon2WType1, icon2WType2;
		LinearLayout	linearLayoutImageViewEvent2WType1, linearLayoutImageViewEvent2WType2;
		
		/**
		 * Both arguments are colour resource IDs resolved here through the activity's resources.
		 * In two-run mode run-1 cells take the reference colour and run-2 cells take the memory
		 * colour, while location and average cells keep the passed text colour. Number and icon
		 * cells get the background but their text keeps the default colour.
		 */
		void setColorFromResource(int backgroundColorResId, int textColorResId) {
			int backgroundColor= OTDRActivity.getActivity().getResources().getColor(backgroundColorResId);
			int textColor= OTDRActivity.getActivity().getResources().getColor(textColorResId);
			OTDRApp	otdrApp= OTDRActivity.getOTDRApp();
			
			// Without the app the mode is unknown, so no cell is coloured.
			if (null == otdrApp)
				return;
			if (otdrApp.isTwoWayChecked()) {
				int textColor1= textColor;
				int textColor2= textColor;
				// Bounds check keeps the -1 default and any out-of-range index on the passed text
				// colour.
				if (0 <= reference2WSorFileIndex && reference2WSorFileIndex < OTDRView.COLOR_RFG.length)
					textColor1= OTDRView.COLOR_RFG[reference2WSorFileIndex];
				if (0 <= memory2WSorFileIndex && memory2WSorFileIndex < OTDRView.COLOR_RFG.length)
				textColor2= OTDRView.COLOR_RFG[memory2WSorFileIndex];
				
				// установим фон 
				et2WNumber1.setBackgroundColor(backgroundColor);
				linearLayoutImageViewEvent2WType1.setBackgroundColor(backgroundColor);
				icon2WType1.setBackgroundColor(backgroundColor);
				et2WNumber2.setBackgroundColor(backgroundColor);
				linearLayoutImageViewEvent2WType2.setBackgroundColor(backgroundColor);
				icon2WType2.setBackgroundColor(backgroundColor);
				et2WLocation.setBackgroundColor(backgroundColor);
				et2WLoss1.setBackgroundColor(backgroundColor);
				et2WLoss2.setBackgroundColor(backgroundColor);
				et2WLossAverage.setBackgroundColor(backgroundColor);
				et2WAttenuation1.setBackgroundColor(backgroundColor);
				et2WAttenuation2.setBackgroundColor(backgroundColor);
				et2WAttenuationAverage.setBackgroundColor(backgroundColor);
				// установим цвет текста 
				et2WNumber1.setTextColor(textColor1);
				et2WNumber2.setTextColor(textColor2);
				et2WLocation.setTextColor(textColor);
				et2WLoss1.setTextColor(textColor1);
				et2WLoss2.setTextColor(textColor2);
				et2WLossAverage.setTextColor(textColor);
				et2WAttenuation1.setTextColor(textColor1);
				et2WAttenuation2.setTextColor(textColor2);
				et2WAttenuationAverage.setTextColor(textColor);
			} else {
				// установим фон 
				linearLayoutImageViewEventType.setBackgroundColor(backgroundColor);
				iconType.setBackgroundColor(backgroundColor);
				etNumber.setBackgroundColor(backgroundColor);
				etLocation.setBackgroundColor(backgroundColor);
				etLoss.setBackgroundColor(backgroundColor);
				etReflectance.setBackgroundColor(backgroundColor);
				etAttenuation.setBackgroundColor(backgroundColor);
				etFullLoss.setBackgroundColor(backgroundColor);
				etComment.setBackgroundColor(backgroundColor);
				// установим цвет текста 
				etNumber.setTextColor(textColor);
				etLocation.setTextColor(textColor);
				etLoss.setTextColor(textColor);
				etReflectance.setTextColor(textColor); 
				etAttenuation.setTextColor(textColor);
				etFullLoss.setTextColor(textColor);
				etComment.setTextColor(textColor);
			}
		}
		
		@Override
		public EventsViewHolder clone() {
			EventsViewHolder	result;
			
			try {
				result= (EventsViewHolder) super.clone();
			} catch(CloneNotSupportedException ex) {
				OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
				result= null;
			}
			return result;
		}
	}
	
	/**
	 * Fills the row's cells from the item and then colours it. Each early return leaves the whole
	 * method, including the colour step at the end, so the row keeps its earlier texts and
	 * colours.
	 */
	@Override
	protected void bindHolder(ViewHolder holder) {
		EventsViewHolder	eventsHolder= (EventsViewHolder) holder;
		KeyEventsItem	item= (KeyEventsItem) eventsHolder.data;
		// The item reaches its SorFile through its KeyEvents container.
		SorFile			sorFile= item.getKeyEvents().getSorFile(); // вот таким вот сложным путем можно добраться до sorFile
		
		if (null == sorFile) return; // не удалось найти sorFile
		OTDRApp			otdrApp= OTDRActivity.getOTDRApp();
		if (null == otdrApp) return; // не удалось получить экземпляр приложения
		if (otdrApp.isTwoWayChecked()) {
			// Second run for two-run mode; without it nothing in the row is updated.
			SorFile sorFile2= otdrApp.getSorFile(memory2WSorFileIndex);
			if (null == sorFile2) return; // не удалось найти второй sorFile
			// Search tolerance for each run: the time at the first index after the pulse, rounded
			// to an int.
			int neighborhood1= Math.round(sorFile.getIndexTime(sorFile.getIndexAfterPulse(true)));
			int neighborhood2= Math.round(sorFile2.getIndexTime(sorFile2.getIndexAfterPulse(true)));
			KeyEventsItem	event1= null, event2= null;
			
			try {
				// Looks up the event of the primary run nearest the item's time; any exception is
				// only logged, and the run-1 cells are then blanked below.
				event1= sorFile.keyEvents.getEventInNeighborhood(item.eventPropagationTime, neighborhood1); // отсюда берём основные данные для события
			} catch(Exception ex) {
				System.out.printf("OtdrEventsPanel: can't event1 = getEventInNeighborhood:%s\n", ex.getMessage());
			}
			// The last event's time is needed to mirror the item's time into the second run.
			int lastIndex= sorFile.numberOfKeyEvents() - 1;
			if (null == sorFile.keyEvents.events || sorFile.keyEvents.events.length <= lastIndex || null == sorFile.keyEvents.events[lastIndex])
				return; // последнее событие уже не определено - выходим немедленно
			// Distance from the item to the last event, used as the position in the second run,
			// which is measured from the other end. Example: last event at 50000 and item at 12000
			// gives 38000.
			int maxOverallTime= sorFile.keyEvents.events[lastIndex].eventPropagationTime - item.eventPropagationTime;
			try {
				// A failed lookup is only logged, and the run-2 cells are then blanked below.
				event2= sorFile2.keyEvents.getEventInNeighborhood(maxOverallTime, neighborhood2); // отсюда берём данные для второго прогона
			} catch(Exception ex) {
				System.out.printf("OtdrEventsPanel: can't event2 = getEventInNeighborhood:%s\n", ex.getMessage());
			}
			if (null != event1) {
				// Location comes from event1's time turned into a sample index and then into a
				// distance, shown with four decimals.
				String cellText= String.format("%.4f", (float) sorFile.recalcDistance(sorFile.getTimeIndex(event1.eventPropagationTime)));
				
				eventsHolder.et2WLocation.setText(cellText);
				{
					// Icon choice: 'E' or 'D' at eventCode[1] gives fe. Otherwise '0' at
					// eventCode[0] gives gain for a negative loss and nr for any other loss. Every
					// remaining code gives r.
					Bitmap bitmap= null;
					
					if ('E' == event1.eventCode[1] || 'D' == event1.eventCode[1]) // проверяем, что E или D в позиции 1
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.fe);
					else if ('0' == event1.eventCode[0]) // проверяем, что 0 в позиции 0
						if (event1.eventLoss < 0) // отрицательное затухание
							bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.gain);
						else
							bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.nr);
					else
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.r);
					eventsHolder.icon2WType1.setImageBitmap(bitmap);
					// Loss and attenuation are stored scaled by 1000 and shown with three decimals
					// (253 shows as "0.253"); a zero value leaves a single space instead.
					cellText= String.format("%d", event1.eventNumber);
					eventsHolder.et2WNumber1.setText(cellText);
					cellText= " ";
					if (0 != event1.eventLoss)
						cellText= String.format("%.3f", (float) event1.eventLoss / 1000);
					eventsHolder.et2WLoss1.setText(cellText);
					cellText= " ";
					if (0 != event1.attenuationCoefficientLeadInFiber)
						cellText= String.format("%.3f", (float) event1.attenuationCoefficientLeadInFiber / 1000);
					eventsHolder.et2WAttenuation1.setText(cellText);
				}
			} else {
				// Nothing was found for run 1, so its cells are blanked with a space, and so is
				// location, which comes only from event1.
				String cellText= " ";
				
				eventsHolder.et2WLocation.setText(cellText);
				eventsHolder.et2WNumber1.setText(cellText);
				eventsHolder.et2WLoss1.setText(cellText);
				eventsHolder.et2WAttenuation1.setText(cellText);
			}
			// Run-2 cells get the same icon rule and formatting as run 1, but from event2;
			// location is not touched here.
			if (null != event2) {
				Bitmap bitmap= null;
				
				if ('E' == event2.eventCode[1] || 'D' == event2.eventCode[1]) // проверяем, что E или D в позиции 1
					bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.fe);
				else if ('0' == event2.eventCode[0]) // проверяем, что 0 в позиции 0
					if (event2.eventLoss < 0) // отрицательное затухание
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.gain);
					else
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.nr);
				else
					bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.r);
				eventsHolder.icon2WType2.setImageBitmap(bitmap);
				String cellText= String.format("%d", event2.eventNumber);
				eventsHolder.et2WNumber2.setText(cellText);
				cellText= " ";
				if (0 != event2.eventLoss)
					cellText= String.format("%.3f", (float) event2.eventLoss / 1000);
				eventsHolder.et2WLoss2.setText(cellText);
				cellText= " ";
				if (0 != event2.attenuationCoefficientLeadInFiber)
					cellText= String.format("%.3f", (float) event2.attenuationCoefficientLeadInFiber / 1000);
				eventsHolder.et2WAttenuation2.setText(cellText);
			} else {
				String cellText= " ";

				eventsHolder.et2WNumber2.setText(cellText);
				eventsHolder.et2WLoss2.setText(cellText);
				eventsHolder.et2WAttenuation2.setText(cellText);
			}
			
			// The average columns show the row's own item, not event1 or event2.
			String cellText= " ";
			if (0 != item.eventLoss)
				cellText= String.format("%.3f", (float) item.eventLoss / 1000);
			eventsHolder.et2WLossAverage.setText(cellText);
			cellText= " ";
			if (0 != item.attenuationCoefficientLeadInFiber)
				cellText= String.format("%.3f", (float) item.attenuationCoefficientLeadInFiber / 1000);
			eventsHolder.et2WAttenuationAverage.setText(cellText);
		} else {
			{
				// One-run row: the same icon rule is applied to the item itself.
				Bitmap bitmap= null;
				
				if ('E' == (char) item.eventCode[1] || 'D' == (char) item.eventCode[1]) // проверяем, что E или D в позиции 1
					bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.fe);
				else if ('0' == (char) item.eventCode[0]) // проверяем, что 0 в позиции 0
					if (item.eventLoss < 0) // отрицательное затухание
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.gain);
					else
						bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.nr);
				else
					bitmap= BitmapFactory.decodeResource(OTDRActivity.getActivity().getResources(), R.drawable.r);
				// Both indices are raised to at least positiveDistanceIndex, so the location and
				// the full-loss reading never point before that index.
				int indexAfterPulse= Math.max(sorFile.positiveDistanceIndex, sorFile.getIndexAfterPulse());
				int indexEvent= sorFile.getTimeIndex(item.eventPropagationTime);
				int baseIndex= Math.max(sorFile.positiveDistanceIndex, indexEvent);
				// Example: if the event's index is 80 and positiveDistanceIndex is 120, location
				// and full loss are both taken at index 120.
				float eventLocation= (float) sorFile.recalcDistance(baseIndex);
				
				eventsHolder.iconType.setImageBitmap(bitmap);
				String cellText= String.format("%d", item.eventNumber);
				eventsHolder.etNumber.setText(cellText);
				cellText= String.format("%.4f", eventLocation);
				eventsHolder.etLocation.setText(cellText);
				cellText= " ";
				if (0 != item.eventLoss)
					cellText= String.format("%.3f", (float) item.eventLoss / 1000);
				eventsHolder.etLoss.setText(cellText);
				cellText= " ";
				if (0 != item.eventReflectance)
					cellText= String.format("%.3f", (float) item.eventReflectance / 1000);
				eventsHolder.etReflectance.setText(cellText);
				cellText= " ";
				if (0 != item.attenuationCoefficientLeadInFiber)
					cellText= String.format("%.3f", (float) item.attenuationCoefficientLeadInFiber / 1000);
				eventsHolder.etAttenuation.setText(cellText);
				cellText= " ";
				// Full loss is the scaled trace value at the event minus the value just after the
				// pulse. It is shown only when both indices fall inside scaledData and the
				// location is positive; otherwise the cell is a space. Example: 3.5 - 1.2 shows
				// "2.300".
				if (null != sorFile.dataPts.scaledData && sorFile.dataPts.scaledData.length > baseIndex && sorFile.dataPts.scaledData.length > indexAfterPulse && 0 < eventLocation) // тогда можно:
					cellText= String.format("%.3f", sorFile.dataPts.scaledData[baseIndex] - sorFile.dataPts.scaledData[indexAfterPulse]);
				eventsHolder.etFullLoss.setText(cellText);
				cellText= item.comment;
				// An empty comment becomes a single space, so the field still shows.
				if (1 > cellText.length()) cellText= " "; // надо по-любому,  чтобы было отображение
				eventsHolder.etComment.setText(cellText);
				// With items disabled the comment cannot be edited.
				eventsHolder.etComment.setEnabled(isAllItemsEnabled);   // сделаем недоступным редактирование комментария в скорректированном режиме
			}
		}
		{
			int				backgroundColor, textColor;
			// Event numbers start at 1 while currentEventIndex starts at 0, so event 3 is
			// highlighted when currentEventIndex is 2.
			int				eventIndex= item.eventNumber - 1;
			
			if (sorFile.currentEventIndex == eventIndex) {
				// The current row gets a light background with light-theme text, or grey when
				// items are disabled; all other rows get a dark background with dark-theme text.
				backgroundColor= (isAllItemsEnabled)? android.R.color.background_light : android.R.color.darker_gray; // inverted background_dark
				textColor= android.R.color.primary_text_light;
			} else {
				backgroundColor= android.R.color.background_dark; // inverted background_light
				textColor= android.R.color.primary_text_dark;
			}
			eventsHolder.setColorFromResource(backgroundColor, textColor);
		}
	}
	
	private void setColumnWidths(LinearLayout linearLayout, float[] colWidths) {
		// Applies only as many widths as both the array and the layout allow. Math.ceil rounds up,
		// so 57.2 becomes 58 px.
		for(int kk= 0; kk < Math.min(colWidths.length, linearLayout.getChildCount()); kk++) {
			View column= linearLayout.getChildAt(kk);
			ViewGroup.LayoutParams params= column.getLayoutParams();
			
			params.width= (int) Math.ceil(colWidths[kk]); // ширина
			column.setLayoutParams(params);
		}
	}
	
	/**
	 * Expects every child of the header layout to be a TextView and at least one child to exist.
	 * The same widths are then given to both the header and the row, so the columns line up.
	 */
	private float[] calcColumnWidths(LinearLayout linearLayout) { // для корректного отображения всей таблицы должны совпасть ширины для списков и соответствующих заголовков
		float			width= OTDRActivity.getDisplaySize(OTDRActivity.getActivity().getResources().getDisplayMetrics()).x;
		int				childCount= linearLayout.getChildCount();
		float[]			colWidths= new float[childCount];
		float			minTextWidth= 0;
		
		for(int kk= 0; kk < childCount ; kk++) {
			TextView header= (TextView) linearLayout.getChildAt(kk);
			
			// minTextWidth is measured only once, with the first header's paint; 0 is the "not yet
			// measured" marker.
			if (0 == minTextWidth)
				minTextWidth= TEXT_WIDTH_MULT * header.getPaint().measureText(MIN_TEXT);
			colWidths[kk]= Math.max(minTextWidth, TEXT_WIDTH_MULT * header.getPaint().measureText(header.getText().toString()));
			// width starts as the display width and ends as the space left after all columns.
			width-= colWidths[kk];
		}
		// Example: with a 1080 px display and columns totalling 900 px, the last column gains 180
		// px. If the columns are wider than the display, they are kept as they are.
		if (0 < width) // чтобы избежать сжатия полей - увеличим размер последней колонки
			colWidths[childCount - 1]+= width;
		return colWidths;
	}
	
	/**
	 * Makes the clicked row's event current and refreshes the views that depend on it.
	 */
	private void onItemClickEvent(View v, EventsViewHolder eventsHolder) {
		if (!isAllItemsEnabled) return; // в редактируемом режиме - не обрабатываем
		OTDRApp otdrApp= OTDRActivity.getOTDRApp();
		if (null == otdrApp)
			return; // нет экземпляра приложения OTDR
		KeyEventsItem	item= (KeyEventsItem) eventsHolder.data;
		int				eventIndex= item.eventNumber - 1;
		SorFile			sorFile= item.getKeyEvents().getSorFile(); // вот таким вот сложным путем можно добраться до sorFile
		
		if (null != sorFile && null != sorFile.keyEvents && null != sorFile.keyEvents.events) {
			// currentEventIndex is set before OTDRView is looked up and before the bounds check,
			// so it changes even when no refresh follows.
			sorFile.currentEventIndex= eventIndex;
			OTDRView		otdrView= OTDRActivity.getActivity().findViewById(R.id.otdrview);
			
			if (null == otdrView)
				return;
			if (0 <= eventIndex && eventIndex < sorFile.keyEvents.events.length) {
				int eventTime= sorFile.keyEvents.events[eventIndex].eventPropagationTime;
				int eventTimeIndex= sorFile.getTimeIndex(eventTime);
				// Screen x of the event: the step per sample times the samples between the view's
				// first shown index and the event.
				float realOffset= sorFile.getXStep() * (eventTimeIndex - sorFile.indexOffset); // вычисляем координату события в текущем представлении
				
				// If x is outside 0..width-1, indexOffset is moved so the event sits at mid-view.
				// Example: width 800 and xStep 2 with the event at index 1500 gives 1500 -
				// round(400 / 2) = 1300. The width is halved with integer division before dividing
				// by xStep.
				if (0 > realOffset || otdrView.getWidth() - 1 < realOffset) { // если событие не видно - изменим отображение
					sorFile.indexOffset= eventTimeIndex - Math.round(otdrView.getWidth() / 2 / sorFile.getXStep());
					otdrView.controlSorFileOffsets(false); // применим изменения и сделаем проверку (достигли ли мы границ)
				}
				// The refresh steps run for every valid click, whether or not the view scrolled.
				otdrView.autoSetVerticalRfgPosition(true); // в любом случае - сбрасываем положение кросс-хэйра ...
				notifyDataSetChanged(); // обновим список
				OTDRActivity.getActivity().updateEventButtons();
				otdrApp.updateOTDRView();
				OTDRActivity.getActivity().showCurrentEventOnGoogleMapIfPossible();
			}
		}
	}
	
	/**
	 * Copies the edited text into the item; the text itself is not checked.
	 */
	private void onCommentChangedEvent(TextView v, EventsViewHolder eventsHolder) {
		KeyEventsItem	item= (KeyEventsItem) eventsHolder.data;
		
		if (null != item) {
			item.comment= v.getText().toString();
		}
	}
	
	@Override
	protected ViewHolder createHolder(View v) {
		// One click listener, bound to this holder, is shared by every cell of the row, so a click
		// on any cell selects the same event.
		final EventsViewHolder		eventsHolder= new EventsViewHolder();
		ClickableListAdapter.OnClickListener onClickListener= new ClickableListAdapter.OnClickListener(eventsHolder) {
			@Override
			public void onClick(View v, ViewHolder holder) {
				onItemClickEvent(v, (EventsViewHolder) holder);
			}
		};
		OTDRApp	otdrApp= OTDRActivity.getOTDRApp();
		// Without the app no cell is looked up, and the holder is returned with all cell fields
		// null.
		if (null == otdrApp)
			return eventsHolder; // нет экземпляра приложения OTDR
		if (otdrApp.isTwoWayChecked()) { // двухпроходный режим
			eventsHolder.et2WNumber1= v.findViewById(R.id.editTextEvent2WNumber1);
			eventsHolder.linearLayoutImageViewEvent2WType1= v.findViewById(R.id.linearLayoutImageViewEvent2WType1);
			eventsHolder.icon2WType1= v.findViewById(R.id.imageViewEvent2WType1);
			eventsHolder.et2WNumber2= v.findViewById(R.id.editTextEvent2WNumber2);
			eventsHolder.linearLayoutImageViewEvent2WType2= v.findViewById(R.id.linearLayoutImageViewEvent2WType2);
			eventsHolder.icon2WType2= v.findViewById(R.id.imageViewEvent2WType2);
			eventsHolder.et2WLocation= v.findViewById(R.id.editTextEvent2WLocation);
			eventsHolder.et2WLoss1= v.findViewById(R.id.editTextEvent2WLoss1);
			eventsHolder.et2WLoss2= v.findViewById(R.id.editTextEvent2WLoss2);
			eventsHolder.et2WLossAverage= v.findViewById(R.id.editTextEvent2WLossAverage);
			eventsHolder.et2WAttenuation1= v.findViewById(R.id.editTextEvent2WAttenuation1);
			eventsHolder.et2WAttenuation2= v.findViewById(R.id.editTextEvent2WAttenuation2);
			eventsHolder.et2WAttenuationAverage= v.findViewById(R.id.editTextEvent2WAttenuationAverage);
			// клики
			eventsHolder.et2WNumber1.setOnClickListener(onClickListener);
			eventsHolder.linearLayoutImageViewEvent2WType1.setOnClickListener(onClickListener);
			eventsHolder.et2WNumber2.setOnClickListener(onClickListener);
			eventsHolder.linearLayoutImageViewEvent2WType2.setOnClickListener(onClickListener);
			eventsHolder.et2WLocation.setOnClickListener(onClickListener);
			eventsHolder.et2WLoss1.setOnClickListener(onClickListener);
			eventsHolder.et2WLoss2.setOnClickListener(onClickListener);
			eventsHolder.et2WLossAverage.setOnClickListener(onClickListener);
			eventsHolder.et2WAttenuation1.setOnClickListener(onClickListener);
			eventsHolder.et2WAttenuation2.setOnClickListener(onClickListener);
			eventsHolder.et2WAttenuationAverage.setOnClickListener(onClickListener);
			// вычисление размеров и установка
			LinearLayout	h2WTableLinearLayout= OTDRActivity.getActivity().findViewById(R.id.layoutEvents2WTableHeader);
			float			colWidths[]= calcColumnWidths(h2WTableLinearLayout);
			
			setColumnWidths(h2WTableLinearLayout, colWidths);
			// The row view must be a LinearLayout whose children follow the same column order as
			// the header.
			setColumnWidths((LinearLayout) v, colWidths); 
		} else { // обычный однопроходный режим
			eventsHolder.linearLayoutImageViewEventType= v.findViewById(R.id.linearLayoutImageViewEventType);
			eventsHolder.iconType= v.findViewById(R.id.imageViewEventType);
			eventsHolder.etNumber= v.findViewById(R.id.editTextEventNumber);
			eventsHolder.etLocation= v.findViewById(R.id.editTextEventLocation);
			eventsHolder.etLoss= v.findViewById(R.id.editTextEventLoss);
			eventsHolder.etReflectance= v.findViewById(R.id.editTextEventReflectance);
			eventsHolder.etAttenuation= v.findViewById(R.id.editTextEventAttenuation);
			eventsHolder.etFullLoss= v.findViewById(R.id.editTextEventFullLoss);
			eventsHolder.etComment= v.findViewById(R.id.editTextEventComment);
			// клики
			eventsHolder.linearLayoutImageViewEventType.setOnClickListener(onClickListener);
			eventsHolder.etNumber.setOnClickListener(onClickListener);
			eventsHolder.etLocation.setOnClickListener(onClickListener);
			eventsHolder.etLoss.setOnClickListener(onClickListener);
			eventsHolder.etReflectance.setOnClickListener(onClickListener);
			eventsHolder.etAttenuation.setOnClickListener(onClickListener);
			eventsHolder.etFullLoss.setOnClickListener(onClickListener);
			// The comment field gets no plain click listener; a long press selects the row
			// instead.
			eventsHolder.etComment.setOnLongClickListener(new ClickableListAdapter.OnLongClickListener(eventsHolder) {
				@Override
				public void onLongClick(View v, ViewHolder holder) {
					onItemClickEvent(v, (EventsViewHolder) holder);
				}
			});
			// Losing focus saves the comment into the item.
			eventsHolder.etComment.setOnFocusChangeListener(new ClickableListAdapter.OnFocusChangeListener(eventsHolder) {
				@Override
				public void onFocusChange(View v, boolean hasFocus, ViewHolder holder) {
					if (!hasFocus)
						onCommentChangedEvent((TextView) v, (EventsViewHolder) holder);
				}
			});
			eventsHolder.etComment.setOnEditorActionListener(new ClickableListAdapter.OnEditorActionListener(eventsHolder) {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event, ViewHolder holder) {
					// Done, Next or an Enter key-down also saves it. Returning false leaves the
					// event unconsumed, so the default editor handling still runs.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (null != event && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) )
						onCommentChangedEvent(v, (EventsViewHolder) holder);
					return false;
				}
			});
			// вычисление размеров и установка
			LinearLayout	hTableLinearLayout= OTDRActivity.getActivity().findViewById(R.id.layoutEventsTableHeader);
			float			colWidths[]= calcColumnWidths(hTableLinearLayout);
			
			setColumnWidths(hTableLinearLayout, colWidths);
			setColumnWidths((LinearLayout) v, colWidths);
		}
		return eventsHolder;
	}
};
