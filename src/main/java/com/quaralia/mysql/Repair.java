package com.quaralia.mysql;

/**
 * Repairs the MySQL database
 *
 */
public class Repair{

	/**
	 * Constructor for Repair
	 * @param host MySQL host
	 * @param port MySQL port
	 * @param database MySQL database
	 * @param username MySQL username
	 * @param password MySQL password
	 */
	public Repair(String host, String port, String database, String username, String password){

		// program start time
		long duration=-System.currentTimeMillis();
		// running total of sql query times
		long totalSQLTime=0;

		MySQLConnection con=new MySQLConnection("jdbc:mysql://"+host+":"+port+"/"+database, username, password);

		try{

			con.open();

			// get the tables from the database
			MySQLTable t=new MySQLTable(con);

			t.setQuery("SHOW TABLES");

			// update the total
			totalSQLTime+=t.getQueryTime();

			// Each table name comes from the Tables_in_<database> column, matched
			// case-insensitively by get.
			while(t.next()){

				// get repair info for table
				MySQLTable r=new MySQLTable(con);

				System.out.println(r.setQuery("REPAIR TABLE `"+t.get("tables_in_"+database).replace("`","``")+"`"));

				// Only the first status row of each repair is shown.
				if(r.next()){

					System.out.println("\t"+r.get("msg_type")+": "+r.get("msg_text"));

				}

				// update total
				totalSQLTime+=r.getQueryTime();

			}

			con.close();

		}catch(Exception e){

			// Errors are printed and the run still reports its elapsed time.
			e.printStackTrace();

		}

		// stop timer
		duration+=System.currentTimeMillis();

		// display completion time
		if(duration>60000){

			int min=(int)(duration/60000);

			// This is the remainder after whole minutes, so 61500 ms gives "1 minutes and 1
			// seconds".
			int sec=(int)((duration/1000)%60);

			System.out.println("Completed in "+(min>0?min+" minutes and ":"")+sec+" seconds (sql time is "+totalSQLTime+"ms)");

		}else{


			System.out.println("Completed in "+duration+"ms (sql time is "+totalSQLTime+"ms)");

		}

	}

	/**
	 * Main method for Repair
	 * @param args arguments for this method
	 * @exception java.lang.Exception if an error occurs
	 */
	public static void main(String[] args) throws Exception{

		if(args.length!=5){

			System.out.println("host port database username password");

		}else{

			new Repair(args[0], args[1], args[2], args[3], args[4]);

		}

	}

}
