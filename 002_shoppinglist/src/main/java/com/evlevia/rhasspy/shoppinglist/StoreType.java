package com.evlevia.rhasspy.shoppinglist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A store type with a database id and a name, read once into a static cache.
 */
public class StoreType {
	long id;
	String name;
	
	static ArrayList<StoreType> storeTypeCache = null;
		
	/**
	 * retrieves all store types currently available in the database
	 * @return ArrayList<StoreType> - list of all available store types
	 */
	public static ArrayList<StoreType> readAllStoreTypes()
	{
		// The cache is created before the query; a failed query is logged, gives an empty list
		// and drops the cache, so the next call reads again.
		if(storeTypeCache == null){
			PreparedStatement preparedStmt = null;
			try {
				// initialize the cache
				storeTypeCache = new ArrayList<StoreType>();
				// get the connection
				Connection conn = DatabaseHandler.getInstance().getConnection();
				// initialize the query
				String	query	= 	"SELECT id, name FROM storeTypes";
				
				// prepare
				preparedStmt	= 	conn.prepareStatement(query);
				Miscellaneous.logEvent(preparedStmt.toString(), 5);
				// execute
				ResultSet res 	=	preparedStmt.executeQuery();
				// loop through results
				while (res.next())
				{
					StoreType st = new StoreType();
					st.setId(res.getLong("id"));
					st.setName(res.getString("name"));
					storeTypeCache.add(st);
				}
				res.close();
				preparedStmt.close();
	        }
	        catch (Exception e)
	        {
	        	Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
	        	storeTypeCache = null;
	        	return new ArrayList<StoreType>();
	        }
	        finally
	        {
	        	// closing the statement closes its result set too
	        	try {
	        		if (preparedStmt != null && !preparedStmt.isClosed()) preparedStmt.close();
	        	} catch (SQLException ignore) {}
	        }
		}
		
		return storeTypeCache;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public boolean equals(Object obj) {
		// Equality compares names only, ignoring case.
		return name.equalsIgnoreCase(((StoreType)obj).getName());
	}
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Returns null when no cached store type has this id.
	 */
	public static StoreType getById(long id){
		for(StoreType st : readAllStoreTypes()){
			if(st.getId() == id){
				return st;
			}
		}
		return null;
	}
}
