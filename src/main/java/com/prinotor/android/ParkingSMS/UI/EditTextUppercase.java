package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class EditTextUppercase extends EditText {
	private CheckBox cbJustCapital;
	private String lowerCaseText = "";

	public EditTextUppercase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWatcher();
	}

	public EditTextUppercase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWatcher();
	}

	public EditTextUppercase(Context context) {
		super(context);
		setWatcher();
	}

	/**
	 * Sets the specified text, failing if the checkbox is not set.
	 * 
	 * Automatically flips the checkbox to coincide with whether or not the text
	 * is capitalized.
	 * 
	 * @param textToSet
	 *            The text to set to the EditText
	 */
	public void setTextStrict(String textToSet) {
		// Throws if the checkbox has not been set, since the check state must follow the text.
		if (null == cbJustCapital) {
			throw new IllegalStateException(
					"CheckBox for capital letters not set. First call setCheckBoxUppercase()");
		} else {
			// Text with no lower-case letters checks the box, e.g. "ZG123"; "Zg123" unchecks it.
			cbJustCapital
					.setChecked(textToSet.equals(
							textToSet.toUpperCase()));
			setText(textToSet);
		}
	}

	/**
	 * Set Checkbox as "Just Uppercase". The checkbox is checked initially;
	 * toggling it switches the input type of the EditText and converts the
	 * text to upper case, or restores the remembered original text.
	 * 
	 * @param cbTarget
	 *            Reference to the Checkbox that we should take care of
	 */
	public void setCheckBoxUppercase(CheckBox cbTarget) {

		// Assigned before the null check, so a null argument still clears the field before
		// throwing.
		cbJustCapital = cbTarget;
		if (null == cbTarget)
			throw new IllegalArgumentException("CheckBox can't be null");

		// Setting checked before the listener is attached, so this call does not convert the text.
		cbJustCapital.setChecked(true);

		cbJustCapital
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
									| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

							// Remember the typed text, then show it in upper case
							lowerCaseText = getText().toString();
							updateToUppercase(lowerCaseText);
						} else {
							setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

							updateToLowercase();
						}
					}
				});
	}

	private void updateToLowercase() {

		String currentText = getText().toString();
		// The remembered original is restored only if the current text still starts with it,
		// ignoring case, e.g. "ab" remembered, "ABC" shown, gives "abC".
		if (currentText.length() >= lowerCaseText.length()
				&& currentText
						.toUpperCase()
						.startsWith(
								lowerCaseText.toUpperCase())) {

			currentText = lowerCaseText
					+ currentText
							.substring(lowerCaseText
									.length());
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			// setText moves the cursor to the start; the saved selection is put back after it.
			setText(currentText);
			// set cursor at position where user inserts text, instead of at
			// begining of text
			setSelection(selStart, selEnd);
		}
	}

	/**
	 * Replaces the text with its upper case form, keeping the selection
	 */
	private void updateToUppercase(String text) {

		// Already upper-case text is left alone, which also stops the watcher from re-entering
		// without end.
		if (!text.equals(text.toUpperCase())) {
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			setText(text.toUpperCase());
			setSelection(selStart, selEnd);
		}
	}

	private void setWatcher() {
		addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// Before a checkbox is attached, text is neither remembered nor converted.
				if (null == cbJustCapital) {
					return;
				}

				// While unchecked, every edit is remembered as the original text to restore later.
				if (!cbJustCapital.isChecked()) {
					lowerCaseText = getText().toString();
				}

				if (cbJustCapital.isChecked()) {
					updateToUppercase(text);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}
}
