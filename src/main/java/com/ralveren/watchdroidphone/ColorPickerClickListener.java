package com.ralveren.watchdroidphone;

import android.view.View;

/**
 * Opens the colour picker for the row bound to mViewHolder.
 */
class ColorPickerClickListener implements View.OnClickListener {		
	final ListaAdaptador mAdaptador;
	final EventViewHolder mViewHolder;
	
	ColorPickerClickListener(final ListaAdaptador adaptador, final EventViewHolder viewHolder) {
		this.mAdaptador = adaptador;
		this.mViewHolder = viewHolder;
	}
	
	@Override
	public void onClick(View view) {
		try {
			l.a.a.b colorPicker = new l.a.a.b(this.mAdaptador.mActividadPrincipal);
			// The initial colour is read by adapter position at click time, so a recycled holder
			// still maps to the right row.
			colorPicker.k(mAdaptador.mActividadPrincipal.mSeleccionEventos.getColorEvento(this.mViewHolder.getAdapterPosition()));
			colorPicker.i(mAdaptador.mActividadPrincipal.mSeleccionEventos.getColores());
			colorPicker.j(5);
			colorPicker.m(true);
			// Passes this listener on, so the callback reaches the same adapter and holder.
			colorPicker.l(new ColorSelectedListener(this));
			colorPicker.n();	
		} catch (Exception e) {
			mAdaptador.mActividadPrincipal.mLogger.logError(mAdaptador.mActividadPrincipal.mLogTag, "onBindViewHolder-onItemClick", e);
		}
	}
}
