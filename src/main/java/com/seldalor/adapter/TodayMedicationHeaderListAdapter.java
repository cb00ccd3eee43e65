/*
 * Builds section headers for a sectioned list. The section whose caption equals the today_pending
 * string gets the primary header layout, and every other caption gets the secondary one. The
 * caption is then written into the header's title.
 */
package com.seldalor.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldalor.R;
import com.dormedor.aam.adapter.LISectionedAdapter;

public class TodayMedicationHeaderListAdapter extends LISectionedAdapter 
{
	public TodayMedicationHeaderListAdapter( Object view )
	{
		super( view );
	}
	
	@Override
	protected View getHeaderListView( int index, String caption ) 
	{
		RelativeLayout item;
		
		// Matching uses exact string equality, so a caption that differs in case or spacing gets
		// the secondary layout.
		if ( getContext().getResources().getString( R.string.today_pending ).equals( caption ) ) {
			item = (RelativeLayout) getInflater().inflate( R.layout.today_medication_list_item_header, null );
		}
		else {
			item = (RelativeLayout) getInflater().inflate( R.layout.today_medication_list_secondary_item_header, null );
		}
		
		TextView title = (TextView) item.findViewById( R.id.list_item_header_title );
		// A header layout without list_item_header_title is returned without text.
		if ( title != null ) {
			title.setText( caption );
		}
		
		return item;
	}
	
}
