/*
 * Binds doctor rows by reading each item as a Doctor. The Doctor picks the icon (TYPE_CENTRO or
 * not), shows the chat button only for a positive medico_id, and recolours the title when
 * vinculado is false. The medication and control labels come straight from item attributes. Chat
 * and remove taps go to DoctorsCallbacks with the row view and position, and drawTitle and
 * drawBackground extend the superclass's drawing hooks.
 */
package com.seldalor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.model.Doctor;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;

public class DoctorsListAdapter extends LIListAdapter 
{	
	protected DoctorsCallbacks doctorsCallbacks;
	
	public DoctorsListAdapter( Object view )
	{
		super( view, R.layout.doctors_list_item );
	}
	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) 
	{
		final View view = super.getView( position, convertView, parent );
			
		// The raw item is kept because the label texts are read from its "medications" and
		// "controls" attributes, not from Doctor.
		final LIListItem item = getItem( position );
		final Doctor doctor = new Doctor( item );
		
		if ( doctor.type == Doctor.TYPE_CENTRO ) {
			((ImageView) view.findViewById( R.id.doctor )).setBackgroundResource( R.drawable.ico_centro );
		}
		else {
			((ImageView) view.findViewById( R.id.doctor )).setBackgroundResource( R.drawable.ico_doctores_s );
		}
		
		((TextView) view.findViewById( R.id.medication_labels )).setText( item.getAttribute( "medications" ) );
		((TextView) view.findViewById( R.id.control_labels )).setText( item.getAttribute( "controls" ) );

		// the chat button is only shown for doctors with a medico_id
		if ( doctor.medico_id > 0 ) {
			// Both visibility states are set because rows are reused. For example, a medico_id of
			// 0 hides the button even if the row showed it before.
			view.findViewById( R.id.chat_btn_container ).setVisibility( View.VISIBLE );
		}
		else { 
			view.findViewById( R.id.chat_btn_container ).setVisibility( View.GONE );
		}
		
		// Attached on every row, but a GONE container gets no clicks, so onLoadChat fires only for
		// rows with a positive medico_id.
		view.findViewById( R.id.chat_btn_container ).setOnClickListener( new View.OnClickListener() {
						
			public void onClick( View v ) {
				if ( doctorsCallbacks != null ) {
					doctorsCallbacks.onLoadChat( view, position );
				}
			}
		});
		
		view.findViewById( R.id.list_item_accessory_image_container ).setOnClickListener( new View.OnClickListener() {
			
			public void onClick( View v ) {
				if ( doctorsCallbacks != null ) {
					doctorsCallbacks.onRemoveDoctor( view, position );
				}
			}
		});
		
		return view;
	}
	
	@Override
	protected void drawTitle( ListCellView viewHolder, LIListItem item )
	{
		// The superclass writes the title first, and only its colour is adjusted afterwards.
		super.drawTitle( viewHolder, item );
		
		Doctor doctor = new Doctor( item );

		if ( viewHolder.title != null ) {
			// Only doctors with vinculado false get font_color_type_5. Others keep the colour left
			// by the superclass.
			if ( !doctor.vinculado )
				viewHolder.title.setTextColor( this.getContext().getResources().getColor( R.color.font_color_type_5 ) );
		}
	}
	
	@Override
	protected void drawBackground( View convertView, int position )
	{
		super.drawBackground( convertView, position );
		
		LIListItem item = getItem( position );
		Doctor doctor = new Doctor( item );
		
		if ( !doctor.vinculado ) {
		}
	}
	
	public void setDoctorsCallbacks( DoctorsCallbacks doctorsCallbacks )
	{ 
	    this.doctorsCallbacks = doctorsCallbacks;
	}
	
	/**
	 * Implemented by the host to open a doctor's chat or remove the doctor at a given row.
	 */
	public static interface DoctorsCallbacks
	{ 
	    public void onRemoveDoctor( View view, int position );
	    public void onLoadChat( View view, int position );
	}
	
}
