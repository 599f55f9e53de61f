/*
 * Keeps an in-memory list of every product row and looks products up in it. The first call to
 * readAllProducts queries the products table and fills the static productCache; later calls return
 * that same list without touching the database. getByName and getById scan the cached list in
 * table order and return the first match or null. create inserts one product through its own
 * statement and stores the generated key as the product's id.
 */
package com.evlevia.rhasspy.shoppinglist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class Product {
	long id;
	String name;
	String synonyms;
	StoreType storeType;

	/**
	 * Stays null until the first successful readAllProducts call, which is the only place it is
	 * assigned.
	 */
	static ArrayList<Product> productCache = null;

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

	public String getSynonyms() {
		return synonyms;
	}

	public void setSynonyms(String synonyms) {
		this.synonyms = synonyms;
	}

	public static ArrayList<Product> readAllProducts() {
		// The query runs only once per class lifetime; after that every caller shares the same
		// list object.
		if (productCache == null) {
			try {
				Connection conn = DatabaseHandler.getInstance().getConnection();
				if (conn == null) {
					// The message text comes from Settings.languageBlock, so its language depends
					// on whether readSettings has already run.
					Start.exitWithError(Settings.languageBlock.get("dbCouldNotConnect"));
				}
				PreparedStatement preparedStmt = null;

				String query = "SELECT * FROM products";
				preparedStmt = conn.prepareStatement(query);

				// debug output
				Miscellaneous.logEvent(preparedStmt.toString(), 5);

				ResultSet res = preparedStmt.executeQuery();

				productCache = new ArrayList<Product>();
				while (res.next()) {
					Product p = new Product();
					p.setId(res.getLong("id"));
					p.setName(res.getString("name"));
					p.setSynonyms(res.getString("synonyms"));
					// The store type is looked up by the row's storeTypeId column rather than read
					// from a join.
					StoreType st = StoreType.getById(res.getLong("storeTypeId"));
					p.setStoreType(st);
					productCache.add(p);
				}

				// cleanup
				res.close();
				preparedStmt.close();
			} catch (Exception e) {
				// unknown error
				Start.exitWithError(Settings.languageBlock.get("dbCouldNotConnect"));
			}
		}

		return productCache;
	}

	@Override
	public boolean equals(Object obj) {
		// Products are equal when their names match ignoring case, so "Milk" equals "milk"
		// regardless of id.
		return ((Product) obj).getName().equalsIgnoreCase(this.getName());
	}

	public static Product getByName(String productName) {
		Iterator<Product> iterator = Product.readAllProducts().iterator();
		while (iterator.hasNext()) {
			Product p = iterator.next();
			if (p.getName().equalsIgnoreCase(productName)) {
				return p;
			} else if (p.getName().equalsIgnoreCase(productName.replace("-", " "))){
				return p;
			}
		}

		// default
		return null;
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public static Product getById(long id) {
		Iterator<Product> iterator = Product.readAllProducts().iterator();
		while (iterator.hasNext()) {
			Product p = iterator.next();
			if (p.getId() == id) {
				return p;
			}
		}

		// default
		return null;
	}
	public StoreType getStoreType() {
		return storeType;
	}

	public void setStoreType(StoreType storeType) {
		this.storeType = storeType;
	}

	/**
	 * A store type must be set before calling, as its id fills the third column. Returns true only
	 * when the database hands back a generated key.
	 */
	public boolean create() {
		String query = "INSERT INTO products (name, synonyms, storeTypeId) VALUES (?, ?, ?)";
		Connection conn = DatabaseHandler.getInstance().getConnection();
		PreparedStatement preparedStmt = null;
		try {
			preparedStmt = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			preparedStmt.setString(1, this.getName());
			if (this.getSynonyms() == null) {
				preparedStmt.setNull(2, java.sql.Types.VARCHAR);
			} else {
				preparedStmt.setString(2, this.getSynonyms());
			}			preparedStmt.setLong(3, this.getStoreType().getId());
			preparedStmt.executeUpdate();
			ResultSet rs = preparedStmt.getGeneratedKeys();
			if (rs.next()) {
				// Retrieve the auto generated key(s).
				this.setId(rs.getInt(1));
				Miscellaneous.logEvent("INSERT-ID: " + String.valueOf(this.getId()), 5);
				rs.close();
				preparedStmt.close();
				Miscellaneous.logEvent("Product has been successfully created.", 2);
				return true;
			} else {
				rs.close();
				String error = "Insert new product failed.";
				Miscellaneous.logEvent(error, 1);
			}
		} catch (SQLException e) {
			Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
		} finally {
			try {
				// Covers the paths that leave early without closing, such as an exception or a
				// missing key.
				if (preparedStmt != null && !preparedStmt.isClosed()) {
					preparedStmt.close();
				}
			} catch (SQLException e) {
				// do nothing
			}
		}
	
		return false;
	}
}
