/*
 * Supplies cell text and icons for the inbox message table. The constructor passes one template
 * per column to NameableTableLabelProvider and ties the loaded images and colors to the viewer
 * control through GUI.disposer. For each column, getObject then decides whether the cell gets a
 * value taken from the message or the message itself for its template.
 */
package renterio.regman.manager.inbox;

import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class InboxTableLabelProvider extends NameableTableLabelProvider {

	private Image mail = GUI.loadImage ( "images/silk/email.png", false );
	private Image mail_open = GUI.loadImage ( "images/silk/email_open.png", false );

	private Image message = GUI.loadImage ( "images/silk/email.png", false );
	private Image message_open = GUI.loadImage ( "images/silk/email_open.png", false );
	private Image phone = GUI.loadImage ( "images/silk/phone.png", false );

	private Color red, blue, green, gray;

	private Image arrow_reply = GUI.loadImage ( "images/silk/arrow_origin.png", false );
	private Image arrow_origin = GUI.loadImage ( "images/silk/arrow_reply.png", false );

	public InboxTableLabelProvider(StructuredViewer viewer) {
		// Templates are given by column index 0 to 7. Indexes 3, 4, 5 and 6 are the ones
		// overridden in getObject below.
		super ( viewer, "", "<'when' format='date(d MMMM)' >", "<'when' format='date(HH:mm)' >", "<key='subject' else='<key='body' format='limit(30)'>'>", "<'name'>", "<'name'>", "<'name'>", "<'state'>" );
		red = GUI.SWTColor ( GUI.RGB_RED );
		blue = GUI.SWTColor ( GUI.RGB_BLUE );
		green = GUI.SWTColor ( GUI.RGB_GREEN );
		gray = GUI.SWTColor ( SWT.COLOR_DARK_GRAY );
		
		GUI.disposer( viewer.getControl (), mail, mail_open, message, message_open, phone, red, blue, green, gray );
	}

	@Override
	protected Object getObject ( Object object, int column ) {
		// Column 3 shows a Mail's subject. Other messages show the body up to the first CR or LF,
		// so a body of Hi followed by a line break and more text shows Hi.
		if ( column == 3 ) {
			Message msg = (Message) object;
			if(msg instanceof Mail){
				Mail m = (Mail) msg;
				return m.getSubject ();}
			else
				return msg.getBody ().split("[\r\n]")[0]; 
			}

		if ( column == 5 ) {
			Message msg = (Message) object;
			return msg.getReceiverName(); }

		if ( column == 4 ) {
			Message msg = (Message)object;
			return msg.getSenderName(); }
			
		// Column 6 is always blank.
		if ( column == 6 ) {
			return ""; }
			
		// The remaining columns get the message itself, and their templates, such as when and
		// state, resolve against it.
		return object;
	}

}
