/*
 * Shows the messages of one chat, sends new ones and polls the server for changes. loadContent
 * fetches every message of the chat through APIMessage, sorts them oldest first and redraws the
 * container. drawMessage updates a row tagged with an equal Message or inflates a right or left
 * bubble, chosen by origin. Between onResume and onPause, autoRefresh reloads in background mode
 * every 10 seconds. A global-layout listener on the activity root scrolls to the bottom when the
 * height gap suggests the keyboard is shown. A sent message is drawn at once and removed again if
 * the server rejects it.
 */
package com.seldalor.fragment.doctor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIMessage;
import com.seldalor.api.model.APIError;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.Chat;
import com.seldalor.model.Doctor;
import com.seldalor.model.Message;
import com.seldalor.model.User;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatDetailView extends BaseView {
	
	/**
	 * 10 * 1000 ms, so a background reload runs every 10 seconds.
	 */
	private static final long INTERVAL_REFRESH = 10 * 1000;
	
	protected Chat chat;
	protected Doctor doctor;
	
	// VIEWS
	
	protected LinearLayout contentMessagesView;
	protected TextView commentView;
	protected View sendView;
	protected ScrollView scrollView;
	
	private View layoutRootView;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
	
	// REFRESH
	
    protected Handler mHandler = new Handler();
    protected Runnable autoRefresh = new Runnable() {

		@Override
		public void run() {
			// Background mode skips preLoadContent and postLoadContent, so polling never shows the
			// loading state.
			loadContent(true);
			// Removing queued copies before reposting keeps at most one pending refresh on the
			// handler.
			mHandler.removeCallbacks(autoRefresh);
			mHandler.postDelayed(autoRefresh, INTERVAL_REFRESH);
		}
    };
    
	// LIFE CYCLE

	@Override
	protected void handleArguments() {
		if (getArguments() != null) {
			// Each key is read only when present, so a missing key leaves the field null.
			// initCommonViews and drawMessage use chat without a null check, so the "chat"
			// argument is expected.
			if (getArguments().containsKey("chat"))
				chat = getArguments().getParcelable("chat");
			if (getArguments().containsKey("doctor"))
				doctor = getArguments().getParcelable("doctor");
		}
	}

	@Override
	protected int getViewLayout() {
		return R.layout.chats_detail_view;
	}
	
	@Override
	protected void initCommonViews(View containerView) {
		super.initCommonViews(containerView);
		
		if (containerView != null) {
			// INVISIBLE hides the add button but, unlike GONE, keeps its space in the layout.
			containerView.findViewById(R.id.btn_add).setVisibility(View.INVISIBLE);
			
			if (doctor != null)
				((TextView) containerView.findViewById(R.id.section_title)).setText((getString(R.string.chats_title) + " " + doctor.name).toUpperCase());
			
			((TextView) containerView.findViewById(R.id.list_item_title)).setText(chat.name);
			
			// The cast requires the host activity to be an ExpertViewActivity. The root is kept in
			// layoutRootView so onDestroyView can detach this same listener.
			final View rootLayout = ((ExpertViewActivity) getActivity()).getRootLayout();
			layoutRootView = rootLayout;
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener =
			    new ViewTreeObserver.OnGlobalLayoutListener() {
			        @Override
			        public void onGlobalLayout() {
			            // For example, a root view 1920 px tall and a layout 1100 px tall give a
			            // gap of 820, which passes the 100 px check and scrolls to the bottom.
			            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
			            if (heightDiff > 100) { // assume that this means that the keyboard is on
			            	scrollToBotttom();
			            }
			         }
			    }
			);
			
			contentMessagesView = (LinearLayout) containerView.findViewById(R.id.content_messages_container);
			
			scrollView = (ScrollView) containerView.findViewById(R.id.content_scroll);
			
			commentView = (EditText) containerView.findViewById(R.id.message);
			
			sendView = containerView.findViewById(R.id.send_message);
			sendView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Captured as final so the error handler can put the text back into the input
					// if sending fails.
					final String comment = commentView.getText().toString();
					// Nothing is sent or drawn unless Utils.hasValue accepts the typed text.
					if (Utils.hasValue(comment)) {
						final Message message = new Message();
						message.chatId = chat.id;
						message.recipientId = chat.peerId;
						message.body = comment;
						message.user = ((ExpertApplication) getApplication()).user;
		                APIMessage apiMensaje = new APIMessage();
		                // The create call is asynchronous. The lines after it run without waiting
		                // for either callback.
		                apiMensaje.create(getActivity(), ((ExpertViewActivity) getActivity()).getOpenHelper(), message, new APIBase.APICreateCallbacks<Message>() {
		
		                    @Override
		                    public void dataSaved(Message message) {
		                    	// The row for the saved message is updated or added and scrolled
		                    	// into view. A background reload then replaces every row with the
		                    	// server's list.
		                    	if (getActivity() != null && message != null) {
			                    	drawMessage(message, true);
			                    	loadContent(true);
		                    	}
		                    }
		
		                    @Override
		                    public void dataError(APIError error) {
		                    	// Errors can come on the request's worker thread; views change on the UI thread.
		                    	if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
		                    		@Override
		                    		public void run() {
		                    			// The optimistic row was tagged with this same Message
		                    			// instance. findViewWithTag matches tags with equals, so
		                    			// that row is found and removed.
		                    			View messageView = contentMessagesView.findViewWithTag(message);
		                    			if (messageView != null)
		                    				contentMessagesView.removeView(messageView);
		                    			commentView.setText(comment);
		                    		}
		                    	});
		                    }
		                });
						// The message is drawn before the server answers, so the user sees it
						// immediately. Its tag lets dataError find it again.
						drawMessage(message, true);
						commentView.setText("");
						// Once the input is cleared, the soft keyboard is hidden from the input's
						// window.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(commentView.getWindowToken(), 0); 
					}
				}
			});
		}
	}
	
	// LOAD CONTENT

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs in foreground mode, so the pre- and post-load hooks show the loading
		// state.
		loadContent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Polling restarts on every resume. The first background reload comes 10 seconds later,
		// since onActivityCreated has already loaded.
		mHandler.removeCallbacks(autoRefresh);
		mHandler.postDelayed(autoRefresh, INTERVAL_REFRESH);
	}
	
	@Override
	public void onDestroyView() {
		// The listener lives on the activity's root layout, which outlives this fragment's views,
		// so it is detached here. Nulling both fields stops a second removal attempt.
		if (layoutRootView != null && keyboardLayoutListener != null)
			layoutRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
		layoutRootView = null;
		keyboardLayoutListener = null;
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Polling stops while paused, and onResume schedules it again.
		mHandler.removeCallbacks(autoRefresh);
	}
	
	protected void loadContent() {
		loadContent(false);
	}
	
	@SuppressWarnings("unchecked")
	protected void loadContent(boolean onLoadBackground) {
		// No request is made without an attached activity or a chat.
		if (getActivity() != null && chat != null) {
			if (!onLoadBackground)
				preLoadContent();
            APIMessage apiComment = new APIMessage();
            apiComment.findAll(getActivity(), Long.toString(chat.id), APIMessage.Delivered.ALL, true, ((ExpertApplication) getApplication()).user, new APIBase.APIReadAllCallbacks<Message>() {

				@Override
				public void dataReaded(List<Message> comments) {
					if (getActivity() != null) {
						if (contentMessagesView != null && comments != null && !comments.isEmpty()) {
							// Ascending dates put the oldest message first and the newest at the
							// bottom, next to the input.
							Collections.sort(comments, new Comparator<Message>() {

								@Override
								public int compare(Message message, Message messageToCompare) {
							    	return message.date < messageToCompare.date ? -1 : (message.date > messageToCompare.date ? 1 : 0);
								}
							});
							// Rows are counted before clearing, and every redraw scrolls only when
							// the server returns more messages than were shown. For example, 5
							// rows and 6 messages give true for each row, while 6 rows and 6
							// messages give false. Optimistic rows are included in the count.
							int messages = contentMessagesView.getChildCount();
							// All rows are dropped and rebuilt, so drawMessage's tag lookup finds
							// nothing and inflates fresh rows. A null or empty result skips this
							// and leaves the current rows in place.
							contentMessagesView.removeAllViews();
							for (Message comment: comments) {
								drawMessage(comment, (comments.size() > messages));
							}
						}
						
						if (!onLoadBackground)
							postLoadContent();
					}
				}

				@Override
				public void dataError(APIError error) {
					// postLoadContent runs only in foreground mode, pairing with the
					// preLoadContent call made earlier.
					if (getActivity() != null && !onLoadBackground)
						postLoadContent();
					// On a 409 the user is shown an accept dialog, and accepting disconnects the
					// current user.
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
	}
	
	protected void drawMessage(Message message, boolean scrollToBottom) {
		if (getActivity() != null) {
			// When a row already carries an equal Message tag, it is updated in place instead of
			// added a second time.
			View messageView = contentMessagesView.findViewWithTag(message);
			if (messageView == null) {
				// Origin 0 uses the right-side bubble and looks up the sender among the chat's
				// users. Any other origin uses the left bubble and the chat's peers. An unknown
				// sender shows "N/A".
				if (message.origin == 0)
					messageView = LayoutInflater.from(getActivity()).inflate(R.layout.message_right_view, null);
				else
					messageView = LayoutInflater.from(getActivity()).inflate(R.layout.message_left_view, null);
				messageView.setTag(message);
				contentMessagesView.addView(messageView);
			}
			if (messageView != null) {
				if (message.origin == 0) {
					User user = chat.getUser(message.senderId);
					((TextView) messageView.findViewById(R.id.comment_name)).setText((user != null ? user.userName : "N/A"));
				} else {
					User peer = chat.getPeer(message.senderId);
					((TextView) messageView.findViewById(R.id.comment_name)).setText((peer != null ? peer.userName : "N/A"));
				}
				((TextView) messageView.findViewById(R.id.comment_text)).setText(message.body);
				((TextView) messageView.findViewById(R.id.comment_date)).setText(DateFormatUtils.dateToString(message.date, "dd.MM.yyyy | HH:mm"));
				// A delivered value of 1 shows " - Recibido", and 0 or -1 show " - Enviado". Any
				// other value leaves the status text as inflated.
				if (message.delivered == 1)
					((TextView) messageView.findViewById(R.id.comment_status)).setText(" - Recibido");
				else if (message.delivered == 0)
					((TextView) messageView.findViewById(R.id.comment_status)).setText(" - Enviado");
				else if (message.delivered == -1)
					((TextView) messageView.findViewById(R.id.comment_status)).setText(" - Enviado");
			}
			if (scrollToBottom) {
				scrollToBotttom();
			}
		}
	}
	
	protected void scrollToBotttom() {
		if (getActivity() != null) {
			// Posting defers the scroll until after the pending layout pass, so fullScroll reaches
			// the bottom of rows just added.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}); 
		}
	}
}
