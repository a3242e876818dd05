package com.ralveren.watchdroidphone;

import android.view.View;

/**
 * Opens the colour picker for the row bound to mViewHolder.
 */
class ColorPickerClickListener implements View.OnClickListener {		
	final BatteryActivity.EventListAdapter mAdaptador;
	final BatteryActivity.EventListAdapter.EventViewHolder mViewHolder;
	
	ColorPickerClickListener(final BatteryActivity.EventListAdapter adaptador, final BatteryActivity.EventListAdapter.EventViewHolder viewHolder) {
		this.mAdaptador = adaptador;
		this.mViewHolder = viewHolder;
	}
	
	@Override
	public void onClick(View view) {
		try {
			petrov.kristiyan.colorpicker.ColorPicker colorPicker = new petrov.kristiyan.colorpicker.ColorPicker(this.mAdaptador.mActividadPrincipal);
			// The initial colour is the event type's colour, read at click time for the row the
			// holder shows now, so a recycled holder still maps to the right row.
			colorPicker.setDefaultColorButton(mAdaptador.mActividadPrincipal.eventSelection.getColor(mAdaptador.items.get(this.mViewHolder.getAdapterPosition())));
			colorPicker.setColors(mAdaptador.mActividadPrincipal.eventSelection.getPaletaDeColores());
			colorPicker.setColumns(5);
			colorPicker.setRoundColorButton(true);
			// Passes this listener on, so the callback reaches the same adapter and holder.
			colorPicker.setOnChooseColorListener(new ColorSelectedListener(this));
			colorPicker.show();	
		} catch (Exception e) {
			mAdaptador.mActividadPrincipal.logger.logError(mAdaptador.mActividadPrincipal.logTag, "onBindViewHolder-onItemClick", e);
		}
	}
}
