/*
 * Holds a Message for analysis. analyze returns an instance with no message when given null, and
 * otherwise one holding the message.
 */
package common;

import modules.common.iface.messages.Message;

public class IncomingMailAnalysis
{
	private Message msg;

	public static IncomingMailAnalysis analyze(Message msg)
	{
		if (msg == null)
		{
			return new IncomingMailAnalysis();
		}
		IncomingMailAnalysis analysis = new IncomingMailAnalysis(msg);
		return analysis;
	}

	public IncomingMailAnalysis(Message msg)
	{
		this.msg = msg;
	}

	public IncomingMailAnalysis()
	{
	}

	public void getInformationIsNotImplementedYet()
	{
	}




}
