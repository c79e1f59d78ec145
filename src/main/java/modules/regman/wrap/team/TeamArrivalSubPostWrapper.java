/*
 * Wraps a team's arrival and departure sub-post. Each travel detail (time, persons, method, line,
 * notes, travel center, transport alternative and the active flags) is a setting on the post, read
 * and written through paired getters and setters. Travel centers and transport alternatives are
 * stored as entity ids and resolved through EntityFactory on every read. On manifestation and on
 * any status change, the stored ids are mirrored as post-entity relations, and a status change
 * also updates the transport money. getName combines the parent team's name with these details.
 */
package modules.regman.wrap.team;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import java.util.Date;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.regman.TravelCenter;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.PostImpl.RelationTypes;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl.TeamArrivalFields;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;

/**
 * A sub-post of a team post; getParent wraps the parent post in a new TeamSubPostWrapper on each
 * call.
 */
public class TeamArrivalSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper>{

	private static final long serialVersionUID = 8533131399572027064L;

	public TeamArrivalSubPostWrapper(Post post) {
		super(post);
	}
	
	@Override
	public TeamSubPostWrapper getParent(){
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public Name getName() {
		// Starts from the parent team's name. Times are added only when positive, so a stored zero
		// means no date, and methods only when set, while persons, lines and notes are always
		// added.
		CompositeName name = new CompositeName(getParent().getName());
		if (getArrivalTime() > 0){
			name.add("arrivalDate", new Date(getArrivalTime()));
		}
		if (getDepartureTime() > 0){
			name.add("departureDate", new Date(getDepartureTime()));
		}
		name.add("arrivalPersons", getArrivalPersons());
		name.add("departurePersons", getDeparturePersons());
		if (getArrivalMethod() != null){
			name.add("arrivalMethod", getArrivalMethod());
		}
		if (getDepartureMethod() != null){
			name.add("departureMethod", getDepartureMethod());
		}
		name.add("arrivalLine", getArrivalLine());
		name.add("departureLine", getDepartureLine());
		name.add("arrivalNotes", getArrivalNotes());
		name.add("departureNotes", getDepartureNotes());
		// Travel centers and transport alternatives are added as NameHolder callbacks. Each
		// callback looks the entity up again inside get and yields null if none is found.
		name.add("arrivalTravelCenter", new NameHolder() {
			@Override
			public Name get(){
				if (getArrivalTravelCenter() != null){
					return getArrivalTravelCenter().getName();
				}
				return null;
			}
		});
		name.add("departureTravelCenter", new NameHolder() {
			@Override
			public Name get(){
				if (getDepartureTravelCenter() != null){
					return getDepartureTravelCenter().getName();
				}
				return null;
			}
		});
		name.add("arrivalTransportAlternative", new NameHolder() {
			@Override
			public Name get(){
				if (getArrivalTransportAlternative() != null){
					return getArrivalTransportAlternative().getName();
				}
				return null;
			}
		});
		name.add("departureTransportAlternative", new NameHolder() {
			@Override
			public Name get(){
				if (getDepartureTransportAlternative() != null){
					return getDepartureTransportAlternative().getName();
				}
				return null;
			}
		});
		return name;
	}

	/**
	 * Manifesting only syncs relations through updateManifestation; no entity is created, so it
	 * returns null.
	 */
	@Override
	protected Entity doManifest() {
		updateManifestation();
		return null;
	}

	@Override
	public void updateManifestation() {
		if(getParent().isManifested()){
		}
		
		// Each of the four references is related to the post when its stored id resolves to an
		// entity, and its relation is removed otherwise, which keeps the relations in step with
		// the settings.
		if(getArrivalTransportAlternative() != null){
			relateEntityPost(getArrivalTransportAlternative(), RelationTypes.ArrivalTransportAlternative);
		}
		else{
			unrelateEntityPost(RelationTypes.ArrivalTransportAlternative);
		}
		if(getDepartureTransportAlternative() != null){
			relateEntityPost(getDepartureTransportAlternative(), RelationTypes.DepartureTransportAlternative);
		}
		else{
			unrelateEntityPost(RelationTypes.DepartureTransportAlternative);
		}
		if(getArrivalTravelCenter() != null){
			relateEntityPost(getArrivalTravelCenter(), RelationTypes.ArrivalTravelCenter);
		}
		else{
			unrelateEntityPost(RelationTypes.ArrivalTravelCenter);
		}
		if(getDepartureTravelCenter() != null){
			relateEntityPost(getDepartureTravelCenter(), RelationTypes.DepartureTravelCenter);
		}
		else{
			unrelateEntityPost(RelationTypes.DepartureTravelCenter);
		}
	}

	/**
	 * Nothing is removed here; a relation is dropped only by updateManifestation once its
	 * reference no longer resolves.
	 */
	@Override
	public void removeManifestation() {
	}

	/**
	 * Any status change resyncs the relations first, then updates a TransportMoneyWrapper built on
	 * this sub-post.
	 */
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
		updateManifestation();
		new TransportMoneyWrapper(this).update();
	}

	/**
	 * Maps a missing entity to id 0, which is the value the setters store when there is no
	 * reference.
	 */
	private static int id(Entity e){
		return e == null ? 0 : e.getId();
	}

	public void setArrivalTransportAlternative(TransportAlternative alt){
		Setting setting = post.getValue(TeamArrivalFields.ArrivalTransportAlternativeId);
		// Writes only when the id differs, so setting the same alternative twice leaves the
		// setting untouched.
		if(setting.getInt() != id(alt)){
			setting.set(id(alt));
		}
	}
	
	public void setDepartureTransportAlternative(TransportAlternative alt){
		Setting setting = post.getValue(TeamArrivalFields.DepartureTransportAlternativeId);
		if(setting.getInt() != id(alt)){
			setting.set(id(alt));
		}
	}
	
	/**
	 * Without a post there is nothing to resolve, so null is returned. Otherwise the stored id is
	 * resolved on every call, with nothing cached in this wrapper.
	 */
	public TransportAlternative getArrivalTransportAlternative(){
		if(post == null){
			return null;
		}
		return EntityFactory.get(post.getValue(TeamArrivalFields.ArrivalTransportAlternativeId).getInt(), TransportAlternativeImpl.class);
	}
	
	public TransportAlternative getDepartureTransportAlternative(){
		if(post == null){
			return null;
		}
		return EntityFactory.get(post.getValue(TeamArrivalFields.DepartureTransportAlternativeId).getInt(), TransportAlternativeImpl.class);
	}
	
	public void setArrivalTravelCenter(TravelCenter center){
		Setting setting = post.getValue(TeamArrivalFields.ArrivalTravelCenterId);
		if(setting.getInt() != id(center)){
			setting.set(id(center));
		}
	}
	
	public void setDepartureTravelCenter(TravelCenter center){
		Setting setting = post.getValue(TeamArrivalFields.DepartureTravelCenterId);
		if(setting.getInt() != id(center)){
			setting.set(id(center));
		}
	}
	
	public TravelCenter getArrivalTravelCenter(){
		if(post == null){
			return null;
		}
		return EntityFactory.get(post.getValue(TeamArrivalFields.ArrivalTravelCenterId).getInt(), TravelCenterImpl.class);
	}

	public TravelCenter getDepartureTravelCenter(){
		if(post == null){
			return null;
		}
		return EntityFactory.get(post.getValue(TeamArrivalFields.DepartureTravelCenterId).getInt(), TravelCenterImpl.class);
	}
	
	public void setArrivalPersons(int amount){
		Setting persons = post.getValue(TeamArrivalFields.ArrivalPersons);
		// As with the id setters, an unchanged count is not written again.
		if(persons.getInt() != amount){
			persons.set(amount);
		}
	}
	
	public void setDeparturePersons(int amount){
		Setting persons = post.getValue(TeamArrivalFields.DeparturePersons);
		if(persons.getInt() != amount){
			persons.set(amount);
		}
	}
	
	/**
	 * A missing post reads as zero persons rather than failing.
	 */
	public int getArrivalPersons(){
		if(post == null){
			return 0;
		}
		return post.getValue(TeamArrivalFields.ArrivalPersons).getInt();
	}
	
	public int getDeparturePersons(){
		if(post == null){
			return 0;
		}
		return post.getValue(TeamArrivalFields.DeparturePersons).getInt();
	}

	public boolean isArrivalActive(){
		// The three active flags are stored as booleans on the post and read back with isTrue.
		return post.getValue(TeamArrivalFields.ArrivalIsActive).isTrue();
	}
	
	public void setArrivalActive(boolean v){
		post.getValue(TeamArrivalFields.ArrivalIsActive).set(v);
	}
	
	public boolean isDepartureActive(){
		return post.getValue(TeamArrivalFields.DepartureIsActive).isTrue();
	}
	
	public void setDepartureActive(boolean v){
		post.getValue(TeamArrivalFields.DepartureIsActive).set(v);
	}
	
	public boolean isTransportActive(){
		return post.getValue(TeamArrivalFields.TransportIsActive).isTrue();
	}
	
	public void setTransportActive(boolean v){
		post.getValue(TeamArrivalFields.TransportIsActive).set(v);
	}

	/**
	 * Read in milliseconds, the unit setArrivalTime stores; getName treats zero or below as unset.
	 */
	public long getArrivalTime(){
		return post.getValue(TeamArrivalFields.ArrivalTime).getLong();
	}

	public long getDepartureTime(){
		return post.getValue(TeamArrivalFields.DepartureTime).getLong();
	}
	
	public void setArrivalTime(long timeInMillis){
		post.getValue(TeamArrivalFields.ArrivalTime).set(timeInMillis);
	}
	
	public void setDepartureTime(long timeInMillis){
		post.getValue(TeamArrivalFields.DepartureTime).set(timeInMillis);
	}
	
	public ArrivalMethod getArrivalMethod(){
		return post.getValue(TeamArrivalFields.ArrivalMethod).getEnum(ArrivalMethod.class);
	}

	public ArrivalMethod getDepartureMethod(){
		return post.getValue(TeamArrivalFields.DepartureMethod).getEnum(ArrivalMethod.class);
	}
	
	public void setArrivalMethod(ArrivalMethod method){
		// A null method is stored as ArrivalMethod.None, so this setter never writes null to the
		// setting.
		post.getValue(TeamArrivalFields.ArrivalMethod).setEnum(Util.coalesce(method, ArrivalMethod.None));
	}
	
	public void setDepartureMethod(ArrivalMethod method){
		post.getValue(TeamArrivalFields.DepartureMethod).setEnum(Util.coalesce(method, ArrivalMethod.None));
	}
	
	public String getArrivalLine(){
		return post.getValue(TeamArrivalFields.ArrivalLine).get();
	}

	public String getDepartureLine(){
		return post.getValue(TeamArrivalFields.DepartureLine).get();
	}
	
	/**
	 * Lines and notes are stored as given, without the change check that the persons and id
	 * setters perform.
	 */
	public void setArrivalLine(String line){
		post.getValue(TeamArrivalFields.ArrivalLine).set(line);
	}

	public void setDepartureLine(String line){
		post.getValue(TeamArrivalFields.DepartureLine).set(line);
	}

	public void setArrivalNotes(String notes){
		post.getValue(TeamArrivalFields.ArrivalNotes).set(notes);
	}
	
	public void setDepartureNotes(String notes){
		post.getValue(TeamArrivalFields.DepartureNotes).set(notes);
	}
	
	public String getDepartureNotes(){
		return post.getValue(TeamArrivalFields.DepartureNotes).get();
	}
	
	public String getArrivalNotes(){
		return post.getValue(TeamArrivalFields.ArrivalNotes).get();
	}
	
	/**
	 * Returns a new wrapper on each call, bound to this sub-post.
	 */
	public TransportMoneyWrapper getTransportMoney() {
		return new TransportMoneyWrapper(this);
	}
}
