/*
 * Serializable base for web api records, each reporting its ApiTypes kind and id.
 */
package modules.web.api.model;

import java.io.Serializable;

import modules.web.api.ApiTypes;

public abstract class ApiModel implements Serializable
{
	public abstract ApiTypes getType();
	
	public abstract int getId();
}
