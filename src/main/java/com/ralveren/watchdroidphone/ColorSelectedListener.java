/*
 * Applies a colour picked in the dialog to the event type of the row whose swatch was tapped, then
 * refreshes that row and the chart.
 */
package com.ralveren.watchdroidphone;

class ColorSelectedListener implements petrov.kristiyan.colorpicker.ColorPicker.OnChooseColorListener {
	final ColorPickerClickListener mClickListener;
	
	ColorSelectedListener(final ColorPickerClickListener clickListener) {
		this.mClickListener = clickListener;
	}
	
	@Override
	public void onCancel() {
		
	}
	
	@Override
	public void onChooseColor(int position, int color) {
		// A colour of 0 is ignored, leaving the event type's colour unchanged.
		if (color!=0) {
			try {
				// The row is looked up again through the view holder's current adapter position,
				// not through the picker's position argument.
				mClickListener.mAdaptador.mActividadPrincipal.eventSelection.setColor(mClickListener.mAdaptador.items.get(mClickListener.mViewHolder.getAdapterPosition()), color);
				
				mClickListener.mAdaptador.notifyItemChanged(mClickListener.mViewHolder.getAdapterPosition());
				mClickListener.mAdaptador.mActividadPrincipal.drawChart(false);
			} catch (Exception e) {
				mClickListener.mAdaptador.mActividadPrincipal.logger.logError(mClickListener.mAdaptador.mActividadPrincipal.logTag, "onChooseColor", e);
			}
		}
	}
}
