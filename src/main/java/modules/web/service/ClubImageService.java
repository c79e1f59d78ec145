/*
 * Renders club shirt, jersey, shield and striped kit images as PNG for web requests by recoloring
 * a template picture and caching the result on disk. service normalizes the request parameters
 * into a sorted map and turns them into a cache file name with generateFileName. If that file
 * already exists, service streams it; otherwise it loads a template with loadBaseImage, recolors
 * it with modifyColors, draws text, numbers and flags with customize, optionally scales it, then
 * saves and sends it. A static timestamp shared by all instances limits the purge of rendered
 * files older than 30 days to once a day. generateUrl builds query strings in the form this
 * service reads.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import modules.common.iface.Color;
import modules.common.iface.Nation;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.web.WebException;
import modules.web.core.WebRequest;

import renterio.awt.AWT;

/**
 * Handles one web request; the WebRequest passed to the constructor supplies the response whose
 * cache headers are set, and is attached to crash reports when a template cannot be read.
 */
public class ClubImageService implements Service  {

/** The largest width and height drawn; the club pages ask for 178 wide. */
private static final int MAX_SIZE = 2000;

/**
 * Both overloads build the same query from the type name (gothia_f when type is null), the ids of
 * the three colors, the nation's code, and fixed w=178 and nr=10. nation must not be null, because
 * its code is read directly.
 */
public static	String					generateUrl(ClubImageType type, Color c1, Color c2, Color c3, RegistrationClub rc, Nation nation) {
																							return String.format("http://results.example/ClubImageService?type=%s&c1=%d&c2=%d&c3=%d&w=178&nr=10&nationCode=%s", (type==null?ClubImageType.gothia_f.name():type.name()), EntityImpl.id(c1), EntityImpl.id(c2), EntityImpl.id(c3), nation.getCode());
																						}

public static	String					generateUrl(ClubImageType type, Color c1, Color c2, Color c3, NameClub nc, Nation nation) {
																							return String.format("http://results.example/ClubImageService?type=%s&c1=%d&c2=%d&c3=%d&w=178&nr=10&nationCode=%s", (type==null?ClubImageType.gothia_f.name():type.name()), EntityImpl.id(c1), EntityImpl.id(c2), EntityImpl.id(c3), nation.getCode());
																						}
	
/**
 * Each constant selects one template file in loadBaseImage; only shirt, jersey and the three
 * gothia constants get drawn overlays in customize.
 */
public enum ClubImageType {	
																							shirt,
																							shield,
																							jersey,
																							gothia_v,
																							gothia_h,
																							gothia_f,
																							shirt_full,
																							shirt_vertical,
																							shirt_horizontal,
																							jersey_full,
																							jersey_vertical,
																							jersey_horizontal,
																						}
						

	
	
	private WebRequest									wr;
	/**
	 * Time of the last purge of old rendered files, shared by all instances; because it starts at
	 * 0, the first render after startup runs the purge.
	 */
	private static AtomicLong										lastAgeCheck = new AtomicLong();
	
	public																					ClubImageService(WebRequest wr) {
																							this.wr = wr;
																						}
	
	/**
	 * Every rejection is reported through resp.setStatus(1, ...) and returns without image output;
	 * on success the PNG bytes go out raw with a long cache lifetime.
	 */
	public void																				service(ServiceResponse resp, Map<String,String> params) {
																							//Sorted copy so the generated file name is stable
																							params = new TreeMap<String,String>(params);
																							String _type = params.get("type");
																							ClubImageType type = null;
																							try {
																								// valueOf throws both for a missing type and for an
																								// unknown name, so both end in the error below;
																								// names are case-sensitive, so "Shirt" is rejected.
																								type = ClubImageType.valueOf(_type); 
																							}
																							catch (Exception e) {
																								resp.setStatus(1, "Illegal image type: "+_type);
																								return;
																							}
																							
																							String _width = params.get("w");
																							String _height = params.get("h");
																							int width = Util.toInt(_width);
																							int height = Util.toInt(_height);
																							// A value of 0 for either side means that side is
																							// derived later from the template's aspect ratio; 0
																							// for both keeps the template's own size.
																							if (width > MAX_SIZE || height > MAX_SIZE) {
																								resp.setStatus(1, "Illegal image size: "+width+"x"+height);
																								return;
																							}
																							// The parsed numbers, not the raw text, go into the
																							// cache file name.
																							params.put("w", ""+width);
																							params.put("h", ""+height);

																							
																							// blue is the fallback for c1, and c2 and c3 fall
																							// back to c1. A request with only c1=7 therefore
																							// renders with 7, 7, 7, and one with no colors
																							// renders entirely in blue.
																							Color blue = (Color)ColorImpl.byName.getEntity("blue");
																							String _color_1 = params.get("c1");
																							String _color_2 = params.get("c2");
																							String _color_3 = params.get("c3");
																							
																							//Defaults
																							if (!Util.isNumeric(_color_1) || _color_1.equals("0"))
																								_color_1=""+blue.getId();
																							if (!Util.isNumeric(_color_2) || _color_2.equals("0")) 
																								_color_2=_color_1;
																							if (!Util.isNumeric(_color_3) || _color_3.equals("0")) 
																								_color_3=_color_1;
																							
																							//Verify color arguments
																							if (!Util.isNumeric(_color_1) || !Util.isNumeric(_color_2) || !Util.isNumeric(_color_3)) {
																								resp.setStatus(1, "Illegal colors: "+_color_1+", "+_color_2+", "+_color_3);
																								return;
																							}
																							int color1 = Util.toInt(_color_1);
																							int color2 = Util.toInt(_color_2);
																							int color3 = Util.toInt(_color_3);
																							params.put("c1", ""+color1);
																							params.put("c2", ""+color2);
																							params.put("c3", ""+color3);
																							
																							
																							//If File already exist, just return that instead
																							File f = new File("images/rendered/"+generateFileName(params)+".png");
																							// An empty file counts as missing and is rendered
																							// again.
																							if (f.exists() && f.length()>0) {
																								try {
																									resp.setContentType("image/png");
																									resp.format		= ServiceResponse.OutputFormat.Raw;
																									// 100*24*60*60 is 8,640,000 seconds, i.e. 100 days.
																									wr.getResponse().setHeader("Cache-Control", "max-age="+(100*24*60*60));
																									wr.getResponse().setHeader("Pragma",null);
																									wr.getResponse().setHeader("Expires",null);
																									FileInputStream fis = new FileInputStream(f);
																									Util.copyStream(fis, resp.getOutputStream());
																									fis.close();
																								}
																								catch (Exception e) {
																									resp.setStatus(1, "Failed sending cached image due to: "+e.getMessage());
																								}
																								return;
																							}
																							else {	
																								// Ids that parse as numbers may still name no color;
																								// that case is caught just below.
																								Color color_1 = (Color)ColorImpl.SQL.getEntity(color1);
																								Color color_2 = (Color)ColorImpl.SQL.getEntity(color2);
																								Color color_3 = (Color)ColorImpl.SQL.getEntity(color3);
																							
																								if (color_1 == null || color_2 == null || color_3== null) {
																									resp.setStatus(1, "Illegal colors: "+color1+", "+color2+", "+color3);
																									return;
																								}
																								
																								// Order matters here. Recoloring runs on the
																								// full-size template before the text and flags are
																								// drawn, so the overlays keep their own colors.
																								// Scaling comes last, so every drawing position used
																								// in customize is in template pixels.
																								BufferedImage image = loadBaseImage(type);
																								
																								modifyColors(image, color_1, color_2, color_3);
																								
																								customize(image, type, color_1, color_2, params);
																								
																								// Example: w=178 and h=0 on a template 350 wide and
																								// 400 high gives h = 178 * 400/350 = 203.4,
																								// truncated to 203. The cache name still holds h_0,
																								// because params were filled in before this step.
																								if (height==0 && width>0)
																									height = (int) ((float)width * ((float)image.getHeight()/(float)image.getWidth())); 
																								if (width==0 && height>0)
																									width = (int) ((float)height * ((float)image.getWidth()/(float)image.getHeight())); 
																								// With both sizes 0 the image is sent at the
																								// template's own size.
																								if (width>0 && height>0) {
																									image = scale(image, width, height);
																								}
																								
																								try {
																									File folder = new File("images/rendered");
																									// The folder is created before the purge and the
																									// write, so both listFiles and the FileOutputStream
																									// find it.
																									folder.mkdirs();
																									
																									//Cleanup (once per 24hours we clean up, we keep the files for 30 days)
																									if (System.currentTimeMillis() > lastAgeCheck.get()+24*60*60*1000) {
																										try {
																											lastAgeCheck.set(System.currentTimeMillis());
																											for (File file : folder.listFiles()) {
																												// The 30L keeps the product in long arithmetic:
																												// 30*24*60*60*1000 is 2,592,000,000, which is beyond
																												// the int range.
																												if (file.getName().endsWith(".png") && System.currentTimeMillis() > file.lastModified()+30L*24*60*60*1000) {
																													Logga.Debug("ClubImageService", "Deleting: "+file.getName());
																													file.delete();
																												}
																											}
																										}
																										catch (Exception e) {
																											Logga.Debug("ClubImageService", "Failed Age check due to: "+e.getMessage());
																											Logga.Crash(e);
																										}
																									}
																									
																									// The same image is encoded twice, once into the
																									// cache file and once into the response; the file is
																									// written first, so a later identical request can be
																									// served from disk.
																									FileOutputStream fop = new FileOutputStream("images/rendered/"+generateFileName(params)+".png");
																									ImageIO.write(image, "png", fop);
																									fop.close();
																									resp.setContentType("image/png");
																									resp.format						= ServiceResponse.OutputFormat.Raw;
																									wr.getResponse().setHeader("Cache-Control", "max-age="+(100*24*60*60));
																									wr.getResponse().setHeader("Pragma",null);
																									wr.getResponse().setHeader("Expires",null);
																									ImageIO.write(image, "png", resp.getOutputStream());
																								}
																								catch (IOException e) {
																									resp.setStatus(1, "Failed saving/sending image due to: "+e.getMessage());
																								}
																								return;
																							}
																						}


	/**
	 * Draws a smoothly resampled copy into a new image with an alpha channel, so transparent
	 * template areas stay transparent at the new size; the aspect ratio is whatever width and
	 * height give.
	 */
	private static BufferedImage 												scale(BufferedImage image, int width, int height) {
																							BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
																							scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
																							return scaled;
																						}


	/**
	 * Keys come out in the map's order. Other keys are ignored, so extra query parameters do not
	 * split the cache.
	 */
	private static String														generateFileName(Map<String,String> map) {
																							String name = "clubImage";
																							for (String key : map.keySet()) {
																								//Only parameters that affect the rendered image
																								if (!key.matches("type|w|h|c1|c2|c3|nr|text|nationCode"))
																									continue;
																								// With the sorted map from service the order is c1,
																								// c2, c3, h, nationCode, nr, text, type, w. For
																								// example, {type=shirt, w=178, h=0, c1=c2=c3=5}
																								// gives
																								// clubImage_c1_5_c2_5_c3_5_h_0_type_shirt_w_178.
																								name += "_"+key+"_"+map.get(key);
																							}
																							// Slashes and dots become hyphens, and then any
																							// character other than a letter, digit, hyphen,
																							// underscore or slash is dropped. For example,
																							// text=A.B/C ü contributes text_A-B-C.
																							name = name.replace("/","-");
																							name = name.replace(".","-");
																							name = name.replace("..","-");
																							name = name.replaceAll("[^a-zA-Z0-9-_\\/]", "");
																							return name;
																						}


	/**
	 * Every other type is sent with just its recolored template.
	 */
	private void																			customize(BufferedImage image, ClubImageType type, Color color_1, Color color_2, Map<String,String> params) {
																							if (type == ClubImageType.jersey) {
																								customizeJersey(image, type, color_1, color_2, params);
																							}
																							else if (type == ClubImageType.gothia_f || type == ClubImageType.gothia_v || type == ClubImageType.gothia_h) {
																								customizeGothia(image, type, color_1, color_2, params);
																							}
																							else if (type == ClubImageType.shirt) {
																								// The defaults "Club Name" and "10" apply only when
																								// the parameter is absent; an empty value is kept as
																								// given.
																								String  number = params.get("nr");
																								String    text = params.get("text");
																								String    code = params.get("nationCode");
																								
																								if (text==null)
																									text = "Club Name";
																								if (number==null)
																									number = "10";
																								text = text.toUpperCase();
																								
																								Graphics2D g2d = (Graphics2D)image.getGraphics();
																								g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
																									
																								
																								// When the two colors are equal, color 2 is color 1,
																								// so the lettering uses color 1's anti values
																								// instead of taking the body's color.
																								if (color_1.equals(color_2))
																									g2d.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
																								else
																									g2d.setColor(new java.awt.Color(color_2.red(),color_2.green(),color_2.blue()));
																								
																								//No Nation Code (Draw number)
																								if (code==null) {
																									// Number at size 100, centered on x=175 with its
																									// baseline at y=230; every position in this method
																									// is in template pixels.
																									g2d.setFont(new Font("Arial", Font.BOLD, 100));
																								  
																								  //Draw number
																								  g2d.drawString(number, 175-g2d.getFontMetrics().stringWidth(number)/2,230);

																								  //Draw text
																								  g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));

																								  // Text wider than 170 pixels is shrunk evenly to
																								  // fit, so a measured width of 340 gives a scale of
																								  // 0.5. Empty text measures 0, 170/0 is infinity, and
																								  // min keeps the scale at 1.
																								  int width = g2d.getFontMetrics().stringWidth(text);																								  
																								  AffineTransform at = new AffineTransform();
																								  at.scale(Math.min(1, 170d/(double)width), Math.min(1, 170d/(double)width));
																								  g2d.setFont(g2d.getFont().deriveFont(at));

																									g2d.drawString(text, 175-g2d.getFontMetrics().stringWidth(text)/2,130);
																								}
																								else {
																									//Draw text
																									g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));
																								  // With a nation code the text gets 180 pixels and
																								  // moves down to baseline 190, leaving room above it
																								  // for the number and the flag.
																								  int width = g2d.getFontMetrics().stringWidth(text);																								  
																								  AffineTransform at = new AffineTransform();
																								  at.scale(Math.min(1, 180d/(double)width), Math.min(1, 180d/(double)width));
																								  g2d.setFont(g2d.getFont().deriveFont(at));
																								  
																									g2d.drawString(text, 175-g2d.getFontMetrics().stringWidth(text)/2,190);
																								  
																								  //Draw flag
																								  Image flag = loadFlagImage(code);
																								  // The flag's bottom edge sits at y=133 whatever its
																								  // height; a flag that cannot be loaded is skipped.
																								  if (flag != null)
																								  	g2d.drawImage(flag, 220, 133-flag.getHeight(null), null);
																								  
																								  //Draw number
																								  g2d.setFont(new Font("Arial", Font.BOLD, 32));
																								  // Small number to the left of the flag, centered on
																								  // x=115 with its baseline level with the flag area.
																								  g2d.drawString(number, 115-g2d.getFontMetrics().stringWidth(number)/2,130);
																								}
																								
																							} 
																						}


	/**
	 * Draws only a flag, with its left edge at x=207 and its bottom edge at y=140. Without a
	 * nation code, or when the flag cannot be loaded, the image stays as recolored.
	 */
	private void																			customizeGothia(BufferedImage image, ClubImageType type, Color color_1, Color color_2, Map<String,String> params) {
																							String    code = params.get("nationCode");
																							Graphics2D g2d = (Graphics2D)image.getGraphics();
																							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
																								
																						  //Draw flag
																							if (code != null) {
																								Image flag = loadFlagImage(code);
																								if (flag != null)
																						  		g2d.drawImage(flag, 207, 140-flag.getHeight(null), null);
																							}
																						}


	/**
	 * Uses the same defaults as the shirt branch, but numbers are drawn as outlined shapes and the
	 * text and outlines are partly transparent. Each styled part is drawn through a copy of g2d
	 * made with create and then disposed, so its translation, stroke and alpha do not carry over
	 * into later drawing.
	 */
	private void																			customizeJersey(BufferedImage image, ClubImageType type, Color color_1, Color color_2, Map<String,String> params) {
																							String  number = params.get("nr");
																							String    text = params.get("text");
																							String    code = params.get("nationCode");
																							
																							if (text==null)
																								text = "Club Name";
																							if (number==null)
																								number = "10";
																							text = text.toUpperCase();
																							
																							Graphics2D g2d = (Graphics2D)image.getGraphics();
																							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
																								
																							
																							// Unlike the shirt, equal colors fill the numbers
																							// with color 1 itself; their outline in the anti
																							// color then sets them apart.
																							if (color_1.equals(color_2))
																								g2d.setColor(new java.awt.Color(color_1.red(),color_1.green(),color_1.blue()));
																							else
																								g2d.setColor(new java.awt.Color(color_2.red(),color_2.green(),color_2.blue()));
																							
																							//No Nation Code (Draw number)
																							if (code==null) {
																								g2d.setFont(new Font("Arial", Font.BOLD, 80));
																								  
																								  //Draw number
																									TextLayout tl = new TextLayout(number, g2d.getFont(), g2d.getFontRenderContext());
																									// The glyph outline lets the number be filled in one
																									// color and stroked in another. The number must be
																									// non-empty here, since TextLayout rejects an empty
																									// string.
																									Shape outline = tl.getOutline(null); 
																									Graphics2D g2D = (Graphics2D) g2d.create();
																									// Centered on x=105 using the outline's bounding
																									// width, with the baseline at y=310.
																									g2D.translate(105-(outline.getBounds().getWidth()/2), 310);
																									g2D.setStroke(new BasicStroke(3));
	// The fill comes first and the 3-pixel stroke at alpha 0.6 goes on top, so the border
	// straddles the fill's edge.
	g2D.fill(outline);
	if (color_1.equals(color_2))
		g2D.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
	else
		g2D.setColor(new java.awt.Color(color_2.antiRed(),color_2.antiGreen(),color_2.antiBlue()));
	AWT.setAlpha(0.6f, g2D);
	g2D.draw(outline);
	g2D.dispose();

																								  //Draw text
																								  Font font = new Font("Trebuchet MS", Font.BOLD, 40);
																								  g2d.setFont(font);
																								  int width = g2d.getFontMetrics().stringWidth(text);																								  
																								  AffineTransform at = new AffineTransform();
																								  // The limit here is 130 pixels, narrower than the
																								  // shirt's: a measured width of 260 scales to 0.5.
																								  at.scale(Math.min(1, 130d/(double)width), Math.min(1, 130d/(double)width));
																								  g2d.setFont(g2d.getFont().deriveFont(at));
																								  
																								  // The copy is made after the scaled font is set, so
																								  // it draws with that font and the centering measured
																								  // on g2d still holds.
																								  g2D = (Graphics2D) g2d.create();
																									if (color_1.equals(color_2))
																										g2D.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
																									else
																										g2D.setColor(new java.awt.Color(color_2.red(),color_2.green(),color_2.blue()));
																									AWT.setAlpha(0.8f, g2D);
																									// Centered on x=110 at baseline 230, drawn at alpha
																									// 0.8.
																									g2D.drawString(text, 110-g2d.getFontMetrics().stringWidth(text)/2,230);
																									g2D.dispose();

																								}
																								else {
																								  //Draw text
																								  g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));
																								  int width = g2d.getFontMetrics().stringWidth(text);																								  
																								  AffineTransform at = new AffineTransform();
																								  at.scale(Math.min(1, 130d/(double)width), Math.min(1, 130d/(double)width));
																								  g2d.setFont(g2d.getFont().deriveFont(at));
																								  
																								  Graphics2D g2D = (Graphics2D) g2d.create();
																									if (color_1.equals(color_2))
																										g2D.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
																									else
																										g2D.setColor(new java.awt.Color(color_2.red(),color_2.green(),color_2.blue()));
																									AWT.setAlpha(0.8f, g2D);
																									// With a nation code the text moves down to baseline
																									// 270, below the flag and the numbers.
																									g2D.drawString(text, 110-g2d.getFontMetrics().stringWidth(text)/2,270);
																									

																								  //Draw flag
																								  Image flag = loadFlagImage(code);
																								  // Flag with its left edge at x=145 and its bottom
																								  // edge at y=213.
																								  if (flag != null)
																								  	g2d.drawImage(flag, 145, 213-flag.getHeight(null), null);
																								  
																								  //Draw number 1
																									g2d.setFont(new Font("Arial", Font.BOLD, 32));
																									// Small outlined number centered on x=60 with
																									// baseline 210. Alpha is set before the fill here,
																									// so both the fill and the outline are at 0.8.
																									TextLayout tl = new TextLayout(number, g2d.getFont(), g2d.getFontRenderContext());
																									Shape outline = tl.getOutline(null); 
																									g2D = (Graphics2D) g2d.create();
																									AWT.setAlpha(0.8f, g2D);
																									g2D.translate(60-(outline.getBounds().getWidth()/2), 210);
																									g2D.setStroke(new BasicStroke(2));
																									g2D.fill(outline);
																									if (color_1.equals(color_2))
																										g2D.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
																									else
																										g2D.setColor(new java.awt.Color(color_2.antiRed(),color_2.antiGreen(),color_2.antiBlue()));
																									AWT.setAlpha(0.8f, g2D);
																									g2D.draw(outline);
																									g2D.dispose();
																								  

																								  //Draw number 2
																									g2d.setFont(new Font("Arial", Font.BOLD, 70));
																									tl = new TextLayout(number, g2d.getFont(), g2d.getFontRenderContext());
																									outline = tl.getOutline(null); 
																									g2D = (Graphics2D) g2d.create();
																									AWT.setAlpha(0.8f, g2D);
																									g2D.translate(230-(outline.getBounds().getWidth()/2), 165);
																									g2D.setStroke(new BasicStroke(3));
																									g2D.fill(outline);
																									if (color_1.equals(color_2))
																										g2D.setColor(new java.awt.Color(color_1.antiRed(),color_1.antiGreen(),color_1.antiBlue()));
																									else
																										g2D.setColor(new java.awt.Color(color_2.antiRed(),color_2.antiGreen(),color_2.antiBlue()));
																									g2D.draw(outline);
																									g2D.dispose();
																								}
																								
																						}
	

	/**
	 * Returns null when the code contains other characters, when the file is missing or
	 * unreadable, or when ImageIO finds no reader for it; every caller skips drawing on null. The
	 * code must not be null, and both callers check for that first.
	 */
	private Image																			loadFlagImage(String flag) {
																							//Only plain codes, so the path cannot leave the flag folder
																							if (!flag.matches("[a-zA-Z0-9_-]+"))
																								return null;
																							// Codes are lowercased, so AB and ab load the same
																							// file, for example .../32/ab.png.
																							String filename = "web/assets/images/flags_iso/32/"+flag.toLowerCase()+".png";
																							Logga.Debug("Image", filename);
																							
																							try {
																								Image i = ImageIO.read(new File(filename));
																								return i;
																							}	
																							catch (IOException e) {
																								return null;
																							}
																						}

	/**
	 * Maps each type to one template file; shirt uses shirt3.png. A read failure is logged with
	 * the request attached and then rethrown unchecked; service does not catch it, so the request
	 * fails.
	 */
	private BufferedImage																	loadBaseImage(ClubImageType type) {
																							String filename = "";
																							switch (type) {
																								case shirt:
																									filename = "images/base/shirt3.png";
																									break;
																								case shield:
																									filename = "images/base/shield.png";
																									break;
																								case jersey:
																									filename = "images/base/jersey.png";
																									break;
																								case gothia_v:
																									filename = "images/base/gothia_striped_vertical.png";
																									break;
																								case gothia_h:
																									filename = "images/base/gothia_striped_horizontal.png";
																									break;
																								case gothia_f:
																									filename = "images/base/gothia_full.png";
																									break;
																								case shirt_full:
																									filename = "images/base/shirt_full.png";
																									break;
																								case shirt_horizontal:
																									filename = "images/base/shirt_horizontal.png";
																									break;
																								case shirt_vertical:
																									filename = "images/base/shirt_vertical.png";
																									break;
																								case jersey_full:
																									filename = "images/base/jersey_full.png";
																									break;
																								case jersey_horizontal:
																									filename = "images/base/jersey_horizontal.png";
																									break;
																								case jersey_vertical:
																									filename = "images/base/jersey_vertical.png";
																									break;
																								default:
																									filename = "images/base/gothia_full.png";
																									break;
																							}
																							
																							try {
																								FileInputStream fis = new FileInputStream(filename);
																								BufferedImage image = ImageIO.read(fis);
																								fis.close();
																								System.out.println("Model:"+image.getColorModel().getTransparency());
																								return image;
																							}	
																							catch (IOException e) {
																								Logga.Crash(new WebException(e, wr));
																								throw new RuntimeException(e);
																							}
																						}

	/**
	 * Recolors the template by hue. Each pixel whose hue is near one of three marker hues takes a
	 * chosen color's hue, and its saturation and brightness become pixel + target - 1, clamped to
	 * 0..1, so the template's shading survives. For example, a pixel at brightness 0.8 painted
	 * with a target of brightness 0.9 ends at 0.7, and a pixel at full strength (1.0) takes the
	 * target's value exactly. Pixels outside the three hue bands stay as they are.
	 */
	private static void																		modifyColors(BufferedImage image, Color color_1, Color color_2, Color color_3) {
																							float[] hsb_1 = color_1.getHSB();
																							// Equal colors 1 and 2 would paint both regions
																							// alike, so in that case region 2 uses color 1's
																							// anti HSB.
																							float[] hsb_2 = (color_1.equals(color_2)?color_1.getAntiHSB():color_2.getHSB());
																							// A null color 3 leaves the blue-marked pixels
																							// untouched.
																							float[] hsb_3 = (color_3==null?null:color_3.getHSB());

																							float r = 0;										//Center
																							float g = 0.3f;									//Center
																							float b = 0.6f;									//Center
																							float section = 0.1f;							//Hue tolerance around each center
																							float edge	= 0.5f;									//Brightness threshold for edge pixels
																							float gray	= 0.4f;									//Only blue pixels with saturation above this are recolored
																							float base_s = 1f;
																							float base_b = 1f;

																		  for (int x = 0; x < image.getWidth(); x++ ) {
																		  	// getRGB followed by new Color(rgb) drops alpha, so
																		  	// each column's alpha is read from the alpha raster
																		  	// and put back into every pixel written. The
																		  	// template must therefore have an alpha channel.
																		  	int[] alphas = image.getAlphaRaster().getPixels(x, 0, 1, image.getHeight(), (int[])null);
																		  	for (int y = 0; y < image.getHeight(); y++) {
																		    	int rgb = image.getRGB(x, y);
																		    	java.awt.Color color = new java.awt.Color(rgb);
																		    	float[] hsb = new float[3];
																		    	java.awt.Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
																		    	int alpha = alphas[y];

																		    	//GREEN
																		    	if (Math.abs(hsb[0]-g)<section) {
																		    		if (hsb[2]<edge && hsb_1[2]<edge)
																		    			image.setRGB(x, y, color(hsb_2[0], Math.min(1, Math.max(0,hsb[1]+hsb_2[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_2[2]-base_b)), alpha));
																		    		else
																		    			image.setRGB(x, y, color(hsb_1[0], Math.min(1, Math.max(0,hsb[1]+hsb_1[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_1[2]-base_b)), alpha));
																		    	}
																		    	//BLUE
																		    	else if (Math.abs(hsb[0]-b)<section && hsb_3 != null) {
																		    		if (hsb[1]>gray) {
																		    			if (hsb[2]<edge && hsb_3[2]<edge)
																		    				image.setRGB(x, y, color(hsb_3[0], Math.min(1, Math.max(0,hsb[1]+hsb_3[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_3[2]-base_b)), alpha));
																		    			else
																		    				image.setRGB(x, y, color(hsb_3[0], Math.min(1, Math.max(0,hsb[1]+hsb_3[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_3[2]-base_b)), alpha));
																		    		}
																		    	}
																		    	//RED
																		    	else if ((Math.abs(hsb[0]-r)<section || Math.abs(hsb[0]-r-1)<section) && hsb[1] != 0) {
																		    		if (hsb[2]<edge && hsb_2[2]<edge) 
																		    			image.setRGB(x, y, color(hsb_1[0], Math.min(1, Math.max(0,hsb[1]+hsb_1[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_1[2]-base_b)), alpha));
																		    		else
																		    			image.setRGB(x, y, color(hsb_2[0], Math.min(1, Math.max(0,hsb[1]+hsb_2[1]-base_s)), Math.min(1, Math.max(0,hsb[2]+hsb_2[2]-base_b)), alpha));
																		    	}
																		  	}
																		  }
																		}


	/**
	 * HSBtoRGB yields an opaque color, so the channels are rebuilt with the given alpha before
	 * being packed into an ARGB int.
	 */
	private static int																			color(float h, float s, float b, int alpha) {
																	    	java.awt.Color color = new java.awt.Color(java.awt.Color.HSBtoRGB(h, s, b)); //Warning if s is zero, h is irrelevant because it's gray.
																	    	return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), alpha).getRGB();
																	    }



}
