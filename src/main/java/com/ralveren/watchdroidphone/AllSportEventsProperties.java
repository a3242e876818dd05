/*
 * Collects every event type code that the steps and heart-rate property classes accept and turns
 * them into one SQL filter on tipo_evento.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;

import java.util.ArrayList;

public class AllSportEventsProperties {
	private String mTag = "EventosDeporteTodosPropiedades";
	private Context mContext;
	private DebugLogger mLogger;
	
	private ArrayList<Integer> mEventosAccepTipo = new ArrayList<Integer>();

	public AllSportEventsProperties(Context mContext) {
		try {
			this.mContext = mContext;
			mLogger = new DebugLogger(this.mContext);
		} catch (Exception e) {
			e.printStackTrace();    		
		}
		
		try {
			// Steps codes are added before heart-rate codes, so the IN list keeps that order.
			mEventosAccepTipo.addAll(new StepsEventProperties(mContext).getEventTypes());
			mEventosAccepTipo.addAll(new HeartRateEventProperties(mContext).getEventTypes());
		} catch (Exception e) {
			mLogger.logError(mTag, "EventosDeportePasosPropiedades", e);
		}
	}
	
	public String getWhereClause() {
		String mCondicionSQL = null;
		
		try {
			// The leading 0 lets each accepted code be appended as ", code" and keeps the list
			// non-empty; with both sources this builds "tipo_evento IN (0, 600, 610, 500, 505,
			// 510, 515)".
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
