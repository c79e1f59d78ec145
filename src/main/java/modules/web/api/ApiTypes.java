/*
 * Lists the entity kinds sent to consumers, each with a sort rank that several kinds share.
 */
package modules.web.api;

public enum ApiTypes {
    tournament(0),
    category(1),
    club(1),
    team(2),
    player(3),
    teamStaff(3),
    group(3),
    location(1),
    match(4),
    event(5);

    private int order;
    ApiTypes(int order) {
        this.order = order;
    }

    public int getOrder() { return order; }
}
