/*
 * Stores shopping lists in a `lists` table, loads the newest list together with its rows from
 * `listEntries`, and mails it out. `create` inserts a list and copies the generated key into `id`.
 * `createNewList` builds a list stamped with the current time and runs `create`.
 * `getMostRecentList` reads the newest list, or makes one when the table is empty, and then
 * rebuilds its entries from the database. `sendViaEmail` formats the loaded entries grouped by
 * store type and sends the text through `SmtpSimple` using the addresses and server values held in
 * `Settings`.
 */
package com.evlevia.rhasspy.shoppinglist;

import static com.evlevia.rhasspy.shoppinglist.Diverse.calendarFromLong;
import static com.evlevia.rhasspy.shoppinglist.Diverse.getStackTraceAsString;
import static com.evlevia.rhasspy.shoppinglist.Diverse.lineSeparator;
import static com.evlevia.rhasspy.shoppinglist.Miscellaneous.formatDate;
import static com.evlevia.rhasspy.shoppinglist.Miscellaneous.logEvent;

import com.evlevia.rhasspy.shoppinglist.Miscellaneous.SmtpSimple;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

public class ShoppingList {
	
	/**
	 * Database key; it stays 0 for a new list until `create` stores the generated key.
	 */
	long id;
	Calendar creationTime;
	String comment;
	/**
	 * Filled by `getMostRecentList`; `sendViaEmail` reads it but never loads it.
	 */
	ArrayList<ShoppingListEntry> entries = new ArrayList<>();
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Calendar getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Calendar creationTime) {
		this.creationTime = creationTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Inserts this list and adopts the generated key as its id. `creationTime` must be set first;
	 * otherwise the exception is logged and false returned.
	 */
	public boolean create() {
		PreparedStatement preparedStmt = null;
		Connection conn = null;
	      
		try {
			conn = DatabaseHandler.getInstance().getConnection();
			String parentQuery = "INSERT INTO lists (id, creationTime, comment) VALUES (?, ?, ?)";
			preparedStmt = conn.prepareStatement(parentQuery, Statement.RETURN_GENERATED_KEYS);
			
			preparedStmt.setLong(1, (getId()));
			preparedStmt.setLong(2, (getCreationTime().getTimeInMillis()));
			if(comment != null) {
				preparedStmt.setString(3, getComment());			
			} else {
				// A missing comment is written as SQL NULL rather than as an empty string.
				preparedStmt.setNull(3, Types.VARCHAR);
			}
					
			logEvent(preparedStmt.toString(), 5);
			long numAffectedRows = preparedStmt.executeUpdate();
			logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
			
			// Retrieve the auto generated ID assigned for this list entry.
			ResultSet rs = preparedStmt.getGeneratedKeys();
			// Returns false when no row was inserted or the driver gave back no generated key.
			if (numAffectedRows > 0 && rs.next()) {
				setId(rs.getInt(1));	// Update the shoppingList entry with it's assigned ID
				rs.close();
				
		        logEvent("INSERT-ID: " + String.valueOf(getId()), 5);
		        
				preparedStmt.close();
				
				return true;		
			} else {
				return false;			
			}	
		} catch (Exception e) {
  			logEvent(getStackTraceAsString(e), 1);
  			return false;
		} finally {
			try {
				if (preparedStmt != null && !preparedStmt.isClosed()) preparedStmt.close();
			} catch (SQLException ignore) {}					
		}       
	}
	
	/**
	 * Returns the newest list with its entries freshly loaded. It creates and stores a new list
	 * when none exists, and returns null only if that creation also fails.
	 */
	public static ShoppingList getMostRecentList() {
		// `LIMIT 0,1` means offset 0 and count 1, so only the row with the largest `creationTime`
		// is read.
		String query = "SELECT * FROM lists ORDER BY creationTime DESC LIMIT 0,1";
		PreparedStatement preparedStmt = null;
		
		ShoppingList resultList = null;
		
		try {
			Connection conn = DatabaseHandler.getInstance().getConnection();
			preparedStmt = conn.prepareStatement(query);
			
			logEvent(preparedStmt.toString(), 5);
			
			ResultSet res = preparedStmt.executeQuery();
			
			if (res.next()) {
				resultList = new ShoppingList();
				resultList.setId(res.getLong("id"));
				resultList.setCreationTime(calendarFromLong(res.getLong("creationTime")));
				resultList.setComment(res.getString("comment"));
			}	
			
			res.close();
			preparedStmt.close();
			
			// Empty table: a new list is inserted here so the entry query below has a real list id
			// to use.
			if(resultList == null) {
				// No lists. Creating a new one.
				resultList = ShoppingList.createNewList();		
			}
			
			if(resultList.getEntries() == null) {
				resultList.setEntries(new ArrayList<ShoppingListEntry>());
			}
			
			// Entries are always rebuilt from the database, so calling this again never duplicates
			// them.
			resultList.getEntries().clear();
			
			query = "SELECT * FROM listEntries WHERE listId=?";			
			preparedStmt = conn.prepareStatement(query);
			preparedStmt.setLong(1, resultList.getId());			
			logEvent(preparedStmt.toString(), 5);
			res = preparedStmt.executeQuery();
			
			while (res.next()) {
				ShoppingListEntry entry = new ShoppingListEntry();
				entry.setParentList(resultList);
				
				// Product and unit are looked up by the ids stored in the entry row.
				entry.setProduct(Product.getById(res.getLong("productId")));
				
				entry.setAmount(res.getFloat("amount"));
				entry.setUnit(Unit.getById(res.getLong("unit")));
				
				resultList.getEntries().add(entry);
			}	
			
			res.close();
			preparedStmt.close();
			
		} catch (Exception e) {
  			logEvent(getStackTraceAsString(e), 1);
		} finally {
			try {
				if (preparedStmt != null && !preparedStmt.isClosed()) preparedStmt.close();
			} catch (SQLException ignore) {}					
		}    
		
		// Reached when an exception struck before any list was read, so the caller still gets a
		// list.
		if(resultList == null) {
			// No lists. Creating a new one.
			resultList = ShoppingList.createNewList();		
		}
		
		return resultList;
	}
	
	/**
	 * Builds a plain-text list and mails it to every configured recipient. It returns true only if
	 * each send succeeded, and false on any failed send or exception.
	 */
	public boolean sendViaEmail() {
		StringBuilder shoppingListString = new StringBuilder();
		
		if(comment != null) {
			shoppingListString.append("(" + comment + ")" + lineSeparator);
		}
		
		// Store types are collected in the order they first appear (compared with `equals`). For
		// entries A(bakery), B(dairy), C(bakery), the output shows a bakery block with A and C,
		// then a dairy block with B.
		ArrayList<StoreType> storeTypesInUse = new ArrayList<>();
		
		for(ShoppingListEntry entry : entries) {
			if(!storeTypesInUse.contains(entry.getProduct().getStoreType())) {
				storeTypesInUse.add(entry.getProduct().getStoreType());
			}
		}
		
		for(StoreType st : storeTypesInUse) {
			shoppingListString.append(st.getName() + lineSeparator + "=======================" + lineSeparator);
			
			for(ShoppingListEntry entry : entries) {
				if(entry.getProduct().getStoreType().equals(st)) {
					// Entries with a dummy unit print only the product name. Others print, for
					// example, "2.0 kg Apples", using the unit's abbreviation.
					if(entry.getUnit().isDummy) {
						shoppingListString.append(entry.getProduct().getName() + lineSeparator);
					} else {
						shoppingListString.append(String.valueOf(entry.getAmount()) + " " + entry.getUnit().getAbbreviation() + " " + entry.getProduct().getName() + lineSeparator);
					}
				}
			}
			
			shoppingListString.append(lineSeparator);
		}
		
		SmtpSimple smtp = new SmtpSimple();
		
		try {
			// Stays true if there are no recipients. One failed send sets it to false, but the
			// remaining addresses are still tried.
			boolean result = true;
			
			// Send list to all recipients configured in settings
			for(String address : Settings.notificationToAddresses) {
				if(!smtp.sendEmail(
					    Settings.notificationMailServer,
					    Settings.notificationMailServerPort,
					    Settings.notificationEncryptionType,
					    Settings.notificationAuthenticate,
					    Settings.notificationUsername,
					    Settings.notificationPassword,
					    Settings.notificationFromAddress,
					    address,
					    "Einkaufsliste",
					    shoppingListString.toString()))
				{
					result = false;
				}
			}
			
			if(result) {
				logEvent("Successfully sent shopping list to all recipients via server " + Settings.notificationMailServer, 2);

				return true;
			} else {
				logEvent("Error sending shopping list.", 2);

				return false;
			}
			
		} catch (Exception e) {
			logEvent( "Error sending shopping list: " + getStackTraceAsString(e), 2);
		}	
		
		return false;
	}

	public ArrayList<ShoppingListEntry> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<ShoppingListEntry> entries) {
		this.entries = entries;
	}
	
	/**
	 * Returns a stored list stamped with the current time, or null when the insert fails.
	 */
	public static ShoppingList createNewList() {
		ShoppingList returnList = new ShoppingList();
		
		returnList.setCreationTime(Calendar.getInstance());

		if(returnList.create()) {
			return returnList;
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		// Uses the creation time, so `creationTime` must be set.
		return "Liste erstellt am " + formatDate(this.getCreationTime().getTime());
	}

}
