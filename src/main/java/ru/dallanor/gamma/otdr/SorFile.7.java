package ru.dallanor.gamma.otdr;

public class SorFile {

    static public class LSALineParameters
    {
        private float private_a;
        private float private_b;
        public LSALineParameters(float a, float b)
        {
            private_a = a;
            private_b = b;
        }
        public LSALineParameters()
        {
            this(0,0);
        }

        float getA()
        {
            return private_a;
        }

        float getB()
        {
            return private_b;
        }

        void setA(float a)
        {
            private_a = a;
        }

        void setB(float b)
        {
            private_b = b;
        }

        /**
         * Point on the line a*x + b at index x.
         */
        float getY(long x)
        {
            return (private_a*x+private_b);
        }

    };

    public enum MeasureMode{MEASURE_MODE_NULL, MEASURE_MODE_MARKER, MEASURE_MODE_2P_LOSS, MEASURE_MODE_APPROX_LOSS, MEASURE_MODE_LSA_LOSS, MEASURE_MODE_REFLECTANCE, MEASURE_MODE_ORL};

    public FxdParams fxdParams;
    public DataPts dataPts;
    public float exactMinData, exactMaxData;
    public OTDRCursor[] cursor;
    public int activeCursor;
    public int positiveDistanceIndex;
    private int afterPulseIndex;
    private int justPulseIndex;
    private int justBeforePulseIndex;
    public LSALineParameters lsaLine[];

    private boolean isCursorsFixed;
    private boolean isEndOfFiberJustAfterPulse;

    /**
     * Finds three indices on scaledData around the launch pulse: justBeforePulseIndex (front),
     * justPulseIndex (largest LSA fall from pulseStartIndex) and afterPulseIndex (where the trace
     * settles onto a line). It also sets isEndOfFiberJustAfterPulse, and does nothing while
     * scaledData is null.
     */
    private void recalcIndexAfterPulse()
    {
        int minLSAStartLen, maxLSALineLen;
        if(null != dataPts.scaledData) // Peak pulse start and finish LSA line parameters calc
        { // Peak lsa line length min\\max calculate
            minLSAStartLen = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],getMinPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));
            maxLSALineLen = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0],getMaxPhotodetectorBandWidthMHz(fxdParams.pulseWidthsUsed[0]));

            DEBUGPRINT(false,"RIAP 1. minPulseIndex = %d, maxPulseIndex = %d\n",maxLSALineLen,minLSAStartLen);
            // At least two points so an LSA line can be fitted.
            maxLSALineLen = Math.max(2, maxLSALineLen);

            int requiredPercent = 5;
            int currentPercent;
            // Relative gap between the two lengths in percent, e.g. 40 and 38 give 200/40 = 5.
            currentPercent =((minLSAStartLen - maxLSALineLen)*100)/minLSAStartLen;

            DEBUGPRINT(false,"RIAP 1.1 requiredPercent = %d, currentPercent = %d\n",requiredPercent,currentPercent);

            if(currentPercent<requiredPercent)
            {
                DEBUGPRINT(false,"Need Increase maxPulseIndex!\n");
                // The bump is integer arithmetic, so it is zero while maxLSALineLen is below 20,
                // e.g. 38 gives 38*5/100 + 38 = 39.
                minLSAStartLen = maxLSALineLen*requiredPercent/100 + maxLSALineLen;
                DEBUGPRINT(false,"maxPulseIndex = %d\n", minLSAStartLen);
            }
            int pulseStartIndex = Math.max(0, getTimeIndex(0) + maxLSALineLen);
            int pulseEndIndex = Math.max(0, getTimeIndex(0) + minLSAStartLen);

            // Both ends are clamped to the last point so later indexing stays in range.
            if(pulseStartIndex>=dataPts.numberOfDataPoints)
            {
                System.err.printf("minPulseEndIndex (%d) >= (%d) dataPts.numberOfDataPoints, correcting...\n", pulseStartIndex, dataPts.numberOfDataPoints);
                pulseStartIndex = dataPts.numberOfDataPoints -1;
            }

            if(pulseEndIndex>=dataPts.numberOfDataPoints)
            {
                System.err.printf("maxPulseEndIndex (%d) >= (%d) dataPts.numberOfDataPoints, correcting...\n", pulseEndIndex, dataPts.numberOfDataPoints);
                pulseEndIndex = dataPts.numberOfDataPoints -1;
            }

            float possibleTouchedDeltaData;
            possibleTouchedDeltaData = calcPossibleDeltaDBForCrackDetermination();

            int startBoundToDetectTouchedBegin,finishBoundToDetectTouchedFinish,pulseEndTouchedIndex,maxFoundIndex ;
            startBoundToDetectTouchedBegin=positiveDistanceIndex;
            finishBoundToDetectTouchedFinish =pulseEndIndex;
            int j;
            // first point that is closer to the minimum level than to the maximum one
            for(j=positiveDistanceIndex;j<dataPts.numberOfDataPoints;j++)
            {
                if(Math.abs(dataPts.scaledData[j]-exactMaxData)> Math.abs(dataPts.scaledData[j]-exactMinData))
                {
                    // If no point qualifies, the start stays at positiveDistanceIndex.
                    startBoundToDetectTouchedBegin = j;
                    break;
                }
            }
            DEBUGPRINT(false,"RIAP 1.1. j_0 = %d, saved_j0 = %d\n",j,startBoundToDetectTouchedBegin);

            float maxLevel=dataPts.scaledData[startBoundToDetectTouchedBegin];

            float minLevel=Float.MAX_VALUE;

            int minFoundIndex=startBoundToDetectTouchedBegin,j1=finishBoundToDetectTouchedFinish;
            maxFoundIndex=minFoundIndex;

            for (int j2=startBoundToDetectTouchedBegin;j2<=finishBoundToDetectTouchedFinish;j2++)
            {
                float deltaData = maxLevel-dataPts.scaledData[j2];
                float deltaData2=0;
                if(j2>0)
                    deltaData2 = dataPts.scaledData[j2-1]-dataPts.scaledData[j2];
                // A new maximum needs a drop over 0.1 from the current one and over 0.03 from the
                // previous point.
                if(0.1f<deltaData&& 0.03f<deltaData2)
                {
                    maxLevel=dataPts.scaledData[j2];
                    maxFoundIndex=j2;
                }
                if(pulseStartIndex<=j2)
                {
                    if(0.0f < minLevel - dataPts.scaledData[j2])
                    {
                        minFoundIndex=j2;
                        minLevel = dataPts.scaledData[j2];
                    }
                }
                // Only the first loop step is not clamped: j2 starts at the first-loop result,
                // which can exceed pulseEndIndex.
                if(j2 < dataPts.numberOfDataPoints )
                {
                    if (Math.abs(dataPts.scaledData[j2] - exactMaxData) < possibleTouchedDeltaData)
                    {
                        j1 = j2;
                        break;
                    }
                }
                else
                {
                    System.err.printf("j (%d) >= (%d) dataPts.numberOfDataPoints !\n",j2,dataPts.numberOfDataPoints);
                    Exception e = new Exception("Pizda ruluy!");
                    e.printStackTrace();
                    break;
                }
                j1 = j2;
            }
            pulseEndTouchedIndex=j1;
            DEBUGPRINT(false,"RIAP 2. minPulseEndIndex = %d, maxPulseEndIndex = %d, testEndIndex = %d, leftExtremumIndex = %d\n",pulseStartIndex,pulseEndIndex,pulseEndTouchedIndex,maxFoundIndex);

            int boundMax;
                // The search never passes the first sixteenth of the trace, e.g. 16001 points give
                // at most 1000.
                boundMax = Math.min((dataPts.numberOfDataPoints-1) / 16, pulseEndIndex + minLSAStartLen*9 - maxLSALineLen);

            DEBUGPRINT(false,"testEndIndex=%d, rightLimitIndex=%d\n",pulseEndTouchedIndex,boundMax);

            int leftPossableMaxIndexForTouchedLevelBegin, leftTouchedBoundary, searchedTouched,realTouchedIndex;
            leftPossableMaxIndexForTouchedLevelBegin = 0;
            searchedTouched = minFoundIndex;
            int leftTouchedBoundaryCount = leftTouchedBoundary = 0;
            // k1 runs in step with j, starting from the found minimum
            int k1 = minFoundIndex;
            // k1 starts at minFoundIndex, so maxLevel and minLevel keep being refined one step
            // behind the touch search. The loop ends at boundMax, at the second separate touch, or
            // when the local LSA coefficient leaves (0, 1) after once being inside it.
            for (j=pulseEndTouchedIndex;j<boundMax;j++, k1++)
            {
                if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleTouchedDeltaData)
                {
                    // the second return to the maximum level stops the search at the first one
                    if (0 == leftTouchedBoundary)
                    {
                        // Only the first touch is kept; leaving the band resets
                        // leftTouchedBoundary so the next entry counts as a second touch.
                        if (0 == leftTouchedBoundaryCount) searchedTouched = j;
                        leftTouchedBoundaryCount++;
                        if (1 < leftTouchedBoundaryCount)
                        {
                            j = searchedTouched;
                            break;
                        }
                        leftTouchedBoundary = 1;
                    }
                }
                else
                {
                    if (0 != leftTouchedBoundary) leftTouchedBoundary = 0;
                }
                int k0 = k1-1;
                int k00 = k1-2;
                float delta1, delta2,delta3;
                // The k1 > 2 guard keeps k00 non-negative; outside (2, pulseEndIndex) all deltas
                // are 0 and nothing updates.
                delta2= (2 < k1 && k1 < pulseEndIndex)?(maxLevel - dataPts.scaledData[k1]):0.0f;
                delta1= (2 < k1 && k1 < pulseEndIndex)?(dataPts.scaledData[k00]-dataPts.scaledData[k0]):0.0f;
                delta3= (2 < k1 && k1 < pulseEndIndex)?(dataPts.scaledData[k0]-dataPts.scaledData[k1]):0.0f;
                // Accepts a new maximum where the k0 to k1 drop is over 20 times the previous
                // step.
                if(0.0f < delta2 && 0.0f < delta1 &&  20.0f < (delta3/delta1))
                {
                    maxLevel = dataPts.scaledData[k1];
                    maxFoundIndex=k1;
                }
                if(dataPts.scaledData.length>k1&&minLevel-dataPts.scaledData[k1]>=0)
                {
                    minLevel=dataPts.scaledData[k1];
                    minFoundIndex=k1;
                }

                // Window of half the max line length, but at least 2 points, for the local LSA
                // coefficient.
                int halfMinLength = maxLSALineLen / 2;
                if (2 > halfMinLength) halfMinLength = 2;
                float currentLSALineParameter = (float) getLSAAttenuationCoefficient(j, halfMinLength + j);
                if (0 == leftPossableMaxIndexForTouchedLevelBegin)
                {
                    if (0.0f < currentLSALineParameter && 1.0f > currentLSALineParameter)
                    {
                        leftPossableMaxIndexForTouchedLevelBegin = 1;
                    }
                }
                if (0 != leftPossableMaxIndexForTouchedLevelBegin)
                {
                    if (0.0f > currentLSALineParameter || 1.0f < currentLSALineParameter)
                    {
                        break;
                    }

                }
            }
            realTouchedIndex = j;

            DEBUGPRINT(false,"RIAP 3. testEndIndex(adecvate:)) = %d, rightExtremumIndex = %d\n",realTouchedIndex,minFoundIndex);

            DEBUGPRINT(false,"rightExtremumIndex = %d, testEndIndex = %d\n",minFoundIndex,realTouchedIndex);

            int fallMaxIndex, possibleFallIndex, crackPointsCount,   techTouchedMark;
            float boundDeltaMax;
            fallMaxIndex = possibleFallIndex = minFoundIndex;
            crackPointsCount = techTouchedMark=0;
            boundDeltaMax=0;

            // Any j where the slope over the next maxLSALineLen points exceeds 1.0 is skipped. The
            // loop stops at the second separate touch of the max band, or once an LSA line from j
            // to realTouchedIndex lies within 0.4 of the data at both ends outside the band.
            for (j = minFoundIndex; j < realTouchedIndex; j++)
            {
                if ((float)getLSAAttenuationCoefficient(pulseStartIndex, j) > boundDeltaMax)
                {
                    boundDeltaMax = (float)getLSAAttenuationCoefficient(pulseStartIndex, j);
                    fallMaxIndex = j;
                }
                if (!(getLSAAttenuationCoefficient(j, Math.min(j + maxLSALineLen, realTouchedIndex)) > 1.0))
                {
                    isEndOfFiberJustAfterPulse = false;
                    if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleTouchedDeltaData)
                    {
                        DEBUGPRINT(false,"RIAP: [%d] просечка #%d\n",j,crackPointsCount);
                        if (0 == techTouchedMark)
                        {
                            if (0 == crackPointsCount) possibleFallIndex = j;
                            crackPointsCount++;
                            if (1 < crackPointsCount)
                            {
                                isEndOfFiberJustAfterPulse = true;
                                // On the second touch both afterPulseIndex and justPulseIndex fall
                                // back to the first touch.
                                j = possibleFallIndex;
                                fallMaxIndex = j;
                                break;
                            }
                            techTouchedMark = 1;
                        }
                    }
                    else
                    {
                        if (0 != techTouchedMark) techTouchedMark = 0;
                    }
                    {
                        LSALineParameters lsaLine_;
                        lsaLine_=getLSALine(j,realTouchedIndex);
                        if(lsaLine_.getY(j)-dataPts.scaledData[j]<0.4f&&lsaLine_.getY(realTouchedIndex)-dataPts.scaledData[realTouchedIndex]<0.4f&&techTouchedMark==0)
                        {
                            break;
                        }
                    }
                }
            }
            afterPulseIndex =j;
            justPulseIndex = fallMaxIndex;
            j = maxFoundIndex;
            // Kept when the walk reaches j <= 2 without any condition firing.
            justBeforePulseIndex = positiveDistanceIndex;
            float greatFrontRatio = 20.0f;
            // walk left from the left extremum looking for the pulse front
            while (2 < j)
            {
                float bound0_BigInc;
                float inner_BigIncForLastSocket = dataPts.scaledData[j - 1] - dataPts.scaledData[j - 2];
                float inner_BigIncForCurentSocket = dataPts.scaledData[j - 1] - dataPts.scaledData[j];

                // A rise over 0.1 at j-1 that is still nearer the max level marks the front.
                if(inner_BigIncForLastSocket>0.1f
                        &&inner_BigIncForCurentSocket>0
                        &&(Math.abs(dataPts.scaledData[j-1] - exactMinData) > Math.abs(dataPts.scaledData[j-1] - exactMaxData)))
                {
                        if((positiveDistanceIndex<=(j-1)))
                        {
                            justBeforePulseIndex = j - 1;
                            DEBUGPRINT(false,"1 condition %d\n",j-1);
                        }
                        break;
                }

                bound0_BigInc = dataPts.scaledData[j - 2] - dataPts.scaledData[j - 1];
                // Two flat steps, under 1e-3 each, also end the walk.
                if(Math.abs(inner_BigIncForCurentSocket)<1e-3f && Math.abs(bound0_BigInc)<1e-3f)
                {
                    if((positiveDistanceIndex<=j))
                    {
                        justBeforePulseIndex = j;
                        DEBUGPRINT(false,"2 condition %d\n",j);
                    }
                    break;
                }
                // 0.0001 stands in for a zero step so the ratio stays finite.
                float bound0=0.0001f;
                if(0.0f != bound0_BigInc)
                {
                    bound0 = inner_BigIncForCurentSocket/bound0_BigInc;
                }
                else
                {
                    bound0 = inner_BigIncForCurentSocket/bound0;
                }
                DEBUGPRINT(false,"delta1_div_delta3[%d] = %f\n",j, bound0);
                if(inner_BigIncForCurentSocket>0.0f&&bound0> greatFrontRatio)
                {
                    int k2;
                    float bound1;
                    // look for a comparable increment further left
                    for (k2=j-2;k2>=positiveDistanceIndex;k2--)
                    {
                        float deltaK2 = dataPts.scaledData[k2]-dataPts.scaledData[k2+1];
                        bound1= (0.0f!=deltaK2)?(inner_BigIncForCurentSocket/deltaK2):(inner_BigIncForCurentSocket/0.0001f);
                        bound1=Math.abs(bound1);
                        DEBUGPRINT(false,"ratio[%d] = %f, greatFrontRatio / 2 = %f\n",k2,bound1, greatFrontRatio / 2.0f);
                        if(bound1<greatFrontRatio / 2.0f) break;
                    }
                    // The front is taken only if no point back to positiveDistanceIndex had a step
                    // within half of greatFrontRatio.
                    if(k2<positiveDistanceIndex)
                    {
                        justBeforePulseIndex = j - 1;
                        DEBUGPRINT(false,"3 condition %d\n",j-1);
                        break;
                    }
                }

                j--;
            }

            DEBUGPRINT(false,"minPulseIndex=%d, afterPulseIndex=%d, justPulseIndex=%d, justBeforePulseIndex=%d, leftExtremumIndex=%d, rightExtremumIndex=%d, positiveDistanceIndex=%d\n",maxLSALineLen,afterPulseIndex, justPulseIndex, justBeforePulseIndex,maxFoundIndex,minFoundIndex,positiveDistanceIndex);
        }
    }

    /**
     * Returns the scale-factor block holding _index, clamped to the last block and to 0. With
     * counts {100, 200}, index 150 gives 1 and 350 also gives 1.
     */
    public short getScaleFactorIndex(int _index)
    {
        short j;
        int iArrayIndex = 0;
        short result;
        for (j=0; j < dataPts.totalNumberScaleFactorsUsed; j++)
        {
            iArrayIndex +=dataPts.totalDataPointsUsingScaleFactor[j];
            if(_index<iArrayIndex)
            {
                break;
            }
        }
        if(j>=dataPts.totalNumberScaleFactorsUsed) j=(short)(dataPts.totalNumberScaleFactorsUsed-1);
        result = (short)((j)>=0?j:0);//защита от отрицательного индекса
        return result;
    }

    /**
     * Converts a time (relative to getFirstPointTime) to a data index, capped at the last point
     * but not at 0. Callers wrap it in Math.max(0, ...).
     */
    public int getTimeIndex(int iIndexInDataPts)
    {
        int j;
        int iAccum_Points, nRet;
        int iBoundNull = getFirstPointTime();
        int iIndexInDataPtsOnTheScreen = (iIndexInDataPts-iBoundNull);

        if(1!=fxdParams.totalNumberOfPulseWidthsUsed)
        {
            double dTimeOnTheScreen = 100.0*iIndexInDataPtsOnTheScreen*1e-11;
            double dAccumPoint= 0.0;
            // Adds segment durations until the time is reached, then takes back the overshoot in
            // points of segment j.
            for(j=0, iAccum_Points=0;j<fxdParams.totalNumberOfPulseWidthsUsed;j++)
            {
                dAccumPoint+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1)*((double)fxdParams.dataSpacing[j]*0.000000001f/10000.0);
                iAccum_Points+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1);
                if(dAccumPoint>=dTimeOnTheScreen)
                {
                    iAccum_Points-=(int)Math.round((dAccumPoint-dTimeOnTheScreen)*299792.46875/((double)fxdParams.groupIndex*0.0001f)/((double)fxdParams.dataSpacing[j]*0.000000001f/10000.0*299792.46875/((double)fxdParams.groupIndex*0.0001f)));
                    break;
                }
            }
            nRet= iAccum_Points;
            nRet=nRet>(dataPts.numberOfDataPoints-1)?(dataPts.numberOfDataPoints-1):nRet;
        }
        else
        {
            // Single width: e.g. 4 time units past the first point with dataSpacing[0] = 20000
            // give round(4*10000/20000) = 2.
            double dAccumPoint= 0.0;
            dAccumPoint=iIndexInDataPtsOnTheScreen;
            dAccumPoint*=10000.0;
            nRet = (int)Math.round(dAccumPoint/fxdParams.dataSpacing[0]);
            nRet=nRet>(dataPts.numberOfDataPoints-1)?(dataPts.numberOfDataPoints-1):nRet;
        }
        return nRet;
    }

    /**
     * Inverse of getTimeIndex: first-point time plus (points - 1)*dataSpacing/10000 per segment.
     * With one segment of spacing 20000, index 3 gives first + 6. Past the last segment it returns
     * that segment's end.
     */
    public float getIndexTime(int iIndexInDataPts)
    {
        int j;

        int iAccum_Points= 0;
        float fAccumOfTime= getFirstPointTime();

        for(j=0;j<fxdParams.totalNumberOfPulseWidthsUsed;j++)
        {
            iAccum_Points+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1);
            fAccumOfTime+=(fxdParams.numberOfDataPointsForEachPulseWidth[j]-1)* (float)((float)fxdParams.dataSpacing[j]/10000);
            if(iAccum_Points>=iIndexInDataPts)
            {
                fAccumOfTime-=(iAccum_Points-iIndexInDataPts)*(float)((float)fxdParams.dataSpacing[j]/10000);
                break;
            }
        }
        return fAccumOfTime;
    }

    /**
     * acquisitionOffset is used unless a nonzero acquisitionOffsetDistance is set, which then
     * takes over.
     */
    int getFirstPointTime()
    {
        int iAccumOfFirstPointTime = fxdParams.acquisitionOffset;
        if (0 != fxdParams.acquisitionOffsetDistance)
        {
            iAccumOfFirstPointTime= (int)Math.round((double)fxdParams.acquisitionOffsetDistance/10*(double)fxdParams.distanceMultiplier * ((double)fxdParams.groupIndex*1e-5)/2.9979246874999998e-05);
        }

        return iAccumOfFirstPointTime;
    }

    /**
     * Steps to the next shown cursor, wrapping to 0. At least one cursor must be shown or this
     * never returns.
     */
    public void changeActiveCursor()
    {
        int j =activeCursor;
        do
        {
            j++;
            while(j>cursor.length-1)
                j=0;

        } while (!cursor[j].isShown());
        activeCursor=j;
    }

    public void setCursorsFixed(boolean bCursorsFixed)
    {
        isCursorsFixed = bCursorsFixed;
    }
    public boolean isCursorsFixed()
    {
        return isCursorsFixed;
    }
    /**
     * Moves all five cursors by the same offset. The reference is cursor 0 or 1 by direction, or 2
     * or 3 in LSA mode. The offset is clamped on the reference cursor only.
     */
    private void setFixedCursorsAccordingToActive(int dataIndex_, MeasureMode measureMode)
    {
        int i, j_curs;
        i=dataIndex_-cursor[activeCursor].getDataIndex();
        if(i<0)
        {
            if(MeasureMode.MEASURE_MODE_LSA_LOSS==measureMode)
            {
                j_curs=2;
            }
            else
            {
                j_curs=0;
            }
        }
        else
        {
            if(MeasureMode.MEASURE_MODE_LSA_LOSS==measureMode)
            {
                j_curs=3;
            }
            else
            {
                j_curs=1;
            }
        }
        if((cursor[j_curs].getDataIndex()+i>dataPts.numberOfDataPoints-1))
        {
            i=(int)(dataPts.numberOfDataPoints-1-cursor[j_curs].getDataIndex());
        }
        if((cursor[j_curs].getDataIndex()+i<0))
        {
            // For a move left past 0, the reference cursor lands on index 1.
            i=- ((int)(cursor[j_curs].getDataIndex()-1));
        }
        for (j_curs=0;j_curs<5;j_curs++)
        {
            cursor[j_curs].setDataIndex(cursor[j_curs].getDataIndex()+(int)i);
        }
    }

}
