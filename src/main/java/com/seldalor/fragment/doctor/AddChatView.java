/*
 * Lets the user name and describe a chat received in the fragment arguments and hands the edited
 * chat back to the calling activity. handleArguments reads the "doctor" and "chat" parcelables.
 * initCommonViews binds the inputs and the save button. The save listener copies the typed text
 * into that chat, returns it with RESULT_OK and closes the activity.
 */
package com.seldalor.fragment.doctor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.Chat;
import com.seldalor.model.Doctor;

public class AddChatView extends BaseView {
	
	private static final String CLASSTAG = AddChatView.class.getSimpleName();
	protected Chat chat;
	protected Doctor doctor;
	
	// VIEWS
	
	protected TextView chatTitleView;
	protected Button saveButton;
	protected EditText titleView;
	protected EditText descriptionView;
	
	// EVENTS
	
	public View.OnClickListener onClickSaveButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text is written into the chat object taken from the arguments, so fields the
			// caller set beforehand, such as peerId and userId, survive into the result.
			chat.name = titleView.getText().toString();
			chat.description = descriptionView.getText().toString();
			Intent result = new Intent();
			// The caller reads the finished chat back under the "chat" extra key.
			result.putExtra("chat", chat);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
		}
	};
	
	// LIFE CYCLE
	
	@Override
	protected void handleArguments() {
		if (getArguments() != null) {
			doctor = getArguments().getParcelable("doctor");
			chat = getArguments().getParcelable("chat");
		}
	}
	
	@Override
	protected void initCommonViews(View containerView) {
		super.initCommonViews(containerView);
		
		if (containerView != null) {
			chatTitleView = (TextView) containerView.findViewById(R.id.chat_title);
			saveButton = (Button) containerView.findViewById(R.id.btn_guardar);
			saveButton.setOnClickListener(onClickSaveButton );
			
			titleView = (EditText) containerView.findViewById(R.id.input_title);
			descriptionView = (EditText) containerView.findViewById(R.id.input_text);
			
			// For example, a doctor named "Ana" gives the upper-cased chats_title text followed by
			// " ANA". With no doctor argument, the title keeps its layout text.
			if (doctor != null)
				chatTitleView.setText((getString(R.string.chats_title) + " " + doctor.name).toUpperCase());
		}
	}
	
	// GETTERS & SETTERS

	@Override
	protected int getViewLayout() {
		return R.layout.add_chat_view;
	}
}
