package com.quaralia.mysql;

/**
 * Optimizes the MySQL database
 *
 */
public class Optimize{

	/**
	 * Constructor for Optimize
	 * @param host MySQL host
	 * @param port MySQL port
	 * @param database MySQL database
	 * @param username MySQL username
	 * @param password MySQL password
	 */
	public Optimize(String host, String port, String database, String username, String password){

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

			// SHOW TABLES names its only column Tables_in_<database>. The case-insensitive get
			// finds it with a lower-case prefix.
			while(t.next()){

				// optimize the table
				MySQLTable r=new MySQLTable(con);

				System.out.println(r.setQuery("OPTIMIZE TABLE `"+t.get("tables_in_"+database).replace("`","``")+"`"));

				// Only the first result row of the optimize is printed.
				if(r.next()){

					System.out.println("\t"+r.get("msg_type")+": "+r.get("msg_text"));

				}

				// update total
				totalSQLTime+=r.getQueryTime();

			}

			con.close();

		}catch(Exception e){

			// A failure is only printed, and the timing line still follows.
			e.printStackTrace();

		}

		// stop timer
		duration+=System.currentTimeMillis();

		// display completion time
		if(duration>60000){

			int min=(int)(duration/60000);

			// These are the seconds left after whole minutes, so 125000 ms prints "2 minutes and 5
			// seconds".
			int sec=(int)((duration/1000)%60);

			System.out.println("Completed in "+(min>0?min+" minutes and ":"")+sec+" seconds (sql time is "+totalSQLTime+"ms)");

		}else{


			System.out.println("Completed in "+duration+"ms (sql time is "+totalSQLTime+"ms)");

		}

	}

	/**
	 * Main method for Optimize
	 * @param args arguments for this method
	 * @exception java.lang.Exception if an error occurs
	 */
	public static void main(String[] args) throws Exception{

		if(args.length!=5){

			System.out.println("host port database username password");

		}else{

			new Optimize(args[0], args[1], args[2], args[3], args[4]);

		}

	}

}
