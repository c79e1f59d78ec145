/*
 * Wraps a StyledText and renders lightweight wiki markup by turning codes into styled intervals
 * and inline symbols. Every WikiObject registers its boundary markers in one shared list. After
 * each edit, pull and push shift those markers, and parse replaces markup with placeholders and
 * new objects. refresh then walks the sorted markers, applying the open objects' styles to each
 * span between marker positions.
 */
package renterio.wiki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class Wiki extends Composite {

	/**
	 * CustomSymbol instances register their painters through this method.
	 */
	public void addPaintObjectListener(PaintObjectListener paintObjectListener) {
		text.addPaintObjectListener(paintObjectListener);
	}

	public Point getSelection() {
		return text.getSelection();
	}

	/**
	 * The only place markers enter the shared list, which the edit handlers and refresh rely on.
	 */
	public IndexMarker marker(WikiObject object, int index) {
		IndexMarker marker = new IndexMarker(object, index);
		markers.add(marker);
		return marker;
	}

	private ArrayList<IndexMarker> markers = new ArrayList<IndexMarker>();
	private StyledText text;

	public Wiki(Composite parent, int style) {
		super(parent, style);
		text = new StyledText(this, style);
		this.setLayout(new FillLayout());
		text.addExtendedModifyListener(new ExtendedModifyListener() {

			@Override
			public void modifyText(ExtendedModifyEvent event) {
				int start = event.start;
				// Removed text is handled before inserted text, so push sees positions that
				// already exclude the replaced characters.
				pull(start, event.replacedText.length());
				if (event.length > 0) {
					// StyledText.getText(start, end) includes end, so the string has exactly
					// event.length characters.
					push(start, event.length, text.getText(start, start
									+ event.length - 1));
				}
				parse();
			}
		});
	}

	// Moves the markers to account for text inserted at position i
	private void push(int i, int steps, String string) {
		// The text was inserted at i. Markers after i move by steps, unless their object's
		// interval contains i and stringInternal refuses. Markers exactly at i ask their object: a
		// start marker moves by steps minus stringStart, and an end marker moves by stringEnd.
		for (IndexMarker marker : markers) {
			int index = marker.getIndex();
			if (index > i) {
				if (marker.getObject().interval.contains(i)) {
					if (marker.getObject().stringInternal(index, string))
						marker.translate(steps);
				} else {
					marker.translate(steps);
				}
			} else if (index == i) {
				if (marker.getObject().interval.getStart() == marker) {
					marker.translate(steps
							- marker.getObject().stringStart(string));
				} else {
					marker.translate(marker.getObject().stringEnd(string));
				}
			}
		}
	}

	// Moves the markers to account for removed text, dropping objects lying entirely inside it
	private void pull(int index, int steps) {
		// Iterates a copy because markers may be removed from the list during the loop.
		for (IndexMarker marker : new ArrayList<IndexMarker>(markers)) {
			int i = marker.getIndex();
			if (i >= index + steps) {
				marker.translate(-steps);
			} else if (i >= index) {
				WikiObject object = marker.getObject();
				// An object lying entirely inside the removed range loses both markers.
				if(object.interval.isWithin(index, index + steps)) {
					markers.remove(object.interval.getStart());
					markers.remove(object.interval.getEnd());
				} else {
					// A marker inside the removed range is moved back to its start: with index 4
					// and steps 3, a marker at 6 goes to 4.
					marker.translate(index - i);
				}
			}
		}
	}

	private void refresh() {
		// Sorting by index lets a single pass visit the boundaries left to right.
		Collections.sort(markers);
		System.out.println(markers);
		Iterator<IndexMarker> iterator = markers.iterator();
		PriorityQueue<WikiObject> objects = new PriorityQueue<WikiObject>();
		int index = 0;
		// objects holds the WikiObjects open at the current position. Each marker toggles its
		// object in or out, because an object's start and end markers both appear.
		while (iterator.hasNext()) {
			IndexMarker im = iterator.next();
			if (im.getIndex() == index) {
				if (objects.contains(im.getObject()))
					objects.remove(im.getObject());
				else
					objects.add(im.getObject());
			} else {
				// A span closes at each new marker position. With a Bold at 2..5, the pass emits a
				// plain range 0..2, then a bold range of length 3 at 2.
				StyleRange sr = new StyleRange();
				sr.font = getFont();
				sr.start = index;
				sr.length = im.getIndex() - index;
				boolean c = true;
				// A copy is polled so objects keeps its contents. Polling applies styles in
				// priority order (custom, text, none), stopping at the first object that returns
				// false.
				PriorityQueue<WikiObject> ordered = new PriorityQueue<WikiObject>(objects);
				while (!ordered.isEmpty()) {
					WikiObject object = ordered.poll();
					c &= object.modifyStyleRange(sr);
					if (!c)
						break;
				}
				System.out.println(sr);
				text.setStyleRange(sr);
				index = im.getIndex();
				if (objects.contains(im.getObject()))
					objects.remove(im.getObject());
				else
					objects.add(im.getObject());
			}
		}
	}

	public void setText(String text) {
		
	}
	
	private void parse() {
		Pattern p;
		Matcher m;
		// One or more consecutive lines, each a newline followed by " * ". Each run becomes a
		// ListContext.
		p = Pattern.compile("(\n \\* [^\n]*)+", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while (m.find()) {
			new ListContext(this, m.start(), m.end());
		}

		p = Pattern.compile("\n( \\* )", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while (m.find()) {
			// The three-character " * " becomes one "$" placeholder, so the net shift is 2. With "
			// * " at 4..6, markers at 7 or later move back by 2.
			text.getContent().replaceTextRange(m.start(1), m.end(1) - m.start(1), "$");
			pull(m.start(1), m.end(1) - m.start(1)-1);
			ListMarker lm = new ListMarker(this);
			lm.setIndex(m.start(1));
			// Resets the matcher on the changed text, so every search starts over. The loop ends
			// once no " * " remains.
			m.reset(text.getText());
		}

		p = Pattern.compile("(\\*b)", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while (m.find()) {
			text.getContent().replaceTextRange(m.start(1), m.end(1) - m.start(1), "");
			pull(m.start(1), m.end(1) - m.start(1));
			// The code "*b" is removed and leaves a zero-width Bold. Text typed at that spot then
			// grows it, because the end marker moves past insertions at its position.
			new Bold(this, m.start(1), m.start(1));
			m.reset(text.getText());
		}

		p = Pattern.compile("(\\*i)", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while (m.find()) {
			text.getContent().replaceTextRange(m.start(1), m.end(1) - m.start(1), "");
			pull(m.start(1), m.end(1) - m.start(1));
			new Italic(this, m.start(1), m.start(1));
			m.reset(text.getText());
		}

		p = Pattern.compile("(\\*1)", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while (m.find()) {
			text.getContent().replaceTextRange(m.start(1), m.end(1) - m.start(1), "");
			pull(m.start(1), m.end(1) - m.start(1));
			new Header1(this, m.start(1), m.start(1));
			m.reset(text.getText());
		}

		// An asterisk with two or more word characters, then whitespace. For example, "*name "
		// becomes "$ " plus an AutoText labelled "*name"; the whitespace stays.
		p = Pattern.compile("(\\*\\w\\w+)\\s", Pattern.CASE_INSENSITIVE);
		m = p.matcher(text.getText());
		while(m.find()) {
			text.getContent().replaceTextRange(m.start(1), m.end(1)-m.start(1), "$");
			pull(m.start(1), m.end(1)-m.start(1)-1);
			AutoText b = new AutoText(this, m.group(1));
			b.setIndex(m.start(1));
			m.reset(text.getText());
		}
		// Styles are rebuilt only after every rewrite, so refresh sees the final marker positions.
		refresh();
		System.out.println();
	}

	public static void main(String[] args) {
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		Wiki text = new Wiki(shell, SWT.NONE);
		text.text.setText("Hej\nHej\nHej\nHej\nHej\nHej\nHej\nHej\nHej\nHej\n");
		StyleRange sr = new StyleRange();
		sr.metrics = new GlyphMetrics(100, 100, 100);
		text.text.setStyleRange(sr);
		Bullet b = new Bullet(0, sr);
		b.text = "Hej";
		text.text.setLineBullet(2, 2, b);
		shell.open();
		while (!shell.isDisposed()) {
			if (shell.getDisplay().readAndDispatch())
				continue;
			shell.getDisplay().sleep();
		}
	}

	public Font getFont(FontData[] fd) {
		// Each call creates a new Font and passes it to GUI.disposer along with this widget.
		Font f = new Font(getDisplay(), fd);
		GUI.disposer(this, f);
		return f;
	}

	public String getText(int start, int end) {
		// Both ends are inclusive, as in StyledText.getText(int, int).
		return text.getText(start, end);
	}
}
