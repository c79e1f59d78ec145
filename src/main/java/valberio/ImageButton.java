/*
 * Draws one image at a varying opacity and reports hover and click selection through an
 * Interactions helper. Hover changes reach update(), which asks Animation for alpha 1.0 or 0.0.
 * paint() reads getAlpha(), which lets a Transparant parent raise the button's own alpha.
 */
package valberio;

import valberio.tasks.Animation;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ImageButton extends JComponent implements Transparant, Interactive {

    /**
     * Starts at -1, the Transparant.INHERIT value, so getAlpha() falls back to the parent's alpha.
     */
    private float alpha = -1.0f;
    private Interactions interactions = new Interactions(this);
    
    private BufferedImage image;
    
    public ImageButton() {
        setPreferredSize(new Dimension(16, 16));
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
        
    /**
     * Takes the larger of the own alpha and the parent's alpha capped at 0.8. Own -1 under a
     * parent at 1.0 gives 0.8, under a parent at 0.5 gives 0.5, and own 1.0 gives 1.0.
     */
    public float getAlpha() {
        if (getParent() instanceof Transparant)
            return Math.max(alpha, Math.min(((Transparant)getParent()).getAlpha(), 0.8f));
        else
            return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
    
    public Interactions getInteractions() {
        return interactions; 
    }
    
    public void update() {
        if (interactions.isHoover()) {
            Animation.setAlpha(this, 1.0f);
        } else {
            Animation.setAlpha(this, 0.0f);
        }
    }
    
    public void paint(Graphics g) {        
        // Works on a copy so the composite does not leak into the caller's Graphics; dispose()
        // frees the copy.
        Graphics2D g2D = (Graphics2D) g.create();
        
        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
        g2D.drawImage(image, 0, 0, null);
        
        g2D.dispose();        
    }
   
    /**
     * Tries the classpath first, then images/valberio/. If reading fails, the previous image is
     * kept.
     */
    public void setImage(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource("images/valberio/" + filename);
            if (url != null)
                image = ImageIO.read(url);
            else
                image = ImageIO.read(new File("images/valberio/"+filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
