package com.evlevia.rhasspy.shoppinglist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Command-line entry point: reads "--name value" options, loads settings, then runs exactly one
 * action and ends the process with a status code.
 */
public class Start {

	public static void main(String[] args) {
				
		// initialize store variables
		float amount = 0;
		String unitName = null;
		String productName = null;
		String action = null;
		String filePath = null;
		// storage and parser variables
		List<String> argsList = new ArrayList<String>();
		List<String> optsList = new ArrayList<String>();
		List<String> doubleOptsList = new ArrayList<String>();
		String argName;
		// Each recognised "--name" reads its value from the next argument without skipping it, so
		// that value token is next seen by the default branch and also lands in argsList.
		for(int i = 0; i < args.length; i++)
		{
			switch(args[i].charAt(0))
			{
				case '-':
					// an option as the last argument has no value to read
					if(i + 1 == args.length) break;
					if(args[i].charAt(1) == '-')
					{
						argName = args[i].substring(2);
						doubleOptsList.add(argName);
						
						// parse args
						if(argName.equalsIgnoreCase("shoppingAmount"))
						{
							// Quote characters are stripped before parsing, so an argument of
							// "2.5" with quotes gives 2.5; a value that is not a number throws and
							// stops the program.
							amount = Float.parseFloat(args[i + 1].replace("\"", ""));
							continue;
						}
						if(argName.equalsIgnoreCase("shoppingUnit"))
						{
							unitName = args[i + 1].replace("\"", "");
							continue;
						}
						if(argName.equalsIgnoreCase("shoppingProduct"))
						{
							productName = args[i + 1].replace("\"", "");
							continue;
						}
						if(argName.equalsIgnoreCase("action"))
						{
							action = args[i + 1].replace("\"", "");
							continue;
						}
						if(argName.equalsIgnoreCase("filePath"))
						{
							filePath = args[i + 1].replace("\"", "");
							continue;
						}
					}
					else
						optsList.add(args[++i]);
					break;
				default:
					argsList.add(args[i]);
					continue;
			}
		}
		
		// Settings must be loaded before any languageBlock lookup below.
		Settings.readSettings();
		
		// determine what we have to do
		if(action == null){
			System.out.println(Settings.languageBlock.get("noActionDefined"));
		}else{
			switch(action)
			{
				case "importProducts":
					if(filePath == null){
						exitWithError("No file specified.");
					}
					File importFile = new File(filePath);
					if(!importFile(importFile)){
						System.out.println("Import failed.");
					}
					break;
				case "addToList":
					if(!StringUtils.isEmpty(productName)){
						ShoppingList list = ShoppingList.getMostRecentList();
						Unit u = Unit.getByName(unitName);
						Product p = Product.getByName(productName);
						ShoppingListEntry entry = new ShoppingListEntry();
						entry.setParentList(list);
						entry.setProduct(p);
						entry.setAmount(amount);
						entry.setUnit(u);	
						// A positive amount with no named unit, or only the dummy unit, is stored
						// in the piece unit: amount 2 with product "milk" becomes 2 pieces.
						if(amount > 0 && (u == null || u.isDummy())){
							entry.setUnit(Unit.getPieceUnit());
						}
						// A missing product is reported by the name asked for, as the entry cannot
						// print without one; exitWithError ends the process, so create() is never
						// reached with a missing list or product.
						if(list == null){
							exitWithError(Settings.languageBlock.get("couldNotCreateList"));
						}
						if(p == null){
							exitWithError(Settings.languageBlock.get("productNotFound") + " " + productName);
						}
						// Only a successful write exits with status 0; everything else ends with
						// status 1.
						if (entry.create()) {
							DatabaseHandler.getInstance().disconnect();
							System.exit(0);
						} else {
							exitWithError(Settings.languageBlock.get("couldNotAddProdToList") + " " + entry.toString());
						}
					}else{
						System.out.println(Settings.languageBlock.get("noProdSpecified"));
					}
					break;
				case "removeFromList":
					if(!StringUtils.isEmpty(productName)){
						ShoppingList list = ShoppingList.getMostRecentList();
						Product p = Product.getByName(productName);
						Unit u = Unit.getByName(unitName);
						ShoppingListEntry entry = new ShoppingListEntry();
						entry.setParentList(list);
						entry.setProduct(p);
						entry.setAmount(amount);
						entry.setUnit(u);
						if(amount > 0 && (u == null || u.isDummy())){
							entry.setUnit(Unit.getPieceUnit());
						}
						if(list == null){
							exitWithError(Settings.languageBlock.get("couldNotCreateList"));
						}
						if(p == null){
							exitWithError(Settings.languageBlock.get("productNotFound") + " " + productName);
						}
						if (entry.delete()) {
							DatabaseHandler.getInstance().disconnect();
							System.exit(0);
						} else {
							exitWithError(Settings.languageBlock.get("couldNotRemoveProdFromList") + " " + entry.toString());
						}
						DatabaseHandler.getInstance().disconnect();
						System.exit(0);
					}else{
						System.out.println(Settings.languageBlock.get("noProdSpecified"));
					}
					break;
				case "resetList":
					if(ShoppingList.createNewList() != null){
						DatabaseHandler.getInstance().disconnect();
						System.exit(0);
					}
					else{
						System.out.println(Settings.languageBlock.get("couldNotCreateNewList"));
					}
					break;
				case "sendList":
					// null when no list exists and none could be made
					ShoppingList listToSend = ShoppingList.getMostRecentList();
					if(listToSend != null && listToSend.sendViaEmail()){
						DatabaseHandler.getInstance().disconnect();
						System.exit(0);
					}else{
						System.out.println(Settings.languageBlock.get("couldNotSendList"));
					}
					break;
			}
		}
		// Every path that did not already exit with 0 ends here with status 1, including a missing
		// product name, an unknown action and a finished import.
		exitWithError(null);
	}
	
	/**
	 * exits program execution with an error message
	 * @param errorText - text to be displayed
	 */
	static void exitWithError(String errorText)
	{
		if(!StringUtils.isEmpty(errorText)){
			System.out.println(errorText);
			Miscellaneous.logEvent("Exiting with error: " + errorText, 1);
		} else {
			Miscellaneous.logEvent("Exiting with empty error.", 1);
		}
		DatabaseHandler.getInstance().disconnect();
		System.exit(1);
	}
	
	/**
	 * imports a file with products into the product database
	 * @param importFile - the file with all the products in it (each product on a single line,
	 * 		the product name being the last ':'-separated part; an optional first part holds
	 * 		'|'-separated synonyms wrapped in one leading and one trailing character)
	 * @return boolean - false if an exception occurred during import, true otherwise
	 */
	static boolean importFile(File importFile)
	{
		try {
			
			if (!importFile.exists()) {
				exitWithError("File does not exist.");
			}
			
			if (!importFile.canRead()) {
				exitWithError("Cannot read file.");
			}
			
			String fileContent = Miscellaneous.readFile(importFile).trim();
			
			if(StringUtils.isEmpty(fileContent)) {
				exitWithError("File is empty.");
			}
			
			int errorCounter = 0;
			// Line format example: "(a|b):milk" gives product "milk" with synonyms "a;b"; a line
			// without ':' is taken whole as the product name.
			for(String line :fileContent.split(Diverse.lineSeparator)){
				boolean productAlreadyExists = false;
				
				String[] synonyms = line.split(":");
				String product = synonyms[synonyms.length - 1];
				
				// first check if product already exists in database
				for(Product loopProduct : Product.readAllProducts()){
					if(loopProduct.getName().equalsIgnoreCase(product)){
						productAlreadyExists = true;
						break;
					}
				}
				
				if(!productAlreadyExists){
					Product newProduct = new Product();
					newProduct.setName(product);
					// Every imported product gets the first store type; an empty store type list
					// throws, and the import returns false.
					newProduct.setStoreType(StoreType.readAllStoreTypes().get(0));
					if(synonyms.length > 1){
						// The first and last characters of the synonym part are dropped; a part
						// shorter than two characters throws, and the remaining lines are not
						// imported.
						String syns = synonyms[0].substring(1, synonyms[0].length() - 1);
						syns = syns.replace("|", ";");
						newProduct.setSynonyms(syns);
					}
					if(!newProduct.create()){
						Miscellaneous.logEvent("Failed to import product " + newProduct.getName(), 1);
						errorCounter ++;
					}
				}
			}
			
			// Both outcomes return true; false comes only from an exception.
			if(errorCounter > 0){
				System.out.println("Import complete with " + String.valueOf(errorCounter) + ".");
				return true;
			}else{
				System.out.println("Import complete without errors.");
				return true;
			}
		} catch (Exception e) {
			Miscellaneous.logEvent(Diverse.getStackTraceAsString(e), 1);
			return false;
		}
	}
}
