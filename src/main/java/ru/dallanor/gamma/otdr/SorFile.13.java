package ru.dallanor.gamma.otdr;

public class SorFile{

	public int positiveDistanceIndex;
	private int justPulseIndex;
	public DataPts dataPts;

	public static class LSALineParameters{
		private float a, b;	// y = a*x + b
		
		public LSALineParameters(){
			a = b = 0.0f;
		}
		
		public LSALineParameters(float _a, float _b){
			a = _a; b = _b;
		}
		
		float getA(){ return a; }
		float getB(){ return b; }
		void setA(float _a){ a = _a; }
		void setB(float _b){ b = _b; }
		
		float getY(long x){ return a*x + b; }
	}
	
	public String getDeviationFactorString(LSALineParameters lp, int i, int j){
		return String.format("%f", getDeviationFactor(lp, i, j));
	}
	
	// Signed RMS deviation of the data from the line; 0 if the data crosses or touches the line
	private float getDeviationFactor(LSALineParameters lp, int i, int j){
		if(j == i) return 0.0f;
		if(i > j){
			int tmpI = j;
			j = i; i = tmpI;
		}
		float sqrSum = 0.0f;
		float sign = 0.0f;
		// Compares each point with the line at the same index. Both ends are inclusive.
		for(int ii = i; ii <= j; ++ii){
			float f = dataPts.scaledData[ii] - lp.getY(ii);
			// The sign records which side of the line the data lies on. A point on the other side,
			// or on the line once a side is set, returns 0.
			if(0.0f > f){
				if(0.0f < sign)
					return 0.0f;
				else
					sign = -1.0f;
			}
			else if(0.0f < f){
				if(0.0f > sign)
					return 0.0f;
				else
					sign = 1.0f;
			}
			else
				if(0.0f != sign)
					return 0.0f;
			sqrSum += Math.pow(f, 2);
		}
		// Averages over j-i+1 points, so i=2, j=5 divides by 4.
		return sign * (float)Math.sqrt(sqrSum / (j - i + 1));
	}

	private static double calcAbsDeviation(double valExactly, double val){
		// Relative deviation, so nominal 0.20 and measured 0.23 give 0.15.
		return Math.abs((val - valExactly) / valExactly);
	}
	
	// Widens the interval before the event until its attenuation is within 20% of the nominal one
	private static int getCalculableNoisePeriodInterval(SorFile sor, RoughKeyEvents rawEvents, int rawIndex){
		// Returned unchanged when rawIndex is outside the event list.
		int noisePeriodInterval = sor.justPulseIndex;
		if(rawIndex >= 0 && rawEvents.numberOfKeyEvents > rawIndex){
			int endIndex = rawEvents.events[rawIndex].eventBeginDataIndex - 1;
			int beginIndex = Math.max(sor.positiveDistanceIndex, endIndex - sor.justPulseIndex);
			{
				final float nomimnalDbPerKm = sor.getNominalAttKoeff_dBPerKm();
				float dbPerKm = 0.0f;
				do{
					dbPerKm = (float)sor.getLSAAttenuationCoefficient(beginIndex, endIndex);
					if(0.2f > calcAbsDeviation(nomimnalDbPerKm, dbPerKm))
						break;
					// Steps back one pulse width at a time and never goes below
					// positiveDistanceIndex.
					beginIndex = Math.max(sor.positiveDistanceIndex, beginIndex - sor.justPulseIndex);
				}while(beginIndex > sor.positiveDistanceIndex);
				noisePeriodInterval = endIndex - beginIndex;
				DEBUGPRINT("CalculableNoisePeriodInterval[%d,%d] nomimnalDbPerKm(%f) dbPerKm(%f)\n",
						beginIndex, endIndex, nomimnalDbPerKm, dbPerKm);
			}
		}
		return noisePeriodInterval;
	}
}
