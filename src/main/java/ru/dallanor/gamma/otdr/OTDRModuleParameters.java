/*
 * Holds one measuring module's settings: header strings, chosen wavelength, range and measurement
 * values beside their option lists, and refractive indices per wavelength. testInit checks that
 * every listed field is present, while testParameters checks that the chosen values are non-empty.
 * Wavelength helpers treat wLCheckList as a flag array parallel to wLList and refuse to work when
 * their lengths differ. clone is Object's shallow copy, so arrays and the index map are shared
 * with the original.
 */
package ru.dallanor.gamma.otdr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OTDRModuleParameters implements Serializable, Cloneable {
	static final long serialVersionUID = 2L;

	public OTDRModuleParameters clone() {
		OTDRModuleParameters cloned = null;
		
		try {
			cloned=  (OTDRModuleParameters)super.clone();
		} catch (CloneNotSupportedException ex) {
			// On failure the exception is reported and null is returned.
			OTDRActivity.reactOnException(ex, 
					OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);			
		}
		
		return cloned;
	}

	// Заголовок
	public String fullVer;
	public String softVer;
	public String protRev;
	public String protVer;
	public String softName;

	// Диапазон
	public boolean isWizardMode = true;							// Режим ввода режима измерений через мастера
	public boolean isWizardRangeSelected = false;
	public boolean isWizardRoughParameters = false;
	public double  dBWizardEndOfFiberToNoiseRatio = -1001.1001;

	public String wL;
	public String[] wLList;
	public boolean wLCheckList[] = null; 	// при поддержке мультиволновых измерений
	private boolean m_multiWaveMeasurementSelected = false; // при поддержке мультиволновых измерений
	public String lMax;
	public String[] lMaxList;
	public String maxLMax = null;
	public String minLMax = null;

	// измерение
	public String res;
	public String[] resList;
	public String pls;
	public String[] plsList;
	public String nAvr;
	public String[] navrList;
	public String tAvr;
	public String[] tavrList;
	public boolean isCheckTraceQuality = true;

	public String bC;
	public HashMap<String,String> rIMap; // wl <-> rI
	
	// параметры, зависящие от типа модуля
	public String isTA;
	public String isLP;
	public String isHR;
	public String isFl;
	public String numChan;
	public String curChan;
	
	boolean supportSerialAndPower = false;
	boolean supportChannelManagement = false;

	public boolean testInit() {
		// Because | binds tighter than ||, the test splits at rIMap == null; when the map is null
		// the right half, which calls isEmpty, is skipped.
		return !(
				wLList == null |
				wLCheckList == null |
				lMaxList == null |
				resList == null |
				plsList == null |
				navrList == null |
				tavrList == null |
				wL == null |
				lMax == null |
				res == null |
				pls == null |
				nAvr == null |
				tAvr == null |
				bC == null |
				rIMap == null  || rIMap.isEmpty()|
				isTA == null |
				isLP == null |
				isHR == null |
				isFl == null |
				numChan == null |
				curChan == null
				);
	}

	public boolean testParameters() {
		
		return !(wL == null || wL.isEmpty() || 
				lMax == null || lMax.isEmpty() || 
				res == null || res.isEmpty() || 
				pls == null || pls.isEmpty() || 
				nAvr == null || nAvr.isEmpty() || 
				tAvr == null || tAvr.isEmpty() || 
				bC == null || bC.isEmpty() || 
				rIMap == null || rIMap.isEmpty()  || 
				isTA == null || isTA.isEmpty() || 
				isLP == null || isLP.isEmpty() || 
				isHR == null || isHR.isEmpty() || 
				isFl == null || isFl.isEmpty() || 
				numChan == null || numChan.isEmpty() || 
				curChan == null || curChan.isEmpty()
	    		);

	}

	public boolean setRI(String wl, String ri)
	{
		boolean bResult = true;
		
		// An empty or null wavelength is rejected with a message to standard error; otherwise the
		// map is created on first use and any old value for that wavelength is replaced.
		if(wl == null || wl.isEmpty()) {
			System.err.printf("trying to set RI while wl is %s\n", (wl == null) ? "null" : "empty");
			bResult = false;
		} else {
			if(rIMap == null)
				rIMap = new HashMap<String,String>();
			rIMap.put(wl, ri);
		}
		
		return bResult;
	}
	public boolean setRI(String ri)
	{
		return setRI(this.wL, ri);
	}
	
	public String rI(String wl)
	{
		String result = null;
		
		// Lookup order: the exact wavelength, then a fixed default when no index is stored, then
		// some stored entry. HashMap order is not defined, so with several entries which one is
		// returned can vary.
		if(hasRIForWl(wl))
			result = rIMap.get(wl);
		else {
			if(!hasRI())
				result =  "1.47500";
			else  {
				Map.Entry<String, String> entry = rIMap.entrySet().iterator().next();
				result = entry.getValue();
			}
		}
		
		return result;
	}
	
	public String rI()
	{
		return rI(this.wL);	
	}

	private boolean hasRIForWl(String wl) {
		return wl != null && !wl.isEmpty() && rIMap != null && rIMap.containsKey(wl);
	}

	public boolean hasRI() {
		return rIMap != null && !rIMap.isEmpty();
	}
	
	public boolean isMultiwavelengthMeasurement() {
		// True only when multiwavelength mode is selected, a current wavelength is set, the lists
		// match in length, and at least two flags are set; the loop returns as soon as a second
		// one is found.
		if(m_multiWaveMeasurementSelected)
		{
			if(wLList == null)
				return false;
			if(wL == null || wLCheckList == null || wL.isEmpty() || wLList.length != wLCheckList.length)
				return false;
			int iAmount = 0;
			for(boolean f : wLCheckList) {
				if(f)
					iAmount ++;
				if(iAmount > 1)
					return true;
			}			
		}
		
		return false;
	}
	
	public boolean getMultiWaveMeasurementSelected() {
		return m_multiWaveMeasurementSelected;
	}
	
	public void setMultiWaveMeasurementSelected(boolean f) {
		m_multiWaveMeasurementSelected = f;
	}
	
	public boolean selectAtLeastTwoWavelengths()
	{
		// Если ранее было выбрано меньше двух длин волн, 
		// выберем 1310/1550 или все, если таких нет
		if(wLCheckList != null && wLList != null && wLList.length == wLCheckList.length)
		{
			int iCount = 0;
			int i;
			boolean bProcessed = false;
			for(i = 0; i < wLCheckList.length; i++) {
				if(wLCheckList[i])
					iCount++;
				if(iCount >= 2) {
					bProcessed = true;
					break;
				}
			}
			
			// Fewer than two were checked, so flags are rewritten to mark names containing 1310 or
			// 1550. After the second match the loop stops, and later entries keep their old flags.
			if(!bProcessed)
			{
				iCount = 0;
				for(i = 0; i < wLList.length; i++) 
				{
					String wavelength = wLList[i];
					wLCheckList[i] = wavelength.indexOf("1310") != -1 || wavelength.indexOf("1550") != -1;
					if(wLCheckList[i])
						iCount++;
					if(iCount >= 2) {
						bProcessed = true;
						break;
					}
				}
				if(!bProcessed)
				{
					// Failing that, every wavelength is checked; this still returns false when the
					// list has fewer than two entries.
					iCount = 0;
					for(i = 0; i < wLList.length; i++) 
					{
						wLCheckList[i] = true; 
						iCount++;
					}
					if(iCount >= 2)
						bProcessed = true;
				}
			}
			return bProcessed;
		} else {
			return false;
		}		
	}
	
	public int getCurrentWlIndex()
	{
		if(wLList == null || wL == null)
			return -1;
		
		// Returns the position of the exact current wavelength string, or -1 when it is absent.
		for(int i = 0; i < wLList.length; i++)
			if(wL.compareTo(wLList[i]) == 0)
				return i;
		
		return -1;
	}
}
