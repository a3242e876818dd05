package com.ralveren.watchdroidphone;

/**
 * Saves a colour chosen for one list row and refreshes that row and the chart.
 */
class ColorSelectedListener implements l.a.a.b.c_2 {
	final ColorPickerClickListener mClickListener;
	
	ColorSelectedListener(final ColorPickerClickListener clickListener) {
		this.mClickListener = clickListener;
	}
	
	@Override
	public void a() {
		
	}
	
	@Override
	public void b(int position, int color) {
		// Colour 0 is ignored, so nothing is stored or redrawn.
		if (color!=0) {
			try {
				// The row comes from the view holder's current adapter position, not from the
				// position argument.
				mClickListener.mAdaptador.mActividadPrincipal.mSeleccionEventos.setColorEvento(mClickListener.mAdaptador.mEventosListaTipo.get(mClickListener.mViewHolder.getAdapterPosition()), color);
				
				mClickListener.mAdaptador.onActualizoElementoLista(mClickListener.mViewHolder.getAdapterPosition());
				mClickListener.mAdaptador.mActividadPrincipal.onActulizoGrafica(false);
			} catch (Exception e) {
				mClickListener.mAdaptador.mActividadPrincipal.mLogger.logError(mClickListener.mAdaptador.mActividadPrincipal.mLogTag, "onChooseColor", e);
			}
		}
	}
}
