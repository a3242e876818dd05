/*
 * Holds the heart-rate event type codes and pulse figures (last reading with its timestamp, total,
 * average, maximum) that callers set and read back, and builds SQL filters on tipo_evento for
 * these events. It also maps a pulse value to one of four heart icons. The figures are plain
 * fields with no computation; they stay 0 until a setter runs.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class HeartRateEventProperties {
	private String mTag = "EventosDeportePulsoPropiedades";
	private Context mContext;
	private DebugLogger mLogger;
	
	/**
	 * Filled in the constructor with 500, 505, 510 and 515; getEventTypes hands out this same list
	 * object, not a copy, so changes a caller makes show up here.
	 */
	private ArrayList<Integer> mEventosAccepTipo = new ArrayList<Integer>();
	private int mEventoAccepUltimoPulso = 0;
	private long mEventoAccepUltimoTimestamp = 0;
	private int mEventoAccepTotal = 0;
	private int mEventoAccepPromedio = 0;
	private int mEventoAccepMaximo = 0;

	public ArrayList<Integer> getEventTypes() {
		return mEventosAccepTipo;
	}
	
	public int getLastPulse() {
		return mEventoAccepUltimoPulso;
	}
	
	public long getLastTimestamp() {
		return mEventoAccepUltimoTimestamp;
	}
	
	public int getAveragePulse() {
		return mEventoAccepPromedio;
	}

	public int getTotalCount() {
		return mEventoAccepTotal;
	}
	
	public int getMaxPulse() {
		return mEventoAccepMaximo;
	}
	
	public void setTotalCount(int mEventoAccepTotal) {
		this.mEventoAccepTotal = mEventoAccepTotal;
	}
	
	public void setMaxPulse(int mEventoAccepMaximo) {
		this.mEventoAccepMaximo = mEventoAccepMaximo;
	}
	
	public void setAveragePulse(int mEventoAccepPromedio) {
		this.mEventoAccepPromedio = mEventoAccepPromedio;
	}
	
	/**
	 * Timestamp and pulse are stored in one call so the last reading stays paired with its own
	 * time.
	 */
	public void setLastPulse(long mFecha, int mPulso) {
		this.mEventoAccepUltimoTimestamp = mFecha;
		this.mEventoAccepUltimoPulso = mPulso;
	}
	
	// Devuelve el drawable del icono correspondiente al pulso
	public Drawable getPulseIcon(int pulso_temp) {
		// icono_corazon_pulso_rojo is the default, kept for pulses of 120 and up and when a lookup
		// below throws. Example: 105 fails < 70 and < 100 but passes < 120, so
		// icono_corazon_pulso_naranja is returned.
		Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.icono_corazon_pulso_rojo);
		// Busco un icono para el pulso buscado
        try {
        	if (pulso_temp < 70) {
    			mDrawable = mContext.getResources().getDrawable(R.drawable.icono_corazon_pulso_verde);
    		} else if (pulso_temp < 100) {        				
    			mDrawable = mContext.getResources().getDrawable(R.drawable.icono_corazon_pulso_amarillo);
    		} else if (pulso_temp < 120) {
    			mDrawable = mContext.getResources().getDrawable(R.drawable.icono_corazon_pulso_naranja);
    		}
        } catch (Exception e) {
        	mLogger.logError(mTag, "onBuscarIconoPulso", e);
		}
		
		return mDrawable;
	}
	
	public HeartRateEventProperties(Context mContext) {
		try {
			this.mContext = mContext;
			mLogger = new DebugLogger(this.mContext);
		} catch (Exception e) {
			e.printStackTrace();    		
		}
		
		try {
			mEventosAccepTipo.add(500);
			mEventosAccepTipo.add(505);
			mEventosAccepTipo.add(510);
			mEventosAccepTipo.add(515);
		} catch (Exception e) {
			mLogger.logError(mTag, "EventosDeportePulsoPropiedades", e);
		}
	}
	
	public String getSqlCondition() {		
		String mCondicionSQL = null;
		
		try {
			// Starting with 0 lets each code be appended as ", code"; this yields "tipo_evento IN
			// (0, 500, 505, 510, 515)".
			mCondicionSQL = "tipo_evento IN (0";
			
			for (int mIncremento = 0; mIncremento < mEventosAccepTipo.size(); mIncremento++) {
				mCondicionSQL = mCondicionSQL + ", " + mEventosAccepTipo.get(mIncremento);
			}
			
			mCondicionSQL = mCondicionSQL + ")";
		} catch (Exception e) {
			mLogger.logError(mTag, "onCondicionSQLPulso", e);
		}
				
		return mCondicionSQL;
	}
	
	public String getAutomaticSqlCondition() {		
		String mCondicionSQL = "";
		
		try {
			// Only code 500 is matched here, and getManualSqlCondition matches only 510; 505 and
			// 515 appear only in the full list.
			mCondicionSQL = "tipo_evento = 500";
		} catch (Exception e) {
			mLogger.logError(mTag, "onCondicionSQLPulsoAutomatico", e);
		}
		
		return mCondicionSQL;
	}
	
	public String getManualSqlCondition() {		
		String mCondicionSQL = "";
		
		try {
			mCondicionSQL = "tipo_evento = 510";
		} catch (Exception e) {
			mLogger.logError(mTag, "onCondicionSQLPulsoManual", e);
		}
		
		return mCondicionSQL;
	}
}
