-- Schema of the shopping list, with the rows that no action creates:
-- one store type, the dummy unit, the piece unit and one measuring unit.

CREATE TABLE storeTypes (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(100) NOT NULL
);

-- name holds ';'-separated synonyms, the first being the main name; flags are 0 or 1
CREATE TABLE units (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	abbreviation VARCHAR(20) NOT NULL,
	isDefault TINYINT NOT NULL DEFAULT 0,
	isDummy TINYINT NOT NULL DEFAULT 0,
	isPiece TINYINT NOT NULL DEFAULT 0
);

-- synonyms are ';'-separated
CREATE TABLE products (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	synonyms VARCHAR(1000),
	storeTypeId INT NOT NULL
);

-- creationTime holds epoch milliseconds
CREATE TABLE lists (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	creationTime BIGINT NOT NULL,
	comment VARCHAR(255)
);

-- unit is the id of a row of units
CREATE TABLE listEntries (
	listId INT NOT NULL,
	productId INT NOT NULL,
	amount FLOAT NOT NULL,
	unit INT NOT NULL,
	PRIMARY KEY (listId, productId, unit)
);

INSERT INTO storeTypes (name) VALUES ('Supermarket');
INSERT INTO units (name, abbreviation, isDummy, isPiece) VALUES
	('dummy', '', 1, 0),
	('piece;pieces', 'pc', 0, 1),
	('kilogram;kg', 'kg', 0, 0);
