/*
 * Shows Medication objects in an autocomplete dropdown using a view holder. getView inflates the
 * layout once per row and caches the title and subtitle TextViews in the view's tag, then fills
 * them with the name and presentation. The returned Filter turns a chosen Medication into its name
 * for the text field. Its filtering steps leave the adapter's contents as they are.
 */
package com.seldalor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.model.Medication;

public class MedicationAutoCompleteAdapter extends ArrayAdapter<Medication> implements Filterable
{
	private int resource;
	private LayoutInflater inflater;

	public MedicationAutoCompleteAdapter( Context context, int resource )
	{
		super( context, resource );

		this.resource = resource;
		this.inflater = LayoutInflater.from( context );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ListCellView viewHolder;

		// A view with no tag was not built here, so it is inflated fresh rather than cast.
		if ( convertView == null || convertView.getTag() == null ) {
			// With attachToRoot false, the parent only supplies layout params, and the list
			// attaches the row itself.
			convertView = inflater.inflate( resource, parent, false );

			viewHolder = new ListCellView();
			viewHolder.title = (TextView) convertView.findViewById( R.id.list_item_title );
			viewHolder.subtitle = (TextView) convertView.findViewById( R.id.list_item_subtitle );

			convertView.setTag( viewHolder );
		}
		else {
			viewHolder = (ListCellView) convertView.getTag();
		}

		Medication medication = getItem( position );

		viewHolder.title.setText( medication.name );
		viewHolder.subtitle.setText( medication.presentation );

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		Filter nameFilter = new Filter()
		{
			@Override
			public CharSequence convertResultToString( Object resultValue )
			{
				// This text goes into the input field when a suggestion is picked.
				return ( (Medication) resultValue ).name;
			}

			@Override
			protected FilterResults performFiltering( CharSequence constraint )
			{
				// no filtering is done here
				return null;
			}

			@Override
			protected void publishResults( CharSequence constraint, FilterResults results )
			{
				// does nothing
			}
		};

		return nameFilter;
	}

	/**
	 * Stored in each row's tag so the two lookups run once per inflated view.
	 */
	protected static class ListCellView
	{
		public TextView subtitle;
		public TextView title;
	}

}
