/*
 * Builds and shows Android AlertDialog prompts (yes/no, OK, OK/cancel, notification) and wraps
 * caller Runnables in button listeners that skip null actions. The public yes/no overloads resolve
 * resource ids to text and all lead into one private method, which takes the title as a Maybe so a
 * title is set only when one is given. Most methods call show() themselves, while createOkDialog
 * returns an unshown dialog. Several listeners log the click through AppLog just before running
 * the action.
 */
package com.lanvobex.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public class DialogBuilder {

	/**
	 * Tag passed to every AppLog.msg call in this class.
	 */
	private static final String CLASS_NAME = "DialogBuilder";
	
	/**
	 * Both ids are resolved through the context's resources, so an unknown id makes getString
	 * throw Resources.NotFoundException before any dialog is built.
	 */
	public static void showYesNoDialog(Context context, int titleId, int messageId, Runnable _yesAction, final Runnable _noAction) {
		showYesNoDialog(
				context,
				context.getResources().getString(titleId),
				context.getResources().getString(messageId),
				_yesAction,
				_noAction
				);
	}
	
	public static void showYesNoDialog(Context context, int titleId, String _message, Runnable _yesAction, final Runnable _noAction) {
		showYesNoDialog(
				context,
				context.getResources().getString(titleId),
				_message,
				_yesAction,
				_noAction
				);
	}
	
	public static void showYesNoDialog(Context context, String _title, String _body, Runnable _yesAction, final Runnable _noAction) {
		// Wrapping the title in a Maybe with a value makes the private overload call setTitle.
		showYesNoDialog(context, new Maybe<String>(_title), _body, _yesAction, _noAction);
	}

	public static void showYesNoDialog(Context context, String _body, Runnable _yesAction, final Runnable _noAction) {
		// An empty Maybe leaves the dialog with only a message and the two buttons.
		showYesNoDialog(context, new Maybe<String>(), _body, _yesAction, _noAction);
	}
	
	/**
	 * Either action may be null; that button then only closes the dialog, because AlertDialog
	 * dismisses itself after any button click.
	 */
	private static void showYesNoDialog(
			Context context,
			Maybe<String> _title,
			String _message,
			final Runnable yesAction,
			final Runnable noAction
	)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(yesAction!=null) yesAction.run();
					}
				})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if(noAction != null) noAction.run();
					}
				});
		// For example, showYesNoDialog(ctx, "Delete?", yes, no) reaches this point with an empty
		// title, so no title is set.
		if( _title.hasValue() )
		{
			builder.setTitle( _title.value() );
		}
		builder.show();
	}
	
	/**
	 * Both the title and the message are string resource ids, and the message goes to
	 * setMessage(int).
	 */
	public static void showOkDialog(Context context, Maybe<Integer> _title, int _message, final Runnable _action){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(_message)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(_action != null) {
							// The log call sits inside the null check, so an OK press with no
							// action leaves no log entry.
							AppLog.msg(CLASS_NAME, "Dialog NEUTRAL click");
							_action.run();
						}
					}
				});
		if( _title.hasValue() )
		{
			builder.setTitle( _title.value() );
		}
		builder.show();
	}
	
	/**
	 * The caller must call show() on the result. _dismiss runs on each dismissal, so an OK press
	 * runs _action first and then _dismiss.
	 */
	public static AlertDialog createOkDialog(Context context, Maybe<Integer> _title, int _message, final Runnable _action, final Runnable _dismiss){
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(_message)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(_action != null){
							AppLog.msg(CLASS_NAME, "Dialog NEUTRAL click");
							_action.run();
						}
					}
				});
		if( _title.hasValue() ){
			builder.setTitle( _title.value() );
		}
		
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				_dismiss.run();
			}
		});
		return dialog;
	}

	/**
	 * Uses the app's OK and cancel strings as button text and passes no cancel action, so the
	 * negative button only closes the dialog.
	 */
	public static void showOkCancelDialog(Context context, String _title, String _message, final Runnable _action) {
		showOkCancelDialog(
			context,
			_title,
			_message,
			context.getString(R.string.dialog_ok),
			context.getString(R.string.map_button_cancel),
			_action
		);
	}
	
	/**
	 * The negative button and a cancel (back press or outside touch) both run _cancelAction, so
	 * one callback covers both ways out. The shown dialog is returned so the caller can dismiss
	 * it.
	 */
	public static AlertDialog showOkCancelDialog(
			Context context, 
			String _title, 
			String _message, 
			String _positiveText, 
			String _negativeText, 
			final Runnable _okAction, 
			final Runnable _cancelAction
	)
	{
		return new AlertDialog.Builder(context)
			.setMessage(_message)
			.setTitle(_title)
			.setPositiveButton(_positiveText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(_okAction != null){
						AppLog.msg(CLASS_NAME, "Dialog POSITIVE click");
						_okAction.run();
					}
				}
				
			})
			.setNegativeButton(_negativeText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(_cancelAction != null){
						AppLog.msg(CLASS_NAME, "Dialog NEGATIVE click");
						_cancelAction.run();
					}					
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Android fires onCancel for back presses and outside touches but not for button
				// clicks, so a negative click does not run _cancelAction a second time.
				@Override
				public void onCancel(DialogInterface dialog) {
					if(_cancelAction != null){
						AppLog.msg(CLASS_NAME, "Dialog CANCEL");
						_cancelAction.run();
					}					
				}
			})
			.show();
	}
	
	public static AlertDialog showOkCancelDialog(Context context, String _title, String _message, String _positiveText, String _negativeText, final Runnable _action) {
		return showOkCancelDialog(context, _title, _message, _positiveText,_negativeText, _action, null);
	}
	
	/**
	 * The View replaces the message text. With an empty Maybe the negative listener stays null,
	 * and that button only dismisses. A back press never runs _cancelAction here, because no
	 * cancel listener is set.
	 */
	public static AlertDialog showOkCancelDialog(Context context, String _title, View _view, String _positiveText, String _negativeText, final Runnable _action, final Maybe<Runnable> _cancelAction) {
		
		DialogInterface.OnClickListener cancelListener = null;
		if( _cancelAction.hasValue() ){
			cancelListener = new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_cancelAction.value().run();
				}
			};
		}
		
		return new AlertDialog.Builder(context)
		.setView(_view)
		.setTitle(_title)
		.setPositiveButton(_positiveText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(_action != null){
					AppLog.msg(CLASS_NAME, "Dialog POSITIVE click");
					_action.run();
				}
			}
			
		})
		.setNegativeButton(_negativeText, cancelListener)
		.show();
	}
	
	/**
	 * The cancel button has a null listener, so it closes the dialog without running anything.
	 */
	public static void showOkCancelNoTitleDialog(Context context, String _message, final Runnable _action) {
		new AlertDialog.Builder(context)
			.setMessage(_message)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(_action != null){
						AppLog.msg(CLASS_NAME, "Dialog POSITIVE click");
						_action.run();
					}
				}
				
			})
			.setNegativeButton(R.string.map_button_cancel, null)
			.show();
	}

	/**
	 * Cancelable, so a back press closes it without reaching the logging listener.
	 */
	public static void showNotificationDialog(Context context, String _title, String _message) {
		new AlertDialog.Builder(context)
			.setTitle(_title)
			.setMessage(_message)
			.setCancelable(true)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppLog.msg(CLASS_NAME, "Dialog NEUTRAL click");
					dialog.dismiss();
				}
			})
			.show();
	}
}
