/*
 * Lists the chats between the signed-in user and one doctor, refreshes them every 10 seconds while
 * resumed, and opens, creates or deletes chats. loadContent fetches the chats for the doctor's
 * medico_id through APIChat, sorts them newest first, keeps them in mChats and fills the adapter
 * with their list items. Clicking a row finds the full Chat in mChats by id and opens the next
 * view with it. The add buttons open AddChatView for a result. onChatCreated sends a given chat to
 * the server and appends it. The adapter's remove callback deletes a chat on the server before its
 * row is removed.
 */
package com.seldalor.fragment.doctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.adapter.ChatsListAdapter;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIChat;
import com.seldalor.api.model.APIError;
import com.seldalor.fragment.BaseVerticalTabletView;
import com.seldalor.model.Chat;
import com.seldalor.model.Doctor;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatsView extends BaseVerticalTabletView implements ChatsListAdapter.ChatsCallbacks {

	/**
	 * 10 * 1000 ms, so a background reload runs every 10 seconds.
	 */
	private static final long INTERVAL_REFRESH = 10 * 1000;

	/**
	 * Holds the full Chat objects behind the list rows, so a clicked row, which only rebuilds a
	 * Chat from its list item, can be mapped back by id.
	 */
	protected List<Chat> mChats = new ArrayList<Chat>();
	
	protected Doctor doctor;

	// REFRESH
	
    protected Handler mHandler = new Handler();
    protected Runnable autoRefresh = new Runnable() {

		@Override
		public void run() {
			// Background mode skips the pre- and post-load hooks, so polling never shows the
			// loading state.
			loadContent(true);
			// Removing queued copies before reposting keeps at most one pending refresh.
			mHandler.removeCallbacks(autoRefresh);
			mHandler.postDelayed(autoRefresh, INTERVAL_REFRESH);
		}
    };
    
    // EVENTS
    
    private boolean isLoadContentCalled;
	
	// LIFE CYCLE
	
	@Override
	protected void initCommonViews(View containerView) {
		super.initCommonViews(containerView);
		
		if (containerView != null) {
			if (doctor != null)
				((TextView) containerView.findViewById(R.id.section_title)).setText((getString(R.string.chats_title) + " " + doctor.name).toUpperCase());
			
			// Both add buttons share one listener, so either starts the same new-chat flow.
			containerView.findViewById(R.id.new_conversation_btn).setOnClickListener(onClickAddChat);
			containerView.findViewById(R.id.btn_add).setOnClickListener(onClickAddChat);
		}
	}
	
	@Override
	protected void handleArguments() {
		if (getArguments() != null) {
			if (getArguments().containsKey("doctor"))
				doctor = getArguments().getParcelable("doctor");
		}
	}
	
	// GETTER & SETTERS
	
	@Override
	protected int getViewLayout() {
		return R.layout.chats_view;
	}
	
	@Override
	protected LIListAdapter getListAdapter(Object listView) {
		// The cast requires the parent class to return a ChatsListAdapter. Registering this
		// fragment routes the adapter's remove actions to onRemoveChat.
		LIListAdapter adapter = super.getListAdapter(listView);
		((ChatsListAdapter) adapter).setChatsCallbacks(this);
		return adapter;
	}
	
	// LIFE CYCLE
	
	@Override
	public void onResume() {
		super.onResume();
		
		mHandler.removeCallbacks(autoRefresh);
		mHandler.postDelayed(autoRefresh, INTERVAL_REFRESH);
		
		// loadContent sets isLoadContentCalled at the end of every call, including background
		// polls, and only this branch clears it. If any load ran since the flag was last cleared,
		// this resume skips loading and resets the flag. Otherwise it loads in foreground mode,
		// which sets the flag again.
		if (!isLoadContentCalled)
			loadContent();
		else
			isLoadContentCalled = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mHandler.removeCallbacks(autoRefresh);
	}
	
	@Override
	protected void loadContent() {
		loadContent(false);
	}
	
	protected void loadContent(boolean onLoadBackground) {
		// Without a doctor, no request is sent, but the flag below is still set.
		if (doctor != null) {
			if (!onLoadBackground)
				preLoadContent(true);
            APIChat apiChat = new APIChat();
            apiChat.findAllByPeerId(getActivity(), Long.toString(doctor.medico_id), ((ExpertApplication) getApplication()).user, new APIBase.APIReadAllCallbacks<Chat>() {

				@Override
				public void dataReaded(List<Chat> chats) {
					if (getActivity() != null) {
						// A null or empty result leaves both mChats and the adapter unchanged.
						if (chats != null && !chats.isEmpty()) {
							Collections.sort(chats, new Comparator<Chat>() {

								@Override
								public int compare(Chat chat, Chat chatToCompare) {
							    	// The comparison is reversed, so newer createDate values sort
							    	// first. For example, dates 100 and 200 list the chat dated
							    	// 200 at the top.
							    	return chat.createDate < chatToCompare.createDate ? 1 : (chat.createDate > chatToCompare.createDate ? -1 : 0);
								}
							});
							// The sorted list object itself replaces mChats, keeping row positions
							// and mChats in the same order until a chat is added.
							mChats = chats;
							List<LIListItem> itemsChat = new ArrayList<LIListItem>();
					        for (Chat chat : chats) {
					        	itemsChat.add(chat.writeToListItem(getResources()));
					        }
							fillAdapter(itemsChat);
						}
						
						if (!onLoadBackground)
							postLoadContent(true);
					}
				}

				@Override
				public void dataError(APIError error) {
					if (getActivity() != null && !onLoadBackground)
						postLoadContent(true);
					if (getActivity() != null && error != null && error.code == 409) {
						APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
							}
						});
					}
				}
            });
		}
		// Set even when no request was made, which lets onResume skip its next load.
		isLoadContentCalled = true;
	}

	// CHILD ON ITEM CLICK
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LIListItem item = getAdapter().getItem(position);
		// This Chat holds only what the list item stores and is used just for its id. The full
		// chat comes from mChats.
		Chat itemChat = new Chat(item);
		Intent intent = getActivityContainer().getIntent(getViewName());
        intent.putExtra("doctor", doctor);
		for (Chat chat : mChats) {
			if (chat.id == itemChat.id) {
		        // If no chat in mChats has a matching id, the intent carries only the doctor.
		        intent.putExtra("chat", chat);
		        break;
			}
		}
        openViewActivity(intent);
	}
	
	// EVENTS
	
	public View.OnClickListener onClickAddChat = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // The new chat is pre-filled with the doctor's medico_id as peer and the signed-in
            // user's id. AddChatView adds the name and description and returns it.
            Chat chat = new Chat();
            chat.peerId = doctor.medico_id;
            chat.userId = ((ExpertApplication) getApplication()).user.id;
            Intent intent = getActivityContainer().getIntent("AddChatView");
            intent.putExtra("doctor", doctor);
            intent.putExtra("chat", chat);
            // REQUEST_CODE_ADD_CHAT tags the result of AddChatView.
            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_ADD_CHAT);
		}
	};
	
	// CALLBACKS
	
	@Override
	public void onRemoveChat(final View view, final int position) {
		// The loader key combines the view definition name and the fragment id. Both callbacks
		// hide the loader with the same key.
		getLoaderDialog().showLoader(this, "dialog_"+getViewDefinition().getName()+getId());
		// The row at the given position is turned into a Chat and sent to the delete call.
		final LIListItem item = (LIListItem) ((LISectionedAdapter) getListAdapter()).getItem(position);
		final APIChat apiChat = new APIChat();
		apiChat.delete(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), new Chat(item), new APIBase.APIDeleteCallbacks<Chat>() {

			@Override
			public void dataDeleted(Chat data) {
				if (getActivity() != null) {
					getLoaderDialog().hideLoader(ChatsView.this, "dialog_"+getViewDefinition().getName()+getId());
					// The row is removed only after the server confirms the deletion. On error it
					// stays and a dialog explains why.
					removeItemFromListAdapter(view, item);
				}
			}

			@Override
			public void dataError(APIError error) {
				if (getActivity() != null) {
					getLoaderDialog().hideLoader(ChatsView.this, "dialog_"+getViewDefinition().getName()+getId());
					APIError.showDialog(getActivity(), R.string.error_api_delete_chat_title, error);
				}
			}
		});
	}
	
	public void onChatCreated(final Chat chat) {
		getLoaderDialog().showLoader(this, "dialog_"+getViewDefinition().getName()+getId());
		final APIChat apiChat = new APIChat();
		// The create call is asynchronous, and the loader stays up until a callback hides it.
		apiChat.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), chat, new APIBase.APICreateCallbacks<Chat>() {

			@Override
			public void dataSaved(Chat chat) {
				if (getActivity() != null) {
					getLoaderDialog().hideLoader(ChatsView.this, "dialog_"+getViewDefinition().getName()+getId());
					// The saved chat returned by the server is appended to mChats and the adapter
					// without re-sorting, so it stays in place until the next load.
					mChats.add(chat);
					addItemToListAdapter(chat.writeToListItem(getResources()));
				}
			}

			@Override
			public void dataError(APIError error) {
				if (getActivity() != null) {
					getLoaderDialog().hideLoader(ChatsView.this, "dialog_"+getViewDefinition().getName()+getId());
					// A 400 opens an edit dialog, and confirming it reopens AddChatView with the
					// same chat so its name and description can be changed. No doctor extra is
					// sent, so that view keeps its layout title.
					if (error != null && error.code == 400) {
						APIError.showEditDialog(getActivity(), R.string.error_api_create_chat_title, error, null, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
					            Intent intent = getActivityContainer().getIntent("AddChatView");
					            intent.putExtra("chat", chat);
					            openViewActivityForResult(intent, ExpertViewActivity.REQUEST_CODE_ADD_CHAT);
							}
						});
					} else if (error != null && error.code == 409) {
						// A 409 shows an accept dialog, and accepting disconnects the current
						// user.
						APIError.showAcceptDialog(getActivity(), R.string.error_api_unknown_device_title, error, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
							}
						});
					} else if (error != null && error.code == 410) {
						// A 410 also disconnects the user on accept, but under the create-chat
						// title.
						APIError.showAcceptDialog(getActivity(), R.string.error_api_create_chat_title, error, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ExpertApplication) getApplication()).disconnectUser(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper());
							}
						});
					} else {
						// Any other error, including a null one, offers a retry. Retrying calls
						// onChatCreated again with the same chat, which shows the loader again.
						APIError.showRetryDialog(getActivity(), R.string.error_api_create_chat_title, error, null, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
					            onChatCreated(chat);
							}
						});
					}
				}
			}
		});
	}
}
