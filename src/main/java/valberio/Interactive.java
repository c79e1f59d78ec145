/*
 * Lets Interactions reach a component's selection state and ask it to refresh.
 */
package valberio;

public interface Interactive {
    public Interactions getInteractions();
    public void update();
}
