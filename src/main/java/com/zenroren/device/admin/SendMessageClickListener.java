/*
 * For a "sendmessage" command, reports the command id as "Message read" and "Executed" through a
 * CommandTask. Any failure starting that task is ignored, and the controller finishes for every
 * command.
 */
package com.zenroren.device.admin;

import android.view.View;

import com.zenroren.device.agent.CommandManager;
import com.zenroren.device.agent.CommandTask;

public final class SendMessageClickListener implements View.OnClickListener
{
	public final DeviceAdminPolicy.Controller controller;
	
	public SendMessageClickListener(DeviceAdminPolicy.Controller controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View view)
	{
		if (this.controller.command.equals("sendmessage")) 
		{
			try 
			{
				new CommandTask(new CommandManager(controller), 1)
				.execute(new String[]{this.controller.commandId, "Message read", "Executed"});
			} 
			catch (Throwable ignored) {}
		}

		this.controller.finish();

	}
}
