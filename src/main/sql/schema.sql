-- Tables the code writes to, in the database named by its JDBC URLs (here test).

-- One row per run of com.quaralia.mysql.Backup (reportToDatabase).
CREATE TABLE IF NOT EXISTS backup_reports (
	id INT AUTO_INCREMENT PRIMARY KEY,
	backupComputerName VARCHAR(255) NOT NULL,
	backupName VARCHAR(255) NOT NULL,
	backupPath VARCHAR(1024) NOT NULL,
	activityStartingDate DATE,
	activityStartingTime TIME,
	activityEndingDate DATE,
	activityEndingTime TIME,
	backupStatus TINYINT NOT NULL,
	availDiscSpace VARCHAR(32),
	backupReport TEXT
);

-- One row per PayPal notification logged by com.quaralia.paypal.IPN. Parameters without a column
-- of their own go into extra.
CREATE TABLE IF NOT EXISTS ipn (
	ipn_id INT AUTO_INCREMENT PRIMARY KEY,
	txn_id VARCHAR(64),
	receiver_email VARCHAR(127),
	payer_email VARCHAR(127),
	item_name VARCHAR(127),
	item_number VARCHAR(127),
	quantity VARCHAR(16),
	payment_status VARCHAR(32),
	extra TEXT,
	verification VARCHAR(32),
	ip VARCHAR(45),
	created DATETIME
);
