/*
 * Wraps a StyledText so that each registered "$key" typed, dropped or inserted is swapped for one
 * placeholder character, which is drawn as a labelled box and clicked as one unit. The keys live
 * in the strings list, kept longest first. A placeholder's char code minus CHAR_OFFSET is its
 * index in that list, so findSpecialWords, the paint listener and getText must all see the same
 * list order. getText turns placeholders and $keys into their values, and setText turns values
 * back into $keys. The context menu is rebuilt from the list and offers key insertion, cut, copy,
 * paste and an attachment link.
 */
package renterio;

import common.T;
import common.Tuple;
import common.ftp.FilePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.dialog.UploadImagesDialog;
import renterio.util.GUI;

public class FormatTextManager extends Composite {
	/**
	 * Holds one $key label, the text it expands to, and the box background color.
	 */
	private static class FormatText implements Comparable<FormatText>{
		private String key;
		private String value;
		private Color color;
		public FormatText(Tuple<String,String> tuple,Color color) {
			// The key gets backslashes and dollar signs escaped and parentheses removed before it
			// is used in regexes, so "Name (first)" becomes "Name first".
			key=Matcher.quoteReplacement(tuple.getFirst()).replaceAll("(\\(|\\))", "");
			value=tuple.getSecond();
			this.color=color;
		}
		public String getKey() {return key;}
		public String getValue() {return value;}
		public Color getColor(){return color;}
		/**
		 * Objects with longest keys first.
		 */
		@Override
		public int compareTo(FormatText o) {
			// Sorting longest first matters because findSpecialWords matches case-insensitively in
			// list order, so "$date" would otherwise eat the start of "$dateTime".
			return o.key.length()-key.length();
		}
	}
	private List<FormatText> strings=new ArrayList<>();
	/**
	 * The key at list index i is stored in the text as char 300+i, so index 2 becomes char 302.
	 */
	private static final int CHAR_OFFSET=300;
	//Map for all CHAR_OFFSET+index chars, with screen areas for mouse checking.
	private Map<StyleRange,Rectangle> objects=new HashMap<>();
	private Font font;
	private Color yellow;
	private Color blue;
	private Color gray;
	private Color white;
	StyledText text;
	private Menu bodyMenu;
	private FilePath path;
	
	public static void main(String[] args) {
		String s = "$Hej";
	}
	/**
	 * Virtual constructor to StyledText, some methods are redirected to StyledText
	 * without proper documentation
	 */
	public FormatTextManager(Composite parent, int style) {
		// The composite takes no style; the caller's style goes to the inner StyledText.
		super(parent, 0);
		setLayout(new FillLayout());
		text=new StyledText(this, style);
		GUI.setMedium(text);
		// Box labels use a smaller copy of the text font: height 7 on Windows, 8 elsewhere.
		FontData[] fd = text.getFont().getFontData();
		if (GUI.isWindows()){
			fd[0].setHeight(7);
		}else{
			fd[0].setHeight(8);
		}
		font = new Font(Display.getDefault(), fd);
		yellow=GUI.SWTColor(GUI.RGB_YELLOW);
		blue=GUI.SWTColor(new RGB(200, 200, 165));
		gray=GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
		white=GUI.SWTColor(SWT.COLOR_WHITE);
		GUI.disposer(text,font,yellow,blue,white,gray);

		//Drop target
		DropTarget dt = new DropTarget(text,DND.DROP_COPY|DND.DROP_MOVE);
	    dt.setTransfer(new Transfer[]{TextTransfer.getInstance()});
	    dt.addDropListener(new DropTargetAdapter(){
	    	@Override
	    	public void drop(DropTargetEvent event) {
		    	// The dropped text replaces the current selection, given as start plus length, and
		    	// is then scanned so any $keys in it become boxes.
		    	text.getContent().replaceTextRange(text.getSelection().x,
		    			text.getSelectionRange().y,(String)event.data);
		    	findSpecialWords();
	    	}
	    });
	    
		// Every edit rescans the text, which is how typed or pasted $keys turn into boxes.
		text.addExtendedModifyListener(new ExtendedModifyListener(){
			public void modifyText(ExtendedModifyEvent event) {
				findSpecialWords();
			}});
		
		text.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent event) {
				// Only a left click counts, and a hit selects the one placeholder char, so the box
				// behaves as a single unit.
				if (event.button==1){
					for (StyleRange sr:objects.keySet()){
						if (objects.get(sr).contains(event.x, event.y)){
							text.setSelection(sr.start, sr.start+1);
						}
					}
				}
				
			}
		});
		
		//Paint the styled text objects
		text.addPaintObjectListener(new PaintObjectListener() {
			public void paintObject(PaintObjectEvent event) {
				StyleRange sr=event.style;
				StyledTextContent content=(StyledTextContent) event.data;
				content.getTextRange(sr.start, 1);
				// Turns the placeholder char back into its list index, so char 302 paints entry 2.
				int index= ((int)content.getTextRange(sr.start, 1).charAt(0))-CHAR_OFFSET;
				String string=strings.get(index).getKey();
				event.gc.setFont(font);
				// This is the same width formula findSpecialWords reserves with GlyphMetrics, so
				// the box fills its glyph: a 4-letter key gives 4.5*4+25 = 43 px.
				int objectWidth=(int) (4.5*string.length()+25);
				int stringWidth=GUI.getStringWidth(event.gc, string);
				if (GUI.isWindows()){
				}
				int widthDiff=objectWidth-stringWidth;
				// getSelection is (start,end), so the box is highlighted when start <= sr.start <
				// end.
				if (text.getSelection().x<=sr.start&&text.getSelection().y>sr.start){
					event.gc.setBackground(blue);
				}else{
					event.gc.setBackground(strings.get(index).getColor());
				}
				event.gc.fillRectangle(event.x+2, event.y+2, objectWidth-4, 12);
				// The label is centered by shifting it half the spare width.
				event.gc.drawString(string, event.x+widthDiff/2, event.y+2);
				event.gc.drawRectangle(event.x+2, event.y+2, objectWidth-4, 12);
				// Stores the painted area so mouseDown can hit-test it; the area is the full width
				// and 16 px tall.
				objects.put(sr, new Rectangle(event.x, event.y, objectWidth, 16));
			}
		});
		
		bodyMenu=new Menu(getShell());
		text.setMenu(bodyMenu);
	}
	
	/**
	 * The new key gets the yellow background, the list is re-sorted to keep the longest key first,
	 * and the menu is rebuilt.
	 */
	public void addString(String name,String format){
		strings.add(new FormatText(Tuple.create(name, format),yellow));
		Collections.sort(strings);
		generateMenu();
	}

	/**
	 * Replace every $key with a placeholder char that is painted as a labelled box
	 */
	private void findSpecialWords(){
		// i follows the list order, which is also the order the placeholder chars are decoded by.
		int i=0;
		for (FormatText tuple:strings){
			Pattern p = Pattern.compile("\\$"+tuple.getKey(), Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(text.getText());
			while (m.find()){
				// Each hit shrinks the text; for example, "$name" becomes one char, so the text is
				// 4 shorter.
				text.getContent().replaceTextRange(m.start(), m.end()-m.start(), ""+(char)(CHAR_OFFSET+i));
				StyleRange sr = new StyleRange();
				sr.start = m.start();
				sr.length = 1;
				int width=(int) (4.5*tuple.getKey().length()+25);
				if (!GUI.isWindows()){
				}
				// The ascent and descent are 4 and 3, and the advance is the box width, so the
				// paint listener gets room to draw the box.
				sr.metrics = new GlyphMetrics(4,3,width);
				text.setStyleRange(sr);
				// Matching restarts on the changed text because the offsets have shifted;
				// placeholders already replaced no longer match.
				m.reset(text.getText());
			}
			i++;
		}
	}
	
	/**
	 * Expands placeholders by index, and also any $key still typed literally, which is matched
	 * case-sensitively here.
	 */
	public String getText(){
		String string=text.getText();
		int i=0;
		for (FormatText tuple:strings){
			// quoteReplacement makes any $ or \ in the value literal in the output.
			string=string.replaceAll("\\$"+tuple.getKey(),Matcher.quoteReplacement(tuple.getValue()));
			string=string.replaceAll(""+(char)(CHAR_OFFSET+i),Matcher.quoteReplacement(tuple.getValue()));
			i++;
		}
		return string;
	}

	//Redirect of methods
	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	//Set text for example for an old message
	public void setText(String string) {
		//Replace inserted values with their $key form
		for (FormatText tuple:strings){
			// Values are matched literally, then written back as $key.
			Pattern p = Pattern.compile(tuple.getValue(),Pattern.LITERAL);
			string= p.matcher(string).replaceAll("\\$"+tuple.getKey());
		}
		text.setText(string);
	}

	//Redirect of methods
	public void setMaximumLength(int length) {
		text.setTextLimit(length);
	}

	public boolean getEditable(){
		return text.getEditable();
	}
	
	/**
	 * The background shows the editable state: white when editable, the widget gray when not.
	 */
	public void setEditable(boolean editable) {
		text.setEditable(editable);
		if (editable){
			text.setBackground(white);
		}else{
			text.setBackground(gray);
		}
	}

	public void insert(String text) {
		this.text.insert(text);
		// The scan afterwards turns any $key in the inserted text into a box.
		findSpecialWords();
	}
	//Wrap special strings with yellow background
	public void setStrings(List<Tuple<String, String>> situationLabels) {
		setStrings(situationLabels, yellow);
		
	}
	//Wrap special strings with color
	public void setStrings(List<Tuple<String, String>> situationLabels,Color color) {
		// Adds every tuple with the given background, then re-sorts and rebuilds the menu.
		for (Tuple<String,String> tuple:situationLabels){
			strings.add(new FormatText(tuple,color));
		}
		Collections.sort(strings);
		generateMenu();
	}

	@Override
	public void setMenu(Menu menu) {
		text.setMenu(menu);
	}
	
	@Override
	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}
	
	@Override
	public void addListener(int event, Listener listener) {
		// Only Modify listeners go to the inner text; every other event type stays on the
		// composite.
		if (event==SWT.Modify){
			text.addListener(SWT.Modify, listener);
		}else{
			super.addListener(event, listener);
		}
	}
	
	//Set the path used by the attachment dialog.
	public void setAttachmentPath(FilePath path) {
		// The path is the starting location handed to the attachment dialog.
		this.path = path;
		generateMenu();
	}
	//Copy, paste and inserting strings on the default menu
	private void generateMenu(){
		// Removes every existing item first, so repeated calls never stack duplicate entries.
		for (MenuItem menuItem:bodyMenu.getItems()){
			menuItem.dispose();
		}
		for (final FormatText formatText:strings){
			MenuItem item=new MenuItem(bodyMenu, SWT.NONE);
			item.setText(formatText.getKey());
			item.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The inserted "$key" fires the modify listener, which converts it into a box.
					text.insert("$"+formatText.getKey());
				}});
		}
		new MenuItem(bodyMenu, SWT.SEPARATOR);
		MenuItem item=new MenuItem(bodyMenu, SWT.NONE);
		item.setText(T.T("Klipp ut (Ctrl+X)"));
		item.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection Point is (start,end), so the length to delete is y-x.
				Point selection=text.getSelection();
				// Each action opens its own Clipboard and disposes it straight after use.
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[]{text.getSelectionText()}, new Transfer[]{textTransfer});
				clipboard.dispose();
				text.replaceTextRange(selection.x, selection.y-selection.x, "");
			}});
		new MenuItem(bodyMenu, SWT.SEPARATOR);
		item=new MenuItem(bodyMenu, SWT.NONE);
		item.setText(T.T("Kopiera (Ctrl+C)"));
		item.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[]{text.getSelectionText()}, new Transfer[]{textTransfer});
				clipboard.dispose();
			}});
		new MenuItem(bodyMenu, SWT.SEPARATOR);
		item=new MenuItem(bodyMenu, SWT.NONE);
		item.setText(T.T("Klistra in (Ctrl+V)"));
		item.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Point selection=text.getSelection();
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				Object contents=clipboard.getContents(textTransfer);
				// An empty clipboard yields "", so pasting then just deletes the selection.
				String text=contents==null?"":""+contents;
				clipboard.dispose();
				FormatTextManager.this.text.replaceTextRange(selection.x, selection.y-selection.x, text);
			}});
		new MenuItem(bodyMenu, SWT.SEPARATOR);
		item=new MenuItem(bodyMenu, SWT.NONE);
		item.setText(T.T("Länk till bifogad fil..."));
		item.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				UploadImagesDialog dialog = new UploadImagesDialog(getShell(), path, SWT.OPEN);
				dialog.open();
				FilePath path = dialog.getSelection();
				// A null selection means the dialog was closed without choosing a file.
				if (path != null) {
					String selectionText = text.getSelectionText();
					if (selectionText.isEmpty()){
						selectionText = T.T("Klicka här för att ladda ner filen");
					}
					// The link has the form [[url::label]]; the label is the selected text or a
					// default caption.
					String link = "[[" + path.getUrl() + "::" + selectionText + "]]";
					text.insert(link);
					//Mark the text on the link
					int selection = text.getSelection().x;
					// Moves from the start of the inserted link to the label. For "[[u::Hi]]",
					// lastIndexOf(':') is 4, so the label starts 5 chars in.
					selection += link.lastIndexOf(':') + 1;
					text.setSelection(selection, selection + selectionText.length());
				}
			}});
	}
	public void clearStrings() {
		strings.clear();
	}

	public void addVerifyListener(VerifyListener verifyListener) {
		text.addVerifyListener(verifyListener);
	}
}
