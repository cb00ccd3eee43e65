/*
 * Binds control rows by wrapping each item as a Control and wiring two buttons to
 * ControlCallbacks. The edit button passes the Control, and the accessory container asks for
 * removal by row view and position. Both listeners are replaced on every bind, so a reused row
 * never keeps an earlier row's target.
 */
package com.seldalor.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.seldalor.R;
import com.seldalor.model.Control;
import com.dormedor.aam.adapter.LIListAdapter;

public class ControlsListAdapter extends LIListAdapter 
{	
	protected ControlCallbacks controlCallbacks;
	
	public ControlsListAdapter( Object view )
	{
		super( view, R.layout.controls_list_item );
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) 
	{
		final View view = super.getView( position, convertView, parent );
		
		// Built from the item at bind time and captured by the edit listener below.
		final Control control = new Control( getItem( position ) );
		
		view.findViewById( R.id.btn_item_edit ).setOnClickListener( new View.OnClickListener() {
						
			public void onClick( View v ) {
				// Taps made before setControlCallbacks are dropped.
				if ( controlCallbacks != null ) {
					controlCallbacks.onCheckControl( control );
				}
			}
		});
		
		view.findViewById( R.id.list_item_accessory_image_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				if ( controlCallbacks != null ) {
					controlCallbacks.onRemoveControl( view, position );
				}
			}
		});
		
		return view;
	}
	
	public void setControlCallbacks( ControlCallbacks controlCallbacks )
	{ 
	    this.controlCallbacks = controlCallbacks;
	}
	
	public static interface ControlCallbacks
	{ 
	    public void onRemoveControl( View view, int position );
	    public void onCheckControl( Control control );
	}
	
}
