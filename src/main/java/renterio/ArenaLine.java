/*
 * Supplies drawing data for sports courts: a line color and a vector outline of the court
 * markings, chosen by matching a Size's name entry against translated court names. Each court
 * builder returns a GeneralPath in its own coordinates, with x across the court's width and y
 * along its length from one end line to the other, so callers can scale and place it. Markings
 * other than the outer border are added as separate subpaths, through moveTo or through append
 * with connect set to false, so no stray line joins them.
 */
package renterio;

import common.T;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import modules.schedule.iface.Size;

public class ArenaLine {

	public static Color getSizeColor(Size size) {
		// Black is kept for any name that matches no court; both football sizes share blue.
		Color color = Color.BLACK;
		if(size.getName().get("name").equals(T.T("Handbollsplan"))) {
			color = Color.YELLOW;
		} else if(size.getName().get("name").equals(T.T("Basketplan"))) {
			color = Color.RED;
		} else if(size.getName().get("name").equals(T.T("Volleybollplan"))) {
			color = Color.GREEN;
		} else if(size.getName().get("name").equals(T.T("Innebandyplan"))) {
			color = Color.WHITE;
		} else if(size.getName().get("name").equals(T.T("Fotbollsplan (11)"))) {
			color = Color.BLUE;
		} else if(size.getName().get("name").equals(T.T("Fotbollsplan (7)"))) {
			color = Color.BLUE;
		}

		return color;
	}
	
	public static GeneralPath getSizeLines(Size size) {
		// A name that matches no court yields this empty path.
		GeneralPath path = new GeneralPath();
		if(size.getName().get("name").equals(T.T("Handbollsplan"))) {
			path = getHandballArena();
		} else if(size.getName().get("name").equals(T.T("Basketplan"))) {
			path = getBasketballArena();
		} else if(size.getName().get("name").equals(T.T("Volleybollplan"))) {
			path = getVolleybollArena();
		} else if(size.getName().get("name").equals(T.T("Innebandyplan"))) {
			path = getFloorballArena();
		} else if(size.getName().get("name").equals(T.T("Fotbollsplan (11)"))) {
			path = getFotballArena();
		} else if(size.getName().get("name").equals(T.T("Fotbollsplan (7)"))) {
			AffineTransform at = new AffineTransform();
			// The seven-a-side pitch is the full pitch halved on both axes about the origin, so 70
			// by 100 becomes 35 by 50.
			at.scale(0.5, 0.5);
			path = new GeneralPath(getFotballArena().createTransformedShape(at));
		}
		
		return path;
	}
	
	public static GeneralPath getFloorballArena() {
		GeneralPath path = new GeneralPath();

		// A 20 by 40 border whose corners are rounded by quadratic curves that use the corner as
		// control point, cutting 1.5 off each side of it.
		path.moveTo(1.5f, 0f);
		path.lineTo(18.5f, 0f);
		path.quadTo(20f, 0f, 20f, 1.5f);
		path.lineTo(20f, 38.5f);
		path.quadTo(20f, 40f, 18.5f, 40f);
		path.lineTo(1.5f, 40f);
		path.quadTo(0f, 40f, 0f, 38.5f);
		path.lineTo(0f, 1.5f);
		path.quadTo(0f, 0f, 1.5f, 0f);

		path.moveTo(0f, 20f);
		path.lineTo(20f, 20f);

		// A centre spot 0.5 across centred on (10, 20), then two 5 by 4 boxes centred across the
		// width, 3 units in from each end line.
		Shape s = new Ellipse2D.Double(9.75, 19.75, .5, .5);
		path.append(s, false);

		s = new Rectangle2D.Double(7.5, 3, 5, 4);
		path.append(s, false);

		s = new Rectangle2D.Double(7.5, 33, 5, 4);
		path.append(s, false);

		return path;
	}
	
	public static GeneralPath getBasketballArena() {
		GeneralPath path = new GeneralPath();

		path.moveTo(0f,0f);
		path.lineTo(15f,0f);
		path.lineTo(15f,28f);
		path.lineTo(0f,28f);
		path.closePath();
		
		// Centre circle 3.6 across, centred on (7.5, 14), the middle of the 15 by 28 court.
		Shape s = new Ellipse2D.Double(5.7, 12.2, 3.6, 3.6);
		path.append(s, false);
		
		path.moveTo(0f, 14f);
		path.lineTo(15f, 14f);
		
		// Key: 6 wide on the end line, narrowing to 3.6 at 5.8 out, topped by a circle of the same
		// width centred on (7.5, 5.8); the far end mirrors it with y measured back from 28.
		path.moveTo(4.5f,0f);
		path.lineTo(5.7f,5.8f);
		path.lineTo(9.3f,5.8f);
		path.lineTo(10.5f,0f);
		
		s = new Ellipse2D.Double(5.7f,4f, 3.6, 3.6);
		path.append(s, false);
		
		path.moveTo(4.5f,28f);
		path.lineTo(5.7f,22.2f);
		path.lineTo(9.3f,22.2f);
		path.lineTo(10.5f,28f);
		s = new Ellipse2D.Double(5.7, 20.4, 3.6, 3.6);
		path.append(s, false);
		
		// Arc line: straight from the end line out to 1.8 at x 1.6 and 13.4, then two curves
		// meeting at (7.5, 7.7) on the centre axis; the next block mirrors it about y 28.
		path.moveTo(1.6f, 0f);
		path.lineTo(1.6f,1.8f);
		path.quadTo(1.6f, 7.7f,7.5f,7.7f);
		path.quadTo(13.4f, 7.7f,13.4f,1.8f);
		path.lineTo(13.4f,0f);
		
		path.moveTo(1.6f, 28f);
		path.lineTo(1.6f,26.2f);
		path.quadTo(1.6f, 20.3f,7.5f,20.3f);
		path.quadTo(13.4f, 20.3f,13.4f,26.2f);
		path.lineTo(13.4f,28f);
		
		
		return path;
	}
	
	public static GeneralPath getFotballArena() {
		GeneralPath path = new GeneralPath();

		path.moveTo(0f,0f);
		path.lineTo(70f,0f);
		path.lineTo(70f,100f);
		path.lineTo(0f,100f);
		path.closePath();
		
		// Boxes 40 and 18 wide are centred on the 70-wide pitch (15 to 55 and 26 to 44); the
		// far-end copies start at 100 minus their depth, 83.5 and 94.5.
		Shape s = new Rectangle2D.Double(15, 0, 40, 16.5);
		path.append(s, false);
		
		s = new Rectangle2D.Double(26, 0, 18, 5.5);
		path.append(s, false);
		
		s = new Rectangle2D.Double(15, 83.5, 40, 16.5);
		path.append(s, false);
		
		s = new Rectangle2D.Double(26, 94.5, 18, 5.5);
		path.append(s, false);
		

		// A circle 18 across centred on (35, 50), on the halfway line drawn next.
		s = new Ellipse2D.Double(26, 41, 18, 18);
		path.append(s, false);
		
		path.moveTo(0f, 50f);
		path.lineTo(70f, 50f);
		
		return path;
	}
	
	public static GeneralPath getVolleybollArena() {
		GeneralPath path = new GeneralPath();
		
		path.moveTo(0f,0f);
		path.lineTo(9f,0f);
		path.lineTo(9f,18f);
		path.lineTo(0f,18f);
		path.closePath();
		
		// Lines at 6, 9 and 12 on the 9 by 18 court: the middle one and one 3 units to each side
		// of it.
		path.moveTo(0f,6f);
		path.lineTo(9f,6f);
		
		path.moveTo(0f,9f);
		path.lineTo(9f,9f);
		
		path.moveTo(0f,12f);
		path.lineTo(9f,12f);
		
		return path;
	}
	
	public static GeneralPath getHandballArena() {
		GeneralPath path = new GeneralPath();
		
		path.moveTo(0f,0f);
		path.lineTo(20f,0f);
		path.lineTo(20f,40f);
		path.lineTo(0f,40f);
		path.closePath();
		
		// Inner area line: between x 2.5 and 17.5 it curves out to 6 units from the end line, with
		// a straight piece from 8.5 to 11.5; the far end mirrors it about 40.
		path.moveTo(2.5f,0f);
		path.quadTo(2.5f,6f, 8.5f, 6f);
		path.lineTo(11.5f, 6f);
		path.quadTo(17.5f,6f,17.5f,0f);
		
		path.moveTo(2.5f,40f);
		path.quadTo(2.5f,34f, 8.5f, 34f);
		path.lineTo(11.5f, 34f);
		path.quadTo(17.5f,34f,17.5f,40f);
		
		path.moveTo(0f, 2.95f);
		path.quadTo(1f, 9, 8.5f, 9f);
		path.lineTo(11.5f, 9f);
		path.quadTo(19f,9f,20f, 2.95f);
		
		path.moveTo(0f, 37.05f);
		path.quadTo(1f, 31, 8.5f, 31f);
		path.lineTo(11.5f, 31f);
		path.quadTo(19f,31f,20f, 37.05f);
		
		path.moveTo(0f,20f);
		path.lineTo(20f,20f);
		
		return path;
	}

}
