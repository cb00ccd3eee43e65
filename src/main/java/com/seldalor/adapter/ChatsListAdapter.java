/*
 * Fills each chat row that LIListAdapter inflates by turning the list item into a Chat and showing
 * its date, hour, creator, message count and unread badge. A remove button appears only when the
 * chat's creatorId equals the id of the user held by ExpertApplication. A tap on it goes to the
 * ChatsCallbacks set through setChatsCallbacks. The adapter's context must be a FragmentActivity
 * whose application is an ExpertApplication, or the casts fail.
 */
package com.seldalor.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.model.Chat;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

public class ChatsListAdapter extends LIListAdapter
{	
	/**
	 * Stays null until setChatsCallbacks is called, and taps made before then are ignored.
	 */
	protected ChatsCallbacks chatsCallbacks;
		
	public ChatsListAdapter( Object view )
	{
		super( view, R.layout.chats_list_item );
	}
	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) 
	{
		// The superclass may hand back a reused row, so each branch below sets both states of
		// every widget; otherwise a previous chat's badge or button would remain.
		final View view = super.getView( position, convertView, parent );
		
		final Chat chat = new Chat( getItem( position ) );
		
		if ( chat != null ) {
			((TextView) view.findViewById( R.id.date )).setText( DateFormatUtils.dateToString( chat.createDate, "dd.MM.yyyy" ) );
			((TextView) view.findViewById( R.id.hour )).setText( DateFormatUtils.dateToString( chat.createDate, "HH:mm" ) + "h" );
			((TextView) view.findViewById( R.id.list_item_creator )).setText( "Creado por " + (Utils.hasValue( chat.creator ) ? chat.creator : "N/A") );
			((TextView) view.findViewById( R.id.list_item_comments )).setText( chat.messages + " comentarios" );
			// Any positive count turns the badge on and shows it, so 3 shows "3". Zero or less
			// clears the text and uses the off drawable.
			if ( chat.undeliveredMessages > 0 ) {
				((ImageView) view.findViewById( R.id.list_item_accessory_image )).setBackgroundResource( R.drawable.bt_comentarios_on );
				((TextView) view.findViewById( R.id.conversaciones )).setText( Integer.toString( chat.undeliveredMessages ) );
			} 
			else {
				((ImageView) view.findViewById( R.id.list_item_accessory_image )).setBackgroundResource( R.drawable.bt_comentarios_off );
				((TextView) view.findViewById( R.id.conversaciones )).setText( "" );
			}
			// only the creator of the chat may remove it
			if ( chat.creatorId == (((ExpertApplication) ((FragmentActivity) getContext()).getApplication()).user.id) ) {
				((ImageView) view.findViewById( R.id.remove_chat )).setVisibility( View.VISIBLE );
				((ImageView) view.findViewById( R.id.remove_chat )).setOnClickListener( new View.OnClickListener() { 
	
					public void onClick( View v ) 
					{
						if ( chatsCallbacks != null ) {
							chatsCallbacks.onRemoveChat( view, position );
						}
					}
				});
			} 
			else {
				((ImageView) view.findViewById( R.id.remove_chat )).setVisibility( View.GONE );
				((ImageView) view.findViewById( R.id.remove_chat )).setOnClickListener( null );
			}
		}
		
		return view;
	}  
	
	@Override
	protected void drawAccessoryImage( ListCellView viewHolder, LIListItem item ) 
	{
		// Visibility follows only whether the adapter has a cell accessory image configured, not
		// the item. getView sets the drawable itself.
		if ( viewHolder.accessoryImage != null ) {
			if ( this.getCellAccessoryImage() != null ) {
				viewHolder.accessoryImage.setVisibility( View.VISIBLE );
			}
			else {
				viewHolder.accessoryImage.setVisibility( View.GONE );
			}
		}
	}

	public void setChatsCallbacks( ChatsCallbacks chatsCallbacks )
	{ 
	    this.chatsCallbacks = chatsCallbacks;
	}
	
	/**
	 * Implemented by the host, which performs the removal for the tapped row view and position.
	 */
	public static interface ChatsCallbacks
	{ 
	    public void onRemoveChat( View view, int position );
	}
	
}
