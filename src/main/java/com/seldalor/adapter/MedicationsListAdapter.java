/*
 * Binds medication rows by turning each item into a Medication. Its favorite flag picks the star
 * drawable, and getLittlePill supplies the pill image. Favorite and remove taps go to
 * MedicationCallbacks with the row view and position.
 */
package com.seldalor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldalor.R;
import com.seldalor.model.Medication;
import com.dormedor.aam.adapter.LIListAdapter;

public class MedicationsListAdapter extends LIListAdapter 
{	
	protected MedicationCallbacks medicationCallbacks;
	
	public MedicationsListAdapter( Object view )
	{
		super( view, R.layout.medications_list_item );
	}
	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) 
	{
		final View view = super.getView( position, convertView, parent );
		
		final Medication medication = new Medication( getItem( position ) );
		
		// Both drawables are set on every bind so a reused row never shows the previous
		// medication's star.
		if ( medication.favorite ) {
			view.findViewById( R.id.btn_item_fav ).setBackgroundResource( R.drawable.ico_favoritos );
		} 
		else {
			view.findViewById( R.id.btn_item_fav ).setBackgroundResource( R.drawable.ico_favoritos_off );
		}
		
		((ImageView) view.findViewById( R.id.medicacion )).setImageDrawable( medication.getLittlePill( this.getContext().getResources() ) );
		
		view.findViewById( R.id.btn_item_fav_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				// The flag flips on the Medication captured for this row before the callback runs.
				// Nothing here redraws the star, so it changes only when the row is bound again.
				medication.favorite = !medication.favorite;
				if ( medicationCallbacks != null ) {
					medicationCallbacks.onFavoriteChangeMedication( view, position );
				}
			}
		});
		
		view.findViewById( R.id.list_item_accessory_image_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				if ( medicationCallbacks != null ) {
					medicationCallbacks.onRemoveMedication( view, position );
				}
			}
		});
		
		return view;
	}
	
	public void setMedicationCallbacks( MedicationCallbacks medicationCallbacks )
	{ 
	    this.medicationCallbacks = medicationCallbacks;
	}
	
	/**
	 * Implemented by the host, which receives the row view and position to persist a favorite
	 * change or remove the medication.
	 */
	public static interface MedicationCallbacks
	{ 
	    public void onFavoriteChangeMedication( View view, int position );
	    public void onRemoveMedication( View view, int position );
	}
	
}
