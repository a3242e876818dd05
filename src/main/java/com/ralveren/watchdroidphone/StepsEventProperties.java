/*
 * Holds the step event type codes 600 and 610, an int value that defaults to 10 and a long value,
 * and builds a tipo_evento SQL filter from the codes.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;

import java.util.ArrayList;

public class StepsEventProperties {
	private String mTag = "EventosDeportePasosPropiedades";
	private Context mContext;
	private DebugLogger mLogger;
	
	private ArrayList<Integer> mEventosAccepTipo = new ArrayList<Integer>();
	/**
	 * getMaxSteps returns this and setThreshold replaces it; until then it is 10.
	 */
	private int mEventoAccepIntervalo = 10;
	/**
	 * getTotalSteps returns this and setTimestamp replaces it; it starts at 0.
	 */
	private long mEventoAccepTimestamp = 0;
	
	public ArrayList<Integer> getEventTypes() {
		return mEventosAccepTipo;
	}
	
	public int getMaxSteps() {
		return mEventoAccepIntervalo;
	}
	
	public long getTotalSteps() {
		return mEventoAccepTimestamp;
	}
	
	public void setThreshold(int intervalo) {
		mEventoAccepIntervalo = intervalo;
	}
	
	public void setTimestamp(long timestamp) {
		mEventoAccepTimestamp = timestamp;
	}
	
	public StepsEventProperties(Context mContext) {
		try {
			this.mContext = mContext;
			mLogger = new DebugLogger(this.mContext);
		} catch (Exception e) {
			e.printStackTrace();    		
		}
		
		try {
			mEventosAccepTipo.add(600);
			mEventosAccepTipo.add(610);
		} catch (Exception e) {
			mLogger.logError(mTag, "EventosDeportePasosPropiedades", e);
		}
	}
	
	public String getSqlCondition() {
		String mCondicionSQL = null;
		
		try {
			// The leading 0 lets each code be appended as ", code", giving "tipo_evento IN (0,
			// 600, 610)".
			mCondicionSQL = "tipo_evento IN (0";
			
			for (int mIncremento = 0; mIncremento < mEventosAccepTipo.size(); mIncremento++) {
				mCondicionSQL = mCondicionSQL + ", " + mEventosAccepTipo.get(mIncremento);
			}
			
			mCondicionSQL = mCondicionSQL + ")";
		} catch (Exception e) {
			mLogger.logError(mTag, "onCondicionSQLPasos", e);
		}
		
		return mCondicionSQL;
	}
}
