/*
 * Unit loads every row of the units table once into a static cache, and all lookups (by name, id,
 * default, dummy or piece flag) scan that cache in query order. A unit's name holds ';'-separated
 * synonyms, and the first one is shown as its main name. create inserts a new row and stores the
 * generated id, but does not add the unit to the cache. A failure while reading the table ends the
 * whole process through Start.exitWithError.
 */
package com.evlevia.rhasspy.shoppinglist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Unit {

	/**
	 * Stays null until the first successful readAllUnits and is never cleared, so later database
	 * changes are not seen in the same run.
	 */
	static ArrayList<Unit> unitCache = null;
	long id;
	String name;
	String abbreviation;
	boolean isDefault;
	boolean isDummy;
	boolean isPiece;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMainName() {
		// For a name such as "a;b;c" the main name is "a"; a name without ';' is returned whole.
		if(name.contains(";")){
			return name.split(";")[0];
		}else{
			return name;
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}	
	public boolean isDummy() {
		return isDummy;
	}
	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}
	public boolean isPiece() {
		return isPiece;
	}
	public void setPiece(boolean isPiece) {
		this.isPiece = isPiece;
	}
	
	public static ArrayList<Unit> readAllUnits(){
		if(unitCache == null){
			try
	        {
	            // get the connection
				Connection conn = DatabaseHandler.getInstance().getConnection();
				// exitWithError ends the process, so a null connection never reaches
				// prepareStatement.
				if(conn == null){
					Start.exitWithError(Settings.languageBlock.get("dbCouldNotConnect"));
				}
	            PreparedStatement preparedStmt = null;
	            // initialize the query
	            String query = "SELECT * FROM units";
	            // prepare the query
	            preparedStmt = conn.prepareStatement(query);
	            Miscellaneous.logEvent(preparedStmt.toString(), 5);
	            // execute
	            ResultSet res = preparedStmt.executeQuery();
	            // The cache is only assigned once the query has run.
	            unitCache = new ArrayList<Unit>();
	            // loop through resultSet
	            while (res.next())
	            {
	            	Unit u = new Unit();
	            	u.setId(res.getLong("id"));
	            	u.setName(res.getString("name"));
	            	u.setAbbreviation(res.getString("abbreviation"));
	            	// Flags are stored as integers; only the value 1 counts as true, and any other
	            	// value counts as false.
	            	u.setDefault(res.getInt("isDefault") == 1);
	            	u.setDummy(res.getInt("isDummy") == 1);
	            	u.setPiece(res.getInt("isPiece") == 1);
	            	unitCache.add(u);
	            }
	            // free ressources
	            res.close();
	            preparedStmt.close();
	        }
	        catch (Exception e)
	        {
	        	// Any exception here, including a failed query, ends the program, so callers never
	        	// receive a null list from a failed read.
	        	Start.exitWithError(Settings.languageBlock.get("dbCouldNotConnect"));
	        }
		}
		// return cached units
		return unitCache;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares the full synonym strings case-insensitively, so "A;b" and "a;B" are equal.
		return ((Unit)obj).getName().equalsIgnoreCase(getName());
	}
	
	/**
	 * searches for a unit in the database
	 * @param unitName - name of the unit
	 * @return the matching unit, or null if none was found
	 */
	public static Unit getByName(String unitName){
		// if no unit name has been specified, return the dummy unit
		if(StringUtils.isEmpty(unitName)){
			// An empty or null name gives the first unit flagged as dummy, or null if there is
			// none; Start then swaps in the piece unit when an amount above zero was given.
			for(Unit u : readAllUnits()){
				if(u.isDummy()){
					return u;
				}
			}
			return null;
		}
		// search unit in database
		for(Unit u : readAllUnits()){
			// Each synonym is compared case-insensitively, first as given and then with hyphens
			// turned into spaces, so a request for "x-y" matches a synonym "x y".
			for(String unitSynonym : u.getName().split(";")){
				if(unitSynonym.equalsIgnoreCase(unitName)){
					return u;
				}
				if(unitSynonym.equalsIgnoreCase(unitName.replace("-", " "))){
					return u;
				}				
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		if(getName().contains(";")){
			return getName().split(";")[0];
		}else{
			return getName();
		}
	}
	
	public static Unit getById(long id){
		for(Unit unit : readAllUnits()){
			if(unit.getId() == id){
				return unit;
			}
		}
		return null;
	}
	
	public boolean create()
	{
		// initialize return Value
		boolean success = false;
		
		// initialize database connection
		String query = "INSERT INTO units (name, abbreviation, isDefault, isDummy, isPiece) VALUES (?, ?, ?, ?, ?)";
		Connection conn 				= DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt 	= null;
		try
		{
			// Asking for generated keys lets the database id of the new row be read back into this
			// unit.
			preparedStmt 	= 	conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			preparedStmt.setString(1, getName());
			preparedStmt.setString(2, getAbbreviation());
			if(isDefault)
				preparedStmt.setInt(3, 1);
			else
				preparedStmt.setInt(3, 0);
			if(isDummy)
				preparedStmt.setInt(4, 1);
			else
				preparedStmt.setInt(4, 0);
			if(isPiece)
				preparedStmt.setInt(5, 1);
			else
				preparedStmt.setInt(5, 0);
			// execute insert
			preparedStmt.executeUpdate();
				
			ResultSet rs = preparedStmt.getGeneratedKeys();
			// An insert that returns no key is logged and reported as a failure.
			if (rs.next()) {
			    //finally, we have an id of the added element...
			    this.setId(rs.getInt(1));
			    Miscellaneous.logEvent("INSERT-ID: "+String.valueOf(this.getId()), 5);
			    rs.close();
			    
			    preparedStmt.close();
			    Miscellaneous.logEvent("Unit has been successfully created.", 2);
				success = true;
			}
			else {
			    rs.close();
			    String error = "Insert new unit failed.";
			    Miscellaneous.logEvent(error, 1);
				success = false;
			}
		}
		catch (SQLException e)
	    {
			Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
			return false;
	    }
		finally
		{
			try {
				// Closes the statement when an exception or a missing key left it open.
				if (preparedStmt != null && !preparedStmt.isClosed()) preparedStmt.close();
			} catch (SQLException e) {}
		}
		
		return success;
	}
	
	/**
	 * Returns the first unit flagged as default in cache order, or null when none is flagged.
	 */
	public static Unit getDefaultUnit(){
		for(Unit u : Unit.readAllUnits()){
			if(u.isDefault()){
				return u;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first unit flagged as piece, or null; Start uses it when an amount is given
	 * without a real unit.
	 */
	public static Unit getPieceUnit(){
		for(Unit u : Unit.readAllUnits()){
			if(u.isPiece()){
				return u;
			}
		}
		return null;
	}
}
