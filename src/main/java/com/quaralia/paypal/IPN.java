package com.quaralia.paypal;

import com.quaralia.mysql.MySQL;
import com.quaralia.mysql.MySQLConnection;
import com.quaralia.mysql.MySQLTable;
import com.quaralia.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class reads the instant payment notification sent
 * from Paypal by parsing the key-value pairs. The class
 * also verifies that the IPN is valid by sending it back
 * to Paypal using HTTPS. The user is responsible for validating
 * the transaction in a way specific to the site, such as checking
 * the item number, the email address, and other characteristic
 * strings. For example, if you're using this class to process
 * a purchase, you want to check the item name and item number
 * (to know exactly what was purchased) and you want to check
 * the email to make sure that its a valid transaction.
 *
 * This class has one abstract method that must be overwritten:
 * <pre>
 * public abstract boolean process();
 * </pre>
 * This is the method you must write to process the IPN in any
 * way you see fit. It is assumed that you will have validated
 * the record before processing it (although you don't necessarily
 * need to as long as you do it yourself). You might do something
 * like this:
 * <pre>
 * public boolean process() {
 *    if ( params.get("txn_id").startsWith("TEST") ) return false;
 *    String itemName = params.get("item_name");
 *    String itemNumber = params.get("item_number");
 *    if (itemName.startsWith(sitePrefix) ||
 *      itemNumber.startsWith(sitePrefix) ) {
 *      // do something like verify that the user bought what they say they bought
 *
 *      return true;  // true if the IPN succeeded, false otherwise
 *    }
 *    return false;
 * }
 * </pre>
 *
 */
public abstract class IPN {
  private static Hashtable<String, String> fields = new Hashtable<String, String>();

  protected Hashtable<String, String> params = new Hashtable<String, String>();
  protected String                    verification = null;
  protected String                    extra = "";
  protected int                       ipnID = -1;
  protected String                    paypalEmail;
  protected int                       quantity = -1;

  static {
    MySQLTable ipn = new MySQLTable(MySQL.getPool());
    ipn.setQuery("DESC ipn");
    while (ipn.next()) {
      String field = ipn.get("Field");
      if (!field.equals("ipn_id") && !field.equals("extra") &&
          !field.equals("verification") && !field.equals("ip") &&
          !field.equals("created"))
        fields.put(field, field);
    }
  }

  /**
   * This constructor does the following things:</p>
   * <ol>
   *   <li>Parses the key-value pairs from an IPN</li>
   *   <li>Sends the key-value pairs back to Paypal using
   *       HTTPS to verify that the IPN is valid</li>
   *   <li>Logs the IPN in the database for later accounting</li>
   *   <li>Checks certain fields to make sure the IPN is valid</li>
   * </ol>
   * The key-value pairs are saved as a protected Hashtable in the
   * object and the verification status is saved as a protected String.
   *
   */
  public IPN(HttpServletRequest request, String paypalEmail) {
    this.paypalEmail = paypalEmail;

    Enumeration<String> en = request.getParameterNames();
    String paypalQuery = "cmd=_notify-validate";
    String insertStatement = "";
    while (en.hasMoreElements()) {
      String paramName = en.nextElement();
      String paramValue = request.getParameter(paramName);
      params.put(paramName, paramValue);

      if (fields.containsKey(paramName)) {
        // the parameter is inserted into the database...
        insertStatement += paramName + "='" + StringUtils.encodeSQL(paramValue) +
          "', ";
      } else {
        // the parameter is inserted into the extra field...
        extra += paramName + "=" + paramValue + "\n";
      }

      try {
        paypalQuery += "&" + paramName + "=" + URLEncoder.encode(paramValue, "UTF-8");
      } catch (UnsupportedEncodingException uee) {
        uee.printStackTrace();
        paypalQuery += "&" + paramName + "=" + paramValue;
      }
    }
    insertStatement += "extra='" + StringUtils.encodeSQL(extra) + "', ";

    try {
      URL u = new URL("https://www.paypal.com/cgi-bin/webscr");
      URLConnection uc = u.openConnection();
      uc.setDoOutput(true);
      uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      PrintWriter pw = new PrintWriter(uc.getOutputStream());
      pw.println(paypalQuery);
      pw.close();

      BufferedReader in = new BufferedReader(
        new InputStreamReader(uc.getInputStream()));
      verification = in.readLine();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (params.get("test_ipn") != null && params.get("test_ipn").equals("1"))
      verification = "TEST";
    if (verification != null)
      insertStatement += "verification='" + StringUtils.encodeSQL(verification) + "', ";
    insertStatement += "ip='" + StringUtils.encodeSQL(request.getRemoteAddr()) + "', created=NOW()";

    MySQLConnection con = null;
    try {
      System.out.println(insertStatement);
      con = MySQL.getConnection();
      con.insert("ipn", insertStatement);

      MySQLTable ipn = new MySQLTable(con);
      ipn.setQuery("SELECT LAST_INSERT_ID() FROM ipn");
      if (ipn.next())
        ipnID = ipn.get("LAST_INSERT_ID()", -1);
    } finally {
      MySQL.returnConnection(con);
    }
    if (ipnID == -1)
      throw new IllegalArgumentException("ipn_id=-1");

    validate();
  }

  /**
   * This method verifies the following criteria:</p>
   * <ol>
   *   <li>The IPN was verified as authentic by Paypal
   *       or the IPN was sent from a Paypal test account</li>
   *   <li>The IPN's transaction ID is unique</li>
   *   <li>Other required fields are present and valid</li>
   * </ol>
   * Specifically, this method throws an IllegalArgumentException
   * with the description shown in the following table:</p>
   * <table cellspacing="0" border="1"> <tr bgcolor="#CCCCCC">
   *   <th>IllegalArgumentException Parameter</th>
   *   <th>Symptom</th> </tr> <tr>
   *   <td>verification=?</td>
   *   <td>Paypal claimed the IPN was not authentic</td> </tr>
   *   <tr> <td>which includes:<br>
   *            txn_id=null<br>
   *            Duplicate txn_id=?<br>
   *            receiverEmail=?<br>
   *            payerEmail=null<br>
   *            item_name=?<br>
   *            item_number=?<br>
   *            payment_status=null</td>
   *   <td>The above-mentioned required fields were missing or improperly filled.
   *       It is possible that more than one of these
   *       conditions are simultaneously satisified (this method
   *       doesn't try to test more than one condition before
   *       it throws an exception.</td> </tr> </table>
   *
   */
  private void validate() {
    if (verification != null &&
       (verification.equals("VERIFIED") || verification.equals("TEST"))) {
      MySQLTable ipn = new MySQLTable(MySQL.getPool());
      String txnID = params.get("txn_id");
      if (txnID == null) throw new IllegalArgumentException("txn_id=null");
      ipn.setQuery("SELECT * FROM ipn WHERE txn_id='" + StringUtils.encodeSQL(txnID) + "'");
      if (ipn.getNumberOfRows() != 1)
        throw new IllegalArgumentException("Duplicate txn_id=" + txnID);

      String receiverEmail = params.get("receiver_email");
      if (receiverEmail == null || !receiverEmail.equals(paypalEmail))
        throw new IllegalArgumentException("receiverEmail=" + receiverEmail);

      try { quantity = Integer.parseInt(params.get("quantity")); }
      catch (Exception nfe) { nfe.printStackTrace(); }
      if (quantity <= 0) {
        System.out.println("quantity=" + quantity);
        quantity = 1;
      }

      String payerEmail = params.get("payer_email");
      if (payerEmail == null) throw new IllegalArgumentException("payerEmail=null");

      String itemName = params.get("item_name");
      if (itemName == null || itemName.equals(""))
        throw new IllegalArgumentException("item_name=" + itemName);

      String itemNumber = params.get("item_number");
      if (itemNumber == null || itemNumber.equals(""))
        throw new IllegalArgumentException("item_number=" + itemNumber);

      String paymentStatus = params.get("payment_status");
      if (paymentStatus == null)
        throw new IllegalArgumentException("payment_status=null");

      // valid
    } else
      throw new IllegalArgumentException("verification=" + verification);
  }

  /**
   * You must override this method with your own, to handle
   * the Paypal instant payment notification. Normally you
   * will create a new class which extends IPN and overwrites
   * this method. In that method, put any code that handles the IPN
   * as you see fit.</p>
   * This method should return true if the IPN was processed successfully
   * and false otherwise.</p>
   * A typical IPN processing routine might first verify that
   * the user didn't pay too much for an item or that this is
   * a transaction from your site (vs. some other site that
   * uses the same Paypal account) and send an email containing the
   * user's receipt and delivery details.
   * For example:
   * <pre>
   * public boolean process() {
   *   if ( params.get("txn_id").startsWith("TEST") ) return false;
   *   String itemName = params.get("item_name");
   *   String itemNumber = params.get("item_number");
   *   if (itemName.startsWith(sitePrefix) ||
   *     itemNumber.startsWith(sitePrefix) ) {
   *     // do something like send an email receipt to the user
   *     sendUserEmail(
   *       params.get("txn_id"), params.get("payer_email"),
   *       itemName, itemNumber, quantity,
   *       params.get("first_name"), params.get("last_name"),
   *       params.get("address_street"), params.get("address_zip"),
   *       params.get("address_country"), params.get("address_state")
   *     );
   *     return true;  // true if the IPN succeeded, false otherwise
   *   }
   *   return false;
   * }
   * </pre>
   *
   * @return returns true if the IPN succeeded, false otherwise
   */
  public abstract boolean process();

}
