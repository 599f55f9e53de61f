/*
 * Represents one product line of a shopping list: a product, an amount and a unit, stored as a row
 * of `listEntries` keyed by list id, product id and unit id. `create` adds the amount to an
 * existing row with the same key, or inserts a new row. `delete` either removes the product's rows
 * outright or subtracts the amount through `updateAmount`. `combinationExists` is the shared
 * existence check that both of them consult before choosing a path. Every method reports success
 * as a boolean and logs exceptions instead of throwing them.
 */
package com.evlevia.rhasspy.shoppinglist;

import static com.evlevia.rhasspy.shoppinglist.Diverse.getStackTraceAsString;
import static com.evlevia.rhasspy.shoppinglist.Miscellaneous.logEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ShoppingListEntry {
	
	/**
	 * Only its id is used by the database methods, so the list must already be stored.
	 */
	ShoppingList parentList;
	Product product;
	float amount;
	Unit unit;
	
	public ShoppingList getParentList() {
		return parentList;
	}

	public void setParentList(ShoppingList parentList) {
		this.parentList = parentList;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}
	
	/**
	 * Adds this entry to its list. If a row with the same list, product and unit exists, the
	 * amounts are summed (2 kg plus 1 kg gives 3 kg). Otherwise a row is inserted.
	 */
	public boolean create() {
		PreparedStatement preparedStmt = null;
		Connection conn = null;
	      
		try {
			// With a dummy unit any amount passes, since such entries carry no real quantity.
			if(amount <= 0 && unit != null && !unit.isDummy) {
				// Amounts of 0 or less for an entry without a dummy unit are not allowed
				return false;
			}
			
			conn = DatabaseHandler.getInstance().getConnection();
			
			// Check if this combination already exists. If so, just update the amount
			if(combinationExists(this.getParentList(), this.getProduct(), this.getUnit())) {
				return updateAmount(false);				
			} else {
				// Insert the new entry
				String parentQuery = "INSERT INTO listEntries (listId, productId, amount, unit) VALUES (?, ?, ?, ?)";
				preparedStmt = conn.prepareStatement(parentQuery, Statement.RETURN_GENERATED_KEYS);
				
				preparedStmt.setLong(1, (getParentList().getId()));
				preparedStmt.setLong(2, (getProduct().getId()));
				preparedStmt.setFloat(3, (getAmount()));
				preparedStmt.setLong(4, (getUnit().getId()));
						
				logEvent(preparedStmt.toString(), 5);
				long numAffectedRows = preparedStmt.executeUpdate();
				logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
				
				ResultSet rs = preparedStmt.getGeneratedKeys();
				// Success depends only on the row count; the generated keys are not read.
				if (numAffectedRows > 0) {
					rs.close();
					preparedStmt.close();
					
					return true;		
				} else {
					return false;			
				}	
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
	 * Removes this entry's amount from the list. A zero amount or a dummy unit removes the product
	 * completely, while a positive amount subtracts from the matching row.
	 */
	public boolean delete() {
		PreparedStatement preparedStmt = null;
		Connection conn = null;
	      
		try {
			if(amount <= 0 && unit != null && !unit.isDummy) {
				// Amounts of 0 or less for an entry without a dummy unit are not allowed
				return false;
			}
			
			conn = DatabaseHandler.getInstance().getConnection();
			
			// This delete ignores the unit, so every row of the product in the list goes, whatever
			// its unit.
			if(getAmount() == 0 || getUnit().isDummy()) {
				// Remove completely (easy way)
				String parentQuery = "DELETE FROM listEntries WHERE listId=? AND productId=?";
				preparedStmt = conn.prepareStatement(parentQuery, Statement.RETURN_GENERATED_KEYS);
				
				preparedStmt.setLong(1, (getParentList().getId()));
				preparedStmt.setLong(2, (getProduct().getId()));
						
				logEvent(preparedStmt.toString(), 5);
				long numAffectedRows = preparedStmt.executeUpdate();
				logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
				
				preparedStmt.close();
				return true;
			} else {
				// Check if this combination exists in the database. If not database consistency assured - nothing to do anymore.
				if(!combinationExists(this.getParentList(), this.getProduct(), this.getUnit())) {
					return true;
				}
				
				return updateAmount(true);	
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
	 * Re-reads the stored amount and then either adds this entry's amount or, when `delete` is
	 * true, subtracts it. A subtraction that would leave 0 or less deletes the row instead.
	 */
	protected boolean updateAmount(boolean delete) {
		// If the new amount is 0 or less, remove the entry completely.
		
		String query = "SELECT * FROM listEntries WHERE listId=? AND productId=? AND unit=?";			
		
		try {
			Connection conn = DatabaseHandler.getInstance().getConnection();
			PreparedStatement preparedStmt = conn.prepareStatement(query);
			preparedStmt.setLong(1, getParentList().getId());
			preparedStmt.setLong(2, getProduct().getId());
			preparedStmt.setLong(3, getUnit().getId());
			
			logEvent(preparedStmt.toString(), 5);
			
			ResultSet res = preparedStmt.executeQuery();
			
			if (res.next()) {
				float currentAmount = res.getFloat("amount");
				// done with the select before the statement is reused below
				res.close();
				preparedStmt.close();
				boolean condition = true;
				
				if(delete) {
					// For example, with 3 stored: removing 1 leaves 2 and updates the row, while
					// removing 3 or 5 gives 0 or less and deletes it.
					condition = (currentAmount - getAmount()) > 0;
				}
				
				if(condition) {
					String updateQuery = "UPDATE listEntries set amount=? WHERE listId=? AND productId=? AND unit=?";
					preparedStmt = conn.prepareStatement(updateQuery);
					
					if(delete) { 
						preparedStmt.setFloat(1, (currentAmount - getAmount()));	// Remove the amount from the existing entry in the database
					} else {
						preparedStmt.setFloat(1, (currentAmount + getAmount()));	// If the combination already exists, add the new amount to it
					}
					
					preparedStmt.setLong(2, getParentList().getId());
					preparedStmt.setLong(3, getProduct().getId());
					preparedStmt.setLong(4, getUnit().getId());
							
					logEvent(preparedStmt.toString(), 5);
					long numAffectedRows = preparedStmt.executeUpdate();
					logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
					
					if (numAffectedRows > 0) {
						logEvent("Amount added to existing entry.", 2);
						
						preparedStmt.close();
						return true;		
					}
				} else {
					// Resulting amount 0 or less. Remove the entry completely.
					String updateQuery = "DELETE FROM listEntries WHERE listId=? AND productId=? AND unit=?";
					// Deletes only the row for this exact unit.
					preparedStmt = conn.prepareStatement(updateQuery);
					
					preparedStmt.setLong(1, getParentList().getId());
					preparedStmt.setLong(2, getProduct().getId());
					preparedStmt.setLong(3, getUnit().getId());
							
					logEvent(preparedStmt.toString(), 5);
					long numAffectedRows = preparedStmt.executeUpdate();
					logEvent("AMOUNT OF UPDATED ROWS: " + numAffectedRows, 5);
					
					if (numAffectedRows > 0) {
						logEvent("Resulting amount < 0, entry deleted.", 2);
						
						preparedStmt.close();
						return true;			
					} else {
						preparedStmt.close();
					}
				}
			}
			
			res.close();
			preparedStmt.close();
			
		} catch (Exception e) {
			logEvent(getStackTraceAsString(e), 2);
		}
		
		// False when no row matched, when the update or delete changed nothing, or when an
		// exception was logged.
		return false;
	}
	
	/**
	 * Counts rows with the given list, product and unit ids. A query failure leaves the count at
	 * 0, so the answer is false.
	 */
	private boolean combinationExists(ShoppingList parentList, Product product, Unit unit) {
		String query = "SELECT count(listId) as combinationAmount FROM listEntries WHERE listId=? AND productId=? AND unit=?";			

		long entryAmount = 0;
		PreparedStatement preparedStmt = null;
		
		try {
			Connection conn = DatabaseHandler.getInstance().getConnection();
			preparedStmt = conn.prepareStatement(query);
			preparedStmt.setLong(1, parentList.getId());
			preparedStmt.setLong(2, product.getId());
			preparedStmt.setLong(3, unit.getId());
			
			logEvent(preparedStmt.toString(), 5);
			
			ResultSet res = preparedStmt.executeQuery();
			
			if (res.next()) {
				entryAmount = res.getLong("combinationAmount");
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
		
		if(entryAmount > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// A missing or dummy unit shows only the product name. Otherwise it shows the amount, the
		// unit's main name and the product name.
		if(getUnit() == null || getUnit().isDummy()) {
			return this.getProduct().getName();
		} else {
			return String.valueOf(this.getAmount()) + " " + this.getUnit().getMainName() + " " + this.getProduct().getName();
		}
	}
	

}
