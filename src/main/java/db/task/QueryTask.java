/*
 * Base for tasks carrying a Query and its parameter list, which subclasses read directly in run;
 * isTest stays false until setTest is called.
 */
package db.task;

import common.task.Task;

import db.Query;
import db.QueryParameter;

import java.util.List;

public abstract class QueryTask extends Task
{
	private static final long serialVersionUID = 393987911717273869L;
	
	protected Query query;
	
	protected List<QueryParameter> parameters;
	
	protected boolean isTest;
	
	public QueryTask(Query query, List<QueryParameter> parameters)
	{
		this.query = query;
		this.parameters = parameters;
	}
	
	public Query getQuery()
	{
		return this.query;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}
	
}
