/*
 * Alpha get/set contract; INHERIT (-1) is the value ImageButton starts from.
 */
package valberio;

public interface Transparant {
    public static final float INHERIT = -1f;
    
    public void setAlpha(float alpha);
    public float getAlpha();
}
