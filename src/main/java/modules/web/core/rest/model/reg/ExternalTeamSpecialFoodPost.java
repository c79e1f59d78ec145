/*
 * Exposes one special food booking of a team as a REST model. Its path ids come from the club
 * registration post two levels up, the parent team post and the booking post itself, alongside the
 * number of persons booked, the food type and its name.
 */
package modules.web.core.rest.model.reg;

import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.web.core.rest.providers.ExternalPath;

@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/specialFood/{id}")
public class ExternalTeamSpecialFoodPost {
    public int regClubPostId, teamPostId, id;

    @ExternalPath
    public String url;

    public int bookings;
    public SpecialFoodFormImpl.SpecialFoods foodType;
    public String description;

    public ExternalTeamSpecialFoodPost(SpecialFoodSubPostWrapper post) {
        this.regClubPostId = post.getParent().getParent().getPost().getId();
        this.teamPostId = post.getParent().getPost().getId();
        this.id = post.getPost().getId();
        bookings = post.getPersons().getInt();
        foodType = post.getFood();
        description = post.getFoodName();
    }

    /**
     * Looks the post up again from the stored id instead of keeping the wrapper passed to the
     * constructor.
     */
    public SpecialFoodSubPostWrapper getPost() {
        return (SpecialFoodSubPostWrapper) PostWrapper.byId(id);
    }
}
