/*
 * Binds pathology rows, each with a nested list of its medications. The medications container is
 * emptied, then one small row per Medication of the Pathology is inflated with its pill image and
 * name. The add-medication and remove containers send taps to PathologyCallbacks with the row view
 * and position.
 */
package com.seldalor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.dormedor.aam.adapter.LIListAdapter;

public class PathologiesListAdapter extends LIListAdapter 
{	
	protected PathologyCallbacks pathologyCallbacks;
	
	public PathologiesListAdapter( Object view )
	{
		super( view, R.layout.pathologies_list_item );
	}
	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) 
	{	
		// The row may be reused, so its medications container is cleared next. Without this, an
		// earlier pathology's children would stay and the new ones would be appended after them.
		final View view = super.getView( position, convertView, parent );
		
		((ViewGroup) view.findViewById( R.id.medications_container )).removeAllViews();
		
		final Pathology pathology = new Pathology( getItem( position ) );
		
		// An empty medications list leaves the container empty, and two medications add two child
		// rows in list order.
		for ( Medication medication : pathology.medications ) {
			
			// With a null parent, the root's layout params are dropped, and addView below applies
			// the container's defaults.
			View medicationView = LayoutInflater.from( this.getContext() ).inflate( R.layout.pathologies_medication_list_item, null );
						
			((ImageView) medicationView.findViewById( R.id.pill )).setImageDrawable( medication.getLittlePill( this.getContext().getResources() ) );
			((TextView) medicationView.findViewById( R.id.medication )).setText( medication.name );
			
			((ViewGroup) view.findViewById( R.id.medications_container )).addView( medicationView );
		}
		
		// Replaced on every bind so the tap reports this row's position.
		view.findViewById( R.id.add_medication_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				if ( pathologyCallbacks != null ) {
					pathologyCallbacks.onAddMedication( view, position );
				}
			}
		});
		
		view.findViewById( R.id.list_item_accessory_image_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				if ( pathologyCallbacks != null ) {
					pathologyCallbacks.onRemovePathology( view, position );
				}
			}
		});
		
		return view;
	}
	
	public void setPathologyCallbacks( PathologyCallbacks pathologyCallbacks )
	{ 
	    this.pathologyCallbacks = pathologyCallbacks;
	}
	
	/**
	 * Implemented by the host to add a medication to, or remove, the pathology at a row.
	 */
	public static interface PathologyCallbacks
	{ 
	    public void onAddMedication( View view, int position );
	    public void onRemovePathology( View view, int position );
	}
	
}
